/** The player of GameLogic. direction: 0 right, 1 up, 2 left, 3 down; speed in px/s. */
public final class Player
{
    public int direction;
    public int lives;
    public int speed;
    public boolean moving;
    /**
     * In 8 px steps, 0-57, set by movePlayer.
     */
    public int column;
}
