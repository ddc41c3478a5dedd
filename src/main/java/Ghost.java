/** A ghost of GameLogic. state: 0 in the pen, 1 chasing, 2 frightened, 3 eyes going home. */
public final class Ghost
{
    /**
     * A ghost only becomes 3 when eaten while frightened, and 3 turns back to 1 at the pen exit.
     */
    public int state;
    public int direction;
    public long releaseTime;
}
