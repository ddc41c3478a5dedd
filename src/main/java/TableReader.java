/*
 * Decodes resource blocks fetched through GameController into drawing data. readTable turns a
 * point list into two closed chains of 7-byte segments and copies them into an Outline. readFrame
 * fills a Frame with two lists of byte pairs. readBytes, readWallLayer and readItemLayer return a
 * slot's raw bytes. Each method maps its index onto a fixed base slot before loading.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Reads raw blocks out of GameController's resource slots. A read requests the slot's raw bytes
 * and loads them with applyRequests; readBytes, readTable and readFrame then mark the slot to be
 * dropped by the next applyRequests.
 */
public final class TableReader {
  /**
   * The segment buffer, holding the first chain and then the second, count * 2 * 7 bytes in all.
   * It is kept between calls.
   */
  public byte[] data;
  public byte chain1Start0;
  public byte chain1Start1;
  public byte chain1Start2;
  public byte chain1Start3;
  public byte chain2Start0;
  public byte chain2Start2;
  public byte chain2Start1;
  public byte chain2Start3;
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
      // Tables start at slot 325. The slot is marked and released again before parsing, and
      // reading continues from the stream opened on the bytes fetched just before.
      GameController.setResourceFlags(index + 325, 1);
      GameController.applyRequests();
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameController.getBytes(index + 325)));
      GameController.markFlag(index + 325, 1);
      GameController.applyRequests();
      int pointCount = 0;
      // The point count is 4-byte little-endian, so 05 00 00 00 gives 5, while the points after it
      // are read as big-endian ints.
      pointCount |= stream.readUnsignedByte();
      pointCount |= stream.readUnsignedByte() << 8;
      pointCount |= stream.readUnsignedByte() << 16;
      pointCount |= stream.readUnsignedByte() << 24;
      this.count = pointCount;
      // Two closed chains of 7-byte segments: the first flagged 1, the second flagged 0
      if (this.count > 1) {
        // Each chain has count segments: count - 1 between consecutive points plus one closing
        // back to the start. So count 3 gives 42 bytes, with the second chain starting at offset
        // 21.
        this.data = new byte[this.count * 2 * 7];
        int raw = stream.readInt();
        byte b0 = (byte) ((raw & 0xFF000000) >> 24);
        byte b1 = (byte) ((raw & 0xFF0000) >> 16);
        byte b2 = (byte) ((raw & 0xFF00) >> 8);
        byte b3 = (byte) (raw & 0xFF);
        this.chain1Start0 = b0;
        this.chain1Start1 = b1;
        this.chain1Start2 = b2;
        this.chain1Start3 = b3;
        int idx = 0;
        for (int i = 0; i < this.count - 1; i++) {
          byte t0 = b0;
          byte t1 = b1;
          raw = stream.readInt();
          b0 = (byte) ((raw & 0xFF000000) >> 24);
          b1 = (byte) ((raw & 0xFF0000) >> 16);
          byte t2 = (byte) ((raw & 0xFF00) >> 8);
          b3 = (byte) (raw & 0xFF);
          // A segment holds bytes 0 and 1 of the previous point, the chain flag, then bytes 0, 1,
          // 2 and 3 of the current point.
          this.data[idx] = t0;
          this.data[idx + 1] = t1;
          this.data[idx + 2] = 1;
          this.data[idx + 3] = b0;
          this.data[idx + 4] = b1;
          this.data[idx + 5] = t2;
          this.data[idx + 6] = b3;
          idx += 7;
        }
        // The closing segment joins the last point to bytes 0 to 2 of the start point, but its
        // seventh byte is the last point's byte 3.
        this.data[idx] = b0;
        this.data[idx + 1] = b1;
        this.data[idx + 2] = 1;
        this.data[idx + 3] = this.chain1Start0;
        this.data[idx + 4] = this.chain1Start1;
        this.data[idx + 5] = this.chain1Start2;
        this.data[idx + 6] = b3;
        idx += 7;
        raw = stream.readInt();
        byte c0 = (byte) ((raw & 0xFF000000) >> 24);
        byte c1 = (byte) ((raw & 0xFF0000) >> 16);
        byte c2 = (byte) ((raw & 0xFF00) >> 8);
        byte c3 = (byte) (raw & 0xFF);
        this.chain2Start0 = c0;
        this.chain2Start1 = c1;
        this.chain2Start2 = c2;
        this.chain2Start3 = c3;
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
        this.data[idx] = c0;
        this.data[idx + 1] = c1;
        this.data[idx + 2] = 0;
        this.data[idx + 3] = this.chain2Start0;
        this.data[idx + 4] = this.chain2Start1;
        this.data[idx + 5] = this.chain2Start2;
        this.data[idx + 6] = c3;
      }
      // With count 0 or 1, no point is read, and data and the chain starts keep whatever an
      // earlier call left; target receives those. Only bytes 0 and 1 of each start are copied.
      stream.close();
      target.data = this.data;
      target.chain1Start0 = this.chain1Start0;
      target.chain1Start1 = this.chain1Start1;
      target.chain2Start0 = this.chain2Start0;
      target.chain2Start1 = this.chain2Start1;
      target.count = this.count;
      target.cursor = 0;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  public final void readFrame(int index, int track, int col, Frame frame) {
    try {
      // Index 1 maps to slot 331. The first list has a one-byte pair count and the second a 16-bit
      // little-endian count, so 2C 01 gives 300. Each pair is two bytes, and a zero count leaves
      // its list null.
      int slot = index + 331 - 1;
      GameController.setResourceFlags(slot, 1);
      GameController.applyRequests();
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameController.getBytes(slot)));
      GameController.markFlag(slot, 1);
      GameController.applyRequests();
      frame.firstPairCount = (short) stream.readUnsignedByte();
      if (frame.firstPairCount != 0) {
        frame.firstPairs = new byte[2 * frame.firstPairCount];
        stream.read(frame.firstPairs, 0, 2 * frame.firstPairCount);
      } else {
        frame.firstPairs = null;
      }
      frame.secondPairCount = 0;
      frame.secondPairCount |= stream.readUnsignedByte();
      frame.secondPairCount |= stream.readUnsignedByte() << 8;
      if (frame.secondPairCount != 0) {
        frame.secondPairs = new byte[2 * frame.secondPairCount];
        stream.read(frame.secondPairs, 0, 2 * frame.secondPairCount);
      } else {
        frame.secondPairs = null;
      }
      stream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * The left and right banks each hold 13 slots (463 and 476). An index above 12 falls into the
   * next range.
   */
  public final byte[] readWallLayer(int index, int track, int col, boolean left) {
    // Unlike the other readers, this leaves the slot loaded because markFlag is never called. A
    // failed load is ignored, and getBytes is still asked for the slot.
    int slot = 463 + index;
    if (!left) {
      slot = 476 + index;
    }
    try {
      GameController.setResourceFlags(slot, 1);
      GameController.applyRequests();
    } catch (Exception e) {
    }
    return GameController.getBytes(slot);
  }

  public final byte[] readItemLayer(int index, int track, int col, boolean left) {
    // Item layers use banks at 437 and 450, which are 13 slots apart like the wall layers.
    int slot = 437 + index;
    if (!left) {
      slot = 450 + index;
    }
    try {
      GameController.setResourceFlags(slot, 1);
      GameController.applyRequests();
    } catch (Exception e) {
    }
    return GameController.getBytes(slot);
  }
}
