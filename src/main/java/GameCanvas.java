import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas.
 * Manages the game loop, input handling and screen rendering.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public App app;
    public boolean cameraFollow = true;
    public boolean inverted = false;
    public short targetSpeed = 231;
    public byte speedStep = 5;
    public int seedIncrement = 0;
    public int[] levelData = new int[5];

    public final void hideNotify() {
        GameController.pauseGame();
    }

    public final void showNotify() {
    }

    public GameCanvas(boolean sound, App dispatcher) {
        // Static state is set after the render thread starts, so run() may read startMode before
        // it is assigned here.
        this.setFullScreenMode(true);
        GameController.levelIndex = -1;
        GameController.soundOn2 = sound;
        GameController.startMode = -1;
        GameController.canvas = this;
        GameController.thread = new Thread(this);
        GameController.thread.start();
        GameController.displayHolder.canvas = this;
        this.app = dispatcher;
        GameController.trialHtml = this.getProperty(GameController.trialHtmlKey);
        GameController.hasHiscore = GameController.trialHtml != null;
        // The property value is in seconds, stored as milliseconds. A non-numeric value throws
        // from the constructor.
        GameController.trialDurationMs =
                this.getProperty(GameController.trialTimeKey) == null ? GameController.trialDurationMs : Integer.parseInt(this.getProperty(GameController.trialTimeKey)) * 1000;
    }

    public final void run() {
        // Reads the mode once. A value of 0 or above runs a single loading step on this thread and
        // then ends it.
        int step = GameController.startMode;
        synchronized (GameController.canvas) {
            // Wakes any thread waiting on the canvas for this thread to start.
            GameController.canvas.notifyAll();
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
        while (!GameController.quitting) {
            // Flashes the backlight in a repeating cycle while levelIndex is 3.
            if (GameController.levelIndex == 3 && GameController.backlightTime <= System.currentTimeMillis()) {
                GameController.display.flashBacklight(400);
                GameController.backlightTime = System.currentTimeMillis() + 200L;
            }
            if (!this.isShown()) {
                GameController.pauseGame();
            }
            synchronized (GameController.thread) {
                try {
                    if (!GameController.soundOn) {
                        if (GameController.soundOn2) {
                            // Without a pending request this waits briefly, or indefinitely when
                            // soundOn2 is off. paint() notifies the thread once a frame completes.
                            GameController.thread.wait(1L);
                        } else {
                            GameController.thread.wait();
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Also records in running whether a paint is still in progress (progress 1), and skips
            // the repaint request if it is.
            if (!GameController.soundOn2 && !GameController.soundOn || (GameController.running = GameController.progress == 1)) {
                continue;
            }
            GameController.progress = 0;
            // The repaint region is fixed at 240x320, whatever the real screen size.
            this.repaint(0, 0, 240, 320);
            try {
                Thread.sleep(15L);
            } catch (Exception e) {
            }
        }
    }

    public final void paint(Graphics g) {
        // progress 0 means a repaint was requested; paint sets 1 while drawing and 2 when done, in
        // the finally block.
        if ((GameController.soundOn2 || GameController.soundOn) && GameController.progress == 0) {
            try {
                synchronized (GameController.thread) {
                    GameController.progress = 1;
                }
                this.updateState();
                // Queued presses are held in two slots. When the first has been consumed and a
                // second is waiting, the second moves into the first.
                if (!GameController.flashing && GameController.hasFocus) {
                    GameController.flashing = true;
                    GameController.hasFocus = false;
                    GameController.dotCount = GameController.pelletCount;
                }
                if (GameController.flashing) {
                    // The queued press is delivered on the paint thread so that input and drawing
                    // do not interleave.
                    this.dispatchKey(GameController.dotCount, this.mapKey(GameController.dotCount));
                    GameController.flashing = false;
                }
                this.drawState(g);
                if (!GameController.fullScreen && GameController.isDemo) {
                    GameController.fullScreen = true;
                    GameController.isDemo = false;
                    GameController.ghostCount = GameController.fruitTimer;
                }
                if (GameController.fullScreen) {
                    this.clearKey(GameController.ghostCount, this.mapKey(GameController.ghostCount));
                    GameController.fullScreen = false;
                }
                return;
            } catch (Throwable e) {
                GameController.quitApp();
                return;
            } finally {
                synchronized (GameController.thread) {
                    GameController.soundOn = false;
                    GameController.progress = 2;
                    if (GameController.running && !GameController.soundOn) {
                        GameController.thread.notify();
                    }
                }
            }
        }
    }

    public final void keyRepeated(int keyCode) {
        if (GameController.isSettingsScreen()) {
            GameController.paused = true;
            this.keyPressed(keyCode);
        }
    }

    public final void keyPressed(int keyCode) {
        // '#' is dropped before queueing in both press and release.
        if (keyCode == '#') {
            return;
        }
        // Fills the first free of two slots. A third press before a paint overwrites the second.
        if (!GameController.flashing) {
            GameController.flashing = true;
            GameController.dotCount = keyCode;
        } else {
            GameController.hasFocus = true;
            GameController.pelletCount = keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == '#') {
            return;
        }
        if (!GameController.fullScreen) {
            GameController.fullScreen = true;
            GameController.ghostCount = keyCode;
        } else {
            GameController.isDemo = true;
            GameController.fruitTimer = keyCode;
        }
    }

    /**
     * Fixed digit mappings take precedence over the device's getGameAction. Keys '#', '*', '7' and
     * '9' map to no action, and the soft key -7 passes through unchanged.
     */
    private int mapKey(int keyCode) {
        int levelPhase = 0;
        switch (keyCode) {
            case -7:
                levelPhase = -7;
                break;
            case 35:
            case 42:
            case 55:
            case 57:
                levelPhase = 0;
                break;
            case 50:
                levelPhase = 1;
                break;
            case 52:
                levelPhase = 2;
                break;
            case 53:
                levelPhase = 8;
                break;
            case 54:
                levelPhase = 5;
                break;
            case 56:
                levelPhase = 6;
                break;
            default:
                try {
                    // Some devices throw for unmapped key codes, which leaves the action as 0.
                    levelPhase = this.getGameAction(keyCode);
                } catch (Exception e) {
                }
        }
        return levelPhase;
    }

    public final void updateState() throws Exception {
        // Applies each requested state change until dirty stops moving. Case 0 requests 1, so one
        // call can pass through two states.
        while (GameController.levelIndex != GameController.dirty) {
            switch (GameController.levelIndex = GameController.dirty) {
                case 0: {
                    GameController.initGameScreen();
                    GameController.dirty = 1;
                    break;
                }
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
                    if (GameController.gameScreen != null) {
                        GameController.gameScreen.releaseResources();
                    }
                }
            }
            // Queued key events are dropped on every state change so they do not reach the new
            // screen.
            GameController.fullScreen = false;
            GameController.isDemo = false;
            GameController.flashing = false;
            GameController.hasFocus = false;
        }
    }

    /**
     * Runs on a separate thread started with startMode set. It ends by raising dirty, which the
     * paint loop then applies.
     */
    private void runStep(int what) throws Exception {
        switch (what) {
            case 0: {
                GameController.frameDelay = 5;
                GameController.startDelay = 9;
                GameController.frameCount = 0;
                GameController.initLayout();
                GameController.frameCount = GameController.startDelay;
                GameController.signalWorker();
                Thread.sleep(500L);
                if (GameController.focusIndex != -1) {
                    GameController.startScreen(GameController.options[1], 4);
                } else {
                    GameController.startScreen(GameController.options[0], 4);
                }
                break;
            }
            case 1: {
                GameController.frameDelay = 5;
                GameController.startDelay = 10;
                GameController.frameCount = 0;
                GameController.mode = GameController.difficulty2;
                GameController.gameScreen = new GameScreen();
                GameController.gameScreen.cameraFollow = this.cameraFollow;
                GameController.gameScreen.inverted = this.inverted;
                GameController.gameScreen.targetSpeed = this.targetSpeed;
                GameController.gameScreen.speedStep = this.speedStep;
                GameController.seedIncrement = this.seedIncrement;
                // Shares the array rather than copying it.
                GameController.gameScreen.levelData = this.levelData;
                switch (GameController.difficulty2) {
                    case 0: {
                        GameController.gameScreen.loadNormalLevel();
                        break;
                    }
                    case 1: {
                        GameController.gameScreen.loadBonusLevel();
                        break;
                    }
                    default: {
                        GameController.gameScreen.loadNormalLevel();
                    }
                }
                GameController.frameCount = GameController.startDelay;
                GameController.signalWorker();
                Thread.sleep(500L);
                GameController.dirty = 3;
            }
        }
    }

    public final void drawState(Graphics g) {
        switch (GameController.levelIndex) {
            case 0: {
                return;
            }
            case 1: {
                try {
                    GameController.drawIntro(g);
                } catch (Exception e) {
                }
                return;
            }
            case 3: {
                // Sets the trial-ended flag the first time a game frame is drawn while hasHiscore
                // is set.
                if (GameController.hasHiscore && !GameController.hasTrialEnded) {
                    GameController.hasTrialEnded = true;
                }
                switch (GameController.mode) {
                    case 0: {
                        GameController.gameScreen.paintGame(g);
                        break;
                    }
                    case 1: {
                        GameController.gameScreen.paintBonus(g);
                        break;
                    }
                    default: {
                        GameController.gameScreen.paintGame(g);
                    }
                }
            }
        }
    }

    public final void dispatchKey(int keyCode, int gameAction) {
        // The raw key code goes into backgroundColor, which MultiTapInput.paint checks against -1
        // to -4 to choose highlighted arrow frames.
        GameController.backgroundColor = keyCode;
        switch (GameController.levelIndex) {
            case 0: {
                return;
            }
            case 1: {
                try {
                    // Soft key -6 acts as the fire action (8) on the intro screen.
                    if (keyCode == -6) {
                        gameAction = 8;
                    }
                    GameController.handleKey(keyCode, gameAction);
                } catch (Exception e) {
                }
                return;
            }
            case 3: {
                switch (GameController.mode) {
                    case 0: {
                        GameController.gameScreen.keyDown(keyCode, gameAction);
                        break;
                    }
                    case 1:
                    case 2: {
                        GameController.gameScreen.keyUp(keyCode, gameAction);
                        break;
                    }
                    default: {
                        GameController.gameScreen.keyDown(keyCode, gameAction);
                    }
                }
                if (keyCode == -7) {
                    GameController.gameScreen.captureNext = true;
                }
            }
        }
    }

    public final void clearKey(int keyCode, int gameAction) {
        if (GameController.paused) {
            GameController.paused = false;
            // Release restores the value to 16777215, the 0xFFFFFF white, so no key code stays
            // highlighted.
            GameController.backgroundColor = 16777215;
        } else {
            GameController.backgroundColor = 16777215;
        }
    }

    public final String currentLabel() {
        if (GameController.focusIndex != -1) {
            return GameController.labels[GameController.focusIndex];
        }
        return GameController.labels[0];
    }

    public final String getProperty(String key) {
        return this.app.getAppProperty(key);
    }

    public final Display getDisplay() {
        return GameController.display;
    }

    public final void stopGame() {
        GameController.quitApp();
    }

    public final void openUrl(String url) {
        try {
            // Quits whether or not the request succeeds.
            this.app.platformRequest(url);
        } catch (ConnectionNotFoundException cnfe) {
        } catch (SecurityException se) {
        }
        GameController.quitApp();
    }
}
