/** The logic clock of GameLogic and where the board sits on the screen. */
public final class GameFrame
{
    public int originX;
    public int originY;
    public long currentTime;
    public long previousTime;
    /**
     * 0 means no turn flash. process counts it up in ms and advance clears it once past 500.
     */
    public long turnFlashTime;
    public boolean turnedLeft;
}
