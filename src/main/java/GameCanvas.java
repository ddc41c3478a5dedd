/*
 * Drives the game screen. The constructor starts a thread whose run loop requests repaints. paint
 * then applies pending state changes, delivers buffered key presses and releases, draws the
 * current state and signals the loop back. When run starts with GameController.threadMode at 0 or
 * above, it runs one loading step in runStep instead of the loop, and that step ends by moving the
 * app to a new scene or state. Key events from the platform are only queued here and are consumed
 * inside paint. GameController's frameState, signalPending and paintBusy flags, changed under the
 * gameThread monitor, coordinate the loop thread with paint.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas.
 * Manages the game loop, input handling and screen rendering.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The MIDlet that supplies application properties and platformRequest; the constructor assigns
     * it only after the render thread has already started.
     */
    public App app;
    /**
     * runStep case 1 copies this field and the five below into the new GameScreen it builds.
     */
    public boolean coloredBackground = true;
    public boolean highlightMode = false;
    public short baseHue = 231;
    public byte hueStep = 5;
    /**
     * Narrowed with a byte cast when copied, so only -128 to 127 survive unchanged; 300 would
     * become 44.
     */
    public int level = 0;
    /**
     * Passed to the GameScreen as startSeeds by reference, so the screen and this canvas share the
     * same five-element array.
     */
    public int[] levelData = new int[5];

    /**
     * The platform calls this when the canvas leaves the screen; showNotify does nothing, so
     * nothing here resumes the game.
     */
    public final void hideNotify() {
        GameController.pauseGame();
    }

    public final void showNotify() {
    }

    public GameCanvas(boolean animate, App midlet) {
        // app and the trial fields below are set after the render thread starts; threadMode is set
        // to -1 before it, so that thread runs the main loop.
        this.setFullScreenMode(true);
        // -1 is no case in drawState or dispatchKey, so nothing is drawn and keys are ignored
        // until updateState applies a requestedState.
        GameController.appState = -1;
        GameController.continuousRepaint = animate;
        GameController.threadMode = -1;
        GameController.currentScreen = this;
        // run reads threadMode on entry, so it must be set before start(); -1 makes this thread
        // the repaint loop.
        GameController.gameThread = new Thread(this);
        GameController.gameThread.start();
        this.app = midlet;
        // getAppProperty returns null when the descriptor lacks the key; a present value enables
        // hasHiscore and is the link updateState may open for states 4 and 5.
        GameController.trialHtml = this.getProperty(GameController.trialHtmlKey);
        GameController.hasHiscore = GameController.trialHtml != null;
        // The property is read as seconds and converted to milliseconds, e.g. "90" gives 90000;
        // when it is absent the existing trialDurationMs stays, and a non-numeric value makes
        // parseInt throw from the constructor.
        GameController.trialDurationMs =
                this.getProperty(GameController.trialTimeKey) == null ? GameController.trialDurationMs : Integer.parseInt(this.getProperty(GameController.trialTimeKey)) * 1000;
    }

    public final void run() {
        int step = GameController.threadMode;
        synchronized (GameController.currentScreen) {
            GameController.currentScreen.notifyAll();
        }
        if (step >= 0) {
            try {
                this.runStep(step);
                return;
            } catch (Throwable e) {
                GameController.quitApp();
                return;
            }
        }
        // Each pass waits for a request, then asks the platform to repaint, until
        // GameController.shutdown is set.
        while (!GameController.shutdown) {
            // Flashes the backlight in a repeating cycle while appState is 3.
            if (GameController.appState == 3 && GameController.blinkStartTime <= System.currentTimeMillis()) {
                GameController.display.flashBacklight(400);
                GameController.blinkStartTime = System.currentTimeMillis() + 200L;
            }
            if (!this.isShown()) {
                GameController.pauseGame();
            }
            // wait must hold the gameThread monitor, the same lock paint takes to change
            // frameState; a pending signal skips the wait entirely.
            synchronized (GameController.gameThread) {
                try {
                    if (!GameController.signalPending) {
                        if (GameController.continuousRepaint) {
                            // Without a pending request this waits briefly, or indefinitely when
                            // continuousRepaint is off. paint() notifies the thread once a frame
                            // completes.
                            GameController.gameThread.wait(1L);
                        } else {
                            GameController.gameThread.wait();
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Also records in paintBusy whether a paint is still in progress (frameState 1), and
            // skips the repaint request if it is.
            if (!GameController.continuousRepaint && !GameController.signalPending || (GameController.paintBusy = GameController.frameState == 1)) {
                continue;
            }
            // Reset to 0 so the coming paint call does its work; paint returns without drawing
            // while frameState is 1 or 2.
            GameController.frameState = 0;
            // The region is fixed at 240 by 320 pixels rather than taken from getWidth or
            // getHeight.
            this.repaint(0, 0, 240, 320);
            try {
                // The 15 ms sleep spaces repaint requests when continuousRepaint keeps the loop
                // from blocking in wait.
                Thread.sleep(15L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Platform-initiated calls that arrive while frameState is 1 or 2 return without drawing
     * anything.
     */
    public final void paint(Graphics g) {
        // frameState 0 means a repaint was requested; paint sets 1 while drawing and 2 when done, in
        // the finally block.
        if ((GameController.continuousRepaint || GameController.signalPending) && GameController.frameState == 0) {
            try {
                synchronized (GameController.gameThread) {
                    GameController.frameState = 1;
                }
                this.updateState();
                // Promotes the queued second press into the main slot once it is free, so at most
                // one press is dispatched per frame.
                if (!GameController.pressPending && GameController.nextPressPending) {
                    GameController.pressPending = true;
                    GameController.nextPressPending = false;
                    GameController.pressedKey = GameController.nextPressedKey;
                }
                if (GameController.pressPending) {
                    this.dispatchKey(GameController.pressedKey, this.mapKey(GameController.pressedKey));
                    GameController.pressPending = false;
                }
                // Drawing happens between press and release handling, so a press and release
                // queued for the same frame still draw the held state once.
                this.drawState(g);
                if (!GameController.releasePending && GameController.nextReleasePending) {
                    GameController.releasePending = true;
                    GameController.nextReleasePending = false;
                    GameController.releasedKey = GameController.nextReleasedKey;
                }
                if (GameController.releasePending) {
                    this.clearKey(GameController.releasedKey, this.mapKey(GameController.releasedKey));
                    GameController.releasePending = false;
                }
                return;
            } catch (Throwable e) {
                // An error anywhere in state update, input or drawing quits the app.
                GameController.quitApp();
                return;
            } finally {
                // Runs on both the normal return and the error path, so the loop sees frameState 2
                // and can request the next frame.
                synchronized (GameController.gameThread) {
                    GameController.signalPending = false;
                    GameController.frameState = 2;
                    // Wakes the loop thread if it skipped a repaint because this paint was still
                    // busy.
                    if (GameController.paintBusy && !GameController.signalPending) {
                        GameController.gameThread.notify();
                    }
                }
            }
        }
    }

    /**
     * Repeats are forwarded as presses only on text screens; keyRepeating records that, and
     * clearKey clears it on the next release.
     */
    public final void keyRepeated(int keyCode) {
        if (GameController.isTextScreen()) {
            GameController.keyRepeating = true;
            this.keyPressed(keyCode);
        }
    }

    /**
     * Only queues the code; paint dispatches it on the next requested frame.
     */
    public final void keyPressed(int keyCode) {
        // '#' is dropped here and in keyReleased, so it never reaches dispatchKey or clearKey.
        if (keyCode == '#') {
            return;
        }
        // Two slots: a press arriving while one is pending goes to the next slot, and a third
        // press before paint runs overwrites that second one.
        if (!GameController.pressPending) {
            GameController.pressPending = true;
            GameController.pressedKey = keyCode;
        } else {
            GameController.nextPressPending = true;
            GameController.nextPressedKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == '#') {
            return;
        }
        if (!GameController.releasePending) {
            GameController.releasePending = true;
            GameController.releasedKey = keyCode;
        } else {
            GameController.nextReleasePending = true;
            GameController.nextReleasedKey = keyCode;
        }
    }

    /**
     * Number-pad keys get fixed game actions before the device is asked: 2, 4, 5, 6 and 8 give UP,
     * LEFT, FIRE, RIGHT and DOWN, while star, pound, 7 and 9 give 0. Soft key -7 passes through
     * unchanged, and other codes use getGameAction, falling back to 0 if that throws.
     */
    private int mapKey(int keyCode) {
        int gameAction = 0;
        switch (keyCode) {
            case -7:
                gameAction = -7;
                break;
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                gameAction = 0;
                break;
            case Canvas.KEY_NUM2:
                gameAction = Canvas.UP;
                break;
            case Canvas.KEY_NUM4:
                gameAction = Canvas.LEFT;
                break;
            case Canvas.KEY_NUM5:
                gameAction = Canvas.FIRE;
                break;
            case Canvas.KEY_NUM6:
                gameAction = Canvas.RIGHT;
                break;
            case Canvas.KEY_NUM8:
                gameAction = Canvas.DOWN;
                break;
            default:
                try {
                    gameAction = this.getGameAction(keyCode);
                } catch (Exception e) {
                }
        }
        return gameAction;
    }

    public final void updateState() throws Exception {
        // Applies each requested state change until requestedState stops moving. Case 0 requests 1, so one
        // call can pass through two states.
        while (GameController.appState != GameController.requestedState) {
            switch (GameController.appState = GameController.requestedState) {
                case 0: {
                    GameController.initSplash();
                    GameController.requestedState = 1;
                    break;
                }
                // States 4 and 5 end the session: with isEating set and a trial link present the
                // link is opened, which also quits the app; otherwise the app returns to the
                // title.
                case 4:
                case 5: {
                    if (GameController.isEating) {
                        if (GameController.trialHtml == null) {
                            GameController.returnToTitle(false);
                        } else {
                            this.openUrl(GameController.trialHtml);
                        }
                    } else {
                        GameController.returnToTitle(false);
                    }
                    // The game screen is released only if runStep has built one.
                    if (GameController.gameScreen != null) {
                        GameController.gameScreen.release();
                    }
                }
            }
            // Clears every queued press and release after each state change, so keys pressed
            // during a transition are dropped.
            GameController.releasePending = false;
            GameController.nextReleasePending = false;
            GameController.pressPending = false;
            GameController.nextPressPending = false;
        }
    }

    /**
     * Runs on a separate thread started with threadMode set. Step 1 ends by setting
     * requestedState, which the paint loop then applies.
     */
    private void runStep(int what) throws Exception {
        switch (what) {
            case 0: {
                // Each loading step sets the bar length, resets progress to 0 and sets it to full
                // once the work returns, e.g. 9 of 9 here.
                GameController.scrollMin = 5;
                GameController.loadingBarSteps = 9;
                GameController.loadingProgress = 0;
                GameController.initLayout();
                GameController.loadingProgress = GameController.loadingBarSteps;
                GameController.signalWorker();
                Thread.sleep(500L);
                // -1 is the same value currentLanguageCode treats as no selection.
                if (GameController.selectedLanguage != -1) {
                    GameController.setScene(GameController.pages[1], 4);
                } else {
                    GameController.setScene(GameController.pages[0], 4);
                }
                break;
            }
            case 1: {
                GameController.scrollMin = 5;
                GameController.loadingBarSteps = 10;
                GameController.loadingProgress = 0;
                // gameLayout is fixed from layoutSetting here; drawState and dispatchKey switch on
                // this copy, not on layoutSetting.
                GameController.gameLayout = GameController.layoutSetting;
                GameController.gameScreen = new GameScreen();
                GameController.gameScreen.coloredBackground = this.coloredBackground;
                GameController.gameScreen.highlightMode = this.highlightMode;
                GameController.gameScreen.baseHue = this.baseHue;
                GameController.gameScreen.hueStep = this.hueStep;
                GameController.level = (byte) this.level;
                GameController.gameScreen.startSeeds = this.levelData;
                // Layout 1 loads rotated graphics; 0 and any other value load the normal set.
                switch (GameController.layoutSetting) {
                    case 0: {
                        GameController.gameScreen.loadGraphics();
                        break;
                    }
                    case 1: {
                        GameController.gameScreen.loadRotatedGraphics();
                        break;
                    }
                    default: {
                        GameController.gameScreen.loadGraphics();
                    }
                }
                GameController.loadingProgress = GameController.loadingBarSteps;
                GameController.signalWorker();
                Thread.sleep(500L);
                // Sets requestedState rather than appState, so the switch to state 3 and the
                // key-queue reset happen on the next paint through updateState.
                GameController.requestedState = 3;
            }
        }
    }

    /**
     * State 0 draws nothing, 1 calls paintTransition with its errors ignored, and 3 draws the game
     * screen for gameLayout; any other state leaves the frame untouched.
     */
    public final void drawState(Graphics g) {
        switch (GameController.appState) {
            case 0: {
                return;
            }
            case 1: {
                try {
                    GameController.paintTransition(g);
                } catch (Exception e) {
                }
                return;
            }
            case 3: {
                // Set the first time state 3 is drawn while a trial link exists; nothing here
                // clears it again.
                if (GameController.hasHiscore && !GameController.hasTrialEnded) {
                    GameController.hasTrialEnded = true;
                }
                switch (GameController.gameLayout) {
                    case 0: {
                        GameController.gameScreen.paint(g);
                        break;
                    }
                    case 1: {
                        GameController.gameScreen.paintRotated(g);
                        break;
                    }
                    default: {
                        GameController.gameScreen.paint(g);
                    }
                }
            }
        }
    }

    public final void dispatchKey(int keyCode, int gameAction) {
        // The raw key code goes into heldKeyCode, which MultiTapInput.paint checks against -1
        // to -4 to choose highlighted arrow frames.
        GameController.heldKeyCode = keyCode;
        switch (GameController.appState) {
            case 0: {
                return;
            }
            case 1: {
                try {
                    // Soft key -6 acts as FIRE on the menu screens.
                    if (keyCode == -6) {
                        gameAction = Canvas.FIRE;
                    }
                    GameController.handleKey(keyCode, gameAction);
                } catch (Exception e) {
                }
                return;
            }
            case 3: {
                switch (GameController.gameLayout) {
                    case 0: {
                        GameController.gameScreen.requestDirection(keyCode, gameAction);
                        break;
                    }
                    case 1:
                    case 2: {
                        GameController.gameScreen.requestDirectionRotated(keyCode, gameAction);
                        break;
                    }
                    default: {
                        GameController.gameScreen.requestDirection(keyCode, gameAction);
                    }
                }
                // Soft key -7 also sets captureNext, after the direction request has already seen
                // the key.
                if (keyCode == -7) {
                    GameController.gameScreen.captureNext = true;
                }
            }
        }
    }

    /**
     * Both branches set the same heldKeyCode; a release following a repeated press also clears
     * keyRepeating.
     */
    public final void clearKey(int keyCode, int gameAction) {
        if (GameController.keyRepeating) {
            GameController.keyRepeating = false;
            // Release sets it to 16777215, which no key code has, so no arrow stays
            // highlighted.
            GameController.heldKeyCode = 16777215;
        } else {
            GameController.heldKeyCode = 16777215;
        }
    }

    /**
     * A selectedLanguage of -1 falls back to the first entry of languages.
     */
    public final String currentLanguageCode() {
        if (GameController.selectedLanguage != -1) {
            return GameController.languages[GameController.selectedLanguage];
        }
        return GameController.languages[0];
    }

    /**
     * Reads a MIDlet application property, so app must already be set; the result is null when the
     * key is absent.
     */
    public final String getProperty(String key) {
        return this.app.getAppProperty(key);
    }

    public final Display getDisplay() {
        return GameController.display;
    }

    public final void stopGame() {
        GameController.quitApp();
    }

    /**
     * The app quits after the request whether platformRequest succeeds or throws
     * ConnectionNotFoundException or SecurityException.
     */
    public final void openUrl(String url) {
        try {
            this.app.platformRequest(url);
        } catch (ConnectionNotFoundException cnfe) {
        } catch (SecurityException se) {
        }
        GameController.quitApp();
    }
}
