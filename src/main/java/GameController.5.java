import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Central page-flow controller. All state is static, so each handler below reads and writes the
 * same globals the canvas uses. Pages are looked up by index in pages and compared by reference.
 */
public final class GameController extends BaseCanvas implements Runnable {

	private String label = "";

    private static byte[] headerBytes;
    private static String[] headerStrings;
    private static int[] headerInts;
    private static byte[][] headerBlobs;
    private static Object[] assetSlots;
    private static byte[][] headerBlobs2;
    private static int[] headerInts2;
	private static Object loadError;
	private static String bannerText;
	public static String statusText;
	public static int timeLeft;
	public static String playerName;
	public static GameCanvas canvas;
	public static int dirty; 
	public static boolean paused;
	public static GameScreen screen;
	public static final int TRACK_BASE;
	public static final int TRACK_COUNT;
	public static App app;
	public static MultiTapInput input;	
	public static boolean dirty2;
	public static int difficulty3;
	public static int pageIndex;
	public static boolean endless;
	public static boolean musicLoaded;
	public static boolean needsName;
	public static boolean gotHiscore;
	public static boolean raceStarted;
	public static int counter;
	public static int selectedSlot;
	public static boolean isLocked;
	public static boolean firstRun;
	public static Vector[] pages;
	private static long dwellStart;
	public static int errorCode;
	public static boolean hasNoBackdrop;
	public static Vector[] slots;
	public static int currentPage;
	public static boolean gameOver;
	public static boolean isBonusActive;
	public static long elapsedMs;
	public static int flashX;
	public static int introState;
	public static Image bgImage;
	public static Sprite cursorSprite;
	public static int pageStart;
	public static Sprite iconSprite;
	public static Sprite arrowSprite;
	public static byte endState;
	public static byte animFrame;
	public static long frameStart;
	public static boolean isFrozen;
	public static boolean drawAlt;
	public static boolean isEating;
	public static int frameLimit;
	public static Vector pending;
	public static boolean busy;
	public static int loadSteps;
	public static final MenuLayout menu;

	// Dispatches a page event: 0 = item chosen, 2 = confirm, 3 = back.
	public static final void onEvent(int a, Vector b, int i) throws Exception {
		if (a == 2) {

			if (b == pages[20]) {
				dirty = 5;
				isEating = true;
			}
			if (b == pages[15]) {
				String text;
				// Only a name with non-blank content is accepted. The stored name keeps its
				// surrounding spaces because the untrimmed text is saved.
				if ((text = input.getText()).trim().length() > 0) {
					playerName = input.getText();
					input.clearText();
					// musicLoaded is raised only when the name was entered without needsName set.
					// Order matters: needsName is cleared after saveData, so the saved state still
					// has it set.
					if (!needsName)
						musicLoaded = true;
					saveData();
					needsName = false;
					switchTo(pages[14]);
				} else {
					input.clearText();
					// Rejected input restores the previous name, or an empty field if none exists
					// yet.
					if (playerName == null) {
						input.setText("");
					} else
						input.setText(playerName);
				}
			}

			if (b == pages[5]) {
				// currentPage records which screen led to this confirm page. It is set to 0 from
				// pages[21], 5 from pages[3], and 9 from pages[13].
				switch (currentPage) {
				case 0:
					raceStarted = false;
					// Starts the app thread before switching to pages[16]. raceStarted is cleared
					// first so the thread sees a fresh race.
					new Thread(app).start();
					switchTo(pages[16]);
					gotHiscore = false;
					break;

				case 1:
				case 2:
					switchTo(pages[14]);
					break;

				case 5:
					resetRecords();
					switchTo(pages[3]);
					break;
				case 8:
				case 9:
					switchTo(pages[21]);
					break;
				}
			}
			if (b == pages[18]) {
				// Cycles animFrame through 0..5; at 5 it wraps to 0. Resetting frameStart restarts
				// the 3 s auto-advance in tick.
				animFrame = animFrame < 5 ? (++animFrame) : 0;
				frameStart = System.currentTimeMillis();
			}

		}

		if (a == 0) {

			if (b != pages[10])
				isFrozen = false;
			if (b == pages[21]) {
				pageStart = 0;
				counter = 0;

				switch (i) {

				case 0:
					// Copies difficulty3 into animFrame for the values 0..5. Any other value
					// leaves animFrame unchanged.
					switch (difficulty3) {
					case 0:
						animFrame = 0;
						break;
					case 1:
						animFrame = 1;
						break;
					case 2:
						animFrame = 2;
						break;
					case 3:
						animFrame = 3;
						break;
					case 4:
						animFrame = 4;
						break;
					case 5:
						animFrame = 5;
						break;
					}
					// A frameStart of 0 makes tick restart its timer on the first frame of
					// pages[18].
					frameStart = 0;
					switchTo(pages[18]);
					break;
				case 1:
					timeLeft = 200;
					errorCode = -1;
					currentPage = 0;
					endless = true;
					// Without a hiscore, the confirm is replayed directly as an event on pages[5].
					// With currentPage 0 that starts the race thread and goes to pages[16]. This
					// recurses only one level.
					if (gotHiscore)
						switchTo(pages[5]);
					else
						onEvent(2, pages[5], 0);
					
					break;
				case 2:
					timeLeft = 200;
					errorCode = -1;
					currentPage = 0;
					endless = false;
					if (gotHiscore)
						switchTo(pages[5]);
					else
						onEvent(2, pages[5], 0);
					
					break;
				}
			}
			if (b == pages[0]) {

				// Only choices 0..6 select a save slot. selectedSlot is assigned after the branch,
				// so the branch tests the previous selection: the first pick goes to pages[1],
				// later picks go to pages[3].
				if (i > -1 && i < 7) {
					setSlot(0, i);
					initOptionalData();
				}

				if (selectedSlot != -1) {
					switchTo(pages[3]);
				} else {
					switchTo(pages[1]);
				}
				selectedSlot = i;
			}
			// Enabled only while the event comes from pages[4]; every other page disables it.
			setEnabled(b == pages[4]);
			if (b == pages[1]) {
				saveData();
				switch (i) {
				case 2:
					switchTo(pages[9], 1);
					break;
				}
			}
			if (b == pages[6]) {

				switch (i) {

				case 0:
					if (gameOver)
						switchTo(pages[13]);
					else
						switchTo(pages[2]);
					break;
				case 1:
					if (gameOver)
						screen.releaseResources();
					quitApp();
					break;

				}
			}

			if (b == pages[10]) {
				switch (i) {

				case 0:
					openEntry(0);
					switchTo(pages[11]);
					break;
				case 1:
					openEntry(1);
					switchTo(pages[11]);
					break;
				case 2:
					openEntry(2);
					switchTo(pages[11]);
					break;
				case 3:
					openEntry(3);
					switchTo(pages[11]);
					break;
				case 4:
					openEntry(4);
					switchTo(pages[11]);
					break;
				case 5:
					openEntry(5);
					switchTo(pages[11]);
					break;

				}
			}
			if (b == pages[2]) {

				switch (i) {

				case 0:
					switchTo(pages[4], 4);
					break;
				case 1:
					dirty2 = false;
					switchTo(pages[17], 4);
					break;

				case 2:
					menu.show(0,null);
					break;

				case 3:
					if (needsName)
						switchTo(pages[15], 4);
					else
						switchTo(pages[14], 4);
					break;
				case 4:
					switchTo(pages[3], 4);
					break;

				case 5:
					switchTo(pages[10], 4);
					break;

				case 6:
					
					switchTo(pages[20], 4);

					break;
				case 7:
					switchTo(pages[6], 4);

					gameOver = false;
					break;

				}

			}
			if (b == pages[14]) {

				switch (i) {
				case 0:
					input.clearText();

					if (playerName == null) {
						input.setText("");
					} else
						input.setText(playerName);
					switchTo(pages[15]);
					break;

				case 1:
					// Cases 1..7 differ only in the preset they store. Each then goes to pages[18]
					// unless firstRun is set, in which case it goes straight to pages[21].
					animFrame = 0;
					frameStart = 0;
					difficulty3 = 0;
					pageIndex = 0;
					endState = 0;
					if (firstRun == false) {
						switchTo(pages[18]);

					} else
						switchTo(pages[21]);
					break;

				case 2:
					animFrame = 0;
					frameStart = 0;
					timeLeft = 200;
					errorCode = -1;
					difficulty3 = 0;
					pageIndex = 1;
					endState = 1;

					if (firstRun == false) {
						switchTo(pages[18]);

					} else
						switchTo(pages[21]);
					break;

				case 3:
					animFrame = 1;
					frameStart = 0;
					timeLeft = 200;
					errorCode = -1;
					difficulty3 = 1;
					pageIndex = 0;
					endState = 2;
					if (firstRun == false) {
						switchTo(pages[18]);
					} else
						switchTo(pages[21]);
					break;

				case 4:
					animFrame = 2;
					frameStart = 0;
					timeLeft = 200;
					errorCode = -1;
					difficulty3 = 2;
					pageIndex = 0;
					endState = 3;
					if (firstRun == false) {
						switchTo(pages[18]);
					} else
						switchTo(pages[21]);

					break;

				case 5:
					animFrame = 3;
					frameStart = 0;
					timeLeft = 200;
					errorCode = -1;
					difficulty3 = 3;
					pageIndex = 0;
					endState = 4;
					if (firstRun == false) {
						switchTo(pages[18]);

					} else
						switchTo(pages[21]);
					break;

				case 6:
					animFrame = 4;
					frameStart = 0;
					timeLeft = 200;
					errorCode = -1;
					difficulty3 = 4;
					pageIndex = 0;
					endState = 5;
					if (firstRun == false) {
						switchTo(pages[18]);

					} else
						switchTo(pages[21]);
					break;
				case 7:
					animFrame = 5;
					frameStart = 0;
					timeLeft = 200;
					errorCode = -1;
					difficulty3 = 5;
					pageIndex = 0;
					endState = 6;
					if (firstRun == false) {
						switchTo(pages[18]);
					} else
						switchTo(pages[21]);
					break;

				}
			}
			if (b == pages[4]) {

				switch (i) {

				case 0:
					// Each case loads one level preset into the canvas. Cases 1..5 are reachable
					// only when isLocked is false; otherwise they divert to pages[20]. Only
					// levelTimes[0] changes between cases.
					canvas.soundOn = true;
					canvas.hardMode = false;
					canvas.bgmId = 231;
					canvas.levelCount = 5;
					canvas.levelIndex = 0;
					canvas.levelTimes[0] = 63;
					canvas.levelTimes[1] = 1000;
					canvas.levelTimes[2] = 2000;
					canvas.levelTimes[3] = 3000;
					canvas.levelTimes[4] = 6000;
					switchTo(pages[7]);
					introState = 1;
					break;
				case 1:
					if (isLocked) {
						switchTo(pages[20], 4);
					} else {
						canvas.soundOn = true;
						canvas.hardMode = false;
						canvas.bgmId = 117;
						canvas.levelCount = 10;
						canvas.levelIndex = 1;
						canvas.levelTimes[0] = 75;
						canvas.levelTimes[1] = 1000;
						canvas.levelTimes[2] = 2000;
						canvas.levelTimes[3] = 3000;
						canvas.levelTimes[4] = 6000;
						switchTo(pages[7]);
						introState = 1;
					}
					break;
				case 2:
					if (isLocked) {
						switchTo(pages[20], 4);
					} else {
						canvas.soundOn = false;
						canvas.hardMode = false;
						canvas.bgmId = 240;
						canvas.levelCount = 10;
						canvas.levelIndex = 2;
						canvas.levelTimes[0] = 63;
						canvas.levelTimes[1] = 1000;
						canvas.levelTimes[2] = 2000;
						canvas.levelTimes[3] = 3000;
						canvas.levelTimes[4] = 6000;
						switchTo(pages[7]);
						introState = 1;
					}
					break;
				case 3:
					if (isLocked) {
						switchTo(pages[20], 4);
					} else {
						canvas.soundOn = true;
						canvas.hardMode = false;
						canvas.bgmId = 281;
						canvas.levelCount = 5;
						canvas.levelIndex = 3;
						canvas.levelTimes[0] = 96;
						canvas.levelTimes[1] = 1000;
						canvas.levelTimes[2] = 2000;
						canvas.levelTimes[3] = 3000;
						canvas.levelTimes[4] = 6000;
						switchTo(pages[7]);
						introState = 1;
					}
					break;
				case 4:
					if (isLocked) {
						switchTo(pages[20], 4);
					} else {
						canvas.soundOn = true;
						canvas.hardMode = true;
						canvas.bgmId = 240;
						canvas.levelCount = 10;
						canvas.levelIndex = 4;
						canvas.levelTimes[0] = 75;
						canvas.levelTimes[1] = 1000;
						canvas.levelTimes[2] = 2000;
						canvas.levelTimes[3] = 3000;
						canvas.levelTimes[4] = 6000;
						switchTo(pages[7]);
						introState = 1;
					}
					break;
				case 5:
					if (isLocked) {
						switchTo(pages[20], 4);
					} else {
						canvas.soundOn = true;
						canvas.hardMode = false;
						canvas.bgmId = 24;
						canvas.levelCount = 10;
						canvas.levelIndex = 5;
						canvas.levelTimes[0] = 75;
						canvas.levelTimes[1] = 1000;
						canvas.levelTimes[2] = 2000;
						canvas.levelTimes[3] = 3000;
						canvas.levelTimes[4] = 6000;
						switchTo(pages[7]);
						introState = 1;
					}
					break;

				}
			}
			if (b == pages[13]) {
				// isFrozen marks that the player came from pages[13]. Back actions on pages[10]
				// and pages[3] then return to pages[13] instead of pages[2]. Any event not from
				// pages[10] clears it.
				isFrozen = true;

				switch (i) {
				case 0:
					// Slots 4, 6 and 9 are cleared before saving, so the save drops them.
					slots[4] = null;
					slots[6] = null;
					slots[9] = null;
					saveData();
					if (screen != null) {
						screen.seedA = false;
						screen.seedC = true;
					}
					dirty = 3;
					break;
				case 1:
					saveData();
					currentPage = 9;
					switchTo(pages[19], 0);
					break;
				case 4:
					currentPage = 4;
					switchTo(pages[19], 0);
					break;
				case 5:
					currentPage = 6;
					switchTo(pages[19], 0);
					break;
				}
			}
			if (b == pages[19]) {
				switch (i) {
				case 0:
					switchTo(pages[13], 0);
					break;
				case 1:
					// currentPage here was set by the pages[13] choice: 4 leaves to the menu, 6
					// quits the app, and 9 restarts the level.
					if (currentPage == 4) {

						switchTo(pages[2], 4);
						// The switch happens before releaseResources; screen must not be null
						// here.
						screen.releaseResources();
					} else if (currentPage == 6) {
						quitApp();
					} else if (currentPage == 9) {

						if (screen != null)
							screen.restartLevel();

						dirty = 3;

					}
					break;
				}
			}

			if (b == pages[3]) {
				switch (i) {
				case 3:
					switchTo(pages[0]);
					break;
				case 4:
					currentPage = 5;
					switchTo(pages[5]);
					break;
				}

			}

		}

		if (a == 3) {
			if (b == pages[20]) {
				dirty = 5;
				isEating = false;
			}
			if (b == pages[6]) {

				if (gameOver)
					switchTo(pages[13]);
				else
					switchTo(pages[2]);
			}
			if (b == pages[2])

			{
				switchTo(pages[6], 4);

			}
			if (b == pages[4])

			{
				switchTo(pages[2]);
			}

			if (b == pages[10]) {
				clearContent();

				if (isFrozen)
					switchTo(pages[13]);
				else
					switchTo(pages[2]);
			}

			if (b == pages[11]) {
				switchTo(pages[10]);

			}
			if (b == pages[3]) {
				slots[5] = null;
				saveData();

				if (isFrozen)
					switchTo(pages[13]);
				else
					switchTo(pages[2]);
			}
			if (b == pages[0]) {

				if (selectedSlot != -1)

					switchTo(pages[3]);
			}
			if (b == pages[17]) {

				try {
					// Ids 243..255 are handed to applySteps. Any failure here or in
					// markFlag/releaseAll is swallowed so the back navigation still happens.
					int aPreload1[] = { 243, 244, 245, 246, 247, 248, 249,
							250, 251, 252, 253, 254, 255 };

					applySteps(aPreload1, 1);

					markFlag(1, 2);
					releaseAll();
				} catch (Exception ex) {
				}

				iconSprite = null;
				arrowSprite = null;
				// dirty2 is set by exitToMenu and cleared when pages[17] is opened from pages[2].
				// It decides whether back returns to the level list or the main menu.
				if (dirty2) {

					switchTo(pages[4], 4);

				} else {
					switchTo(pages[2], 4);

				}
				drawAlt = false;
			}
			if (b == pages[14])

			{
				drawAlt = false;
				switchTo(pages[2]);
			}

			if (b == pages[21])

			{

				switchTo(pages[14]);
			}

			if (b == pages[16])

			{

				switchTo(pages[21]);
			}
			if (b == pages[5]) {

				switch (currentPage) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					switchTo(pages[21]);
					break;

				case 5:

					switchTo(pages[3]);
					break;

				case 8:
				case 9:
					switchTo(pages[21]);
					break;
				}
			}

			if (b == pages[18])

			{
				cursorSprite = null;

				if (firstRun == false)
					switchTo(pages[14]);
				else
					switchTo(pages[21]);
			}
			if (b == pages[15])

			{

				input.clearText();
				input.setText("");

				try {
					// Flag 1 is marked only while a name is still required, and only if it is
					// currently unlocked.
					if (needsName && isUnlocked(1)) {
						markFlag(1, 2);
						releaseAll();
					}
				} catch (Exception ex) {
				}

				if (needsName)
					switchTo(pages[2]);
				else
					switchTo(pages[14]);
			}

		}

	}

	public static final void resumeScreen(boolean flag) { pending = null; enterPage(pages[13],0); switchTo(pages[13],0); busy = false; }

	/**
	 * The player is stopped before saving. dirty2 makes the later back from pages[17] land on
	 * pages[4]. busy is cleared last, after the switch.
	 */
	public static final void exitToMenu(boolean flag) { if (screen != null) { screen = null; } dirty2 = true; stopPlayer(); saveData(); pending = null; switchTo(pages[17], 4); busy = false; }

	/**
	 * Flag 116 is marked only after the switch to the title. Release errors are ignored.
	 */
	public static final void returnToTitle(boolean flag) { if (screen != null) { screen = null; } pending = null; switchTo(pages[2],0); busy = false; if (isUnlocked(116)) { markFlag(116, 2); try { releaseAll(); } catch (Exception ex) { } } }

    public static final void tick(Vector target) throws Exception {
        if (pages == null) return;
        // Three seconds after elapsedMs the bonus flash starts once. flashX begins one image width
        // left of the screen so the image slides in.
        if (!isBonusActive && System.currentTimeMillis() - elapsedMs > 3000L) {
            isBonusActive = true;
            flashX = -getImage(63).getWidth();
        }
        if (target == pages[8]) {
            // dwellStart is shared by pages[8] and pages[9]. It is reset to 0 after each timed
            // switch so the next visit starts a fresh 3 s wait.
            if (dwellStart == 0L) {
                dwellStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - dwellStart > 3000L) {
                hasNoBackdrop = true;
                introState = 0;
                switchTo(pages[7], 0);
                dwellStart = 0L;
            }
        }
        if (target == pages[9]) {
            if (dwellStart == 0L) {
                dwellStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - dwellStart > 3000L) {
                switchTo(pages[2], 4);
                dwellStart = 0L;
            }
        }
        if (target == pages[18]) {
            // A frameStart of 0 means the timer has not started. onEvent sets it to 0 when
            // entering pages[18].
            if (frameStart == 0L) {
                frameStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - frameStart > 3000L) {
                animFrame = (animFrame < 5) ? (++animFrame) : 0;
                frameStart = System.currentTimeMillis();
            }
        }
        if (target == pages[15]) {
            input.checkTimeout();
        }
    }

	public static final void drawIntro(Graphics graphics) {
		if (!drawAlt)
			graphics.drawImage(getImage(0), 0, 0, 0);
		else
			graphics.drawImage(getImage(1), 0, 0, 0);

		int i = 0;
		int j = 0;
		int width = 0;
		int k = 0;
		if (isUnlocked(61) && isUnlocked(62)) {
			graphics.drawImage(getImage(62),
					240 - getImage(62).getWidth() >> 1, 10, 0);
			graphics.drawImage(getImage(61),
					240 - getImage(61).getWidth() >> 1, 10, 0);

		}

		// Four gauge phases keyed on loadSteps. For example, with frameLimit 40: steps 35..40 use
		// the first branch, 21..34 the second, 6..19 the third, and below 6 the last. Step 20
		// draws nothing because both middle tests are strict, which also keeps the divisors from
		// reaching zero.
		if (loadSteps > frameLimit - 6) {

			drawGauge(graphics, 200 - (loadSteps - (frameLimit - 6)) * 5,
					(loadSteps - (frameLimit - 6)) * 10, i, width);
		} else if (loadSteps <= frameLimit - 6 && loadSteps > frameLimit >> 1) {
			i = getImage(8).getHeight();

			// For frameLimit 40, width runs from 120 at step 21 down to 8 at step 34.
			width = 120 / ((loadSteps - (frameLimit >> 1)));
			drawGauge(graphics, 195, i, width, width);
		} else if (loadSteps >= 6 && loadSteps < frameLimit >> 1) {
			i = getImage(8).getHeight();

			// For frameLimit 40, width is 120 / (20 - loadSteps): 8 at step 6, 120 at step 19.
			width = 120 / ((frameLimit >> 1) - loadSteps);
			drawGauge(graphics, 195, i, width, width);
		} else if (loadSteps < 6) {
			drawGauge(graphics, 200 - (6 - loadSteps) * 5,
					(6 - loadSteps) * 10, i, width);
		}
	}

}
