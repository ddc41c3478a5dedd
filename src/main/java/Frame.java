/** Two lists of byte pairs as TableReader.readFrame fills them. */
public final class Frame {
    public short count;
    public byte[] pairs;
    public int count2;
    public byte[] pairs2;
}
