import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The More Games host: shows module 0 (MoreGamesScreen) in place of the game's canvas, ticks and
 * paints it every 100 ms on its own thread, hands it key actions and commands, and runs module 2
 * (GameController's SMS sender), whose result comes back through getModule.
 */
public final class MenuManager extends Canvas implements CommandListener, Runnable {

    // get(key) and getLanguage() are read through this name
    public final MenuManager settings = this;
    public int screenWidth;
    public int screenHeight;
    public int[] fontHeights = new int[3];
    public int instanceId;
    private final Font[] fonts = new Font[3];
    private final BaseCanvas[] modules = new BaseCanvas[3];
    /**
     * volatile so the tick thread sees show or leaveScreen replace the module and its loop ends.
     */
    private volatile BaseCanvas current;
    private Displayable previous;
    // key actions (Integer) and commands, run on the tick thread
    private final Vector events = new Vector();

    public void show(int id, Object[] args) {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        BaseCanvas module = create(id);
        // On false nothing changes: no module is shown and no thread starts.
        if (!module.startLoading(args)) {
            return;
        }
        instanceId = id;
        current = module;
        // Saved before switching so leaveScreen can return to it.
        previous = GameController.display.getCurrent();
        show(this);
        // One thread per show. An earlier thread exits once current is no longer its module.
        new Thread(this).start();
    }

    private BaseCanvas create(int id) {
        // Any id other than 0 builds a GameController. The slot is replaced on every call.
        return modules[id] = id == 0 ? (BaseCanvas) new MoreGamesScreen() : new GameController();
    }

    /**
     * Starts a module without showing it; its result is read later through getModule.
     */
    public boolean startOperation(int id, Object[] args, boolean unused) {
        return create(id).startLoading(args);
    }

    public BaseCanvas getModule(int id) {
        return modules[id];
    }

    public void leaveScreen(int id, boolean unused) {
        current = null;
        // Cleared so pending input does not reach the next module.
        events.removeAllElements();
        modules[id].unloadAll();
        show(previous);
    }

    public void run() {
        BaseCanvas module = current;
        while (module == current) {
            // Events run in arrival order. current is checked again so a module that leaves stops
            // getting events.
            while (events.size() > 0 && module == current) {
                Object event = events.elementAt(0);
                events.removeElementAt(0);
                if (event instanceof Command) {
                    module.handleCommand((Command) event);
                } else {
                    int action = ((Integer) event).intValue();
                    // Actions 1 and 2 go to handleAction; 3-6 and 48 go to handleKey.
                    if (action == 1 || action == 2) {
                        module.handleAction(action);
                    } else {
                        module.handleKey(action);
                    }
                }
            }
            screenWidth = getWidth();
            screenHeight = getHeight();
            // No tick or repaint once the module has left during its events.
            if (module == current) {
                module.tick();
                repaint();
            }
            try {
                // About ten ticks a second, plus the time the events take.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        BaseCanvas module = current;
        if (module != null && module.isReady()) {
            module.paintContent(g);
        }
    }

    // Soft keys -6/-7 are accept/back, FIRE accepts, arrows move, key 0 is 48.
    protected void keyPressed(int keyCode) {
        // Actions: 1 accept, 2 back, 3 right, 4 left, 5 up, 6 down, 48 key 0. The soft keys are
        // checked before game actions; keys with no mapping are dropped.
        int action = keyCode == -6 ? 1 : keyCode == -7 ? 2 : keyCode == KEY_NUM0 ? 48 : 0;
        if (action == 0) {
            switch (getGameAction(keyCode)) {
                case FIRE: action = 1; break;
                case RIGHT: action = 3; break;
                case LEFT: action = 4; break;
                case UP: action = 5; break;
                case DOWN: action = 6; break;
                default: return;
            }
        }
        // Runs on the UI thread; Vector's methods are synchronized against the tick thread's
        // removals.
        events.addElement(new Integer(action));
    }

    public void commandAction(Command command, Displayable displayable) {
        events.addElement(command);
    }

    public void show(Displayable displayable) {
        GameController.display.setCurrent(displayable);
    }

    public void openUrl(String url) throws ConnectionNotFoundException {
        GameController.app.platformRequest(url);
    }

    public String getProperty(Object key) {
        return GameController.app.getAppProperty((String) key);
    }

    public String get(Object key) {
        return getProperty(key);
    }

    // The game's language code, or null before one is chosen.
    public String getLanguage() {
        return GameController.selectedLanguage < 0 ? null : GameController.languages[GameController.selectedLanguage];
    }

    // ids name bitmap fonts that are not used; a system font of the size class is drawn instead.
    public byte loadFont(int[] ids, int size) {
        // Slot 0 is never handed out; the first empty slot from 1 is used.
        byte slot = 1;
        while (fonts[slot] != null) {
            slot++;
        }
        reloadFont(ids, size, slot);
        return slot;
    }

    public void reloadFont(int[] ids, int size, byte slot) {
        // Size below 8 gives the small system font, otherwise medium.
        fonts[slot] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size < 8 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        fontHeights[slot] = fonts[slot].getHeight();
    }

    public void releaseFonts() {
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = null;
        }
    }

    public int stringWidth(String text, int font) {
        return fonts[font].stringWidth(text);
    }

    // Draws in the colour the caller set (style 0 dark, 1 light), clipped to the given box.
    public void drawText(Graphics g, int font, byte style, String text, int x, int y, int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
        // The clip is replaced, not restored.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setFont(fonts[font]);
        // MIDP needs one horizontal and one vertical anchor bit; any that are missing default to
        // LEFT and TOP.
        g.drawString(text, x, y, anchor | ((anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) == 0 ? Graphics.LEFT : 0) | ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0 ? Graphics.TOP : 0));
    }

    // Breaks at '\n' and at the last space that fits in width, or mid-word when none does.
    public String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        int i = 0;
        do {
            int lineEnd = text.indexOf('\n', i);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            int end = i;
            int space = -1;
            // Grows the line one character at a time while the prefix still fits in width.
            while (end < lineEnd && fonts[font].substringWidth(text, i, end + 1 - i) <= width) {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            // On overflow the line breaks at the last space, which must lie after the line's
            // start.
            if (end < lineEnd && space > i) {
                end = space;
            } else if (end == i && end < lineEnd) {
                end++;
            }
            lines.addElement(text.substring(i, end));
            // The space or newline at a break is dropped. Empty text gives one empty line, and a
            // trailing '\n' adds none.
            i = end == lineEnd || text.charAt(end) == ' ' ? end + 1 : end;
        } while (i < text.length());
        return GameController.toStringArray(lines);
    }
}
