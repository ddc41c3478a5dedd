/**
 * Direction request handed from GameScreen to the logic: value 1 left, 2 down, 4 right, 8 up,
 * 127 none; pending is 1 while a key press has not been handed over yet.
 */
public final class EffectState {
    /**
     * Only 1, 2, 4 and 8 change GameLogic's wanted direction; any other value keeps it.
     */
    public int value;
    public int pending;
}
