/** A track outline as TableReader.readTable fills it. */
public final class Outline {
    public byte[] data;
    public byte headA;
    public byte headB;
    public byte headC;
    public byte headD;
    public int count;
    public int cursor;
}
