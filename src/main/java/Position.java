/** A board position in pixels; a tile centre sits at a multiple of the tile size. */
public final class Position
{
    public int x;
    public int y;
    /**
     * 1 while its ghost is frightened, else 0.
     */
    public int mode;
}
