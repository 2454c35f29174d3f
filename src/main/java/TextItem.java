/*
 * A scrollable block of wrapped text whose layout and key handling depend on its kind. The
 * constructor fixes a screen rectangle per kind and how many lines fit; setText and its variants
 * wrap text to that width and rewind to the top. draw renders the visible page with an optional
 * frame and scroll markers. update consumes one key to page, deselect or close the item, while
 * kind 13 reads no keys and counts down a timer.
 */
import javax.microedition.lcdui.Graphics;

final class TextItem extends Widget {
   String[] lines;
   /**
    * 4 and 5 are input fields, 12 a three-line box near the top, 14 a full-screen page; kind 13
    * gets its size from setTimedText.
    */
   byte kind;
   short x;
   short y;
   short width;
   short height;
   byte visibleLines;
   /**
    * Index of the first visible line; it moves in steps of visibleLines, so it stays on page
    * boundaries.
    */
   byte scrollIndex = 0;
   byte blinkTick;
   boolean selected;
   Widget parent;
   byte timer;
   
   
   TextItem(byte kind) {
      int h;
      
      if ((kind == 13) || (kind == 14)) {
         this.slot = 3;
         this.secondarySlot = 3;
      } else {
         this.slot = 2;
         this.secondarySlot = 2;
      }
      this.kind = kind;
      
      // set the dimensions for each flavour of text item      
      switch (kind) {
         case 4:
            // With charWidth 8 this gives x = 44, leaving room for four characters at the left;
            // kind 5 keeps that room at the right instead.
            x = (short) (6 + Game.charWidth * 4 + 6);
            y = (short) (Game.fontHeight + 2);
            width = (short) ((Game.screenWidth - x) - 6);
            height = (short) ((Game.screenHeight - y) - (Game.fontHeight + 2));
            break;
         
         case 5:
            x = 8;
            y = (short) (Game.fontHeight + 2);
            width = (short) ((Game.screenWidth - x) - 6 - Game.charWidth * 4);
            height = (short) ((Game.screenHeight - y) - (Game.fontHeight + 2));
            break;
         
         case 12:
            x = (short) (6 + Game.charWidth + 5);
            y = 8;
            width = (short) (Game.screenWidth - x * 2);
            height = (short) ((Game.fontHeight + 2) * 3);
            break;
            
         case 14:
            x = 4;
            y = 4;
            width = (short) (Game.screenWidth - 6);
            height = (short) (Game.screenHeight - 12);
            break;
      }

      selected = false;
      
      // Line pitch is font height plus 2; font height 12 and a kind-12 height of 42 give 3 visible
      // lines. Kind 13 has height 0 here.
      h = Game.fontHeight + 2;
      visibleLines = (byte) (height / h);
   }
   
   
   final void draw(Graphics g) {
      short yy;
      
      // draw a background or frame where specified.
      switch (kind) {
         case 12:
            drawFrame(g, 0x80000060, (short) (x - 2), (short) (y - 2), (short) (width + 4), (short) (height + 8));
            break;
         
         case 13:
            drawFrame(g, 0x80804000, (short) (x - 2), (short) (y - 2), (short) (width + 4), (short) (height + 4));
            break;
            
         case 14:
            g.setColor(0x00000040);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            break;
      }
      
      // center the text if it will fit on screen without scrolling
      yy = y;

      if ((kind != 14) && (lines != null) && (lines.length < (scrollIndex + visibleLines))) {
         // Example: three visible lines, scrollIndex 0 and one line of text give (0 + 3 - 1) / 2 =
         // 1, so the text drops one row.
         yy += ((scrollIndex + visibleLines - lines.length) / 2) * (Game.fontHeight + 2);
      }
      
      if (lines != null) {
         int color;
         int h = Game.fontHeight + 2;
         int i;
         
         color = 0x00FFFFFF;
         if (selected && (kind != 12) && (kind != 13)) {
            color = 0x00E0A000;
         }
         
         g.setColor(color);

         for (i = scrollIndex; ((i < lines.length) && (i < (scrollIndex + visibleLines))); ++i) {
            g.drawString(lines[i], x, yy + ((i - scrollIndex) * h), 0);
         }
      }
   
      // unselected input fields show no scroll indicators
      if ((kind == 5) || (kind == 4)) {
         if (!selected) {
            return;
         }
      }

 
      // draw up/down arrows for lists where necessary
      int color;
      int barX;
      int delta = 1;

      if ((lines == null) || (kind == 13)) {
         return;
      }
      
      if ((kind == 12) || (kind == 14)) {
         color = 0x00FFFFFF;
      } else {
         color = 0x00E0A000;
      }
      
      g.setColor(color);
      
      if (kind == 12) {
         if ((scrollIndex + visibleLines) < (lines.length)) {
            // blinkTick cycles through 0 to 9 once per draw, so the bar is 2 pixels thick for five
            // frames and 1 pixel for the next five.
            blinkTick = (byte) ((blinkTick + 1) % 10);
            if (blinkTick < 5) {
               delta = 2;
            }
            g.drawLine(x + width - 5, y + height + 4, ((x + width) - 12) - 5, y + height + 4);
            barX = (x + width) - 10;
            int barY = (y + height + 4) - delta;
            
            g.fillRect(barX - 5, barY, 8 + 1, delta);
         }
      } else {
         // Other kinds show a down triangle at the right while more lines follow and an up
         // triangle at the left once scrolled.
         if ((scrollIndex + visibleLines) < (lines.length)) {
            g.fillTriangle(x + width - 5, y + height, (x + width - 5) - 12, y + height, (x + width) - 5 - 6, (y + height) + 4);
         }
         if (scrollIndex > 0) {
            g.fillTriangle(x + 5 + 8, (y + height) + 4, (x + 5) - 4, (y + height) + 4, (x + 5) + 2, y + height);
         }
      }
   }
   
   
   final void setTimedText(String s, byte ticks) {
      timer = ticks;
      x = 8;
      y = (short) (Game.fontHeight + 2);
      // The message sits 8 pixels in with width screenWidth minus 16, and its height grows to fit
      // every wrapped line so nothing scrolls.
      width = (short) ((Game.screenWidth - 12) - 4);
      setText(s, null);
      visibleLines = (byte) lines.length;
      height = (short) ((Game.fontHeight + 2) * visibleLines);
   }
   

   final void setTextWithOwner(String s, boolean highlight, Widget owner) {
      setText(s, null);
      selected = highlight;
      parent = owner;
   }


   final void setText(String label, String text) {
      String concat;

      if (label == null) {
         concat = text;
      } else {
         if (text != null)
            concat = new StringBuffer().append(label).append(text).toString();
         else
            concat = label;
      }
      
      // Wrapping uses the current width, so width must be set before text is assigned.
      this.lines = Game.wrapText(concat, width);
      scrollIndex = 0;
   }

   
   final void update() {
      int key;

      // Kind 13 reads no keys. While selected it only clears the retain flag and its timer does
      // not run. A timer of 0 never expires.
      if (kind == 13) {
         if (selected) {
            Game.keys.retain = false;
            return;
         }
         
         if (timer > 0) {
            timer--;
            // For instance a timer of 20 removes the item on the twentieth unselected update.
            if (timer == 0) {
               refreshEnabled = false;
               if (primarySlots[slot] == this) {
                  removeFromPrimary(this);
               } else {
                  removeFromPending(this);
               }
               refreshEnabled = true;
            }
         }
         
         return;
      }

      synchronized (Game.keys) {
         key = Game.keys.poll(Game.heldKey, Game.keyTime);
         
         // An unselected kind 12 ignores every key but 8 and 110. Other keys are kept in pending
         // and handled no further.
         if ((kind == 12) && !selected) {
            // Key 8 both selects the box and runs its case below on this same call; key 110 only
            // selects it.
            if ((key == 8) || (key == 110)) {
               selected = true;
               Game.keys.clear();
            } else {
               Game.keys.pending = key;
               return;
            }
         }
         
         // reset input as it has been processed
         Game.keys.retain = false;
      }

      switch (key) {
         // Keys 1 and 6 page up and down for all kinds but 12; with no page to move to, nothing
         // happens.
         case 1:
            if ((kind != 12) && (scrollIndex > 0)) {
               scrollIndex -= visibleLines;
               return;
            }
            break;
            
         case 6:
            if ((kind != 12) && ((scrollIndex + visibleLines) < lines.length)) {
               scrollIndex += visibleLines;
               return;
            }
            break;
            
         
         // Key 8 pages forward while lines remain; on the last page kinds 12 and 14 close and
         // attach themselves to any parent with code 16, while other kinds do nothing.
         case 8:
            if ((scrollIndex + visibleLines) < (lines.length)) {
               scrollIndex += visibleLines;
               return;
            } else if ((kind != 12) && (kind != 14)) {
               break;
            }
            
            if (primarySlots[slot] == this) {
               removeFromPrimary(this);
            } else {
               removeFromPending(this);
            }
            if (parent != null) {
               parent.attach(this, (byte) 16);
            }
            break;

         // Keys 2 and 111 deselect kind 4 and close kind 14 without notifying the parent.
         case 111:
         case 2:
            if (kind == 4) {
               selected = false;
               return;
            }
            if (kind == 14) {
               if (primarySlots[slot] == this) {
                  removeFromPrimary(this);
               } else {
                  removeFromPending(this);
               }
            }
            break;
            
         case 5:
            if (kind == 5) {
               selected = false;
            }
            break;
      }
   }
}
