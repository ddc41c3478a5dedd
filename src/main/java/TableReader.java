import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Reads packed blocks out of Game slots. Each read locks the slot, releases the rest, and then
 * marks the slot.
 */
public final class TableReader {
  public byte[] data;
  public byte flagH;
  public byte flagA;
  public byte flagB;
  public byte flagC;
  public byte flagD;
  public byte flagE;
  public byte flagF;
  public byte flagG;
  public int count;

  public final byte[] readBytes(int index) {
    try {
      GameController.setResourceFlags(index, 1);
      GameController.applyRequests();
      GameController.markFlag(index, 1);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return GameController.getBytes(index);
  }

  public final void readTable(int index, Outline target) {
    try {
      GameController.setResourceFlags(index + 325, 1);
      GameController.applyRequests();
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameController.getBytes(index + 325)));
      GameController.markFlag(index + 325, 1);
      GameController.applyRequests();
      int pos = 0;
      // Little-endian 32-bit count, unlike the big-endian readInt values that follow.
      pos |= stream.readUnsignedByte();
      pos |= stream.readUnsignedByte() << 8;
      pos |= stream.readUnsignedByte() << 16;
      pos |= stream.readUnsignedByte() << 24;
      this.count = pos;
      // Two closed chains of 7-byte segments: the first flagged 1, the second flagged 0
      if (this.count > 1) {
        // There are count segments for each chain, 7 bytes each, e.g. count 5 gives 70 bytes.
        this.data = new byte[this.count * 2 * 7];
        int raw = stream.readInt();
        byte b0 = (byte) ((raw & 0xFF000000) >> 24);
        byte b1 = (byte) ((raw & 0xFF0000) >> 16);
        byte b2 = (byte) ((raw & 0xFF00) >> 8);
        byte b3 = (byte) (raw & 0xFF);
        this.flagH = b0;
        this.flagA = b1;
        this.flagB = b2;
        this.flagC = b3;
        int idx = 0;
        // Each segment joins the previous point's first two bytes to the newly read point. After
        // count-1 reads, one closing segment is still missing.
        for (int i = 0; i < this.count - 1; i++) {
          byte t0 = b0;
          byte t1 = b1;
          raw = stream.readInt();
          b0 = (byte) ((raw & 0xFF000000) >> 24);
          b1 = (byte) ((raw & 0xFF0000) >> 16);
          // The third byte of each new point goes only into this segment, not into the next one.
          byte t2 = (byte) ((raw & 0xFF00) >> 8);
          b3 = (byte) (raw & 0xFF);
          this.data[idx] = t0;
          this.data[idx + 1] = t1;
          this.data[idx + 2] = 1;
          this.data[idx + 3] = b0;
          this.data[idx + 4] = b1;
          this.data[idx + 5] = t2;
          this.data[idx + 6] = b3;
          idx += 7;
        }
        // The closing segment links the last point back to the first point's three stored bytes.
        this.data[idx] = b0;
        this.data[idx + 1] = b1;
        this.data[idx + 2] = 1;
        this.data[idx + 3] = this.flagH;
        this.data[idx + 4] = this.flagA;
        this.data[idx + 5] = this.flagB;
        this.data[idx + 6] = b3;
        idx += 7;
        raw = stream.readInt();
        byte c0 = (byte) ((raw & 0xFF000000) >> 24);
        byte c1 = (byte) ((raw & 0xFF0000) >> 16);
        byte c2 = (byte) ((raw & 0xFF00) >> 8);
        byte c3 = (byte) (raw & 0xFF);
        this.flagD = c0;
        this.flagF = c1;
        this.flagE = c2;
        this.flagG = c3;
        for (int i = 0; i < this.count - 1; i++) {
          byte t0 = c0;
          byte t1 = c1;
          raw = stream.readInt();
          c0 = (byte) ((raw & 0xFF000000) >> 24);
          c1 = (byte) ((raw & 0xFF0000) >> 16);
          byte t2 = (byte) ((raw & 0xFF00) >> 8);
          c3 = (byte) (raw & 0xFF);
          this.data[idx] = t0;
          this.data[idx + 1] = t1;
          this.data[idx + 2] = 0;
          this.data[idx + 3] = c0;
          this.data[idx + 4] = c1;
          this.data[idx + 5] = t2;
          this.data[idx + 6] = c3;
          idx += 7;
        }
        // Closes the second chain back to its first point in the same way.
        this.data[idx] = c0;
        this.data[idx + 1] = c1;
        this.data[idx + 2] = 0;
        this.data[idx + 3] = this.flagD;
        this.data[idx + 4] = this.flagF;
        this.data[idx + 5] = this.flagE;
        this.data[idx + 6] = c3;
      }
      stream.close();
      target.data = this.data;
      target.headA = this.flagH;
      target.headB = this.flagA;
      target.headC = this.flagD;
      target.headD = this.flagF;
      target.count = this.count;
      target.cursor = 0;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  public final void readFrame(int index, int track, int col, Frame frame) {
    try {
      // Frame indices start at 1; index 1 maps to slot 331.
      int slot = index + 331 - 1;
      GameController.setResourceFlags(slot, 1);
      GameController.applyRequests();
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameController.getBytes(slot)));
      GameController.markFlag(slot, 1);
      GameController.applyRequests();
      // Layout is a one-byte pair count, then the pairs, then a little-endian 16-bit count, then
      // the second set of pairs.
      frame.count = (short) stream.readUnsignedByte();
      if (frame.count != 0) {
        frame.pairs = new byte[2 * frame.count];
        stream.read(frame.pairs, 0, 2 * frame.count);
      } else {
        frame.pairs = null;
      }
      frame.count2 = 0;
      frame.count2 |= stream.readUnsignedByte();
      frame.count2 |= stream.readUnsignedByte() << 8;
      if (frame.count2 != 0) {
        frame.pairs2 = new byte[2 * frame.count2];
        stream.read(frame.pairs2, 0, 2 * frame.count2);
      } else {
        frame.pairs2 = null;
      }
      stream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * The left and right banks each hold 13 slots (463 and 476). A point above 12 falls into the
   * next range.
   */
  public final byte[] readIndexA(int point, int track, int col, boolean left) {
    int slot = 463 + point;
    if (!left) {
      slot = 476 + point;
    }
    try {
      GameController.setResourceFlags(slot, 1);
      GameController.applyRequests();
    } catch (Exception e) {
    }
    return GameController.getBytes(slot);
  }

  /**
   * Same 13-slot split, at 437 and 450.
   */
  public final byte[] readIndexB(int bank, int track, int col, boolean left) {
    int slot = 437 + bank;
    if (!left) {
      slot = 450 + bank;
    }
    try {
      GameController.setResourceFlags(slot, 1);
      GameController.applyRequests();
    } catch (Exception e) {
    }
    return GameController.getBytes(slot);
  }
}
