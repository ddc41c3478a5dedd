/**
 * The maze data of GameLogic, read through TableReader from the hub's resources (tools/maze.py writes them). A
 * layer is one byte a tile, row by row; a picture is one byte a pixel.
 */
public final class Maze
{
    public int tileScale = 16;

    /** Every level plays the same board: wall layer 463, item layer 437. */
    public final void load(int level, GameLogic logic)
    {
        // The level is ignored.
        logic.mapId = 463;
        logic.itemMapId = 437;
    }

    public final void loadLayer(int id, int width, int height, byte[] dest)
    {
        // Only width * height bytes are copied. A shorter resource makes System.arraycopy throw.
        System.arraycopy(new TableReader().readBytes(id), 0, dest, 0, width * height);
    }

    public final byte[] loadPicture(int id)
    {
        return new TableReader().readBytes(id);
    }
}
