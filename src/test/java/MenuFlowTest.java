/*
 * Walks GameController's menu pages through the calls the canvas makes: handleKey for keys, tick
 * for timed pages, onEvent for the loading step and loadScene to finish a transition. start runs
 * once per JVM, from the splash to the main menu. It uses a GameCanvas built without its
 * constructor and a MicroEmulator proxy that hands out only an in-memory record store. Before each
 * test, mainMenu returns to page 2 with row 0 selected. The tests then press the action codes
 * below, or key code -7 for back, and check which page opens and which settings change. Static
 * flags that a test alters are set back afterwards, because every test shares them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import java.lang.reflect.Proxy;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.junit.Test;

/** The start chain and the menu pages, driven through GameController's own joins (onEvent, tick, handleKey). */
public class MenuFlowTest {
    /**
     * These are action codes, passed as handleKey's second argument; back is passed as key code -7
     * instead.
     */
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;
    static boolean started;

    /**
     * Unsafe.allocateInstance makes an instance of c with no constructor run and every field at
     * its default.
     */
    static Object blank(Class c) throws Exception {
        Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Object unsafe = u.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, c);
    }

    static Vector page(int n) {
        return GameController.pages[n];
    }

    /** Ends the transition the way paintTransition does, so keys are taken. */
    static void settle() {
        if (GameController.pendingScene != null)
            GameController.loadScene();
        GameController.transitionCounter = 0;
    }

    static void keys(int... actions) throws Exception {
        for (int a : actions) {
            settle();
            // -7 goes in as the key code with action -7; any other value goes in as an action with
            // key code 0.
            GameController.handleKey(a == -7 ? -7 : 0, a);
        }
        // The last settle loads the final key's scene before the caller checks currentScene.
        settle();
    }

    /** splash (8) -> loading (7, its step on a thread) -> language (0) -> sound setup (1) -> page 9 -> main menu (2). */
    static void start() throws Exception {
        // The chain runs once per JVM; every later test starts from the main menu it reached.
        if (started)
            return;
        MidpTestSupport.initResources();
        GameController.gameThread = new Thread();
        GameController.currentScreen = (GameCanvas) blank(GameCanvas.class);
        GameController.currentScreen.levelData = new int[5];
        // the JAD's trial property, as GameCanvas reads it; the record store in memory
        GameController.hasHiscore = true;
        final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
        // The proxy answers getRecordStoreManager with the memory store and null for any other
        // call, so data saved here lasts only as long as this JVM.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MenuFlowTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? records : null));
        GameController.languagePack = "en,fr,it,de,es,pt,nl";
        GameController.selectedLanguage = -1;
        GameController.initSplash();
        assertSame(page(8), GameController.pendingScene);
        settle();
        // dwellStart is private and is set by reflection. A value of 1 makes the next tick treat
        // the page's wait as over, and the assertion expects page 7 to follow.
        Field dwell = GameController.class.getDeclaredField("dwellStart");
        dwell.setAccessible(true);
        dwell.set(null, Long.valueOf(1L));
        GameController.tick(page(8));
        assertSame(page(7), GameController.pendingScene);
        settle();
        // Event 5 on page 7 runs the loading step on another thread, so the loop waits up to 100 x
        // 50 ms for it to set the next scene.
        GameController.onEvent(5, page(7), -1);
        for (int i = 0; i < 100 && GameController.pendingScene == null; i++)
            Thread.sleep(50);
        assertSame(page(0), GameController.pendingScene);
        // DOWN then FIRE picks the second language, which is index 1.
        keys(DOWN, FIRE);
        assertSame(page(1), GameController.currentScene);
        assertEquals(1, GameController.selectedLanguage);
        keys(FIRE);
        assertSame(page(9), GameController.currentScene);
        dwell.set(null, Long.valueOf(1L));
        GameController.tick(page(9));
        settle();
        assertSame(page(2), GameController.currentScene);
        started = true;
    }

    @Before
    public void mainMenu() throws Exception {
        start();
        GameController.setScene(page(2), 4);
        GameController.setSelectedControl(page(2), 0);
        settle();
    }

    @Test
    public void startReachesTheMainMenuAndItsRowsShowTheirTexts() throws Exception {
        GameController.paintScreen(Image.createImage(240, 320).getGraphics());
        // After a paint, the texts at mainMenuId and mainMenuId + 7 must read the same as texts
        // 164 and 171.
        assertEquals(GameController.getString(164), GameController.getString(GameController.mainMenuId));
        assertEquals(GameController.getString(171), GameController.getString(GameController.mainMenuId + 7));
    }

    @Test
    public void playOffersSixPresetsThenLoads() throws Exception {
        keys(FIRE);
        assertSame(page(4), GameController.currentScene);
        assertEquals(6, GameController.countVisibleButtons(page(4)));
        GameController.hasHiscore = true;
        keys(DOWN, FIRE);
        assertSame(page(20), GameController.currentScene);  // the trial has only the first preset
        GameController.setScene(page(4));
        // UP goes from the second preset back to the first, which loads: page 7, loadingTask 1,
        // and 63 as the first level value.
        keys(UP, FIRE);
        assertSame(page(7), GameController.currentScene);
        assertEquals(1, GameController.loadingTask);
        assertEquals(63, GameController.currentScreen.levelData[0]);
    }

    @Test
    public void achievementsGridMovesAndGoesBack() throws Exception {
        keys(DOWN, FIRE);
        assertSame(page(17), GameController.currentScene);
        // From cell 0, RIGHT gives 1 and DOWN adds a row of four, giving 5.
        keys(RIGHT, DOWN);
        assertEquals(5, GameController.gridSelection);
        GameController.paintScreen(Image.createImage(240, 320).getGraphics());
        keys(-7);
        assertSame(page(2), GameController.currentScene);
    }

    @Test
    public void moreGamesRowFollowsItsProperties() throws Exception {
        // Bit 0 of the third data value of node 2 on page 2 must match moreGamesEnabled.
        assertEquals(GameController.moreGamesEnabled, (GameController.findNodeData(page(2), 2)[2] & 1) != 0);
    }

    @Test
    public void hiscoresAskTheNameThenOfferTheLocalPage() throws Exception {
        GameController.needsName = true;
        keys(DOWN, DOWN, DOWN, FIRE);
        assertSame(page(15), GameController.currentScene);
        // Key code 50 with no action enters the name's letter, and key -6 with FIRE confirms it.
        GameController.handleKey(50, 0);
        GameController.handleKey(-6, FIRE);
        settle();
        assertEquals("A", GameController.playerName);
        assertSame(page(14), GameController.currentScene);
        keys(DOWN, FIRE);
        assertSame(page(21), GameController.currentScene);
        keys(FIRE);
        assertSame(page(18), GameController.currentScene);
    }

    @Test
    public void optionsChangeAndAreSavedAndLoaded() throws Exception {
        GameController.vibraSetting = 1;  // on; turning it on would vibrate the display
        GameController.layoutSetting = 0;
        keys(UP, UP, UP, UP, FIRE);
        assertSame(page(3), GameController.currentScene);
        // DOWN, RIGHT changes the vibration setting from 1 to 0; DOWN, RIGHT again changes the
        // layout from 0 to 1.
        keys(DOWN, RIGHT, DOWN, RIGHT);
        assertEquals(0, GameController.vibraSetting);
        assertEquals(1, GameController.layoutSetting);  // the rotated layout
        keys(-7);
        assertSame(page(2), GameController.currentScene);
        // The fields are set back to their old values, so loadData can only restore the changes
        // from the memory record store.
        GameController.vibraSetting = 1;
        GameController.layoutSetting = 0;
        GameController.loadData();
        assertEquals(0, GameController.vibraSetting);
        assertEquals(1, GameController.layoutSetting);
        GameController.setScene(page(3));
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertSame(page(5), GameController.currentScene);  // reset records asks first
        keys(FIRE);
        assertSame(page(3), GameController.currentScene);
    }

    @Test
    public void helpPagesAndAboutWithTheVersion() throws Exception {
        GameController.appVersion = "1.2.3";
        keys(UP, UP, UP, FIRE);
        assertSame(page(10), GameController.currentScene);
        keys(DOWN, FIRE);  // Online: its own text while the leaderboard is on, 272 when the JAD says "no"
        assertEquals(GameController.wrapText(GameController.whiteFont, GameController.getString(226), 220), GameController.pageLines);
        GameController.onlineEnabled = false;
        // Back leaves the page, and FIRE reopens the same row with onlineEnabled false, which
        // shows text 272.
        keys(-7, FIRE);
        GameController.onlineEnabled = true;
        assertEquals(GameController.wrapText(GameController.whiteFont, GameController.getString(272), 220), GameController.pageLines);
        // Back, then UP, UP, FIRE from the help page opens page 11, whose lines include "v" and
        // the version.
        keys(-7, UP, UP, FIRE);
        assertSame(page(11), GameController.currentScene);
        assertTrue(GameController.pageLines.contains("v1.2.3"));
        keys(-7, -7);
        assertSame(page(2), GameController.currentScene);
    }

    @Test
    public void buyOpensTheTrialPage() throws Exception {
        GameController.hasHiscore = true;
        keys(UP, UP, FIRE);
        assertSame(page(20), GameController.currentScene);
        GameController.requestedState = 1;
        keys(FIRE);
        assertEquals(5, GameController.requestedState);  // GameCanvas.updateState then opens trialHtml
        assertTrue(GameController.isEating);
        // requestedState goes back to 1 for the tests that follow.
        GameController.requestedState = 1;
    }

    @Test
    public void quitAsksThenEnds() throws Exception {
        keys(UP, FIRE);
        assertSame(page(6), GameController.currentScene);
        keys(DOWN, FIRE);
        assertTrue(GameController.shutdown);
        // shutdown is cleared again so later tests keep running.
        GameController.shutdown = false;
    }

    @Test
    public void pausePageResumesAndRestartsThroughYesNo() throws Exception {
        // With appState 3 and a game screen present, hideNotify sets captureNext on that screen.
        GameController.gameScreen = (GameScreen) blank(GameScreen.class);
        GameController.appState = 3;
        GameController.currentScreen.hideNotify();
        assertTrue(GameController.gameScreen.captureNext);  // the game's next frame opens the pause page
        GameController.gameScreen = null;
        GameController.showPauseMenu(true);
        settle();
        assertSame(page(13), GameController.currentScene);
        keys(DOWN, FIRE);
        assertSame(page(19), GameController.currentScene);
        // The second row on page 19, after the first row of page 13, sets requestedState to 3.
        keys(DOWN, FIRE);
        assertEquals(3, GameController.requestedState);
        GameController.setScene(page(13));
        GameController.setSelectedControl(page(13), 0);
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertSame(page(19), GameController.currentScene);
        assertEquals(4, GameController.messageIndex);  // back to the menu, if confirmed
        keys(UP, FIRE);
        assertSame(page(13), GameController.currentScene);  // "No" returns to the pause page
        // appState and requestedState go back to 1 for the tests that follow.
        GameController.appState = 1;
        GameController.requestedState = 1;
    }
}
