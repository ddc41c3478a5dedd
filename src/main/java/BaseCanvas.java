import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A module the MenuManager hosts (MoreGamesScreen, GameController's SMS sender): its state and the
 * callbacks the host calls, each a no-op unless the module overrides it.
 */
public class BaseCanvas {

    public byte state;

    /**
     * The state change runs at once through changeState; nothing is queued for a later tick.
     */
    public final void scheduleState(byte newState) {
        changeState(newState);
    }

    /**
     * Returning false makes MenuManager.show leave the current screen up and start no thread.
     */
    public boolean startLoading(Object[] args) {
        return true;
    }

    public void changeState(byte newState) {
    }

    public void tick() {
    }

    public void paintContent(Graphics g) {
    }

    public void handleAction(int action) {
    }

    public void handleKey(int key) {
    }

    public void handleCommand(Command command) {
    }

    /**
     * While this is false MenuManager.paint skips paintContent.
     */
    public boolean isReady() {
        return true;
    }

    public void setResult(int result) {
    }

    public void unloadAll() {
    }
}
