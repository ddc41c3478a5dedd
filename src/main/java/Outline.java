/** A track outline as TableReader.readTable fills it. */
public final class Outline {
    public byte[] data;
    public byte chain1Start0;
    public byte chain1Start1;
    public byte chain2Start0;
    public byte chain2Start1;
    public int count;
    public int cursor;
}
