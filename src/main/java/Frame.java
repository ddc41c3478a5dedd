/** Two lists of byte pairs as TableReader.readFrame fills them. */
public final class Frame {
    public short firstPairCount;
    public byte[] firstPairs;
    public int secondPairCount;
    public byte[] secondPairs;
}
