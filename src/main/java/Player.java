/*
 * Holds a record as three sections (short ids, int stats and strings), which readFrom and writeTo
 * exchange as count-prefixed blocks in that order, and formats kind 1 and kind 2 records as
 * display text. The constructor presizes stats and texts for those two kinds. readFrom replaces a
 * section only when its count is positive, so a presized array survives an empty section. setup
 * prepares an outgoing record by packing two header bytes and a sequence number into ids.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class Player
{
  /**
   * Each table is read as two-character labels selected by position.
   */
  static String GENDERS = "女男";
  static String LABELS = "名称宗旨荣誉编号族长等级积分成员创始";
  static String CHANNELS = "系统衙役私聊部落四方申请本地";
  Object sink;
  short[] ids;
  int[] stats;
  String[] texts;

  Player(byte kind)
  {
    switch (kind) {
    case 1:
        this.stats = new int[8];
        this.texts = new String[3];
        break;
    case 2:
        this.stats = new int[3];
        this.texts = new String[2];
    }
  }

  final void readFrom(DataInputStream stream) throws Exception
  {
    byte count;
    // A count of zero or less keeps the current array; because counts are signed bytes, a section
    // holds at most 127 entries.
    if ((count = stream.readByte()) > 0) {
        this.ids = new short[count];
        for (byte i = 0; i < count; ++i)
          this.ids[i] = stream.readShort();
    }
    if ((count = stream.readByte()) > 0) {
        this.stats = new int[count];
        for (byte i = 0; i < count; ++i)
          this.stats[i] = stream.readInt();
    }
    if ((count = stream.readByte()) > 0) {
        this.texts = new String[count];
        for (byte i = 0; i < count; ++i)
            this.texts[i] = stream.readUTF();
    }
  }

  final String describe() {
    String result = "";
    // Builds nine labelled lines, with texts 0 to 2 filling the first three and stats 0 to 5 the
    // rest, so it needs at least 3 texts and 6 stats, as kind 1 provides.
    for (byte i = 0; i < 9; ++i) {
        String entry = result + LABELS.substring(i * 2, i * 2 + 2) + ":";
        if (i < 3)
            entry = entry + this.texts[i];
        else
            entry = entry + this.stats[(i - 3)];
        result = entry + "\n";
    }
    return result;
  }

  final String describeMessage()
  {
    byte code;
    // The channel code is bits 16 to 23 of stats[0] and must be 0 to 6 to select one of the seven
    // two-character labels.
    code = (byte)(this.stats[0] >>> 16);
    String label = CHANNELS.substring(code * 2, code * 2 + 2);
    label = label + "消息\n来自:" + this.texts[0] + "(" + this.stats[1] + ")\n";
    return label + this.texts[1];
  }

  final String describeDetail()
  {
    String out = this.texts[0] + "(" + this.stats[0];
    // stats[1] packs a flag in bit 31, which indexes GENDERS, and the level in bits 16 to 30; for
    // example, 0x80050000 gives index 1 and level 5.
    out = out + ")\n性别:" + GENDERS.charAt(this.stats[1] >>> 31);
    out = out + "\n等级:" + (this.stats[1] << 1 >>> 17);
    out = out + "\n胜/败:" + this.stats[3] + "/" + this.stats[4];
    out = out + "\n断线:" + this.stats[5];
    out = out + "\n亲亲:" + this.texts[2];
    // A stats[2] of -1 leaves out the line built from texts[1] and stats[2].
    if (this.stats[2] != -1)
        out = out + "\n部落:" + this.texts[1] + "(" + this.stats[2] + ")";
    return out;
  }

  final void setup(ByteArrayOutputStream stream, short sequence, byte lo, byte hi) {
    this.ids = new short[2];
    // Masking lo stops a negative byte from sign-extending over hi: hi 0x12 with lo (byte)0xF0
    // gives 0x12F0.
    this.ids[0] = (short)(hi << 8 | lo & 0xFF);
    this.ids[1] = sequence;
    this.sink = stream;
  }

  final void writeTo(DataOutputStream stream) throws Exception {
    // A null section is written as count 0, which readFrom skips, so the following sections still
    // line up.
    if (this.ids != null) {
        stream.writeByte(this.ids.length);
        for (byte i = 0; i < this.ids.length; ++i)
          stream.writeShort(this.ids[i]);
    }
    else {
        stream.writeByte(0);
    }
    if (this.stats != null) {
        stream.writeByte(this.stats.length);
        for (byte i = 0; i < this.stats.length; ++i)
          stream.writeInt(this.stats[i]);
    }
    else {
        stream.writeByte(0);
    }
    if (this.texts != null) {
        stream.writeByte(this.texts.length);
        for (byte i = 0; i < this.texts.length; ++i)
            stream.writeUTF(this.texts[i]);
    }
    else {
        stream.writeByte(0);
    }
  }
}
