/*
 * Holds one map tile's graphics, decoded by readFrom and drawn by draw at a given screen position.
 * readFrom reads a flags byte whose low three bits give the frame count and whose bits 3 to 5 say
 * which of three decor images follow. It then reads a height byte whose low four bits become
 * count, the tile's level. draw lifts everything by 5 px per level and draws the top decor with
 * optional copies from OFFSETS. It then fills the drops to the right and lower neighbours with
 * stacked side images and finally layers the frames.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
  /**
   * Colour values for decor entries that are given as colour codes instead of images.
   */
  int[] ids;
  Image[] decor;
  Image[] frames;
  byte[] offsetY;
  byte[] offsetX;
  short labelHeight;
  byte flags;
  byte count;
  byte pose;
  byte slot;
  boolean[] mirrored;
  /**
   * For each pose, the x offsets and then the y offsets of the extra copies of decor[0].
   */
  static byte[][][] OFFSETS = {{{-12}, {5}}, {{-36, -12, -24}, {5, 5, 10}}};

  Sprite()
  {
    this.decor = new Image[3];

    this.ids = new int[3];
    this.pose = -1;
    this.slot = -1;
  }

  final void draw(Graphics g, Point tilePos, Point screenPos, MapScene map) {
    short x = (short)screenPos.x;
    short y = (short)(screenPos.y - this.count * 5);
    if ((this.flags & 0x8) != 0) {
        if (this.decor[0] != null) {
            // Anchor 33 is bottom centre, so the image rests on the lifted point.
            g.drawImage(this.decor[0], x, y, 33);
        }
        if (this.pose >= 0) {
            for (short ring = 0; ring < OFFSETS[this.pose][0].length; ++ring) {
                short px = (short)(x + OFFSETS[this.pose][0][ring]);
                short py = (short)(y + OFFSETS[this.pose][1][ring]);
                if (this.decor[0] != null)
                    g.drawImage(this.decor[0], px, py, 33);
            }
        }
    }
    byte levelDrop;
    if ((this.flags & 0x10) != 0) {
        // Stacks one side image for each level by which the tile stands above its right
        // neighbour's count. For example, count 3 beside 1 draws two images 5 px apart, anchored
        // bottom right. The last column, and neighbours at equal or higher level, get none.
        if ((tilePos.x < map.mapWidth - 1) && ((levelDrop = (byte)(this.count - map.tileTypes[map.tileGrid[(tilePos.x + 1)][tilePos.y]].count)) > 0) && (this.decor[1] != null)) {
            short stackY = y;
            for (short stackIndex = 1; stackIndex <= levelDrop; ++stackIndex) {
                stackY = (short)(stackY + 5);
                g.drawImage(this.decor[1], x, stackY, 40);
            }
        }
    }
    if ((this.flags & 0x20) != 0) {
        // Same stacking for the neighbour below, anchored bottom left.
        if ((tilePos.y < map.mapHeight - 1) && ((levelDrop = (byte)(this.count - map.tileTypes[map.tileGrid[tilePos.x][(tilePos.y + 1)]].count)) > 0) && (this.decor[2] != null)) {
            short stackY = y;
            for (short stackIndex = 1; stackIndex <= levelDrop; ++stackIndex) {
                stackY = (short)(stackY + 5);
                g.drawImage(this.decor[2], x, stackY, 36);
            }
        }
    }
    if (this.frames != null)
      for (byte i = 0; i < this.frames.length; ++i)
          g.drawImage(this.frames[i], x + this.offsetX[i], y + this.offsetY[i], 33);
  }

  final void readFrom(DataInputStream stream)
    throws IOException
  {
    this.flags = stream.readByte();
    this.count = stream.readByte();
    for (byte i = 0; i < 3; ++i)
        if ((this.flags & 1 << i + 3) != 0) {
            short imageTag;
            if ((imageTag = stream.readShort()) < 0)
                this.ids[i] = MapScene.toRgb((short)(imageTag & 0xFFF));
            else {
                this.decor[i] = MapScene.getTileImage(imageTag);
            }
        }
    byte frameCount;
    if ((frameCount = (byte)(this.flags & 0x7)) > 0) {
        this.frames = new Image[frameCount];
        this.offsetY = new byte[frameCount];
        this.offsetX = new byte[frameCount];
        this.mirrored = new boolean[frameCount];
        for (byte j = 0; j < frameCount; ++j) {
            short imageCode = stream.readShort();
            // Bit 0x4000 marks a mirrored frame; the image lookup still receives the full code.
            if ((imageCode & 0x4000) != 0) {
                this.mirrored[j] = true;
            }
            this.frames[j] = MapScene.getTileImage(imageCode);
            // Offsets are stored biased by 127, so a stored 127 means 0. An x offset follows only
            // when the code's top bit is set; otherwise it stays 0.
            this.offsetY[j] = (byte)(stream.readUnsignedByte() - 127);
            if (imageCode < 0) {
                this.offsetX[j] = (byte)(stream.readUnsignedByte() - 127);
            }
        }
    }
    // The pose flag must be tested before count is masked down to its low four bits.
    if ((this.count & 0x80) != 0) {
        this.pose = stream.readByte();
    }
    if ((this.flags & 0x80) != 0) {
        this.slot = stream.readByte();
    }
    this.count = (byte)(this.count & 0xF);
    // labelHeight starts at 10 plus 5 per level and grows by however far the tallest frame,
    // measured as height minus offsetY, exceeds 10. For example, count 2 gives 20, and a 30 px
    // frame with offsetY 0 adds 20, giving 40.
    this.labelHeight = (short)(10 + this.count * 5);
    if (this.frames != null) {
        short maxBottom = 0;
        for (byte j = 0; j < this.frames.length; ++j) {
            if (this.frames[j] == null)
                continue;
            short frameBottom;
            if ((frameBottom = (short)(this.frames[j].getHeight() - this.offsetY[j])) > maxBottom) {
                maxBottom = frameBottom;
            }
        }
        if (maxBottom > 10)
            this.labelHeight = (short)(this.labelHeight + (maxBottom - 10));
    }
  }
}
