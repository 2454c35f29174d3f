/*
 * Shows a selectable menu of Record entries in a layout chosen by kind: a blinking horizontal icon
 * strip (0), a framed icon column (1), a framed column of larger icons (32), a single title
 * between arrows (33), or a framed text list (any other kind, with kind 5 placed at the right edge
 * and modal). Callers fill it with addItem and then call setActive(true), which builds the
 * TextItem popup showing the selected entry's message. update always reads that popup, and draw
 * reads it for every kind except 0 and 33. Each update call polls one key and then does one of
 * four things: moves cursor and topIndex, swaps in pendingMenu, removes the menu from the Widget
 * slots, or hands it back to parent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ListMenu extends Widget
{
  String title;
  /**
   * Entries in insertion order, with only the first itemCount slots filled; for the icon kinds
   * each Record's data must hold an Image.
   */
  Record[] items;
  short menuId;
  /**
   * Detail pane for the entry under the cursor; it is null until setActive(true) and becomes null
   * again after setActive(false).
   */
  TextItem popup;
  /**
   * When set, the back key shows this menu instead of closing.
   */
  ListMenu pendingMenu;
  /**
   * Absolute index of the selected entry; topIndex is the first entry drawn, and update scrolls
   * topIndex so the cursor stays in view.
   */
  byte cursor = 0;
  byte itemCount = 0;
  byte topIndex = 0;
  byte capacity;
  byte kind;
  Widget parent;
  /**
   * Counts draw calls from 0 to 9 to time the kind 0 highlight blink.
   */
  byte blinkTick;
  /**
   * Layout sizes shared by every menu: visibleCount icons for kind 0, listRows text rows,
   * columnRows for kind 1, and rowX/rowY as the kind 33 title position.
   */
  static byte visibleCount; static byte listRows; static byte columnRows; static short rowY; static short rowX;
  byte spacing;
  /**
   * Side in pixels of a kind 32 cell; rows are itemSize + 10 apart, starting at gridStartY.
   */
  static byte itemSize = 36;
  static byte gridRows;
  static byte gridStartY = 15;
  int flags;
  Object context;
  /**
   * Set only for kind 5 here; a modal menu stays open on the back key.
   */
  boolean modal = false;

  ListMenu(byte menuType, Widget owner, byte maxItems, short menuId, String menuTitle)
  {
    this.priority = 1;
    this.slot = 2;
    this.secondarySlot = 2;
    this.kind = menuType;
    this.parent = owner;
    this.capacity = maxItems;
    this.items = new Record[maxItems];
    this.menuId = menuId;
    this.title = menuTitle;
    if (this.kind == 5)
        this.modal = true;
  }

  final void draw(Graphics g) {
    short x;
    short y;
    int color;
    if (this.kind == 0) {
        // Centres the strip as if it held visibleCount + 2 cells of 14 px. For example, width 176
        // and visibleCount 5 give x = (176 - 98) / 2 = 39, and each later cell steps 21 px.
        x = (short)((Game.screenWidth - 14 * (visibleCount + 2)) / 2);
        y = (short)((Game.screenHeight - 14) / 2);
        for (byte i = 0; (i < visibleCount) && (this.topIndex + i < this.itemCount); ++i) {
            byte itemIndex = (byte)(this.topIndex + i);
            // Unselected cells get a bevel with white top and left edges and black bottom and
            // right edges.
            if (itemIndex != this.cursor) {
                g.setColor(16777215);
                g.drawLine(x - 1, y - 1, x - 1 + 14, y - 1);
                g.drawLine(x - 1, y - 1, x - 1, y - 1 + 14);
                g.setColor(0);
                g.drawLine(x + 14, y + 14, x, y + 14);
                g.drawLine(x + 14, y + 14, x + 14, y);
            }
            else {
                // The highlight is drawn on ticks 0 to 4 of every 10 draw calls, so the blink
                // speed follows the frame rate.
                this.blinkTick = (byte)((this.blinkTick + 1) % 10);
                if (this.blinkTick < 5) {
                    g.setColor(255);
                    g.drawRect(x - 1, y - 1, 15, 15);
                }
            }
            // Clips to the cell so a larger image cannot spill onto its neighbours; the clip is
            // reset to the full screen after each cell.
            g.setClip(x, y, 14, 14);
            g.setColor(10551200);
            g.fillRect(x, y, 14, 14);
            g.drawImage((Image)this.items[itemIndex].data, x, y, 0);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            x = (short)(x + 21);
        }
        // Kind 0 returns here, so it draws neither a frame nor the popup.
        return;
    }

    if (this.kind == 1) {
        color = 0;
        // Centres columnRows cells vertically in the same way kind 0 centres horizontally, at a
        // fixed x of 12.
        y = (short)((Game.screenHeight - 14 * (columnRows + 2)) / 2);
        for (byte i = 0; (i < columnRows) && (this.topIndex + i < this.itemCount); ++i) {
            byte itemIndex = (byte)(this.topIndex + i);
            if (itemIndex != this.cursor) {
                g.setColor(16777215);
                g.drawLine(11, y - 1, 11 + 14, y - 1);
                g.drawLine(11, y - 1, 11, y - 1 + 14);
                g.setColor(0);
                g.drawLine(11 + 14 + 1, y + 14, 11 + 1, y + 14);
                g.drawLine(11 + 14 + 1, y + 14, 11 + 14 + 1, y);
            }
            else {
                g.setColor(14721024);
                g.drawRect(11, y - 1, 14 + 1, 14 + 1);
            }
            g.setClip(12, y, 14, 14);
            g.setColor(10551200);
            g.fillRect(12, y, 14, 14);
            g.drawImage((Image)this.items[itemIndex].data, 12, y, 0);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            y = (short)(y + 21);
        }
        // The frame starts to the right of a column four characters wide.
        Widget.drawFrame(g, -2147483552, (short)(6 + Game.charWidth * 4 + 4), (short)6, (short)(Game.screenWidth - (12 + Game.charWidth * 4 + 4)), (short)(Game.screenHeight - 12));
    }
    else if (this.kind == 32) {
        color = 0;
        y = gridStartY;
        for (byte i = 0; (i < gridRows) && (this.topIndex + i < this.itemCount); ++i) {
            byte itemIndex = (byte)(this.topIndex + i);
            if (itemIndex != this.cursor) {
                g.setColor(16777215);
                g.drawLine(11, y - 1, 11 + itemSize, y - 1);
                g.drawLine(11, y - 1, 11, y - 1 + itemSize);
                g.setColor(0);
                g.drawLine(12 + itemSize, y + itemSize, 12, y + itemSize);
                g.drawLine(12 + itemSize, y + itemSize, 12 + itemSize, y);
            }
            else {
                g.setColor(14721024);
                g.drawRect(11, y - 1, itemSize + 1, itemSize + 1);
            }
            g.setClip(12, y, itemSize, itemSize);
            g.setColor(10551200);
            g.fillRect(12, y, itemSize, itemSize);
            // Anchor 3 centres the image in the cell instead of pinning it to the top-left corner.
            g.drawImage((Image)this.items[itemIndex].data, 12 + itemSize / 2, y + itemSize / 2, 3);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            y = (short)(y + (itemSize + 10));
        }
        Widget.drawFrame(g, -2147483552, (short)(6 + Game.charWidth * 4 + 4), (short)6, (short)(Game.screenWidth - (12 + Game.charWidth * 4 + 4)), (short)(Game.screenHeight - 12));
    }
    else if (this.kind == 33) {
        g.setColor(16777215);
        // Centres the title in a four-character field at rowX; for example, a two-character title
        // shifts right by one character width.
        g.drawString(this.items[this.cursor].title, rowX + (4 - this.items[this.cursor].title.length()) * Game.charWidth / 2, rowY, 0);
        // Each arrow is bright only when a step in its direction exists (a later item for the
        // right arrow, cursor > 0 for the left); otherwise it is grey.
        g.setColor(this.cursor < this.itemCount - 1 ? 9684649 : 7829367);
        g.fillTriangle(rowX + Game.charWidth * 4 + 4, rowY + 1, rowX + Game.charWidth * 4 + 4, rowY + Game.fontHeight - 2, rowX + Game.charWidth * 4 + 10, rowY + Game.fontHeight / 2);
        g.setColor(this.cursor > 0 ? 9684649 : 7829367);
        g.fillTriangle(rowX - 4, rowY + 1, rowX - 4, rowY + Game.fontHeight - 2, rowX - 11, rowY + Game.fontHeight / 2);
        return;
    }
    else {
        Widget.drawFrame(g, -2147483552, (short)6, (short)6, (short)(Game.screenWidth - 12), (short)(Game.screenHeight - 12));
        // Text starts below a one-line header; kind 5 moves the four-character column to the right
        // edge.
        Point origin = new Point(8, Game.fontHeight + 2);
        if (this.kind == 5) {
            origin.x = (Game.screenWidth - 6 - 2 - Game.charWidth * 4);
        }
        // Short lists are centred by whole rows: listRows 6 with 3 items shifts the list down (6 -
        // 3) / 2 = 1 row.
        if (this.itemCount < listRows) {
            origin.y += (listRows - this.itemCount) / 2 * (Game.fontHeight + 2);
        }
        for (byte i = 0; (i < listRows) && (this.topIndex + i < this.itemCount); ++i) {
            byte itemIndex = (byte)(this.topIndex + i);
            g.setClip(origin.x, origin.y, Game.charWidth * 4, Game.fontHeight);
            g.setColor(itemIndex == this.cursor ? 14721024 : 16777215);
            // Show the name up to an early "(", else the whole name if short, else a shortened one
            byte bracketIndex;
            if ((((bracketIndex = (byte)this.items[itemIndex].title.indexOf("(")) <= 0) || (bracketIndex > 4))
                    && ((bracketIndex = (byte)this.items[itemIndex].title.length()) > 4)) {
                bracketIndex = -1;
            }
            // For example, "Axe(2)" has "(" at index 3 and shows "Axe"; "Helm" is four long and
            // shows whole; "Sword(1)" has "(" at index 5 and shows "Swo..". A "(" at index 0 falls
            // through to the length test.
            String displayText = bracketIndex < 0 ? this.items[itemIndex].title.substring(0, 3) + ".." : this.items[itemIndex].title.substring(0, bracketIndex);
            g.drawString(displayText, origin.x, origin.y, 0);
            origin.y += Game.fontHeight + 2;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // The divider takes the highlight colour when the popup holds more lines than it shows,
        // which is also when key 5 hands the popup focus.
        g.setColor((this.popup.lines != null) && (this.popup.lines.length > this.popup.visibleLines) ? 14721024 : 10526880);
        if (this.kind == 5)
            g.drawLine(origin.x - 2, Game.fontHeight + 2, origin.x - 2, Game.screenHeight - Game.fontHeight - 2);
        else {
            g.drawLine(6 + Game.charWidth * 4 + 3, Game.fontHeight + 2, 6 + Game.charWidth * 4 + 3, Game.screenHeight - Game.fontHeight - 2);
        }
        // Scroll arrows are hidden while the popup has focus. The up arrow shows when entries lie
        // above topIndex, and the down arrow when entries remain below the window.
        if (!this.popup.selected) {
            g.setColor(14721024);
            int scrollArrowY = Game.screenHeight - Game.fontHeight - 2;
            if (this.topIndex > 0) {
                g.fillTriangle(19, scrollArrowY + 4, 7, scrollArrowY + 4, 13, scrollArrowY);
            }
            int rightX = 6 + Game.charWidth * 4;
            if (this.topIndex + listRows < this.itemCount)
                g.fillTriangle(rightX - 5, scrollArrowY, rightX - 17, scrollArrowY, rightX - 11, scrollArrowY + 4);
        }
    }
    // The popup is drawn last, over the frame, so setActive(true) must come before draw for these
    // kinds.
    this.popup.draw(g);
  }

  /**
   * Appends an entry and returns it so the caller can fill further fields such as data; itemCount
   * must stay below capacity or the array store throws.
   */
  final Record addItem(String title, String description)
  {
    Record entry = new Record();
    entry.title = title;
    entry.message = description;
    this.items[(this.itemCount++)] = entry;
    return entry;
  }

  /**
   * Layout 4 is passed for icon kinds 1 and 32, and every other kind passes its own value.
   * Activation reads items[cursor], so at least one entry must exist by then.
   */
  final void setActive(boolean active) {
    if (active) {
        byte layout = this.kind;
        if ((this.kind == 1) || (this.kind == 32))
          layout = 4;
        this.popup = new TextItem(layout);
        this.popup.setText(this.title, this.items[this.cursor].message);
    } else {
        this.popup = null;
    }
  }

  final void update() {
    if ((Widget.primarySlots[0] == Game.mainScreen) && (MapScene.mode == 0)) {
        Game.refreshScreen = true;
    }
    // While the popup has focus it takes all input; key 5 gives it focus, and nothing in this
    // class clears it.
    if (this.popup.selected) {
        this.popup.update();
        return;
    }
    int key = 0;
    // Reading the key and clearing retain are done under the keys lock so that no key press is
    // lost between them.
    synchronized (Game.keys) {
        key = Game.keys.poll(Game.heldKey, Game.keyTime);
        Game.keys.retain = false;
    }
    // Kind 5 is laid out mirrored, so left and right swap
    if (this.kind == 5) {
        switch (key) {
        case 2:
            key = 5;
            break;
        case 5:
            key = 2;
            break;
        }
    }
    // In every kind except 0 and 33, keys 1 and 6 step backward and forward with wraparound; in
    // those two kinds, keys 2 and 5 step without wrapping instead.
    switch (key) {
    case 1:
        if ((this.kind != 33) && (this.kind != 0)) {
            if (this.cursor > 0) {
                --this.cursor;
                if (this.cursor < this.topIndex)
                    this.topIndex = this.cursor;
            }
            else {
                // Wrapping to the last entry scrolls it onto the bottom row: 10 entries with 6
                // rows give cursor 9 and topIndex 4, clamped at 0 for short lists.
                this.cursor = (byte)(this.itemCount - 1);
                byte visibleRows = listRows;
                if (this.kind == 1)
                    visibleRows = columnRows;
                else if (this.kind == 32)
                    visibleRows = gridRows;
                this.topIndex = (byte)(this.cursor - visibleRows + 1);
                if (this.topIndex < 0)
                    this.topIndex = 0;
            }
            // Moves made by keys 1 and 6 refresh the popup text; moves made by keys 2 and 5 in
            // kinds 0 and 33 do not.
            this.popup.setText(this.title, this.items[this.cursor].message);
            return;
        }
        break;
    // Key 111 acts as back only for kinds 4 and 32 and is ignored otherwise.
    case 111:
        if ((this.kind != 4) && (this.kind != 32)) {
            return;
        }
        // falls through to the back action
    case 2:
        // In the list and column kinds, back either closes the menu or places pendingMenu without
        // removing this one and then clears the link; a modal menu ignores it.
        if ((this.kind != 0) && (this.kind != 33)) {
            if (!this.modal) {
                if (this.pendingMenu == null) {
                    Widget.removeFromPrimary(this);
                    return;
                }
                Widget.placeInPrimary(this.pendingMenu);
                this.pendingMenu = null;
            }
        }
        else {
            // For kinds 0 and 33, back first walks the cursor down to entry 0, and only a further
            // press there closes a non-modal menu.
            if (this.cursor <= 0) {
                if (!this.modal)
                    Widget.removeFromPrimary(this);
                return;
            }
            --this.cursor;
            if (this.cursor < this.topIndex)
                this.topIndex = this.cursor;
        }
        break;
    case 5:
        if ((this.kind != 0) && (this.kind != 33)) {
            // Focus goes to the popup only when its text overflows, and later update calls then go
            // to popup.update.
            if ((this.popup.lines != null) && (this.popup.lines.length > this.popup.visibleLines))
            {
                this.popup.selected = true;
                return;
            }
            break;
        }
        if (this.cursor < this.itemCount - 1) {
            ++this.cursor;
            // Scrolls by visibleCount even for kind 33, whose drawing does not read topIndex.
            if (this.cursor >= this.topIndex + visibleCount)
                this.topIndex = (byte)(this.cursor - visibleCount + 1);
        }
        return;
    case 6:
        if ((this.kind != 33) && (this.kind != 0)) {
            if (this.cursor < this.itemCount - 1) {
                ++this.cursor;
            }
            else {
                // Wrapping forward also resets the window to the top.
                this.cursor = 0;
                this.topIndex = 0;
            }
            byte visibleRows = listRows;
            if (this.kind == 1)
                visibleRows = columnRows;
            else if (this.kind == 32)
                visibleRows = gridRows;
            if (this.cursor >= this.topIndex + visibleRows)
                this.topIndex = (byte)(this.cursor - visibleRows + 1);
            this.popup.setText(this.title, this.items[this.cursor].message);
            return;
        }
        break;
    case 8:
    case 110:
        // Removes the menu from whichever Widget list holds it, then returns it to parent through
        // attach with 0; this happens even when the menu is modal.
        if (Widget.primarySlots[this.slot] == this)
            Widget.removeFromPrimary(this);
        else
            Widget.removeFromPending(this);
        this.parent.attach(this, (byte)0);
        break;
    default:
        break;
    }
  }
}
