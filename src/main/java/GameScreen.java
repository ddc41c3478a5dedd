/*
 * Runs one maze-game session on a 240 by 320 screen, in either an upright or a rotated layout.
 * loadGraphics or loadRotatedGraphics fetches images through GameController's flag, apply and mark
 * calls. It then builds the sprites, a WaveformRenderer and a GameLogic, and loads the maze layers
 * and the two side pictures. On each frame, paint or paintRotated first steps the logic in several
 * equal sub-steps, then draws background, actors, effects and overlays, and finally turns the
 * winning sound cue into play or stop calls. Key handlers only write directionRequest, which the
 * next paint passes to the logic. A game ends through phase and the state codes 252 to 255, then
 * release and a return to the menu; resetGame restarts play with the loaded assets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game screen for the maze game: loads sprites and pictures, runs the logic ticks and draws each
 * frame in one of two layouts. paint draws the upright board, with the maze wrapping sideways.
 * paintRotated draws the rotated board, where game x runs down the screen and game y runs right to
 * left.
 */
public final class GameScreen
{
    /**
     * Only startSeeds[0] is read. It seeds the GameLogic built at load time and is passed to
     * setSeed by resetGame, so a restart reuses that seed.
     */
    public int[] startSeeds = new int[5];
    /**
     * Play time used so far, in ms. paint adds the wall-clock time since lastTickMs on each
     * running frame, except the frame after a capture, and zeroes it during the intro. Time left
     * is gameLogic.timeLimit minus this value.
     */
    public long pausedMs = 0L;
    /**
     * Wall-clock time of the previous frame's update; the next pausedMs increment is measured from
     * it.
     */
    public long lastTickMs = 0L;
    /**
     * Pending direction input. The key handlers set pending to 1 and value to 1, 2, 4 or 8, and
     * value 127 means no request. paint forwards it to gameLogic.process only when value differs
     * from lastDirection.
     */
    public EffectState directionRequest = new EffectState();
    /**
     * Direction value last forwarded to the logic. It is 127 after a reset and during death
     * particles, which cancels any held request.
     */
    public byte lastDirection = 0;
    /**
     * Vibration length in ms, started on the first death step.
     */
    public short deathVibrateMs = 1000;
    /**
     * Vibration length in ms, started when a ghost bonus combo begins.
     */
    public short ghostEatenVibrateMs = 100;
    /**
     * Upper bound in ms for gameLogic.frame.turnFlashTime while the turn flash is drawn; the lower
     * bound is anything above 0.
     */
    public short turnFlashMs = 500;
    /**
     * Lives handed to gameLogic.setLives on load and on reset.
     */
    public byte startLives = 5;
    /**
     * End-of-game state codes written into gameLogic.state, and they are compared by size. Music
     * and capture need a state below stateTimeUp, and the menu icon needs one below stateEnd, so
     * these codes stay above the play states -1 to 2 and keep this order.
     */
    public short stateExit = 255;
    public short stateEnd = 254;
    public short stateTimeUpHold = 253;
    public short stateTimeUp = 252;
    /**
     * Equals 242. countdown holds countdownBase plus the seconds left, or 0 when no countdown
     * runs, so a 0 fails the overlay's range test.
     */
    public short countdownBase = (short)(stateTimeUp - 10);
    public short countdown = 0;
    /**
     * Seconds value of the previous countdown frame. A different value restarts fadeFrame for the
     * new digit.
     */
    public short lastCountdown = 0;
    /**
     * The first limit is the number of frames spent in stateTimeUpHold before stateEnd. The second
     * is the number of frames spent at stateExit before release.
     */
    public short timeUpHoldLimit = 60;
    public short exitDelayLimit = 60;
    /**
     * Frame counters for the two limits above. Each one stops at its limit and is reset by
     * resetGame and release.
     */
    public short timeUpHoldTicks = 0;
    public short exitDelayTicks = 0;
    /**
     * 0 while the logic runs, 1 after the last life is lost, 2 after time runs out. Logic stepping
     * and the time checks need 0, and release keeps the score only when phase is above 0.
     */
    public int phase = 0;
    /**
     * Copied into waveform.highlightMode at load, and cleared by resetGame and release.
     */
    public boolean highlightMode;
    /**
     * Current score position during the end transition, interpolated from the start spot to the
     * end spot by transitionStep out of transitionDuration.
     */
    public int transitionX;
    public int transitionY;
    public int transitionStep;
    /**
     * Frame heights of the three vanish sprites, set by the loaders. A vanishing ghost is lifted
     * by (height - spriteSize) >> 1 so it stays centred on the ghost's cell.
     */
    public int ghostSprite0Height = 0;
    public int ghostSprite1Height = 0;
    public int ghostSprite2Height = 0;
    /**
     * Remaining counts from the previous frame. A change means something was eaten and restarts
     * the eating cue.
     */
    public int lastLeftRemaining;
    public int lastRightRemaining;
    /**
     * Progress of the eating cue, 0 to 24. Once it reaches 24 with no change in the counts, the
     * cue is dropped.
     */
    public int eatingTicks = 0;
    /**
     * Set during the ghost pass when a drawn ghost is in state 3, and it keeps cue 23 requested
     * for that frame.
     */
    public boolean anyHit = false;
    /**
     * Sound cue chosen for this frame, where 32 means none. The end of paint starts or stops music
     * from this value.
     */
    public int chosenCue = 32;
    /**
     * Triggers for achievement slots 8 and 9. They are set during play and cleared by resetGame
     * and release.
     */
    public boolean maxGhostBonusReached = false;
    public boolean turnFlashSeen = false;
    /**
     * Shared scratch for scaled overlay pixels. It is freed when the intro ends and recreated on
     * demand by the countdown and time-up code.
     */
    public int[] workPixels;
    /**
     * ARGB pixels of the overlay being shown: first the intro title, later the countdown digit or
     * the time-up message.
     */
    public int[] sprite0Pixels;
    /**
     * ARGB pixels of the second intro picture, freed when the intro ends.
     */
    public int[] sprite1Pixels;
    /**
     * Starting sizes only. The loaders replace them with the real message sizes, and frameWidth
     * and frameHeight are set for each countdown or time-up image.
     */
    public short sprite0Width = 122;
    public short sprite0Height = 29;
    public short frameWidth = 126;
    public short frameHeight = 28;
    public short sprite1Width = 108;
    public short sprite1Height = 40;
    /**
     * Intro slide distance in pixels. It is set to 160 (120 rotated) on the first intro frame and
     * loses a fifteenth each frame.
     */
    public int scrollOffset = 0;
    /**
     * Extra pixels added to an overlay's size. The overlay code shrinks them toward 0 so the
     * picture settles to its own size.
     */
    public int extraHeight = 0;
    public int extraWidth = 0;
    /**
     * Intro countdown: starts at 75 and drops by 1 per frame down to 1.
     */
    public int introTicks = 75;
    /**
     * Second intro stage, 0 to 15, counted once introTicks is below 2. At 15 play starts.
     */
    public int introPhase = 0;
    /**
     * Frame of the current overlay animation: 0 to 4 for a countdown digit, 0 to 15 for the
     * time-up message.
     */
    public int fadeFrame = 0;
    /**
     * False during the intro and true once play has started. The logic steps only while it is
     * true.
     */
    public boolean loaded = false;
    /**
     * Layout sizes in pixels, reset by each loader. tileSize spaces life icons and turn-flash
     * offsets, and spriteSize is the actor frame size and the clip margin.
     */
    public byte tileSize = 13;
    public byte spriteSize = 16;
    /**
     * Logic time per painted frame, in ms. Each running frame moves logicMillis forward by about
     * this much and calls advance(frameMs).
     */
    public byte frameMs = 68;
    /**
     * Subtracted from both coordinates when placing the 70 by 70 glow frame, which moves it up and
     * left of the actor position.
     */
    public byte spriteOffset = 26;
    /**
     * Line of the fruit history icons: their y in the upright layout, their x in the rotated one.
     */
    public int bottomY = 290;
    /**
     * Score bubble timers for each side. A visit sets them to 24, and they count down once per
     * frame.
     */
    public short leftBubbleTicks = 0;
    public short rightBubbleTicks = 0;
    /**
     * Offscreen frame used when captureNext asks for a pause snapshot.
     */
    public Image offscreen;
    public Graphics offscreenGraphics;
    /**
     * captureNext sends this frame to the offscreen image. justCaptured marks the frame after a
     * capture, whose wall-clock gap is not added to play time.
     */
    public boolean captureNext = false;
    public boolean justCaptured = false;
    /**
     * Hue animation settings for power mode. baseHue is the resting hue, and hueSteps steps of 100
     * ms each lead away from it.
     */
    public short hueRange = 360;
    public short hueSteps = 30;
    public short baseHue = 200;
    public int hueStep = baseHue < hueRange >> 1 ? (int)(short)(baseHue / hueSteps) : -(short)((hueRange - baseHue) / hueSteps);
    public short hueStepsLeft = hueSteps;
    /**
     * Pixel spacing of board cells on screen.
     */
    public byte tileStep = 8;
    /**
     * Resting positions of the right and left fruit history rows. The Pos fields restart
     * spriteSize away from these on a visit and slide back one pixel per frame.
     */
    public int rightHistoryBase = 54;
    public int leftHistoryBase = 170;
    /**
     * Layout mapping. scale is a fixed-point factor where 1024 means 1:1, and offsetX and offsetY
     * shift the result; the upright layout uses 0, 0 and 1024.
     */
    public byte offsetY = 0;
    public int offsetX = 0;
    public int scale = 0;
    /**
     * Pixel offsets of dots, power pellets, fruits and fruit markers from their cell's position.
     */
    public byte dotOffsetX = 15;
    public byte dotOffsetY = 46;
    public byte powerPelletOffsetX = 12;
    public byte powerPelletOffsetY = 43;
    public byte fruitOffsetX = 9;
    public byte fruitOffsetY = 40;
    public byte markerOffsetX = (byte)(dotOffsetX - 2);
    public byte markerOffsetY = dotOffsetY;
    /**
     * Score positions for the end transition, its length in frames, and the best-score and timer
     * positions.
     */
    public short transitionStartX = 100;
    public short transitionStartY = 10;
    public short transitionEndX = 152;
    public short transitionEndY = 160;
    public short transitionDuration = 120;
    public short bestScoreX = 220;
    public short bestScoreY = 10;
    public short timerX = 86;
    public short timerY = 25;
    /**
     * Exclusive screen-x range in which wrapped copies are drawn: one spriteSize beyond each edge
     * of the 240-pixel screen.
     */
    public int clipLeft = -spriteSize;
    public int clipRight = spriteSize + 240;
    public Sprite fruitSprite;
    public Sprite glowSprite;
    public Sprite actorSprite;
    public Sprite menuSprite;
    /**
     * Vanish sprites in three sizes, used while ghosts disappear during the death animation.
     */
    public Sprite[] ghostSprites = new Sprite[3];
    /**
     * Turn flash pictures, picked through frameSeq.
     */
    public Sprite[] pacSprites = new Sprite[3];
    /**
     * Index into frameSeq, cycling 0 to 3 while the turn flash shows.
     */
    public byte effectIndex = 0;
    public byte[] frameSeq = {0, 1, 2, 1};
    /**
     * Per-ghost death animation step. It is -1 when idle and rises by 1 on each death frame once
     * that ghost is hidden.
     */
    public byte[] ghostVanishStep = {0, 0, 0, 0};
    public WaveformRenderer waveform;
    public GameLogic gameLogic;
    public Image dotImage;
    public Image powerPelletImage;
    /**
     * Per ghost, eight trail samples of screen x and y, oldest first. -50 parks a sample off
     * screen.
     */
    public int[][][] ghostTrails = new int[4][8][2];
    /**
     * shiftTrail is true on one frame out of three, when trailPhase wraps. On those frames trails
     * move along and take a new sample.
     */
    public boolean shiftTrail = true;
    public int trailPhase = 0;
    /**
     * Last fruit frames shown at the bottom, newest at index 0, with -1 for an empty slot. Only
     * indices 0 to 3 are drawn or shifted.
     */
    public byte[] leftFruitHistory = {-1, -1, -1, -1, -1, -1, -1, -1};
    public byte[] rightFruitHistory = {-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Current position of each history row's newest icon: x in the upright layout, y in the
     * rotated one.
     */
    public int rightHistoryPos = rightHistoryBase;
    public int leftHistoryPos = leftHistoryBase;
    /**
     * Number of visits to each side, capped at 21. It is also the fruit frame drawn for that side.
     */
    public int leftCount = 0;
    public int rightCount = 0;
    /**
     * Set when a visit would push a side count past 21.
     */
    public boolean sideCountMaxed = false;
    /**
     * Set when a side has no items left or pending, and cleared by the next visit to that side.
     */
    public boolean leftAlert = false;
    public boolean rightAlert = false;
    /**
     * Blink counters cycling 0 to 6; they time the off-screen arrows.
     */
    public byte leftAlertTick = 0;
    public byte rightAlertTick = 0;
    /**
     * Tick at which the arrow blink cycle splits between its two parts.
     */
    public byte alertThreshold = 3;
    public Sprite[] arrowSprites = new Sprite[2];
    /**
     * Side picture buffers are bufferWidth by bufferHeight bytes. bufferStride, twice the width,
     * is the distance after which the upright board repeats sideways.
     */
    public int bufferWidth;
    public int bufferStride;
    public int bufferHeight;
    public byte[] leftPixels;
    public byte[] rightPixels;
    /**
     * Picture of the side being scrolled in. It is copied into the left or right buffer once the
     * swap finishes.
     */
    public byte[] activePixels;
    /**
     * Passed to the waveform background painters.
     */
    public boolean coloredBackground = true;
    /**
     * Waveform pattern: 3 outside power mode, 1 when power starts, 2 from one second later.
     */
    public byte powerPhase = 3;
    public long phaseStartMillis = 0L;
    /**
     * swapPending means a side picture scroll was started and its copy is still due. swapRequested
     * means the copy waits for the waveform to go idle.
     */
    public boolean swapPending = false;
    /**
     * Side value seen last frame. A new non-zero gameLogic.side starts a swap.
     */
    public int lastSide = 0;
    /**
     * Which buffer the active picture belongs to: true for the right buffer (side 2), false for
     * the left one (side 1).
     */
    public boolean useRightBuffer = false;
    /**
     * Logic clock in ms, fed to gameLogic.frame.currentTime on each sub-step. It is set from
     * System.currentTimeMillis at load and at reset.
     */
    public long logicMillis;
    /**
     * When set, paint skips logic stepping and clock updates but still draws the frame.
     */
    public boolean frozen = false;
    /**
     * When set, board items, bubbles, history icons, best score and lives are not drawn.
     */
    public boolean hideBoard = false;
    /**
     * Flipped on each visit to that side in the rotated layout.
     */
    public boolean leftVisitToggle = false;
    public boolean rightVisitToggle = false;
    public boolean swapRequested = false;
    public Sprite timerSprite;
    public Sprite digitSprite;
    public Sprite markerSprite;
    public Sprite ghostTrailSprite;
    public Sprite[] bonusSprites = new Sprite[8];
    public Sprite particleSprite;
    /**
     * Alert frame counters, 0 to 32. A visit sets them to 0, and they rise only while that side's
     * alert is on. Board fruit for a side shows once its counter passes 16.
     */
    public byte leftFlashTicks;
    public byte rightFlashTicks;
    /**
     * Scratch values for the alert sparkle, recomputed on each alert frame.
     */
    public byte burstSpread;
    public byte burstStep;
    /**
     * Border pulse counter.
     */
    public int blinkTick = 0;
    /**
     * Whether each ghost is drawn normally. The death animation clears these one by one.
     */
    public boolean[] ghostVisible = {true, true, true, true};
    /**
     * Death particle frame count, which stops at 33, and whether particles are running.
     */
    public byte particleTicks = 0;
    public boolean particlesActive = false;
    /**
     * Column of moveFrames used for the player, 0 to 3.
     */
    public byte moveIndex = 0;
    /**
     * Player frames per direction row. Column 0 is the shared frame 40.
     */
    public byte[][] moveFrames = {{40, 41, 42, 41}, {40, 45, 46, 45}, {40, 43, 44, 43}, {40, 47, 48, 47}};
    /**
     * Eight trail entries of x, y and age. 127 in the age slot marks an empty entry.
     */
    public int[][] playerTrail = new int[8][3];
    /**
     * Frames since the respawn trail started, and the frame at which the next sample is taken (1,
     * 2, 4, 8, ...).
     */
    public byte trailFrame = 0;
    public short trailNextFrame = 1;
    /**
     * trailTick counts up to 6 between trail shifts. trailLen is the number of samples taken, at
     * most 6.
     */
    public short trailTick = 1;
    public byte trailLen = 0;
    /**
     * True while the respawn trail is being drawn.
     */
    public boolean playerTrailActive;
    /**
     * Toggles between 0 and 1 each frame to pick between the two ghost frames of an animTable
     * pair.
     */
    public byte frameIndex = 0;
    /**
     * Ghost frames as pairs chosen by frameIndex. Rows 0 to 3 are picked by direction, rows 4 to 7
     * by direction for state 3, and rows 8 and 9 are used for state 2.
     */
    public byte[][] animTable = {{0, 1}, {4, 5}, {2, 3}, {6, 7}, {36, 36}, {38, 38}, {37, 37}, {39, 39}, {32, 33},
            {34, 35}};
    public SpriteRenderer spriteRenderer = new SpriteRenderer();
    /**
     * Ghost bonus popup state. comboTick and comboStep grow by 3 up to 6, comboStage counts burst
     * stages, and comboIndex picks the bonus sprite.
     */
    public int comboTick = 0;
    public int comboAngle = 80;
    public int comboSpeed = 16;
    public int comboStage = 0;
    public boolean comboActive = false;
    public int comboStep = 0;
    public int comboPopupX = 0;
    public int comboPopupY = 0;
    public int comboIndex = 0;
    /**
     * Six particle records of six bytes each, given to spriteRenderer.initParticles and
     * drawParticles.
     */
    public byte[][] particles = {{0, 0, 10, 3, 4, 8}, {0, 0, 7, 5, 4, 8}, {0, 0, 4, -7, 4, 8}, {0, 0, -10, 3, 4, 8},
            {0, 0, -5, -8, 4, 8}, {0, 0, -8, 4, 4, 8}};
    /**
     * Best score for the level, read at load time and drawn unchanged during play.
     */
    public int bestScore;

    /**
     * Asks for sound cue i. It replaces the current cue only when its GameController.cuePriorities is at
     * least as high. Equal priority also takes over, so the cue asked for last wins a tie.
     */
    public final void requestCue(int i)
    {
        // chosenCue 32 means no cue, so GameController.cuePriorities must have an entry at index 32 for
        // this comparison to work.
        if(GameController.cuePriorities[i] >= GameController.cuePriorities[chosenCue])
            chosenCue = i;
    }

    /**
     * Forgets cue i only when it is the chosen one. Dropping a cue that already lost to a
     * higher-priority cue leaves the winner in place.
     */
    public final void dropCue(int i)
    {
        if(chosenCue == i)
            chosenCue = 32;
    }

    /**
     * Recomputes the twelve achievement slots. GameController.achievements only ever gains ones.
     * GameController.newAchievements is cleared first, so it flags just the slots earned on this call.
     */
    public final void updateAchievements()
    {
        // newAchievements is zeroed first, so after this call it holds only the slots whose
        // condition is true now. achievements itself is not cleared here.
        for(int i = 0; i < 12; i++)
        {
            GameController.newAchievements[i] = 0;
        }
        // Score tests are strict: exactly 200000 does not earn slot 0, and a score above 400000
        // sets both slot 0 and slot 1.
        if(gameLogic.score > 200000L)
        {
            GameController.achievements[0] = 1;
            GameController.newAchievements[0] = 1;
        }
        if(gameLogic.score > 400000L)
        {
            GameController.achievements[1] = 1;
            GameController.newAchievements[1] = 1;
        }
        // Slot 2 + GameController.level is set when the time left, in whole seconds, has reached zero or
        // below. GameController.level must be small enough that this index stays under 8, which is where
        // the bonus slot starts.
        if((gameLogic.timeLimit - pausedMs) / 1000L <= 0L)
        {
            GameController.achievements[2 + GameController.level] = 1;
            GameController.newAchievements[2 + GameController.level] = 1;
        }
        // Slots 8 and 9 come from flags set during play. maxGhostBonusReached is set when a 3200
        // ghost bonus starts, and turnFlashSeen when the turn flash shows.
        if(maxGhostBonusReached)
        {
            GameController.achievements[8] = 1;
            GameController.newAchievements[8] = 1;
        }
        if(turnFlashSeen)
        {
            GameController.achievements[9] = 1;
            GameController.newAchievements[9] = 1;
        }
        if(leftCount > 9 || rightCount > 9)
        {
            GameController.achievements[10] = 1;
            GameController.newAchievements[10] = 1;
        }
        // sideCountMaxed is set only in the upright paint, when a visit would push a side count
        // past 21.
        if(sideCountMaxed)
        {
            GameController.achievements[11] = 1;
            GameController.newAchievements[11] = 1;
        }
    }

    /**
     * Prepares the upright layout for a new game. It resets the layout constants to their upright
     * values. Each image group then goes through setFlags or setResourceFlags, applyRequests,
     * getImage or getBytes, and markFlags or markFlag, with GameController.loadingProgress raised
     * ten times along the way. It then creates the logic, loads the maze and side pictures and
     * sets up the waveform.
     */
    public final void loadGraphics()
    {
        try {
            // The offscreen image matches the 240 by 320 screen. paint draws into it instead of
            // the real Graphics when a pause capture is requested.
            offscreen = Image.createImage(240, 320);
            offscreenGraphics = offscreen.getGraphics();
            chosenCue = 32;
            bottomY = 290;
            spriteSize = 16;
            tileSize = 13;
            tileStep = 8;
            rightHistoryBase = 54;
            leftHistoryBase = 170;
            offsetY = 0;
            offsetX = 0;
            // scale 1024 makes the fixed-point mapping (v << 10) * scale >> 20 return v unchanged.
            // Upright screen positions are therefore game positions plus offsetX and offsetY, both
            // 0 here.
            scale = 1024;
            dotOffsetX = 15;
            dotOffsetY = 46;
            powerPelletOffsetX = 12;
            powerPelletOffsetY = 43;
            fruitOffsetX = 9;
            fruitOffsetY = 40;
            markerOffsetX = 13;
            markerOffsetY = 46;
            transitionStartX = 100;
            transitionStartY = 10;
            // transitionEndX and timerX differ from the field initialisers (143 instead of 152, 77
            // instead of 86), and these are the values in effect after loading.
            transitionEndX = 143;
            transitionEndY = 160;
            transitionDuration = 120;
            bestScoreX = 210;
            bestScoreY = 10;
            timerX = 77;
            timerY = 25;
            spriteOffset = 26;
            // Images 96 to 105 are the ten countdown digits. paint reads image 96 + seconds - 1,
            // so 1 second uses 96 and 10 seconds use 105.
            GameController.setFlags(new int[] { 96, 97, 98, 99, 100, 101, 102, 103, 104, 105 }, 2);
            // Three message images per language start at messageImageIds[selectedLanguage]. The
            // base id is the intro title, +1 is the second intro picture and +2 is the time-up
            // message.
            GameController.setFlags(new int[] { GameController.messageImageIds[GameController.selectedLanguage], GameController.messageImageIds[GameController.selectedLanguage] + 1, GameController.messageImageIds[GameController.selectedLanguage] + 2 }, 2);
            GameController.applyRequests();
            GameController.loadingProgress++;
            // The message sizes are read after applyRequests, and the pixel arrays below are sized
            // from them.
            sprite0Width = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getWidth();
            sprite0Height = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getHeight();
            sprite1Width = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getWidth();
            sprite1Height = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getHeight();
            // 28800 ints is the shared scratch buffer that scaleAndFade writes into. Any scaled size
            // drawn through it must have width times height of 28800 or less.
            workPixels = new int[28800];
            sprite0Pixels = new int[sprite0Width * sprite0Height];
            sprite1Pixels = new int[sprite1Width * sprite1Height];
            // getRGB with offset 0 and a scanlength equal to the width packs the image row after
            // row, so pixel (x, y) sits at index y * width + x.
            GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getRGB(sprite0Pixels, 0, sprite0Width, 0, 0, sprite0Width, sprite0Height);
            GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getRGB(sprite1Pixels, 0, sprite1Width, 0, 0, sprite1Width, sprite1Height);
            GameController.setFlags(new int[] { 69, 70, 71 }, 2);
            GameController.applyRequests();
            // The three turn-flash pictures. paint picks one through frameSeq, so the sequence
            // runs 0, 1, 2, 1.
            pacSprites[0] = new Sprite(GameController.getImage(69));
            pacSprites[1] = new Sprite(GameController.getImage(70));
            pacSprites[2] = new Sprite(GameController.getImage(71));
            GameController.markFlags(new int[] { 69, 70, 71 }, 2);
            GameController.loadingProgress++;
            // Wrapped copies are drawn only while their x lies strictly between -16 and 256, one
            // sprite beyond each screen edge.
            clipLeft = -spriteSize;
            clipRight = spriteSize + 240;
            // -1 means no vanish animation; the death sequence counts up from here.
            ghostVanishStep[0] = -1;
            ghostVanishStep[1] = -1;
            ghostVanishStep[2] = -1;
            ghostVanishStep[3] = -1;
            GameController.setFlags(new int[] { 26, 27, 28 }, 2);
            GameController.applyRequests();
            // These heights give lifts of (28 - 16) >> 1 = 6, (42 - 16) >> 1 = 13 and (56 - 16) >>
            // 1 = 20 pixels for the three vanish sprites.
            ghostSprite0Height = 28;
            ghostSprite1Height = 42;
            ghostSprite2Height = 56;
            // Each ghost sprite frame is spriteSize wide and ghostSprite0Height..ghostSprite2Height
            // high. The lift used when drawing these sprites later is derived from the same heights.
            ghostSprites[0] = new Sprite(GameController.getImage(26), spriteSize, ghostSprite0Height);
            ghostSprites[1] = new Sprite(GameController.getImage(27), spriteSize, ghostSprite1Height);
            ghostSprites[2] = new Sprite(GameController.getImage(28), spriteSize, ghostSprite2Height);
            GameController.markFlags(new int[] { 26, 27, 28 }, 2);
            GameController.loadingProgress++;
            GameController.setFlags(new int[] { 67, 68 }, 2);
            GameController.applyRequests();
            // Arrow 0 is drawn at the left screen edge and arrow 1 at the right edge when a side
            // alert target is off screen.
            arrowSprites[0] = new Sprite(GameController.getImage(67));
            arrowSprites[1] = new Sprite(GameController.getImage(68));
            GameController.markFlags(new int[] { 67, 68 }, 2);
            GameController.setResourceFlags(60, 1);
            GameController.applyRequests();
            // The byte resource is requested with flag value 1 rather than 2 like the images. It
            // is stored in spriteRenderer.data before initParticles runs.
            spriteRenderer.data = GameController.getBytes(60);
            spriteRenderer.initParticles(particles);
            GameController.markFlag(60, 1);
            GameController.applyRequests();
            waveform = new WaveformRenderer();
            // The logic is built with startSeeds[0], given startLives and a baseSpeed of 11, the
            // same values resetGame uses.
            gameLogic = new GameLogic(startSeeds[0]);
            gameLogic.setLives(startLives);
            gameLogic.baseSpeed = 11;
            GameController.loadingProgress++;
            int[] bonusIds = new int[] { 41, 42, 43, 44, 45, 46, 47, 48 };
            GameController.setFlags(bonusIds, 2);
            GameController.applyRequests();
            for(int i = 0; i < 8; i++)
                bonusSprites[i] = new Sprite(GameController.getImage(bonusIds[i]));
            GameController.markFlags(bonusIds, 2);
            GameController.setResourceFlags(36, 2);
            GameController.applyRequests();
            // Particle frames are 15 by 16 pixels. The same sprite draws death particles, the
            // respawn trail and alert sparkles.
            particleSprite = new Sprite(GameController.getImage(36), 15, 16);
            GameController.markFlag(36, 2);
            GameController.loadingProgress++;
            GameController.setResourceFlags(22, 2);
            GameController.applyRequests();
            // Ghost trail frames are spriteSize square, and paint picks them in blocks of eight
            // per ghost.
            ghostTrailSprite = new Sprite(GameController.getImage(22), spriteSize, spriteSize);
            GameController.markFlag(22, 2);
            GameController.applyRequests();
            GameController.setResourceFlags(59, 2);
            GameController.applyRequests();
            // The marker image goes through waveform.buildStrip, so waveform must already exist
            // at this point.
            markerSprite = new Sprite(waveform.buildStrip(GameController.getImage(59)), 9, 7);
            GameController.markFlag(59, 2);
            GameController.applyRequests();
            logicMillis = System.currentTimeMillis();
            // The upright layout tells the logic its screen is 240 by 320; the rotated layout uses
            // 474 by 320.
            gameLogic.setScreenSize(240, 320);
            GameController.loadingProgress++;
            // The maze for GameController.level is loaded before maze.tileScale, gameLogic.mapId
            // and gameLogic.itemMapId are read below.
            gameLogic.maze.load(GameController.level, gameLogic);
            gameLogic.tileSize = gameLogic.maze.tileScale;
            gameLogic.tileOffset = 0;
            gameLogic.maze.loadLayer(gameLogic.mapId, 29, 15, gameLogic.mapData);
            gameLogic.maze.loadLayer(gameLogic.itemMapId, 29, 15, gameLogic.itemMapData);
            // The current remaining counts are stored so that the first paint does not see a
            // change and start the eating cue.
            lastLeftRemaining = gameLogic.leftRemaining;
            lastRightRemaining = gameLogic.rightRemaining;
            // reset(true, true) is followed by start for the level. The end of the intro calls
            // start again, so play begins from the clock at that moment.
            gameLogic.reset(true, true);
            gameLogic.start(GameController.level);
            GameController.setResourceFlags(57, 2);
            GameController.setResourceFlags(58, 2);
            GameController.applyRequests();
            // Digit frames are 8 by 13 and timer frames 21 by 34. Both images are marked only
            // after the sprites hold them.
            digitSprite = new Sprite(GameController.getImage(57), 8, 13);
            timerSprite = new Sprite(GameController.getImage(58), 21, 34);
            GameController.markFlag(58, 2);
            GameController.markFlag(57, 2);
            GameController.applyRequests();
            GameController.loadingProgress++;
            GameController.setResourceFlags(24, 2);
            GameController.applyRequests();
            // Fruit frames are spriteSize square and are indexed by side visit counts, which run
            // from 0 to 21.
            fruitSprite = new Sprite(GameController.getImage(24), spriteSize, spriteSize);
            GameController.markFlag(24, 2);
            GameController.applyRequests();
            GameController.setResourceFlags(32, 2);
            GameController.applyRequests();
            // Menu icon frames are 10 by 9. paint places the icon 5 pixels in from the
            // bottom-right corner.
            menuSprite = new Sprite(GameController.getImage(32), 10, 9);
            GameController.markFlag(32, 2);
            GameController.applyRequests();
            GameController.loadingProgress++;
            GameController.setResourceFlags(37, 2);
            GameController.setResourceFlags(38, 2);
            GameController.applyRequests();
            // Dots and power pellets are drawn as plain images, twice per cell when both wrapped
            // copies fall inside the clip range.
            dotImage = GameController.getImage(37);
            powerPelletImage = GameController.getImage(38);
            GameController.markFlag(37, 2);
            GameController.markFlag(38, 2);
            GameController.applyRequests();
            GameController.setResourceFlags(34, 2);
            GameController.setResourceFlags(33, 2);
            GameController.applyRequests();
            // actorSprite holds the player, ghost and life-icon frames; frame 58 is the life icon.
            actorSprite = new Sprite(GameController.getImage(34), spriteSize, spriteSize);
            // Glow frames are 70 by 70. Frame 0 sits under the player, frames 1 to 4 under the
            // ghosts, and frame 5 under ghosts in state 2.
            glowSprite = new Sprite(GameController.getImage(33), 70, 70);
            GameController.markFlag(34, 2);
            GameController.markFlag(33, 2);
            GameController.applyRequests();
            // The waveform starts with pattern 3, the base hue and a scroll with distance 0, which
            // matches powerPhase 3 and the idle swap state.
            waveform.highlightMode = highlightMode;
            waveform.setCenter(0, 0);
            waveform.startScroll(false, 5, 0);
            waveform.setPattern(3);
            waveform.setHue(baseHue);
            // hueStep is the hue change per unit of hueStepsLeft. Example with 200, 360 and 30: 200
            // is not under 180, so the step is -(160/30) = -5. paint then uses 359 + (-5 * 30) =
            // 209 as the starting hue.
            hueStep = baseHue < hueRange >> 1 ? (int)(short)(baseHue / hueSteps) : -(short)((hueRange - baseHue) / hueSteps);
            hueStepsLeft = hueSteps;
            GameController.loadingProgress++;
            // Side pictures here are 232 by 240 bytes. The stride of 464 is the period at which
            // the upright board repeats sideways.
            bufferWidth = 232;
            bufferHeight = 240;
            bufferStride = bufferWidth * 2;
            // leftPixels and rightPixels are replaced right away by loadPicture, so only
            // activePixels keeps the size allocated here until the first swap.
            leftPixels = new byte[bufferWidth * bufferHeight];
            rightPixels = new byte[bufferWidth * bufferHeight];
            activePixels = new byte[bufferWidth * bufferHeight];
            leftPixels = gameLogic.maze.loadPicture(273 + gameLogic.leftPicture);
            rightPixels = gameLogic.maze.loadPicture(286 + gameLogic.rightPicture);
            // setEdges and init run after both side pictures are loaded.
            waveform.setEdges(190, 275);
            waveform.init(240, 320, 5, 6, 0);
            // -50 parks every trail sample off screen, so no stale trail is drawn before the first
            // samples arrive.
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j <= 7; j++)
                {
                    ghostTrails[i][j][0] = -50;
                    ghostTrails[i][j][1] = -50;
                }
            }
            // The best score is snapshotted here and drawn unchanged. bestScores itself is updated
            // only when a game ends.
            bestScore = GameController.bestScores[GameController.level];
            lastSide = 0;
            GameController.loadingProgress++;
        } catch(Exception exception) {
            // A failure at any step is printed and the rest of loading is skipped, so later fields
            // keep their old or null values.
            exception.printStackTrace();
        }
    }

    /**
     * Ends a game. If the game is over (phase > 0), the high score is kept and achievements are
     * updated. Sprites and buffers are then dropped and per-game state goes back to its start
     * values. This has to run before gameLogic is set to null.
     */
    public final void release()
    {
        // A game still in phase 0, left before its end, keeps neither its score nor its
        // achievements.
        if(gameLogic != null && phase > 0)
        {
            // The long score is narrowed to int for storage.
            if(GameController.bestScores[GameController.level] < gameLogic.score)
                GameController.bestScores[GameController.level] = (int)gameLogic.score;
            updateAchievements();
        }
        // Sprites, images and pixel buffers are dropped so System.gc can reclaim them. A loader
        // must run again before the next paint.
        fruitSprite = null;
        glowSprite = null;
        actorSprite = null;
        waveform = null;
        gameLogic = null;
        dotImage = null;
        powerPelletImage = null;
        arrowSprites[0] = null;
        arrowSprites[1] = null;
        leftPixels = null;
        rightPixels = null;
        activePixels = null;
        digitSprite = null;
        markerSprite = null;
        ghostTrailSprite = null;
        bonusSprites[0] = null;
        bonusSprites[1] = null;
        bonusSprites[2] = null;
        bonusSprites[3] = null;
        bonusSprites[4] = null;
        bonusSprites[5] = null;
        bonusSprites[6] = null;
        bonusSprites[7] = null;
        particleSprite = null;
        timerSprite = null;
        ghostSprites[0] = null;
        ghostSprites[1] = null;
        ghostSprites[2] = null;
        pacSprites[0] = null;
        pacSprites[1] = null;
        pacSprites[2] = null;
        loaded = true;
        workPixels = null;
        sprite1Pixels = null;
        try
        {
            // Any exception thrown by System.gc is ignored.
            System.gc();
        }
        catch(Exception exception) { }
        // The per-game fields below go back to their initialiser values, so a later load starts
        // from the same state as a fresh object.
        maxGhostBonusReached = false;
        turnFlashSeen = false;
        leftBubbleTicks = 0;
        rightBubbleTicks = 0;
        ghostVisible[0] = true;
        ghostVisible[1] = true;
        ghostVisible[2] = true;
        ghostVisible[3] = true;
        ghostVanishStep[0] = -1;
        ghostVanishStep[1] = -1;
        ghostVanishStep[2] = -1;
        ghostVanishStep[3] = -1;
        extraWidth = 0;
        extraHeight = 0;
        scrollOffset = 0;
        introTicks = 75;
        introPhase = 0;
        fadeFrame = 0;
        loaded = false;
        timeUpHoldTicks = 0;
        exitDelayTicks = 0;
        phase = 0;
        highlightMode = false;
        transitionX = 0;
        transitionY = 0;
        transitionStep = 0;
        shiftTrail = true;
        trailPhase = 0;
        rightHistoryPos = rightHistoryBase;
        leftHistoryPos = leftHistoryBase;
        leftCount = 0;
        rightCount = 0;
        leftAlert = false;
        rightAlert = false;
        leftAlertTick = 0;
        rightAlertTick = 0;
        coloredBackground = true;
        powerPhase = 3;
        phaseStartMillis = 0L;
        swapPending = false;
        useRightBuffer = false;
        frozen = false;
        hideBoard = false;
        leftVisitToggle = false;
        rightVisitToggle = false;
        swapRequested = false;
        blinkTick = 0;
        particleTicks = 0;
        particlesActive = false;
        moveIndex = 0;
        frameIndex = 0;
        comboTick = 0;
        comboAngle = 80;
        comboSpeed = 16;
        comboStage = 0;
        comboActive = false;
        comboStep = 0;
        comboPopupX = 0;
        comboPopupY = 0;
        comboIndex = 0;
        leftFruitHistory = null;
        leftFruitHistory = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 };
        rightFruitHistory = null;
        rightFruitHistory = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 };
        ghostVisible = new boolean[] { true, true, true, true };
        moveFrames = new byte[][] { {40, 41, 42, 41}, {40, 45, 46, 45}, {40, 43, 44, 43}, {40, 47, 48, 47} };
        animTable = new byte[][] { {0, 1}, {4, 5}, {2, 3}, {6, 7}, {36, 36}, {38, 38}, {37, 37}, {39, 39}, {32, 33},
                {34, 35} };
        particles = new byte[][] { {0, 0, 10, 3, 4, 8}, {0, 0, 7, 5, 4, 8}, {0, 0, 4, -7, 4, 8}, {0, 0, -10, 3, 4, 8},
                {0, 0, -5, -8, 4, 8}, {0, 0, -8, 4, 4, 8} };
        // Marks trail entries 0 to 6 empty by setting their age slot to 127.
        for(int i = 0; i < 7; i++)
            playerTrail[i][2] = 127;
    }

    /**
     * Restarts play with the assets already loaded. Logic, maze, pictures and intro pixels are
     * rebuilt for the current GameController.layoutSetting. This needs gameLogic to be non-null, so it must
     * not be called after release.
     */
    public final void resetGame()
    {
        // lastSide 0 makes the first side reported after the restart start a fresh swap.
        lastSide = 0;
        // 127 means no direction. paint feeds directionRequest to the logic only when the value
        // differs from lastDirection, so setting both to 127 cancels any pending input.
        lastDirection = 127;
        directionRequest.value = 127;
        countdown = 0;
        lastCountdown = 0;
        maxGhostBonusReached = false;
        turnFlashSeen = false;
        leftBubbleTicks = 0;
        rightBubbleTicks = 0;
        ghostVisible[0] = true;
        ghostVisible[1] = true;
        ghostVisible[2] = true;
        ghostVisible[3] = true;
        ghostVanishStep[0] = -1;
        ghostVanishStep[1] = -1;
        ghostVanishStep[2] = -1;
        ghostVanishStep[3] = -1;
        extraWidth = 0;
        extraHeight = 0;
        scrollOffset = 0;
        introTicks = 75;
        introPhase = 0;
        fadeFrame = 0;
        loaded = false;
        timeUpHoldTicks = 0;
        exitDelayTicks = 0;
        phase = 0;
        highlightMode = false;
        transitionX = 0;
        transitionY = 0;
        transitionStep = 0;
        shiftTrail = true;
        trailPhase = 0;
        rightHistoryPos = rightHistoryBase;
        leftHistoryPos = leftHistoryBase;
        leftCount = 0;
        rightCount = 0;
        leftAlert = false;
        rightAlert = false;
        leftAlertTick = 0;
        rightAlertTick = 0;
        powerPhase = 3;
        phaseStartMillis = 0L;
        swapPending = false;
        useRightBuffer = false;
        frozen = false;
        hideBoard = false;
        leftVisitToggle = false;
        rightVisitToggle = false;
        swapRequested = false;
        blinkTick = 0;
        particleTicks = 0;
        particlesActive = false;
        moveIndex = 0;
        frameIndex = 0;
        comboTick = 0;
        comboAngle = 80;
        comboSpeed = 16;
        comboStage = 0;
        comboActive = false;
        comboStep = 0;
        comboPopupX = 0;
        comboPopupY = 0;
        comboIndex = 0;
        leftFruitHistory = null;
        leftFruitHistory = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 };
        rightFruitHistory = null;
        rightFruitHistory = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 };
        ghostVisible = new boolean[] { true, true, true, true };
        moveFrames = new byte[][] { {40, 41, 42, 41}, {40, 45, 46, 45}, {40, 43, 44, 43}, {40, 47, 48, 47} };
        animTable = new byte[][] { {0, 1}, {4, 5}, {2, 3}, {6, 7}, {36, 36}, {38, 38}, {37, 37}, {39, 39}, {32, 33},
                {34, 35} };
        particles = new byte[][] { {0, 0, 10, 3, 4, 8}, {0, 0, 7, 5, 4, 8}, {0, 0, 4, -7, 4, 8}, {0, 0, -10, 3, 4, 8},
                {0, 0, -5, -8, 4, 8}, {0, 0, -8, 4, 4, 8} };
        for(int i = 0; i < 7; i++)
            playerTrail[i][2] = 127;
        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j <= 7; j++)
            {
                ghostTrails[i][j][0] = -50;
                ghostTrails[i][j][1] = -50;
            }
        }
        // setReady(false) and then setReady(true) run before the seed, lives and speed are set
        // again.
        gameLogic.setReady(false);
        gameLogic.setReady(true);
        gameLogic.setSeed((long)startSeeds[0]);
        gameLogic.setLives(startLives);
        gameLogic.baseSpeed = 11;
        // Layout setting 0 is the upright layout with a 240-wide logic screen. Other values use
        // the rotated width of 474.
        if(GameController.layoutSetting == 0)
            gameLogic.setScreenSize(240, 320);
        else
            gameLogic.setScreenSize(474, 320);
        gameLogic.maze.load(GameController.level, gameLogic);
        gameLogic.tileSize = gameLogic.maze.tileScale;
        gameLogic.tileOffset = 0;
        gameLogic.maze.loadLayer(gameLogic.mapId, 29, 15, gameLogic.mapData);
        gameLogic.maze.loadLayer(gameLogic.itemMapId, 29, 15, gameLogic.itemMapData);
        lastLeftRemaining = gameLogic.leftRemaining;
        lastRightRemaining = gameLogic.rightRemaining;
        gameLogic.reset(true, true);
        gameLogic.start(GameController.level);
        // In the upright layout the message pixels are copied straight from the images with
        // getRGB.
        if(GameController.layoutSetting == 0)
        {
            leftPixels = gameLogic.maze.loadPicture(273 + gameLogic.leftPicture);
            rightPixels = gameLogic.maze.loadPicture(286 + gameLogic.rightPicture);
            sprite0Width = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getWidth();
            sprite0Height = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getHeight();
            sprite1Width = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getWidth();
            sprite1Height = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getHeight();
            // workPixels can be null here because the end of the intro frees it; it is recreated
            // at the fixed 28800 size.
            if(workPixels == null)
                workPixels = new int[28800];
            if(sprite0Pixels != null)
                sprite0Pixels = null;
            if(sprite1Pixels != null)
                sprite1Pixels = null;
            sprite0Pixels = new int[sprite0Width * sprite0Height];
            sprite1Pixels = new int[sprite1Width * sprite1Height];
            GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getRGB(sprite0Pixels, 0, sprite0Width, 0, 0, sprite0Width, sprite0Height);
            GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getRGB(sprite1Pixels, 0, sprite1Width, 0, 0, sprite1Width, sprite1Height);
        } else
        {
            // In the rotated layout the pictures come from the second set of ids, 299 and 312,
            // matching loadRotatedGraphics.
            leftPixels = gameLogic.maze.loadPicture(299 + gameLogic.leftPicture);
            rightPixels = gameLogic.maze.loadPicture(312 + gameLogic.rightPicture);
            sprite0Width = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getWidth();
            sprite0Height = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getHeight();
            sprite1Width = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getWidth();
            sprite1Height = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getHeight();
            if(workPixels == null)
                workPixels = new int[28800];
            if(sprite0Pixels != null)
                sprite0Pixels = null;
            if(sprite1Pixels != null)
                sprite1Pixels = null;
            sprite0Pixels = new int[sprite0Width * sprite0Height];
            sprite1Pixels = new int[sprite1Width * sprite1Height];
            // Each message is read into workPixels with its own width as scanlength.
            // spriteRenderer.rotate then writes it into sprite0Pixels or sprite1Pixels with height
            // and width swapped.
            GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getRGB(workPixels, 0, sprite0Width, 0, 0, sprite0Width, sprite0Height);
            spriteRenderer.rotate(workPixels, 240, 120, sprite0Pixels, sprite0Height, sprite0Width);
            GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getRGB(workPixels, 0, sprite1Width, 0, 0, sprite1Width, sprite1Height);
            spriteRenderer.rotate(workPixels, 240, 120, sprite1Pixels, sprite1Height, sprite1Width);
        }
        // The logic clock restarts from the current wall-clock time, and power mode and the hue
        // countdown are cleared.
        logicMillis = System.currentTimeMillis();
        gameLogic.powerMode = false;
        hueStepsLeft = hueSteps;
        // waveform is null only after release; in that case the band and scroll resets are
        // skipped.
        if(waveform != null)
        {
            waveform.scrolling = false;
            waveform.scrollTrigger = 0;
            waveform.setBands(0);
            waveform.setBands(3);
            waveform.setBands(4);
        }
    }

    /**
     * Draws one upright frame and, while play runs, steps the logic first. After that come the
     * trial and time checks, cues, background, glows, board items, bubbles, history, lives,
     * ghosts, fruit markers, turn flash, player or death particles, trail, ghost bonus, alerts,
     * timer, intro, score and overlays, then the end states and sound. Board positions are drawn
     * twice, at x - leftShift and x + rightShift, so the board wraps. When captureNext is set
     * everything goes to the offscreen image for the pause screen.
     */
    public final void paint(Graphics graphics)
    {
        // With sound off the frame starts with no cue, so the requests below begin from an empty
        // choice.
        chosenCue = GameController.isSoundOff() ? 32 : chosenCue;
        Graphics canvas = graphics;
        if(captureNext)
            canvas = offscreenGraphics;
        // While frozen, neither the logic nor the play-time clock moves, but drawing continues.
        if(!frozen)
        {
            if(loaded)
            {
                try
                {
                    if(phase == 0)
                    {
                        // update runs once per frame, before input is forwarded and before the
                        // sub-steps.
                        gameLogic.update();
                        // Input is handed to the logic only once per change of directionRequest.value,
                        // and only while play is running (state 0).
                        if(gameLogic.state == 0 && directionRequest.value != lastDirection)
                        {
                            gameLogic.process(directionRequest);
                            lastDirection = (byte)directionRequest.value;
                            directionRequest.pending = 0;
                        }
                        // number of logic sub-steps for this frame
                        int steps = gameLogic.speedFactor * frameMs / 8000 + 1;
                        // Example: speedFactor 1000 and frameMs 68 give 68000 / 8000 + 1 = 9
                        // steps. A smaller result is raised to gameLogic.substeps, which this loop
                        // stores after each frame.
                        if(steps < gameLogic.substeps)
                            steps = gameLogic.substeps;
                        for(int i = 0; i < steps; i++)
                        {
                            // Each sub-step moves currentTime into previousTime and sets
                            // currentTime to logicMillis, so process(null) sees one sub-step's
                            // span. With 9 steps each span is 68 / 9 = 7 ms, 63 ms in total for
                            // the frame.
                            gameLogic.frame.previousTime = gameLogic.frame.currentTime;
                            gameLogic.frame.currentTime = logicMillis;
                            gameLogic.process(null);
                            // Each sub-step moves the logic clock by an equal share of frameMs.
                            // Integer division drops the remainder, so the clock can run slightly
                            // short each frame.
                            logicMillis += (long)(frameMs / steps);
                        }
                        gameLogic.substeps = steps;
                        // advance receives the full frameMs once the sub-steps are done.
                        gameLogic.advance(frameMs);
                        // The frame after a capture skips adding the wall-clock gap, so time spent
                        // in the pause menu does not count as play time.
                        if(!justCaptured)
                            pausedMs += System.currentTimeMillis() - lastTickMs;
                        lastTickMs = System.currentTimeMillis();
                    }
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            } else
            {
                // During the intro the logic clock stays pinned to logicMillis and the elapsed
                // play time stays at zero.
                gameLogic.frame.currentTime = logicMillis;
                // pausedMs is held at 0, so the intro does not use up game time.
                pausedMs = 0L;
                lastTickMs = System.currentTimeMillis();
            }
        }
        // When GameController.hasHiscore is set and play time passes
        // GameController.trialDurationMs, achievements and the best score are recorded before
        // stopGame is called.
        if(GameController.hasHiscore && pausedMs > GameController.trialDurationMs)
        {
            GameController.isEating = true;
            GameController.setScene(GameController.pages[20], 0);
            updateAchievements();
            if(GameController.bestScores[GameController.level] < gameLogic.score)
                GameController.bestScores[GameController.level] = (int)gameLogic.score;
            GameController.stopGame();
        }
        // Integer division truncates toward zero. 10999 ms left gives 10, and anything from -999
        // to 999 gives 0, so the time-up test below fires once less than a second is left.
        int seconds = (int)((gameLogic.timeLimit - pausedMs) / 1000L);
        // From 10 down to 1 seconds left, while phase is 0 and timerMode is above -1, the
        // countdown digit overlay is prepared.
        if(seconds > 0 && seconds < 11 && gameLogic.timerMode > -1 && phase == 0)
        {
            // countdown holds countdownBase + seconds, a value from 243 to 252. The overlay check
            // further down tests this range.
            countdown = (short)(countdownBase + seconds);
            // A new second restarts the overlay at fadeFrame 0, while the same second keeps
            // animating.
            if(lastCountdown != seconds)
            {
                fadeFrame = 0;
                lastCountdown = (short)seconds;
            }
            // These extras are set again on every countdown frame, and the overlay then shrinks
            // them once. With extraWidth 160 the drawn extra is 160 - 160 / 5 = 128 at fadeFrame
            // 0. It is 120, 107 and 80 at fadeFrames 1 to 3, and 0 from fadeFrame 4 on.
            extraHeight = 10;
            extraWidth = 160;
            // Image 96 + seconds - 1 is one of the ten digits flagged at load: 1 second maps to 96
            // and 10 seconds to 105.
            frameWidth = (short)GameController.getImage(96 + seconds - 1).getWidth();
            frameHeight = (short)GameController.getImage(96 + seconds - 1).getHeight();
            if(workPixels == null)
                workPixels = new int[28800];
            // The digit's pixels are read into a new array on every countdown frame, replacing the
            // intro title pixels.
            sprite0Pixels = new int[frameWidth * frameHeight];
            GameController.getImage(96 + seconds - 1).getRGB(sprite0Pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        }
        // This fires exactly when whole seconds reach 0. phase 2 stops the logic, and the game
        // state is forced into the time-up sequence (stateTimeUp, then stateTimeUpHold).
        if(seconds == 0 && gameLogic.timerMode > -1 && phase == 0)
        {
            phase = 2;
            gameLogic.state = stateTimeUp;
            fadeFrame = 0;
            countdown = 0;
            // The time-up message starts 30 pixels wider and 60 taller than its image. Unlike the
            // countdown, these extras are set once and then shrink a little each frame.
            extraHeight = 60;
            extraWidth = 30;
            // Image +2 of the selected language's messages supplies the time-up picture.
            frameWidth = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 2).getWidth();
            frameHeight = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 2).getHeight();
            if(workPixels == null)
                workPixels = new int[28800];
            sprite0Pixels = new int[frameWidth * frameHeight];
            GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 2).getRGB(sprite0Pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        }
        // A change in either remaining count starts the eating cue and restarts its 24-tick run.
        if(lastLeftRemaining != gameLogic.leftRemaining || lastRightRemaining != gameLogic.rightRemaining)
        {
            requestCue(28);
            eatingTicks = 0;
        }
        if(lastLeftRemaining == gameLogic.leftRemaining && lastRightRemaining == gameLogic.rightRemaining && eatingTicks >= 24)
        {
            dropCue(28);
            // The counter is held at 24, so a new change in the counts restarts it from 0.
            eatingTicks = 24;
        } else
        {
            requestCue(28);
            // eatingTicks rises with player speed and stops at 24. The cue is dropped once the
            // counts have stayed the same through a full run.
            int next = eatingTicks + gameLogic.player.speed * frameMs / 1000;
            // Example: player speed 60 and frameMs 68 add 60 * 68 / 1000 = 4 per frame, so 24 is
            // reached after six frames.
            eatingTicks = next < 24 ? next : 24;
        }
        lastLeftRemaining = gameLogic.leftRemaining;
        lastRightRemaining = gameLogic.rightRemaining;
        int playerX = gameLogic.playerPos.x + gameLogic.frame.originX;
        int scaledPlayerX = (playerX << 10) * scale >> 20;
        // Example: playerPos.x 300 and originX 0 give scaledPlayerX 300 and scroll 180. The
        // player, drawn at its scaled x minus scroll, lands at screen x 120.
        int scroll = scaledPlayerX - (120 - gameLogic.frame.originX);
        // the board wraps around, so it is drawn at two horizontal shifts
        int leftShift = scroll < 0 ? bufferStride + scroll : scroll;
        // Example with bufferStride 464: scroll 180 gives leftShift 180 and rightShift 284, and
        // scroll -40 gives 424 and 40. A board x drawn at x - leftShift and at x + rightShift
        // yields two copies 464 pixels apart.
        int rightShift = scroll < 0 ? -scroll : bufferStride - scroll;
        // paintBackground gets both shifts, the clip range and the stride, so the background wraps
        // with the board.
        waveform.paintBackground(canvas, coloredBackground, leftShift, rightShift, clipLeft, clipRight, bufferStride, gameLogic.frame.originX);
        int bodyX = gameLogic.playerPos.x + gameLogic.frame.originX;
        int bodyY = gameLogic.playerPos.y + gameLogic.frame.originY;
        // While death particles run, the player's glow is not drawn.
        if(!particlesActive)
        {
            // Frame 0 of glowSprite sits under the player. Each visible ghost that is not in state
            // 3 gets its own frame.
            glowSprite.setFrame(0);
            // The player glow uses scroll directly rather than the wrapped shifts, so only one
            // copy is drawn.
            glowSprite.setPosition(bodyX - scroll - spriteOffset, bodyY - spriteOffset + offsetY);
            glowSprite.paint(canvas);
        }
        for(int ghost = 0; ghost < 4; ghost++)
        {
            if(ghostVisible[ghost])
            {
                int ghostX = gameLogic.ghostPos[ghost].x + gameLogic.frame.originX;
                // Ghost coordinates go through the same scale mapping; with scale 1024 they are
                // unchanged.
                int ghostY = ((gameLogic.ghostPos[ghost].y + gameLogic.frame.originY) << 10) * scale >> 20;
                int ghostScreenX = (ghostX << 10) * scale >> 20;
                if(gameLogic.ghosts[ghost].state != 3 && gameLogic.ghosts[ghost].state != 2)
                {
                    switch(ghost)
                    {
                    case 0:
                        glowSprite.setFrame(1);
                        break;
                    case 1:
                        glowSprite.setFrame(4);
                        break;
                    case 2:
                        glowSprite.setFrame(2);
                        break;
                    case 3:
                        glowSprite.setFrame(3);
                        break;
                    default:
                        break;
                    }
                }
                // A state-2 ghost gets glow frame 5 in place of its per-ghost frame.
                if(gameLogic.ghosts[ghost].state == 2)
                    glowSprite.setFrame(5);
                // Ghosts in state 3 get no glow.
                if(gameLogic.ghosts[ghost].state != 3)
                {
                    // Each copy is drawn only when its x lies strictly inside (clipLeft,
                    // clipRight).
                    if(ghostScreenX - leftShift > clipLeft && ghostScreenX - leftShift < clipRight)
                    {
                        glowSprite.setPosition(ghostScreenX - leftShift - spriteOffset, ghostY - spriteOffset + offsetY);
                        glowSprite.paint(canvas);
                    }
                    if(ghostScreenX + rightShift > clipLeft && ghostScreenX + rightShift < clipRight)
                    {
                        glowSprite.setPosition(ghostScreenX + rightShift - spriteOffset, ghostY - spriteOffset + offsetY);
                        glowSprite.paint(canvas);
                    }
                }
            }
        }
        // The waveform is centred on the player's scaled x on every frame.
        waveform.setCenter(scaledPlayerX, 0);
        if(gameLogic.powerMode)
        {
            // Cue 21 is requested in power mode except in state 1.
            if(gameLogic.state != 1)
                requestCue(21);
            if(gameLogic.clockTime - gameLogic.powerStartTime < 3000L)
            {
                // The angle is taken from hueStepsLeft before hueStepsLeft is updated, so it lags
                // one frame behind.
                int angle = hueStep > 0 ? hueStep * hueStepsLeft : 359 + hueStep * hueStepsLeft;
                // hueStepsLeft falls by 1 every 100 ms after power mode starts, from hueSteps (30)
                // down to 0 at 3000 ms.
                hueStepsLeft = (short)(hueSteps - (gameLogic.clockTime - gameLogic.powerStartTime) / 100L);
                // For the first 100 ms hueStepsLeft still equals hueSteps, so baseHue is used;
                // after that the lagged angle is used. With the default step of -5, a hueStepsLeft
                // of 20 gives 359 - 100 = 259.
                waveform.setHue(hueStepsLeft == hueSteps ? (int)baseHue : angle);
            } else
            {
                // After 3000 ms the hue stays at 0 until power mode ends.
                waveform.setHue(0);
                hueStepsLeft = 0;
            }
            // powerPhase goes 3, then 1 when power starts, then 2 one second later. It returns to
            // 3 when power ends.
            if(powerPhase == 3)
            {
                powerPhase = 1;
                phaseStartMillis = logicMillis;
            }
            // phaseStartMillis is taken from logicMillis, so the one-second delay follows the
            // logic clock, not wall time.
            if(powerPhase == 1 && logicMillis - phaseStartMillis > 1000L)
                powerPhase = 2;
        } else
        {
            // Outside power mode cue 21 is dropped, and the hue and pattern return to their
            // resting values.
            dropCue(21);
            waveform.setHue(baseHue);
            powerPhase = 3;
        }
        waveform.setPattern(powerPhase);
        // Runs once per change: a non-zero gameLogic.side that differs from lastSide starts a
        // side-picture swap.
        if(gameLogic.side != 0 && lastSide != gameLogic.side)
        {
            // A swap still pending from an earlier side is finished first, by copying its active
            // picture into that side's buffer.
            if(swapPending && lastSide != 0)
            {
                if(useRightBuffer)
                {
                    waveform.setBands(4);
                    System.arraycopy(activePixels, 0, rightPixels, 0, activePixels.length);
                } else
                {
                    waveform.setBands(3);
                    System.arraycopy(activePixels, 0, leftPixels, 0, activePixels.length);
                }
            }
            lastSide = gameLogic.side;
            // Cue 26 marks the side change.
            requestCue(26);
            int pictureId = 0;
            if(gameLogic.side == 1)
            {
                useRightBuffer = false;
                waveform.startScroll(useRightBuffer, 10, bufferStride);
                waveform.triggerScroll();
                swapPending = true;
                pictureId = 273 + gameLogic.leftPicture;
                swapRequested = true;
                // Shifts the history right by one: index 2 to 3, 1 to 2 and 0 to 1, dropping the
                // old index 3. Index 0 keeps its old value and then counts up, to at most 21.
                // Example: {-1, -1, -1, -1} becomes {0, -1, -1, -1} and then {1, 0, -1, -1}.
                for(int i = 3; i > 0; i--)
                    leftFruitHistory[i] = leftFruitHistory[i - 1];
                if(leftFruitHistory[0] < 21)
                    leftFruitHistory[0]++;
                // The row restarts spriteSize pixels before leftHistoryBase and moves back by one
                // pixel per frame.
                leftHistoryPos = leftHistoryBase - spriteSize;
                // sideCountMaxed is set once the count would pass 21. The count itself stays at 21.
                if(leftCount + 1 > 21 && !sideCountMaxed)
                    sideCountMaxed = true;
                if(leftCount < 21)
                    leftCount++;
                // The visit ends this side's alert and restarts its flash counter and its 24-frame
                // score bubble.
                leftAlert = false;
                leftFlashTicks = 0;
                leftBubbleTicks = 24;
            }
            if(gameLogic.side == 2)
            {
                useRightBuffer = true;
                waveform.startScroll(useRightBuffer, 10, bufferStride);
                waveform.triggerScroll();
                swapPending = true;
                pictureId = 286 + gameLogic.rightPicture;
                swapRequested = true;
                for(int i = 3; i > 0; i--)
                    rightFruitHistory[i] = rightFruitHistory[i - 1];
                if(rightFruitHistory[0] < 21)
                    rightFruitHistory[0]++;
                rightHistoryPos = rightHistoryBase + spriteSize;
                if(rightCount + 1 > 21 && !sideCountMaxed)
                    sideCountMaxed = true;
                if(rightCount < 21)
                    rightCount++;
                rightAlert = false;
                rightFlashTicks = 0;
                rightBubbleTicks = 24;
            }
            // The new side's picture is loaded into activePixels. It stays apart from the side
            // buffer until the swap completes.
            activePixels = gameLogic.maze.loadPicture(pictureId);
        } else
        if(swapRequested && waveform.isIdle())
        {
            // Once the scroll is idle and the player is on no side, the active picture is copied
            // into the buffer of the last visited side and both swap flags clear.
            if(gameLogic.side == 0)
            {
                lastSide = gameLogic.side;
                if(useRightBuffer)
                    System.arraycopy(activePixels, 0, rightPixels, 0, activePixels.length);
                else
                    System.arraycopy(activePixels, 0, leftPixels, 0, activePixels.length);
                swapPending = false;
                swapRequested = false;
            }
        }
        // A side with nothing remaining and nothing pending raises its alert and sets waveform
        // band 1 (left) or 2 (right), repeated on every frame while this holds.
        if(gameLogic.leftRemaining == 0 && gameLogic.leftPending == 0)
        {
            leftAlert = true;
            waveform.setBands(1);
        }
        if(gameLogic.rightRemaining == 0 && gameLogic.rightPending == 0)
        {
            rightAlert = true;
            waveform.setBands(2);
        }
        // The side pictures are drawn after the background and glows but before the borders and
        // board items.
        waveform.paint(canvas, leftPixels, rightPixels, activePixels, useRightBuffer, bufferWidth, bufferHeight, true);
        // blinkTick runs from 0 to 14. Each tick moves the top of both borders down and their
        // bottom up by one pixel, and dims the blue by 7.
        int inset = 2 * blinkTick;
        canvas.setColor(0, 0, 255 - blinkTick * 7);
        canvas.drawRoundRect(-10, 15 + blinkTick, 260, 290 - inset, 10, 10);  //Outer board
        canvas.setColor(0, 0, 155 - blinkTick * 7);
        canvas.drawRoundRect(-10, 30 + blinkTick, 260, 260 - inset, 10, 10);  //Inner board
        blinkTick = blinkTick < 14 ? blinkTick + 1 : 0;
        if(!hideBoard)
        {
            // cells is read row by row, 29 rows of 57 cells, with cell as the running index.
            int cell = 0;
            try
            {
                for(int row = 0; row < 29; row++)
                {
                    for(int col = 0; col < 57; col++)
                    {
                        byte value = gameLogic.cells[cell];
                        // Bit 0x40 marks an item, and masking with 0xbf clears that bit to leave
                        // the kind. Example: 0x41 gives kind 1 (dot image), 0x42 kind 2 (power
                        // pellet image) and 0x43 kind 3 (fruit sprite).
                        if((value & 0x40) != 0)
                        {
                            byte kind = (byte)(value & 0xbf);
                            if(kind == 1)
                            {
                                // Example: column 10 and row 5 give x = 10 * 8 + 15 = 95 and y = 5
                                // * 8 + 0 + 46 = 86.
                                int x = col * tileStep + dotOffsetX;
                                int y = row * tileStep + offsetY + dotOffsetY;
                                if(x - leftShift > clipLeft && x - leftShift < clipRight)
                                    canvas.drawImage(dotImage, x - leftShift, y, 0);
                                if(x + rightShift > clipLeft && x + rightShift < clipRight)
                                    canvas.drawImage(dotImage, x + rightShift, y, 0);
                            }
                            if(kind == 2)
                            {
                                int x = col * tileStep + powerPelletOffsetX;
                                int y = row * tileStep + offsetY + powerPelletOffsetY;
                                if(x - leftShift > clipLeft && x - leftShift < clipRight)
                                    canvas.drawImage(powerPelletImage, x - leftShift, y, 0);
                                if(x + rightShift > clipLeft && x + rightShift < clipRight)
                                    canvas.drawImage(powerPelletImage, x + rightShift, y, 0);
                            }
                            if(kind == 3)
                            {
                                int x = col * tileStep + fruitOffsetX;
                                int y = row * tileStep + offsetY + fruitOffsetY;
                                // Columns above 29 draw the leftCount frame and follow
                                // leftFlashTicks; the others use rightCount and rightFlashTicks. A
                                // fruit is painted only once its flash counter passes 16.
                                if(col > 29)
                                {
                                    fruitSprite.setFrame(leftCount);
                                    if(x - leftShift > clipLeft && x - leftShift < clipRight)
                                    {
                                        fruitSprite.setPosition(x - leftShift, y);
                                        if(leftFlashTicks > 16)
                                            fruitSprite.paint(canvas);
                                    }
                                    if(x + rightShift > clipLeft && x + rightShift < clipRight)
                                    {
                                        fruitSprite.setPosition(x + rightShift, y);
                                        if(leftFlashTicks > 16)
                                            fruitSprite.paint(canvas);
                                    }
                                } else
                                {
                                    fruitSprite.setFrame(rightCount);
                                    if(x - leftShift > clipLeft && x - leftShift < clipRight)
                                    {
                                        fruitSprite.setPosition(x - leftShift, y);
                                        if(rightFlashTicks > 16)
                                            fruitSprite.paint(canvas);
                                    }
                                    if(x + rightShift > clipLeft && x + rightShift < clipRight)
                                    {
                                        fruitSprite.setPosition(x + rightShift, y);
                                        if(rightFlashTicks > 16)
                                            fruitSprite.paint(canvas);
                                    }
                                }
                            }
                        }
                        cell++;
                    }
                }
            }
            catch(Exception exception)
            {
                // A failing cell is reported and the remaining cells are skipped for this frame,
                // while the rest of the frame still draws.
                exception.printStackTrace();
            }
            if(leftBubbleTicks > 0)
            {
                // Left bubbles sit at cell column 34, row 14, the same spot as the left alert.
                // Right bubbles use column 22.
                int bubbleX = 34 * tileStep + fruitOffsetX;
                int bubbleY = 14 * tileStep + offsetY + fruitOffsetY;
                // size rises and then falls with the 24-tick timer: 24 gives 0, 18 gives 6, 12
                // gives 12, 6 gives 6 and 1 gives 1.
                int size = leftBubbleTicks > 12 ? 24 - leftBubbleTicks : (int)leftBubbleTicks;
                // Bubble copies need a margin of spriteSize inside the clip range, which is
                // narrower than the range used for actors.
                if(bubbleX - leftShift > clipLeft + spriteSize && bubbleX - leftShift < clipRight - spriteSize)
                    GameController.drawClippedDigits(canvas, bubbleX - leftShift, bubbleY, size, (int)gameLogic.lastPoints, digitSprite, 0);
                if(bubbleX + rightShift > clipLeft + spriteSize && bubbleX + rightShift < clipRight - spriteSize)
                    GameController.drawClippedDigits(canvas, bubbleX + rightShift, bubbleY, size, (int)gameLogic.lastPoints, digitSprite, 0);
                leftBubbleTicks--;
            }
            if(rightBubbleTicks > 0)
            {
                int bubbleX = 22 * tileStep + fruitOffsetX;
                int bubbleY = 14 * tileStep + offsetY + fruitOffsetY;
                int size = rightBubbleTicks > 12 ? 24 - rightBubbleTicks : (int)rightBubbleTicks;
                if(bubbleX - leftShift > clipLeft + spriteSize && bubbleX - leftShift < clipRight - spriteSize)
                    GameController.drawClippedDigits(canvas, bubbleX - leftShift, bubbleY, size, (int)gameLogic.lastPoints, digitSprite, 0);
                if(bubbleX + rightShift > clipLeft + spriteSize && bubbleX + rightShift < clipRight - spriteSize)
                    GameController.drawClippedDigits(canvas, bubbleX + rightShift, bubbleY, size, (int)gameLogic.lastPoints, digitSprite, 0);
                rightBubbleTicks--;
            }
            // Each history row moves one pixel per frame toward its base position.
            if(rightHistoryPos > rightHistoryBase)
                rightHistoryPos--;
            if(leftHistoryPos < leftHistoryBase)
                leftHistoryPos++;
            // Right icons run right to left from rightHistoryPos and left icons left to right from
            // leftHistoryPos, spriteSize apart. An empty slot leaves a gap.
            int rightHistoryX = rightHistoryPos;
            for(int i = 0; i <= 3; i++)
            {
                if(rightFruitHistory[i] != -1)
                {
                    fruitSprite.setFrame(rightFruitHistory[i]);
                    fruitSprite.setPosition(rightHistoryX, bottomY);
                    fruitSprite.paint(canvas);
                }
                rightHistoryX -= spriteSize;
            }
            int leftHistoryX = leftHistoryPos;
            for(int i = 0; i <= 3; i++)
            {
                if(leftFruitHistory[i] != -1)
                {
                    fruitSprite.setFrame(leftFruitHistory[i]);
                    fruitSprite.setPosition(leftHistoryX, bottomY);
                    fruitSprite.paint(canvas);
                }
                leftHistoryX += spriteSize;
            }
            // The best score is drawn in 7 digits at its fixed spot.
            GameController.drawNumber(canvas, bestScoreX, bestScoreY, bestScore, 7, digitSprite, 0, true);
            // Life icons are drawn in up to three rows of five. Example: 17 lives give 4 rows,
            // which is cut to 3 by dropping 5 lives, so 12 icons are drawn as 5, 5 and 2. Zero or
            // fewer lives draw no icons.
            int lives = gameLogic.player.lives;
            int rows = lives / 5;
            if(lives % 5 != 0)
                rows++;
            if(rows > 3)
            {
                lives -= (rows - 3) * 5;
                rows = 3;
            }
            // With tileSize 13 each row starts at x = 120 - (26 + 6) = 88.
            int lifeStartX = 120 - (2 * tileSize + (tileSize >> 1));
            int lifeX = lifeStartX;
            // With three rows and spriteSize 16, the first row is at y = 315 - 32 + 16 = 299, and
            // each next row is tileSize higher.
            int lifeY = 315 - (spriteSize << 1) + ((rows - 1) * spriteSize >> 1);
            actorSprite.setFrame(58);
            for(int row = rows; row > 0; row--)
            {
                for(int col = 0; col < 5 && lives > 0; lives--, col++)
                {
                    actorSprite.setPosition(lifeX, lifeY);
                    actorSprite.paint(canvas);
                    lifeX += tileSize;
                }
                lifeY -= tileSize;
                lifeX = lifeStartX;
            }
        }
        anyHit = false;
        // trailPhase counts 0, 1, 2, and trails shift on the frame where it wraps, one frame in
        // three.
        if(trailPhase < 2)
        {
            trailPhase++;
            shiftTrail = false;
        } else
        {
            trailPhase = 0;
            shiftTrail = true;
        }
        // Moving each sample down one slot drops the oldest at index 0 and frees index 7 for the
        // new sample.
        if(shiftTrail)
        {
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j < 7; j++)
                {
                    ghostTrails[i][j][0] = ghostTrails[i][j + 1][0];
                    ghostTrails[i][j][1] = ghostTrails[i][j + 1][1];
                }
            }
        }
        // In state 1 every trail is cleared and no sample is kept for this frame.
        if(gameLogic.state == 1)
        {
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j <= 7; j++)
                {
                    ghostTrails[i][j][0] = -50;
                    ghostTrails[i][j][1] = -50;
                }
            }
            shiftTrail = false;
        }
        // dead holds whether the ghost just handled is in state 3, and it feeds anyHit after each
        // ghost.
        boolean dead = false;
        int ghostX0 = gameLogic.ghostPos[0].x + gameLogic.frame.originX;
        int ghostY0 = ((gameLogic.ghostPos[0].y + gameLogic.frame.originY) << 10) * scale >> 20;
        // Upright offsetX is 0, so screenX0 is the scaled x.
        int screenX0 = ((ghostX0 << 10) * scale >> 20) + offsetX;
        if(ghostVisible[0])
        {
            // A sample is taken only on shift frames and only when the ghost's state is not 0.
            if(shiftTrail && gameLogic.ghosts[0].state != 0)
            {
                ghostTrails[0][7][0] = screenX0;
                ghostTrails[0][7][1] = ghostY0;
            }
            int frame0;
            boolean frightened0;
            // Frame choice: state 2 uses row 8, or row 9 when ghostPos mode is 1 within 3000 ms of
            // the power start. State 3 uses row direction + 4 and clears the trail, and other
            // states use row direction. frameIndex then picks one frame of the pair.
            if(gameLogic.ghosts[0].state == 2)
            {
                if(gameLogic.ghostPos[0].mode == 1)
                {
                    if(gameLogic.clockTime - gameLogic.powerStartTime < 3000L)
                        frame0 = animTable[9][frameIndex];
                    else
                        frame0 = animTable[8][frameIndex];
                } else
                    frame0 = animTable[8][frameIndex];
                frightened0 = true;
            } else
            {
                frightened0 = false;
                dead = gameLogic.ghosts[0].state == 3;
                if(dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        ghostTrails[0][i][0] = -50;
                        ghostTrails[0][i][1] = -50;
                    }
                    frame0 = animTable[gameLogic.ghosts[0].direction + 4][frameIndex];
                } else
                    frame0 = animTable[gameLogic.ghosts[0].direction][frameIndex];
            }
            actorSprite.setFrame(frame0);
            // The ghost, plus its trail unless it is in state 3, is drawn at each wrapped copy
            // that falls inside the clip range.
            if(screenX0 - leftShift > clipLeft && screenX0 - leftShift < clipRight)
            {
                if(!dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        if(frightened0)
                            ghostTrailSprite.setFrame(i + 8);
                        else
                            ghostTrailSprite.setFrame(i);
                        ghostTrailSprite.setPosition(ghostTrails[0][i][0] - leftShift, ghostTrails[0][i][1] + offsetY);
                        ghostTrailSprite.paint(canvas);
                    }
                }
                actorSprite.setPosition(screenX0 - leftShift, ghostY0 + offsetY);
                actorSprite.paint(canvas);
            }
            if(screenX0 + rightShift > clipLeft && screenX0 + rightShift < clipRight)
            {
                if(!dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        if(frightened0)
                            ghostTrailSprite.setFrame(i + 8);
                        else
                            ghostTrailSprite.setFrame(i);
                        ghostTrailSprite.setPosition(ghostTrails[0][i][0] + rightShift, ghostTrails[0][i][1] + offsetY);
                        ghostTrailSprite.paint(canvas);
                    }
                }
                actorSprite.setPosition(screenX0 + rightShift, ghostY0 + offsetY);
                actorSprite.paint(canvas);
            }
        } else
        if(ghostVanishStep[0] < 6)
        {
            // The lift matches the vanish sprite in use: 6, 13 or 20 pixels with the upright
            // heights.
            int lift = ghostSprite0Height - spriteSize >> 1;
            if(ghostVanishStep[0] / 2 == 1)
                lift = ghostSprite1Height - spriteSize >> 1;
            if(ghostVanishStep[0] / 2 == 2)
                lift = ghostSprite2Height - spriteSize >> 1;
            // After a ghost is hidden, ghostVanishStep counts up from -1. Values 0 to 5 pick sprite
            // ghostVanishStep / 2. Integer division maps -1 to 0 as well, so the check at 6 ends this
            // animation.
            ghostSprites[ghostVanishStep[0] / 2].setFrame(0);
            if(screenX0 - leftShift > clipLeft && screenX0 - leftShift < clipRight)
            {
                ghostSprites[ghostVanishStep[0] / 2].setPosition(screenX0 - leftShift, ghostY0 + offsetY - lift);
                ghostSprites[ghostVanishStep[0] / 2].paint(canvas);
            }
            if(screenX0 + rightShift > clipLeft && screenX0 + rightShift < clipRight)
            {
                ghostSprites[ghostVanishStep[0] / 2].setPosition(screenX0 + rightShift, ghostY0 + offsetY - lift);
                ghostSprites[ghostVanishStep[0] / 2].paint(canvas);
            }
        }
        // anyHit becomes true if ghost 0 was in state 3.
        anyHit = dead ? true : anyHit;
        int ghostX1 = gameLogic.ghostPos[1].x + gameLogic.frame.originX;
        int ghostY1 = ((gameLogic.ghostPos[1].y + gameLogic.frame.originY) << 10) * scale >> 20;
        int screenX1 = ((ghostX1 << 10) * scale >> 20) + offsetX;
        if(ghostVisible[1])
        {
            if(shiftTrail && gameLogic.ghosts[1].state != 0)
            {
                ghostTrails[1][7][0] = screenX1;
                ghostTrails[1][7][1] = ghostY1;
            }
            int frame1;
            boolean frightened1;
            if(gameLogic.ghosts[1].state == 2)
            {
                if(gameLogic.ghostPos[1].mode == 1)
                {
                    if(gameLogic.clockTime - gameLogic.powerStartTime < 3000L)
                        frame1 = animTable[9][frameIndex];
                    else
                        frame1 = animTable[8][frameIndex];
                } else
                    frame1 = animTable[8][frameIndex];
                // A state-2 ghost is not counted as dead, even when the previous ghost was.
                dead = false;
                frightened1 = true;
            } else
            {
                frightened1 = false;
                dead = gameLogic.ghosts[1].state == 3;
                if(dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        ghostTrails[1][i][0] = -50;
                        ghostTrails[1][i][1] = -50;
                    }
                    frame1 = animTable[gameLogic.ghosts[1].direction + 4][frameIndex];
                } else
                    frame1 = 24 + animTable[gameLogic.ghosts[1].direction][frameIndex];
            }
            // Ghost 1 uses animTable frames plus 24 and trail frames 24 to 31. Ghost 3 uses +16
            // and trail frames 16 to 23. Ghost 2 uses +8 and trail frames 8 to 15 whatever its
            // state, the block that frightened ghosts share, while ghost 0 uses the table as is
            // with trail frames 0 to 7.
            actorSprite.setFrame(frame1);
            if(screenX1 - leftShift > clipLeft && screenX1 - leftShift < clipRight)
            {
                if(!dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        if(frightened1)
                            ghostTrailSprite.setFrame(i + 8);
                        else
                            ghostTrailSprite.setFrame(i + 24);
                        ghostTrailSprite.setPosition(ghostTrails[1][i][0] - leftShift, ghostTrails[1][i][1] + offsetY);
                        ghostTrailSprite.paint(canvas);
                    }
                }
                actorSprite.setPosition(screenX1 - leftShift, ghostY1 + offsetY);
                actorSprite.paint(canvas);
            }
            if(screenX1 + rightShift > clipLeft && screenX1 + rightShift < clipRight)
            {
                if(!dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        if(frightened1)
                            ghostTrailSprite.setFrame(i + 8);
                        else
                            ghostTrailSprite.setFrame(i + 24);
                        ghostTrailSprite.setPosition(ghostTrails[1][i][0] + rightShift, ghostTrails[1][i][1] + offsetY);
                        ghostTrailSprite.paint(canvas);
                    }
                }
                actorSprite.setPosition(screenX1 + rightShift, ghostY1 + offsetY);
                actorSprite.paint(canvas);
            }
        } else
        if(ghostVanishStep[1] < 6)
        {
            int lift = ghostSprite0Height - spriteSize >> 1;
            if(ghostVanishStep[1] / 2 == 1)
                lift = ghostSprite1Height - spriteSize >> 1;
            if(ghostVanishStep[1] / 2 == 2)
                lift = ghostSprite2Height - spriteSize >> 1;
            // Vanish frames per ghost: ghost 0 uses frame 0, ghost 1 frame 3, ghost 2 frame 1 and
            // ghost 3 frame 2.
            ghostSprites[ghostVanishStep[1] / 2].setFrame(3);
            if(screenX1 - leftShift > clipLeft && screenX1 - leftShift < clipRight)
            {
                ghostSprites[ghostVanishStep[1] / 2].setPosition(screenX1 - leftShift, ghostY1 + offsetY - lift);
                ghostSprites[ghostVanishStep[1] / 2].paint(canvas);
            }
            if(screenX1 + rightShift > clipLeft && screenX1 + rightShift < clipRight)
            {
                ghostSprites[ghostVanishStep[1] / 2].setPosition(screenX1 + rightShift, ghostY1 + offsetY - lift);
                ghostSprites[ghostVanishStep[1] / 2].paint(canvas);
            }
        }
        anyHit = dead ? true : anyHit;
        int ghostX2 = gameLogic.ghostPos[2].x + gameLogic.frame.originX;
        int ghostY2 = ((gameLogic.ghostPos[2].y + gameLogic.frame.originY) << 10) * scale >> 20;
        int screenX2 = ((ghostX2 << 10) * scale >> 20) + offsetX;
        if(ghostVisible[2])
        {
            if(shiftTrail && gameLogic.ghosts[2].state != 0)
            {
                ghostTrails[2][7][0] = screenX2;
                ghostTrails[2][7][1] = ghostY2;
            }
            int frame2;
            boolean frightened2;
            if(gameLogic.ghosts[2].state == 2)
            {
                if(gameLogic.ghostPos[2].mode == 1)
                {
                    if(gameLogic.clockTime - gameLogic.powerStartTime < 3000L)
                        frame2 = animTable[9][frameIndex];
                    else
                        frame2 = animTable[8][frameIndex];
                } else
                    frame2 = animTable[8][frameIndex];
                dead = false;
                frightened2 = true;
            } else
            {
                frightened2 = false;
                dead = gameLogic.ghosts[2].state == 3;
                if(dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        ghostTrails[2][i][0] = -50;
                        ghostTrails[2][i][1] = -50;
                    }
                    frame2 = animTable[gameLogic.ghosts[2].direction + 4][frameIndex];
                } else
                    frame2 = 8 + animTable[gameLogic.ghosts[2].direction][frameIndex];
            }
            actorSprite.setFrame(frame2);
            if(screenX2 - leftShift > clipLeft && screenX2 - leftShift < clipRight)
            {
                if(!dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        if(frightened2)
                            ghostTrailSprite.setFrame(i + 8);
                        else
                            ghostTrailSprite.setFrame(i + 8);
                        ghostTrailSprite.setPosition(ghostTrails[2][i][0] - leftShift, ghostTrails[2][i][1] + offsetY);
                        ghostTrailSprite.paint(canvas);
                    }
                }
                actorSprite.setPosition(screenX2 - leftShift, ghostY2 + offsetY);
                actorSprite.paint(canvas);
            }
            if(screenX2 + rightShift > clipLeft && screenX2 + rightShift < clipRight)
            {
                if(!dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        if(frightened2)
                            ghostTrailSprite.setFrame(i + 8);
                        else
                            ghostTrailSprite.setFrame(i + 8);
                        ghostTrailSprite.setPosition(ghostTrails[2][i][0] + rightShift, ghostTrails[2][i][1] + offsetY);
                        ghostTrailSprite.paint(canvas);
                    }
                }
                actorSprite.setPosition(screenX2 + rightShift, ghostY2 + offsetY);
                actorSprite.paint(canvas);
            }
        } else
        if(ghostVanishStep[2] < 6)
        {
            int lift = ghostSprite0Height - spriteSize >> 1;
            if(ghostVanishStep[2] / 2 == 1)
                lift = ghostSprite1Height - spriteSize >> 1;
            if(ghostVanishStep[2] / 2 == 2)
                lift = ghostSprite2Height - spriteSize >> 1;
            ghostSprites[ghostVanishStep[2] / 2].setFrame(1);
            if(screenX2 - leftShift > clipLeft && screenX2 - leftShift < clipRight)
            {
                ghostSprites[ghostVanishStep[2] / 2].setPosition(screenX2 - leftShift, ghostY2 + offsetY - lift);
                ghostSprites[ghostVanishStep[2] / 2].paint(canvas);
            }
            if(screenX2 + rightShift > clipLeft && screenX2 + rightShift < clipRight)
            {
                ghostSprites[ghostVanishStep[2] / 2].setPosition(screenX2 + rightShift, ghostY2 + offsetY - lift);
                ghostSprites[ghostVanishStep[2] / 2].paint(canvas);
            }
        }
        anyHit = dead ? true : anyHit;
        int ghostX3 = gameLogic.ghostPos[3].x + gameLogic.frame.originX;
        int ghostY3 = ((gameLogic.ghostPos[3].y + gameLogic.frame.originY) << 10) * scale >> 20;
        int screenX3 = ((ghostX3 << 10) * scale >> 20) + offsetX;
        if(ghostVisible[3])
        {
            if(shiftTrail && gameLogic.ghosts[3].state != 0)
            {
                ghostTrails[3][7][0] = screenX3;
                ghostTrails[3][7][1] = ghostY3;
            }
            int frame3;
            boolean frightened3;
            if(gameLogic.ghosts[3].state == 2)
            {
                if(gameLogic.ghostPos[3].mode == 1)
                {
                    if(gameLogic.clockTime - gameLogic.powerStartTime < 3000L)
                        frame3 = animTable[9][frameIndex];
                    else
                        frame3 = animTable[8][frameIndex];
                } else
                    frame3 = animTable[8][frameIndex];
                dead = false;
                frightened3 = true;
            } else
            {
                frightened3 = false;
                dead = gameLogic.ghosts[3].state == 3;
                if(dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        ghostTrails[3][i][0] = -50;
                        ghostTrails[3][i][1] = -50;
                    }
                    frame3 = animTable[gameLogic.ghosts[3].direction + 4][frameIndex];
                } else
                    frame3 = 16 + animTable[gameLogic.ghosts[3].direction][frameIndex];
            }
            actorSprite.setFrame(frame3);
            if(screenX3 - leftShift > clipLeft && screenX3 - leftShift < clipRight)
            {
                if(!dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        if(frightened3)
                            ghostTrailSprite.setFrame(i + 8);
                        else
                            ghostTrailSprite.setFrame(i + 16);
                        ghostTrailSprite.setPosition(ghostTrails[3][i][0] - leftShift, ghostTrails[3][i][1] + offsetY);
                        ghostTrailSprite.paint(canvas);
                    }
                }
                actorSprite.setPosition(screenX3 - leftShift, ghostY3 + offsetY);
                actorSprite.paint(canvas);
            }
            if(screenX3 + rightShift > clipLeft && screenX3 + rightShift < clipRight)
            {
                if(!dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        if(frightened3)
                            ghostTrailSprite.setFrame(i + 8);
                        else
                            ghostTrailSprite.setFrame(i + 16);
                        ghostTrailSprite.setPosition(ghostTrails[3][i][0] + rightShift, ghostTrails[3][i][1] + offsetY);
                        ghostTrailSprite.paint(canvas);
                    }
                }
                actorSprite.setPosition(screenX3 + rightShift, ghostY3 + offsetY);
                actorSprite.paint(canvas);
            }
        } else
        if(ghostVanishStep[3] < 6)
        {
            int lift = ghostSprite0Height - spriteSize >> 1;
            if(ghostVanishStep[3] / 2 == 1)
                lift = ghostSprite1Height - spriteSize >> 1;
            if(ghostVanishStep[3] / 2 == 2)
                lift = ghostSprite2Height - spriteSize >> 1;
            ghostSprites[ghostVanishStep[3] / 2].setFrame(2);
            if(screenX3 - leftShift > clipLeft && screenX3 - leftShift < clipRight)
            {
                ghostSprites[ghostVanishStep[3] / 2].setPosition(screenX3 - leftShift, ghostY3 + offsetY - lift);
                ghostSprites[ghostVanishStep[3] / 2].paint(canvas);
            }
            if(screenX3 + rightShift > clipLeft && screenX3 + rightShift < clipRight)
            {
                ghostSprites[ghostVanishStep[3] / 2].setPosition(screenX3 + rightShift, ghostY3 + offsetY - lift);
                ghostSprites[ghostVanishStep[3] / 2].paint(canvas);
            }
        }
        anyHit = dead ? true : anyHit;
        // Cue 23 follows anyHit frame by frame.
        if(anyHit)
            requestCue(23);
        else
            dropCue(23);
        // Level 2 skips fruit markers 0 and 1. A marker shows while fruits[f][2] is not 127, and
        // its frame is f + 8 * (v / 10 - 1) for that value v, so v 10 gives frame f and v 20 gives
        // f + 8. Markers are placed with scroll and drawn once, not wrapped.
        for(int fruit = GameController.level == 2 ? 2 : 0; fruit < 7; fruit++)
        {
            if(gameLogic.fruits[fruit][2] != 127)
            {
                int fruitX = gameLogic.fruits[fruit][0] * tileStep - scroll + markerOffsetX;
                int fruitY = gameLogic.fruits[fruit][1] * tileStep + offsetY + markerOffsetY;
                markerSprite.setFrame(fruit + 8 * (gameLogic.fruits[fruit][2] / 10 - 1));
                markerSprite.setPosition(fruitX, fruitY);
                markerSprite.paint(canvas);
            }
        }
        int playerY = ((gameLogic.playerPos.y + gameLogic.frame.originY) << 10) * scale >> 20;
        // Unlike the glow, the player position adds offsetX, which is 0 here.
        int playerScreenX = (((gameLogic.playerPos.x + gameLogic.frame.originX) << 10) * scale >> 20) + offsetX;
        // The flash shows only while turnFlashTime is between 1 and turnFlashMs (500). The player's
        // direction and the turnedLeft flag choose how the sprite is turned and placed.
        if(gameLogic.state == 0 && gameLogic.frame.turnFlashTime > 0L && gameLogic.frame.turnFlashTime <= turnFlashMs)
        {
            turnFlashSeen = true;
            int transform = Sprite.TRANS_NONE;
            // The transform is reset to TRANS_NONE first because a rotated Sprite reports swapped
            // width and height. The flash needs the unrotated size, trimmed by 2 and 3 pixels.
            pacSprites[frameSeq[effectIndex]].setTransform(Sprite.TRANS_NONE);
            int height = pacSprites[frameSeq[effectIndex]].getHeight() - 2;
            int width = pacSprites[frameSeq[effectIndex]].getWidth() - 3;
            int flashX = 0;
            int flashY = 0;
            // Each direction has two placements chosen by frame.turnedLeft. The transform turns
            // the picture to match, and the position is offset by tileSize from the player.
            switch(gameLogic.player.direction)
            {
            case 0:
                if(gameLogic.frame.turnedLeft)
                {
                    transform = Sprite.TRANS_NONE;
                    flashX = playerScreenX + tileSize;
                    flashY = playerY + tileSize - height + 2;
                    break;
                }
                transform = Sprite.TRANS_MIRROR_ROT180;
                flashX = playerScreenX + tileSize;
                flashY = playerY;
                break;
            case 1:
                if(gameLogic.frame.turnedLeft)
                {
                    transform = Sprite.TRANS_ROT270;
                    flashX = playerScreenX + height - 2;
                    flashY = playerY - width;
                    break;
                }
                transform = Sprite.TRANS_MIRROR_ROT90;
                flashX = playerScreenX;
                flashY = playerY - width;
                break;
            case 2:
                if(gameLogic.frame.turnedLeft)
                {
                    transform = Sprite.TRANS_ROT180;
                    flashX = playerScreenX - width;
                    flashY = playerY;
                    break;
                }
                transform = Sprite.TRANS_MIRROR;
                flashX = playerScreenX - width;
                flashY = playerY + tileSize - height + 2;
                break;
            case 3:
                if(gameLogic.frame.turnedLeft)
                {
                    transform = Sprite.TRANS_ROT90;
                    flashX = playerScreenX;
                    flashY = playerY + tileSize;
                    break;
                }
                transform = Sprite.TRANS_MIRROR_ROT270;
                flashX = playerScreenX + tileSize - height + 2;
                flashY = playerY + tileSize;
                break;
            default:
                break;
            }
            pacSprites[frameSeq[effectIndex]].setTransform(transform);
            // The flash is placed with scroll and drawn once.
            pacSprites[frameSeq[effectIndex]].setPosition(flashX - scroll, flashY + offsetY);
            pacSprites[frameSeq[effectIndex]].paint(canvas);
            // effectIndex runs 0 to 3, so frameSeq picks flash pictures 0, 1, 2, 1 in turn.
            effectIndex = effectIndex < 3 ? (byte)(effectIndex + 1) : 0;
        }
        int playerFrame;
        if(gameLogic.state == 1)
        {
            // Death steps start after 20 logic death ticks. Example: deathTicks 21 is step 1,
            // which brings cue 24 and vibration. Steps 20 and 21 give frame 47 + 10 = 57 and cue
            // 25, and from step 22 on frame 58 is replaced by 60.
            int deathStep = gameLogic.deathTicks > 20 ? gameLogic.deathTicks - 20 : 0;
            if(deathStep > 0)
            {
                if(deathStep == 1)
                {
                    requestCue(24);
                    GameController.vibrateFor(deathVibrateMs);
                }
                if((playerFrame = 47 + (deathStep >> 1)) == 57)
                    requestCue(25);
                if(playerFrame > 57)
                    playerFrame = 60;
                // Ghosts are hidden one per tick from step 4 to step 7. Each ghost's ghostVanishStep
                // keeps counting up while dying continues.
                if(deathStep > 3)
                {
                    ghostVisible[0] = false;
                    ghostVanishStep[0]++;
                }
                if(deathStep > 4)
                {
                    ghostVisible[1] = false;
                    ghostVanishStep[1]++;
                }
                if(deathStep > 5)
                {
                    ghostVisible[2] = false;
                    ghostVanishStep[2]++;
                }
                if(deathStep > 6)
                {
                    ghostVisible[3] = false;
                    ghostVanishStep[3]++;
                }
                // After step 42 the particle burst is started once; particlesActive keeps it from
                // restarting.
                if(deathStep > 42 && !particlesActive)
                {
                    spriteRenderer.initParticles(particles);
                    particlesActive = true;
                    particleTicks = 0;
                }
            } else
            {
                playerFrame = moveFrames[gameLogic.player.direction][moveIndex];
            }
        } else
        {
            playerFrame = moveFrames[gameLogic.player.direction][moveIndex];
        }
        // Once the logic is back in state 0 the particles stop, the ghosts reappear and the
        // respawn trail starts.
        if(particlesActive && gameLogic.state == 0)
        {
            particlesActive = false;
            ghostVisible[0] = true;
            ghostVisible[1] = true;
            ghostVisible[2] = true;
            ghostVisible[3] = true;
            ghostVanishStep[0] = -1;
            ghostVanishStep[1] = -1;
            ghostVanishStep[2] = -1;
            ghostVanishStep[3] = -1;
            playerTrailActive = true;
            trailNextFrame = 1;
            trailFrame = 0;
            playerTrail[0][2] = 127;
            playerTrail[1][2] = 127;
            playerTrail[2][2] = 127;
            playerTrail[3][2] = 127;
            playerTrail[4][2] = 127;
            playerTrail[5][2] = 127;
            playerTrail[6][2] = 127;
            playerTrail[7][2] = 127;
            trailTick = 0;
            trailLen = 0;
        }
        if(particlesActive)
        {
            // Input is cancelled on every particle frame.
            lastDirection = 127;
            directionRequest.value = 127;
            // While lives is -1 or more, the burst runs 33 frames. Below -1... with lives under 0
            // the game ends instead: phase 1, stateEnd, and the score transition from its start
            // spot.
            if(gameLogic.player.lives > -1)
            {
                spriteRenderer.drawParticles(canvas, playerScreenX - scroll, playerY + offsetY, particles, particleSprite, 1);
                if(particleTicks < 33)
                    particleTicks++;
                particlesActive = particleTicks == 33 ? false : particlesActive;
            } else
            {
                phase = 1;
                gameLogic.state = stateEnd;
                countdown = 0;
                transitionX = transitionStartX;
                transitionY = transitionStartY;
            }
            // When the burst ends on this frame, the same restore runs as when state 0 returns.
            if(!particlesActive)
            {
                ghostVisible[0] = true;
                ghostVisible[1] = true;
                ghostVisible[2] = true;
                ghostVisible[3] = true;
                ghostVanishStep[0] = -1;
                ghostVanishStep[1] = -1;
                ghostVanishStep[2] = -1;
                ghostVanishStep[3] = -1;
                playerTrailActive = true;
                trailNextFrame = 1;
                trailFrame = 0;
                playerTrail[0][2] = 127;
                playerTrail[1][2] = 127;
                playerTrail[2][2] = 127;
                playerTrail[3][2] = 127;
                playerTrail[4][2] = 127;
                playerTrail[5][2] = 127;
                playerTrail[6][2] = 127;
                playerTrail[7][2] = 127;
                trailTick = 0;
                trailLen = 0;
            }
        } else
        {
            // The player is drawn only while no particles run, at its scaled x minus scroll.
            actorSprite.setFrame(playerFrame);
            actorSprite.setPosition(playerScreenX - scroll, playerY + offsetY);
            actorSprite.paint(canvas);
        }
        if(playerTrailActive)
        {
            // Samples are taken at trailFrame 1, 2, 4, 8, 16 and 32 because trailNextFrame
            // doubles, up to six samples. Each is offset by nextRandomBelow(6) - 3 on both axes.
            if(trailFrame == trailNextFrame && trailLen < 6)
            {
                playerTrail[trailLen][0] = (short)(gameLogic.playerPos.x + gameLogic.frame.originX + GameController.nextRandomBelow(6) - 3);
                playerTrail[trailLen][1] = (short)(gameLogic.playerPos.y + gameLogic.frame.originY + GameController.nextRandomBelow(6) - 3);
                playerTrail[trailLen][2] = 0;
                // The sample is scaled and offset after the jitter, with the same mapping the
                // actors use.
                playerTrail[trailLen][0] <<= 10;
                playerTrail[trailLen][0] *= scale;
                playerTrail[trailLen][0] >>= 20;
                playerTrail[trailLen][0] += offsetX;
                playerTrail[trailLen][1] <<= 10;
                playerTrail[trailLen][1] *= scale;
                playerTrail[trailLen][1] >>= 20;
                playerTrail[trailLen][1] += offsetY;
                trailNextFrame *= 2;
                trailLen++;
            }
            trailFrame++;
            // Every seventh frame the oldest entry is dropped. The trail turns off once entry 0 is
            // empty before such a shift.
            if(trailTick > 5)
            {
                if(playerTrail[0][2] == 127)
                    playerTrailActive = false;
                for(int i = 0; i < 7; i++)
                {
                    playerTrail[i][0] = playerTrail[i + 1][0];
                    playerTrail[i][1] = playerTrail[i + 1][1];
                    playerTrail[i][2] = playerTrail[i + 1][2];
                }
                trailTick = 0;
            } else
            {
                trailTick++;
            }
            // drawTrail gets scroll, so samples stored in scaled board x follow the board.
            spriteRenderer.drawTrail(canvas, playerTrail, particleSprite, scroll, 1);
        }
        if(loaded && gameLogic.state == 0)
        {
            // While moving in direction 0 or 1, the index climbs to 2 and stays there. In
            // direction 2 or 3 it steps to the next of 1 or 3 and stays. When not moving it cycles
            // 0 to 3.
            boolean advance = true;
            if(gameLogic.player.moving)
            {
                boolean vertical = gameLogic.player.direction == 2 || gameLogic.player.direction == 3;
                if(!(vertical && moveIndex != 1 && moveIndex != 3))
                {
                    if(gameLogic.player.direction != 0 && gameLogic.player.direction != 1 || moveIndex == 2)
                        advance = false;
                }
            }
            if(advance)
                moveIndex = moveIndex < 3 ? (byte)(moveIndex + 1) : 0;
        }
        // frameIndex alternates 0 and 1 on every frame, so ghosts animate even outside play.
        frameIndex = frameIndex < 1 ? (byte)(frameIndex + 1) : 0;
        if(gameLogic.state == 2)
        {
            // On the first bonus frame in state 2 the combo starts. It triggers vibration and a
            // burst reset, picks a random angle and speed, sets stage 2 and requests cue 13 +
            // comboIndex.
            if(gameLogic.ghostBonus > 0L)
            {
                if(!comboActive)
                {
                    GameController.vibrateFor(ghostEatenVibrateMs);
                    spriteRenderer.resetBurst();
                    comboActive = true;
                    comboTick = 0;
                    comboAngle = GameController.nextRandomBelow(255);
                    // Example: a bonus of 800 gives a speed of nextRandomBelow(4) + 10.
                    comboSpeed = GameController.nextRandomBelow((int)gameLogic.ghostBonus / 200) + 10;
                    comboStage = 2;
                    comboStep = 0;
                    if(gameLogic.ghostBonus == 3200L)
                        maxGhostBonusReached = true;
                    // comboIndex is bonus / 400 - 1: 400 gives 0, 800 gives 1, 1600 gives 3 and
                    // 3200 gives 7, the last of the eight bonus sprites. The cue is 13 plus that
                    // index.
                    comboIndex = (int)gameLogic.ghostBonus / 400 - 1;
                    requestCue(13 + comboIndex);
                }
                comboIndex = (int)gameLogic.ghostBonus / 400 - 1;
                comboPopupX = playerScreenX - scroll - 8;
                comboPopupY = playerY - 24;
                spriteRenderer.drawBurst(canvas, playerScreenX - scroll + 8, playerY + 8, comboTick, comboSpeed, comboAngle, comboStage);
                spriteRenderer.drawBonus(canvas, comboPopupX, comboPopupY, comboStep, bonusSprites[comboIndex], 0);
                // comboTick and comboStep go 0, 3, 6 and hold there. From the frame comboTick
                // reaches 6, comboStage rises by one per frame.
                comboTick = comboTick < 6 ? comboTick + 3 : comboTick;
                comboStep = comboStep < 6 ? comboStep + 3 : comboStep;
                comboStage = comboTick == 6 ? comboStage + 1 : comboStage;
            }
        } else
        if(gameLogic.ghostBonus > 0L)
        {
            // After state 2 ends, the popup stays at its last spot and comboStep falls by 2 per
            // frame: 6, 4, 2, 0.
            comboActive = false;
            spriteRenderer.drawBonus(canvas, comboPopupX, comboPopupY, comboStep, bonusSprites[comboIndex], 0);
            comboStep = comboStep > 0 ? comboStep - 2 : comboStep;
        }
        // The clip is set back to the whole screen before alerts and overlays.
        canvas.setClip(0, 0, 240, 320);
        if(leftAlert)
        {
            int alertX = 34 * tileStep + fruitOffsetX;
            int alertY = 14 * tileStep + offsetY + fruitOffsetY;
            // Burst values come from the flash counter t. Below 16, the step is t / 2 and the
            // spread 5 * t / 2; from 16 on, the step is 16 and the spread 5 * (32 - t) / 2.
            // Example: t 4 gives 2 and 10, t 20 gives 16 and 30, t 32 gives 16 and 0.
            burstSpread = (byte)(16 - leftFlashTicks);
            burstStep = burstSpread > 0 ? (byte)(leftFlashTicks / 2) : (byte)16;
            burstSpread = burstSpread > 0 ? (byte)(5 * leftFlashTicks / 2) : (byte)(5 * (burstStep + burstSpread) / 2);
            boolean shown = false;
            if(alertX - leftShift > clipLeft + spriteSize && alertX - leftShift < clipRight - spriteSize)
            {
                spriteRenderer.drawSparkle(canvas, alertX - leftShift, alertY, burstStep / 2, burstSpread, particleSprite, 1);
                // Cue 11 is requested only on an alert's first frame, while its counter is still
                // 0.
                if(leftFlashTicks == 0)
                    requestCue(11);
                shown = true;
            }
            if(alertX + rightShift > clipLeft + spriteSize && alertX + rightShift < clipRight - spriteSize)
            {
                spriteRenderer.drawSparkle(canvas, alertX + rightShift, alertY, burstStep / 2, burstSpread, particleSprite, 1);
                if(leftFlashTicks == 0)
                    requestCue(11);
                shown = true;
            }
            // The counter stops at 32, where the spread is 0.
            if(leftFlashTicks < 32)
                leftFlashTicks++;
            // off-screen target: show an arrow towards it
            if(leftAlertTick < alertThreshold && !shown)
            {
                // leftAlertTick cycles 0 to 6, so this arrow shows on ticks 0 to 2, three frames
                // in every seven.
                boolean pointLeft = false;
                // Column 34 is the target, and a player column above 34 points the arrow left.
                // When the gap exceeds 28 of the board's 57 columns, the arrow flips, because the
                // wrapped way round is closer.
                if(34 - gameLogic.player.column < 0)
                    pointLeft = true;
                if(Math.abs(34 - gameLogic.player.column) > 28)
                    pointLeft = !pointLeft;
                if(!pointLeft)
                {
                    // Arrow 1 is drawn at the right edge (x 209) with the side's fruit just left
                    // of it. Arrow 0 is drawn at the left edge with the fruit at x 31.
                    arrowSprites[1].setPosition(209, 147);
                    arrowSprites[1].paint(canvas);
                    fruitSprite.setFrame(leftCount);
                    fruitSprite.setPosition(209 - spriteSize, 160 - spriteSize / 2);
                    fruitSprite.paint(canvas);
                } else
                {
                    arrowSprites[0].setPosition(0, 147);
                    arrowSprites[0].paint(canvas);
                    fruitSprite.setFrame(leftCount);
                    fruitSprite.setPosition(31, 160 - spriteSize / 2);
                    fruitSprite.paint(canvas);
                }
            }
        }
        if(rightAlert)
        {
            int alertX = 22 * tileStep + fruitOffsetX;
            int alertY = 14 * tileStep + offsetY + fruitOffsetY;
            burstSpread = (byte)(16 - rightFlashTicks);
            burstStep = burstSpread > 0 ? (byte)(rightFlashTicks / 2) : (byte)16;
            burstSpread = burstSpread > 0 ? (byte)(5 * rightFlashTicks / 2) : (byte)(5 * (burstStep + burstSpread) / 2);
            boolean shown = false;
            if(alertX - leftShift > clipLeft + spriteSize && alertX - leftShift < clipRight - spriteSize)
            {
                spriteRenderer.drawSparkle(canvas, alertX - leftShift, alertY, burstStep / 2, burstSpread, particleSprite, 1);
                if(rightFlashTicks == 0)
                    requestCue(11);
                shown = true;
            }
            if(alertX + rightShift > clipLeft + spriteSize && alertX + rightShift < clipRight - spriteSize)
            {
                spriteRenderer.drawSparkle(canvas, alertX + rightShift, alertY, burstStep / 2, burstSpread, particleSprite, 1);
                if(rightFlashTicks == 0)
                    requestCue(11);
                shown = true;
            }
            if(rightFlashTicks < 32)
                rightFlashTicks++;
            // The right arrow shows on ticks 3 to 6 of the same seven-tick cycle.
            if(rightAlertTick >= alertThreshold && !shown)
            {
                boolean pointLeft = false;
                if(22 - gameLogic.player.column < 0)
                    pointLeft = true;
                if(Math.abs(22 - gameLogic.player.column) > 28)
                    pointLeft = !pointLeft;
                canvas.setColor(0, 255, 255);
                if(!pointLeft)
                {
                    arrowSprites[1].setPosition(209, 147);
                    arrowSprites[1].paint(canvas);
                    fruitSprite.setFrame(rightCount);
                    fruitSprite.setPosition(209 - spriteSize, 160 - spriteSize / 2);
                    fruitSprite.paint(canvas);
                } else
                {
                    arrowSprites[0].setPosition(0, 147);
                    arrowSprites[0].paint(canvas);
                    fruitSprite.setFrame(rightCount);
                    fruitSprite.setPosition(31, 160 - spriteSize / 2);
                    fruitSprite.paint(canvas);
                }
            }
        }
        // Both blink counters cycle 0 to 6.
        leftAlertTick = leftAlertTick < 6 ? (byte)(leftAlertTick + 1) : 0;
        rightAlertTick = rightAlertTick < 6 ? (byte)(rightAlertTick + 1) : 0;
        // The timer shows whole seconds left, from the same truncated division as above.
        spriteRenderer.drawTimer(canvas, timerX, timerY, (int)((gameLogic.timeLimit - pausedMs) / 1000L), timerSprite, 0);
        if(!loaded)
        {
            // During the intro cue 27 is requested, and state -1 keeps the logic out of the play
            // states.
            requestCue(27);
            gameLogic.state = -1;
            if(introTicks > 1)
                introTicks--;
            // introPhase starts counting on the frame introTicks reaches 1. Example: that happens
            // on the 74th intro frame, introPhase reaches 15 fourteen frames later, and play
            // begins on that frame.
            if(introPhase < 15 && introTicks < 2)
                introPhase++;
            if(introTicks > 0)
            {
                if(introTicks > 15)
                {
                    // The title slides in from 160 pixels below its spot, losing a fifteenth of
                    // the distance each frame: 160, 150, 140, 131 and so on.
                    if(scrollOffset == 0)
                        scrollOffset = 160;
                    else
                        scrollOffset -= scrollOffset / 15;
                    spriteRenderer.scaleAndFade(canvas, workPixels, sprite0Width, sprite0Height, sprite0Pixels, sprite0Width, sprite0Height, 0, 15);
                    // The title is centred across the screen and drawn at y 160 + scrollOffset -
                    // 14.
                    canvas.drawRGB(workPixels, 0, sprite0Width, 240 - sprite0Width >> 1, 160 + scrollOffset - 14, sprite0Width, sprite0Height, true);
                } else
                {
                    // Over the last 15 ticks the title grows 2 pixels taller per tick, from no
                    // extra height at tick 15 to 28 extra at tick 1. scaleAndFade gets 15 -
                    // introTicks.
                    int height = sprite0Height + 2 * (15 - introTicks);
                    spriteRenderer.scaleAndFade(canvas, workPixels, sprite0Width, height, sprite0Pixels, sprite0Width, sprite0Height, 15 - introTicks, 15);
                    canvas.drawRGB(workPixels, 0, sprite0Width, 240 - sprite0Width >> 1, 320 - (height - sprite0Height) >> 1, sprite0Width, height, true);
                }
            }
            if(introTicks < 2)
            {
                // The second picture grows each frame by 50 / (16 - introPhase) in width and 15 /
                // (16 - introPhase) in height: 3 and 0 at phase 1, 50 and 15 at phase 15.
                // introPhase stops at 15, so the divisor is at least 1.
                extraWidth += 50 / (16 - introPhase);
                extraHeight += 15 / (16 - introPhase);
                int width = 60 + extraWidth;
                int height = 30 + extraHeight;
                spriteRenderer.scaleAndFade(canvas, workPixels, width, height, sprite1Pixels, sprite1Width, sprite1Height, introPhase, 5);
                // The buffer is centred across the screen and drawn at y (315 - (height -
                // sprite1Height)) >> 1.
                canvas.drawRGB(workPixels, 0, width, 240 - width >> 1, 315 - (height - sprite1Height) >> 1, width, height, true);
            }
            if(introTicks == 1 && introPhase == 15)
            {
                // The logic clock is pinned to logicMillis and the game restarted, so play starts
                // fresh. The intro buffers are then freed and the intro counters reset.
                gameLogic.frame.currentTime = logicMillis;
                gameLogic.start(GameController.level);
                loaded = true;
                workPixels = null;
                sprite1Pixels = null;
                gameLogic.state = 0;
                extraWidth = 0;
                extraHeight = 0;
                scrollOffset = 0;
                introTicks = 75;
                introPhase = 0;
            }
        }
        // States stateEnd (254) and stateExit (255) mean game over. The screen is blanked and the
        // score moves to the end spot over transitionDuration frames.
        if(gameLogic.state != stateEnd && gameLogic.state != stateExit)
        {
            // During play the score is drawn at the transition start spot.
            GameController.drawNumber(canvas, transitionStartX, transitionStartY, (int)gameLogic.score, 7, digitSprite, 0, false);
        } else
        {
            canvas.setColor(0);
            canvas.fillRect(0, 0, 240, 320);
            // The state switches to stateExit on the frame after the move finishes.
            gameLogic.state = transitionStep == transitionDuration ? (int)stateExit : gameLogic.state;
            if(transitionStep < transitionDuration)
                transitionStep++;
            // Example: with a start x of 100, an end of 143 and 120 steps, step 60 gives 100 + 43
            // * 60 / 120 = 121.
            transitionX = transitionStartX + (transitionEndX - transitionStartX) * transitionStep / transitionDuration;
            transitionY = transitionStartY + (transitionEndY - transitionStartY) * transitionStep / transitionDuration;
            GameController.drawNumber(canvas, transitionX, transitionY, (int)gameLogic.score, 7, digitSprite, 2, false);
        }
        // The end message settles over 16 frames, then the state passes to stateTimeUpHold. fadeFrame
        // stays below 16, so the divisor is never zero.
        if(gameLogic.state == stateTimeUp || gameLogic.state == stateTimeUpHold)
        {
            // fadeFrame 15 moves the state on to stateTimeUpHold, and the overlay keeps drawing at
            // its settled size while holding.
            gameLogic.state = fadeFrame == 15 ? (int)stateTimeUpHold : gameLogic.state;
            // Example: an extra of 30 becomes 29 at fadeFrame 0, 28 at 1 and 26 at 2, and reaches
            // 0 at fadeFrame 15, where the divisor is 1.
            extraWidth -= extraWidth / (16 - fadeFrame);
            extraHeight -= extraHeight / (16 - fadeFrame);
            int width = frameWidth + extraWidth;
            int height = frameHeight + extraHeight;
            spriteRenderer.scaleAndFade(canvas, workPixels, width, height, sprite0Pixels, frameWidth, frameHeight, 15 - fadeFrame, 15);
            canvas.drawRGB(workPixels, 0, width, 240 - width >> 1, 315 - (height - frameHeight) >> 1, width, height, true);
            if(fadeFrame < 15)
                fadeFrame++;
        }
        // Both overlays share fadeFrame. countdown is zeroed when time runs out or the game ends,
        // so the countdown overlay stops then.
        if(countdown >= countdownBase && countdown <= countdownBase + 10)
        {
            // The divisor 5 - fadeFrame stays at least 1 because fadeFrame stops at 4 here.
            extraWidth -= extraWidth / (5 - fadeFrame);
            extraHeight -= extraHeight / (5 - fadeFrame);
            int width = frameWidth + extraWidth;
            int height = frameHeight + extraHeight;
            spriteRenderer.scaleAndFade(canvas, workPixels, width, height, sprite0Pixels, frameWidth, frameHeight, 4 - fadeFrame, 50);
            canvas.drawRGB(workPixels, 0, width, 240 - width >> 1, 315 - (height - frameHeight) >> 1, width, height, true);
            if(fadeFrame < 4)
                fadeFrame++;
        }
        // After timeUpHoldLimit frames in stateTimeUpHold, the game moves to stateEnd and the score
        // transition starts.
        if(gameLogic.state == stateTimeUpHold)
        {
            // Example: with timeUpHoldLimit 60 the hold counts 60 frames, and stateEnd is set on
            // the frame after the counter reaches 60.
            gameLogic.state = timeUpHoldTicks == timeUpHoldLimit ? (int)stateEnd : gameLogic.state;
            if(timeUpHoldTicks < timeUpHoldLimit)
                timeUpHoldTicks++;
        }
        // After exitDelayLimit frames at stateExit, the screen is released and the menu returns.
        // release nulls gameLogic, so every later use here checks for null first.
        if(gameLogic.state == stateExit)
        {
            if(exitDelayTicks == exitDelayLimit)
            {
                release();
                GameController.exitToMenu(true);
            }
            if(exitDelayTicks < exitDelayLimit)
                exitDelayTicks++;
        }
        // When the selected sound option's text id is 158, cue 0 joins the priority contest;
        // otherwise it is dropped.
        if(GameController.optionTextIds[GameController.soundSetting] == 158)
            requestCue(0);
        else
            dropCue(0);
        // Unless the option's text id is 160, music follows chosenCue. A new cue starts while the
        // state is below stateTimeUp, and playback stops when no cue is chosen or the state is
        // past stateTimeUp. With id 160 the cue is cleared.
        if(GameController.optionTextIds[GameController.soundSetting] != 160)
        {
            // The null checks cover the frame on which release has just run.
            if(chosenCue != 32 && GameController.activeTrack != chosenCue && gameLogic != null && gameLogic.state < stateTimeUp)
                GameController.playTrack(chosenCue);
            if(GameController.activeTrack != -1 && (chosenCue == 32 || gameLogic != null && gameLogic.state > stateTimeUp))
                GameController.stopPlayer();
        } else
        {
            chosenCue = 32;
        }
        menuSprite.setPosition(240 - menuSprite.getWidth() - 5, 320 - menuSprite.getHeight() - 5);
        // The menu icon shows until the game reaches stateEnd.
        if(gameLogic != null && gameLogic.state < stateEnd)
            menuSprite.paint(canvas);
        // justCaptured lasts one frame, the one after a capture.
        if(justCaptured)
            justCaptured = false;
        // A capture is taken only before time-up. GameController.prepareOverlay runs, and the 240
        // * 320 = 76800 entries of waveform.pixels are filled with one value and drawn with alpha
        // over the offscreen frame. The result is then shown and the pause menu opens. A capture
        // asked for later is discarded below.
        if(captureNext && gameLogic != null && gameLogic.state < stateTimeUp)
        {
            GameController.prepareOverlay();
            for(int i = 0; i < 76800; i++)
                waveform.pixels[i] = 2063597568;
            offscreenGraphics.drawRGB(waveform.pixels, 0, 240, 0, 0, 240, 320, true);
            graphics.drawImage(offscreen, 0, 0, 0);
            GameController.showPauseMenu(true);
            captureNext = false;
            justCaptured = true;
            return;
        }
        captureNext = false;
    }

    /**
     * Turns a game action into a direction request for the upright layout: UP asks for up (8),
     * DOWN for down (2), LEFT for left (1) and RIGHT for right (4). Other actions leave the
     * request unchanged. keyCode is ignored.
     */
    public final void requestDirection(int keyCode, int gameAction)
    {
        try
        {
            // The four checks are independent, but gameAction matches at most one of the distinct
            // Canvas constants, so at most one direction is written.
            if(Canvas.UP == gameAction)
            {
                directionRequest.pending = 1;
                directionRequest.value = 8;
            }
            if(Canvas.DOWN == gameAction)
            {
                directionRequest.pending = 1;
                directionRequest.value = 2;
            }
            if(Canvas.LEFT == gameAction)
            {
                directionRequest.pending = 1;
                directionRequest.value = 1;
            }
            if(Canvas.RIGHT == gameAction)
            {
                directionRequest.pending = 1;
                directionRequest.value = 4;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Builds the rotated layout. It uses smaller tiles, scale 640 (0.625) and offsets that put the
     * board on its side. Most sprites get Sprite.TRANS_ROT90 to match the rotation.
     */
    public final void loadRotatedGraphics()
    {
        // The offscreen image is created before the try, so a failure there reaches the caller.
        offscreen = Image.createImage(240, 320);
        offscreenGraphics = offscreen.getGraphics();
        try
        {
            chosenCue = 32;
            // Some fields take a turned meaning in this layout: bottomY is the x of the history
            // column, and the history Pos values are y positions.
            bottomY = 30;
            spriteSize = 10;
            tileSize = 10;
            tileStep = 5;
            rightHistoryBase = 54;
            leftHistoryBase = 250;
            offsetY = 13;
            offsetX = 213;
            // scale 640 maps a value v to v * 640 / 1024, rounded down, so 100 becomes 62. Screen
            // y is this plus offsetY 13, and screen x is offsetX 213 minus it.
            scale = 640;
            dotOffsetX = 22;
            dotOffsetY = 7;
            powerPelletOffsetX = 23;
            powerPelletOffsetY = 6;
            fruitOffsetX = 27;
            fruitOffsetY = 3;
            markerOffsetX = 24;
            markerOffsetY = 4;
            transitionStartX = 200;
            transitionStartY = 105;
            transitionEndX = 120;
            transitionEndY = 188;
            transitionDuration = 120;
            bestScoreX = 200;
            bestScoreY = 295;
            timerX = 200;
            timerY = 119;
            spriteOffset = 26;
            GameController.setFlags(new int[] { GameController.messageImageIds[GameController.selectedLanguage], GameController.messageImageIds[GameController.selectedLanguage] + 1, GameController.messageImageIds[GameController.selectedLanguage] + 2 }, 2);
            // Images 106 to 115 are the rotated countdown digits, read as 106 + seconds - 1 by
            // paintRotated.
            GameController.setFlags(new int[] { 106, 107, 108, 109, 110, 111, 112, 113, 114, 115 }, 2);
            GameController.applyRequests();
            GameController.loadingProgress++;
            sprite0Width = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getWidth();
            sprite0Height = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getHeight();
            sprite1Width = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getWidth();
            sprite1Height = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getHeight();
            workPixels = new int[28800];
            sprite0Pixels = new int[sprite0Width * sprite0Height];
            sprite1Pixels = new int[sprite1Width * sprite1Height];
            // Each message is read into workPixels with its own width as scanlength, then rotate
            // writes it into the sprite array with height and width swapped.
            GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage]).getRGB(workPixels, 0, sprite0Width, 0, 0, sprite0Width, sprite0Height);
            spriteRenderer.rotate(workPixels, 240, 120, sprite0Pixels, sprite0Height, sprite0Width);
            GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 1).getRGB(workPixels, 0, sprite1Width, 0, 0, sprite1Width, sprite1Height);
            spriteRenderer.rotate(workPixels, 240, 120, sprite1Pixels, sprite1Height, sprite1Width);
            GameController.setFlags(new int[] { 72, 73, 74 }, 2);
            GameController.applyRequests();
            pacSprites[0] = new Sprite(GameController.getImage(72));
            pacSprites[1] = new Sprite(GameController.getImage(73));
            pacSprites[2] = new Sprite(GameController.getImage(74));
            GameController.markFlags(new int[] { 72, 73, 74 }, 2);
            GameController.loadingProgress++;
            clipLeft = -spriteSize;
            clipRight = spriteSize + 240;
            ghostVanishStep[0] = -1;
            ghostVanishStep[1] = -1;
            ghostVanishStep[2] = -1;
            ghostVanishStep[3] = -1;
            GameController.setFlags(new int[] { 29, 30, 31 }, 2);
            GameController.applyRequests();
            // Lifts in this layout are (20 - 10) >> 1 = 5, (30 - 10) >> 1 = 10 and (42 - 10) >> 1
            // = 16 pixels. They are subtracted from x because the board lies on its side.
            ghostSprite0Height = 20;
            ghostSprite1Height = 30;
            ghostSprite2Height = 42;
            ghostSprites[0] = new Sprite(GameController.getImage(29), spriteSize, ghostSprite0Height);
            // TRANS_ROT90 is set once here. The turn-flash sprites get their transform per frame
            // instead.
            ghostSprites[0].setTransform(Sprite.TRANS_ROT90);
            ghostSprites[1] = new Sprite(GameController.getImage(30), spriteSize, ghostSprite1Height);
            ghostSprites[1].setTransform(Sprite.TRANS_ROT90);
            ghostSprites[2] = new Sprite(GameController.getImage(31), spriteSize, ghostSprite2Height);
            ghostSprites[2].setTransform(Sprite.TRANS_ROT90);
            GameController.markFlags(new int[] { 29, 30, 31 }, 2);
            GameController.loadingProgress++;
            GameController.setResourceFlags(60, 1);
            GameController.applyRequests();
            spriteRenderer.data = GameController.getBytes(60);
            spriteRenderer.initParticles(particles);
            GameController.markFlag(60, 1);
            GameController.applyRequests();
            // Bonus images 49 to 56 take the place of the upright 41 to 48.
            int[] bonusIds = new int[] { 49, 50, 51, 52, 53, 54, 55, 56 };
            GameController.setFlags(bonusIds, 2);
            GameController.applyRequests();
            for(int i = 0; i < 8; i++)
            {
                bonusSprites[i] = new Sprite(GameController.getImage(bonusIds[i]));
                bonusSprites[i].setTransform(Sprite.TRANS_ROT90);
            }
            GameController.markFlags(bonusIds, 2);
            GameController.setResourceFlags(36, 2);
            GameController.applyRequests();
            particleSprite = new Sprite(GameController.getImage(36), 15, 16);
            particleSprite.setTransform(Sprite.TRANS_ROT90);
            GameController.markFlag(36, 2);
            GameController.setResourceFlags(57, 2);
            GameController.setResourceFlags(58, 2);
            GameController.applyRequests();
            GameController.loadingProgress++;
            // Digit and timer sprites are rotated here, and paintRotated passes a different last
            // argument (1 or 3) to the number and timer drawers.
            digitSprite = new Sprite(GameController.getImage(57), 8, 13);
            digitSprite.setTransform(Sprite.TRANS_ROT90);
            timerSprite = new Sprite(GameController.getImage(58), 21, 34);
            timerSprite.setTransform(Sprite.TRANS_ROT90);
            GameController.markFlag(58, 2);
            GameController.markFlag(57, 2);
            GameController.applyRequests();
            GameController.setResourceFlags(32, 2);
            GameController.applyRequests();
            menuSprite = new Sprite(GameController.getImage(32), 10, 9);
            GameController.markFlag(32, 2);
            GameController.applyRequests();
            // In this layout waveform and gameLogic are created midway, after the bonus, digit and
            // menu sprites but before the marker strip.
            waveform = new WaveformRenderer();
            gameLogic = new GameLogic(startSeeds[0]);
            gameLogic.setLives(startLives);
            gameLogic.baseSpeed = 11;
            GameController.loadingProgress++;
            GameController.setResourceFlags(59, 2);
            GameController.applyRequests();
            markerSprite = new Sprite(waveform.buildStrip(GameController.getImage(59)), 9, 7);
            markerSprite.setTransform(Sprite.TRANS_ROT90);
            GameController.markFlag(59, 2);
            GameController.applyRequests();
            GameController.setResourceFlags(23, 2);
            GameController.applyRequests();
            // Trail image 23 takes the place of the upright 22 and keeps spriteSize-square frames.
            ghostTrailSprite = new Sprite(GameController.getImage(23), spriteSize, spriteSize);
            ghostTrailSprite.setTransform(Sprite.TRANS_ROT90);
            GameController.markFlag(23, 2);
            GameController.applyRequests();
            GameController.loadingProgress++;
            logicMillis = System.currentTimeMillis();
            // The logic gets the rotated screen size of 474 by 320.
            gameLogic.setScreenSize(474, 320);
            gameLogic.maze.load(GameController.level, gameLogic);
            gameLogic.tileSize = gameLogic.maze.tileScale;
            gameLogic.tileOffset = 0;
            gameLogic.maze.loadLayer(gameLogic.mapId, 29, 15, gameLogic.mapData);
            gameLogic.maze.loadLayer(gameLogic.itemMapId, 29, 15, gameLogic.itemMapData);
            lastLeftRemaining = gameLogic.leftRemaining;
            lastRightRemaining = gameLogic.rightRemaining;
            gameLogic.reset(true, true);
            gameLogic.start(GameController.level);
            GameController.loadingProgress++;
            GameController.setResourceFlags(25, 2);
            GameController.applyRequests();
            // Fruit frames here are two pixels larger than spriteSize, 12 by 12.
            fruitSprite = new Sprite(GameController.getImage(25), spriteSize + 2, spriteSize + 2);
            fruitSprite.setTransform(Sprite.TRANS_ROT90);
            GameController.markFlag(25, 2);
            GameController.applyRequests();
            GameController.setResourceFlags(39, 2);
            GameController.setResourceFlags(40, 2);
            GameController.applyRequests();
            // No arrow sprites are loaded in this layout, and paintRotated draws no off-screen
            // arrows.
            dotImage = GameController.getImage(39);
            powerPelletImage = GameController.getImage(40);
            GameController.markFlag(39, 2);
            GameController.markFlag(40, 2);
            GameController.applyRequests();
            GameController.loadingProgress++;
            GameController.setResourceFlags(35, 2);
            GameController.setResourceFlags(33, 2);
            GameController.applyRequests();
            actorSprite = new Sprite(GameController.getImage(35), spriteSize, spriteSize);
            actorSprite.setTransform(Sprite.TRANS_ROT90);
            glowSprite = new Sprite(GameController.getImage(33), 70, 70);
            glowSprite.setTransform(Sprite.TRANS_ROT90);
            GameController.markFlag(35, 2);
            GameController.markFlag(33, 2);
            GameController.applyRequests();
            waveform.highlightMode = highlightMode;
            waveform.setCenter(0, 0);
            waveform.startScroll(false, 5, 0);
            waveform.setPattern(3);
            waveform.setHue(baseHue);
            GameController.loadingProgress++;
            hueStep = baseHue < hueRange >> 1 ? (int)(short)(baseHue / hueSteps) : -(short)((hueRange - baseHue) / hueSteps);
            hueStepsLeft = hueSteps;
            // Side pictures here are 145 by 150 bytes with a stride of 290.
            bufferWidth = 145;
            bufferHeight = 150;
            bufferStride = bufferWidth * 2;
            leftPixels = new byte[bufferWidth * bufferHeight];
            rightPixels = new byte[bufferWidth * bufferHeight];
            activePixels = new byte[bufferWidth * bufferHeight];
            leftPixels = gameLogic.maze.loadPicture(299 + gameLogic.leftPicture);
            rightPixels = gameLogic.maze.loadPicture(312 + gameLogic.rightPicture);
            // Rotated edges of 120 and 180 and initRotated take the place of the upright setEdges
            // and init.
            waveform.setEdges(120, 180);
            waveform.initRotated(240, 320, 4, 6, 0);
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j <= 7; j++)
                {
                    ghostTrails[i][j][0] = -50;
                    ghostTrails[i][j][1] = -50;
                }
            }
            bestScore = GameController.bestScores[GameController.level];
            lastSide = 0;
            GameController.loadingProgress++;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Rotated counterpart of paint. The steps are the same, but positions are mapped through
     * offsetX and offsetY. The board does not wrap, so each actor is drawn once. The sides are not
     * counted toward sideCountMaxed here, and leftVisitToggle and rightVisitToggle flip on each visit.
     */
    public final void paintRotated(Graphics graphics)
    {
        chosenCue = GameController.isSoundOff() ? 32 : chosenCue;
        Graphics canvas = graphics;
        if(captureNext)
            canvas = offscreenGraphics;
        if(!frozen)
        {
            if(loaded)
            {
                // Unlike paint, logic stepping here has no try/catch, so an exception from the
                // logic leaves this method.
                if(phase == 0)
                {
                    gameLogic.update();
                    if(gameLogic.state == 0 && directionRequest.value != lastDirection)
                    {
                        gameLogic.process(directionRequest);
                        lastDirection = (byte)directionRequest.value;
                        directionRequest.pending = 0;
                    }
                    // The sub-step count and clock advance follow the same rule as in paint.
                    int steps = gameLogic.speedFactor * frameMs / 8000 + 1;
                    if(steps < gameLogic.substeps)
                        steps = gameLogic.substeps;
                    for(int i = 0; i < steps; i++)
                    {
                        gameLogic.frame.previousTime = gameLogic.frame.currentTime;
                        gameLogic.frame.currentTime = logicMillis;
                        gameLogic.process(null);
                        logicMillis += (long)(frameMs / steps);
                    }
                    gameLogic.substeps = steps;
                    gameLogic.advance(frameMs);
                    if(!justCaptured)
                        pausedMs += System.currentTimeMillis() - lastTickMs;
                    lastTickMs = System.currentTimeMillis();
                }
            } else
            {
                gameLogic.frame.currentTime = logicMillis;
                pausedMs = 0L;
                lastTickMs = System.currentTimeMillis();
            }
        }
        if(GameController.hasHiscore && pausedMs > GameController.trialDurationMs)
        {
            GameController.isEating = true;
            GameController.setScene(GameController.pages[20], 0);
            updateAchievements();
            if(GameController.bestScores[GameController.level] < gameLogic.score)
                GameController.bestScores[GameController.level] = (int)gameLogic.score;
            GameController.stopGame();
        }
        int seconds = (int)((gameLogic.timeLimit - pausedMs) / 1000L);
        if(seconds > 0 && seconds < 11 && gameLogic.timerMode > -1 && phase == 0)
        {
            countdown = (short)(countdownBase + seconds);
            if(lastCountdown != seconds)
            {
                fadeFrame = 0;
                lastCountdown = (short)seconds;
            }
            // The countdown extras are swapped, 160 taller and 10 wider, because the digit lies on
            // its side.
            extraHeight = 160;
            extraWidth = 10;
            frameWidth = (short)GameController.getImage(106 + seconds - 1).getWidth();
            frameHeight = (short)GameController.getImage(106 + seconds - 1).getHeight();
            if(workPixels == null)
                workPixels = new int[28800];
            // The countdown images are copied as stored. The time-up message below is read into
            // workPixels and rotated.
            sprite0Pixels = new int[frameWidth * frameHeight];
            GameController.getImage(106 + seconds - 1).getRGB(sprite0Pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        }
        if(seconds == 0 && gameLogic.timerMode > -1 && phase == 0)
        {
            phase = 2;
            gameLogic.state = stateTimeUp;
            fadeFrame = 0;
            countdown = 0;
            extraHeight = 60;
            extraWidth = 30;
            frameWidth = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 2).getWidth();
            frameHeight = (short)GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 2).getHeight();
            if(workPixels == null)
                workPixels = new int[28800];
            sprite0Pixels = new int[frameWidth * frameHeight];
            GameController.getImage(GameController.messageImageIds[GameController.selectedLanguage] + 2).getRGB(workPixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            // rotate takes the height and width swapped, leaving sprite0Pixels in rotated order.
            spriteRenderer.rotate(workPixels, 240, 120, sprite0Pixels, frameHeight, frameWidth);
        }
        if(lastLeftRemaining != gameLogic.leftRemaining || lastRightRemaining != gameLogic.rightRemaining)
        {
            requestCue(28);
            eatingTicks = 0;
        }
        if(lastLeftRemaining == gameLogic.leftRemaining && lastRightRemaining == gameLogic.rightRemaining && eatingTicks >= 24)
        {
            dropCue(28);
            eatingTicks = 24;
        } else
        {
            requestCue(28);
            int next = eatingTicks + gameLogic.player.speed * frameMs / 1000;
            eatingTicks = next < 24 ? next : 24;
        }
        lastLeftRemaining = gameLogic.leftRemaining;
        lastRightRemaining = gameLogic.rightRemaining;
        // paintFlat draws the background without the wrap shifts used upright.
        waveform.paintFlat(canvas, coloredBackground, bufferStride, 13);
        int bodyX = gameLogic.playerPos.x + gameLogic.frame.originX;
        int bodyY = gameLogic.playerPos.y + gameLogic.frame.originY;
        // the board is drawn rotated: game x runs down the screen, game y runs right to left
        int bodyScreenY = ((bodyX << 10) * scale >> 20) + offsetY;
        // Example: playerPos.x + originX of 100 and playerPos.y + originY of 80, with scale 640,
        // give screen y 62 + 13 = 75 and screen x 213 - 50 = 163.
        int bodyScreenX = offsetX - ((bodyY << 10) * scale >> 20);
        if(!particlesActive)
        {
            glowSprite.setFrame(0);
            // The glow is placed with spriteOffset on both axes and drawn once, without clip
            // tests.
            glowSprite.setPosition(bodyScreenX - spriteOffset, bodyScreenY - spriteOffset);
            glowSprite.paint(canvas);
        }
        for(int ghost = 0; ghost < 4; ghost++)
        {
            if(ghostVisible[ghost])
            {
                int ghostX = gameLogic.ghostPos[ghost].x + gameLogic.frame.originX;
                int ghostY = gameLogic.ghostPos[ghost].y + gameLogic.frame.originY;
                int ghostScreenY = ((ghostX << 10) * scale >> 20) + offsetY;
                int ghostScreenX = offsetX - ((ghostY << 10) * scale >> 20);
                if(gameLogic.ghosts[ghost].state != 3 && gameLogic.ghosts[ghost].state != 2)
                {
                    switch(ghost)
                    {
                    case 0:
                        glowSprite.setFrame(1);
                        break;
                    case 1:
                        glowSprite.setFrame(4);
                        break;
                    case 2:
                        glowSprite.setFrame(2);
                        break;
                    case 3:
                        glowSprite.setFrame(3);
                        break;
                    default:
                        break;
                    }
                }
                if(gameLogic.ghosts[ghost].state == 2)
                    glowSprite.setFrame(5);
                if(gameLogic.ghosts[ghost].state != 3)
                {
                    glowSprite.setPosition(ghostScreenX - spriteOffset, ghostScreenY - spriteOffset);
                    glowSprite.paint(canvas);
                }
            }
        }
        // The waveform centre stays at (0, 0) in this layout.
        waveform.setCenter(0, 0);
        if(gameLogic.powerMode)
        {
            if(gameLogic.state != 1)
                requestCue(21);
            if(gameLogic.clockTime - gameLogic.powerStartTime < 3000L)
            {
                int angle = hueStep > 0 ? hueStep * hueStepsLeft : 359 + hueStep * hueStepsLeft;
                hueStepsLeft = (short)(hueSteps - (gameLogic.clockTime - gameLogic.powerStartTime) / 100L);
                waveform.setHue(hueStepsLeft == hueSteps ? (int)baseHue : angle);
            } else
            {
                waveform.setHue(0);
                hueStepsLeft = 0;
            }
            if(powerPhase == 3)
            {
                powerPhase = 1;
                phaseStartMillis = logicMillis;
            }
            if(powerPhase == 1 && logicMillis - phaseStartMillis > 1000L)
                powerPhase = 2;
        } else
        {
            dropCue(21);
            waveform.setHue(baseHue);
            powerPhase = 3;
        }
        waveform.setPattern(powerPhase);
        // Same side-swap steps as in paint, using picture ids 299 and 312 and flipping the visit
        // toggles.
        if(gameLogic.side != 0 && lastSide != gameLogic.side)
        {
            if(swapPending && lastSide != 0)
            {
                if(useRightBuffer)
                {
                    waveform.setBands(4);
                    System.arraycopy(activePixels, 0, rightPixels, 0, activePixels.length);
                } else
                {
                    waveform.setBands(3);
                    System.arraycopy(activePixels, 0, leftPixels, 0, activePixels.length);
                }
            }
            lastSide = gameLogic.side;
            requestCue(26);
            int pictureId = 0;
            if(gameLogic.side == 1)
            {
                useRightBuffer = false;
                waveform.startScroll(useRightBuffer, 10, bufferStride);
                waveform.triggerScroll();
                swapPending = true;
                leftVisitToggle = !leftVisitToggle;
                pictureId = 299 + gameLogic.leftPicture;
                swapRequested = true;
                for(int i = 3; i > 0; i--)
                    leftFruitHistory[i] = leftFruitHistory[i - 1];
                if(leftFruitHistory[0] < 21)
                    leftFruitHistory[0]++;
                leftHistoryPos = leftHistoryBase - spriteSize;
                if(leftCount < 21)
                    leftCount++;
                leftAlert = false;
                leftFlashTicks = 0;
                leftBubbleTicks = 24;
            }
            if(gameLogic.side == 2)
            {
                useRightBuffer = true;
                waveform.startScroll(useRightBuffer, 10, bufferStride);
                waveform.triggerScroll();
                swapPending = true;
                rightVisitToggle = !rightVisitToggle;
                pictureId = 312 + gameLogic.rightPicture;
                swapRequested = true;
                for(int i = 3; i > 0; i--)
                    rightFruitHistory[i] = rightFruitHistory[i - 1];
                if(rightFruitHistory[0] < 21)
                    rightFruitHistory[0]++;
                rightHistoryPos = rightHistoryBase + spriteSize;
                if(rightCount < 21)
                    rightCount++;
                rightAlert = false;
                rightFlashTicks = 0;
                rightBubbleTicks = 24;
            }
            activePixels = gameLogic.maze.loadPicture(pictureId);
        } else
        if(swapRequested && waveform.isIdle())
        {
            if(gameLogic.side == 0)
            {
                lastSide = gameLogic.side;
                if(useRightBuffer)
                    System.arraycopy(activePixels, 0, rightPixels, 0, activePixels.length);
                else
                    System.arraycopy(activePixels, 0, leftPixels, 0, activePixels.length);
                swapPending = false;
                swapRequested = false;
            }
        }
        if(gameLogic.leftRemaining == 0 && gameLogic.leftPending == 0)
        {
            leftAlert = true;
            waveform.setBands(1);
        }
        if(gameLogic.rightRemaining == 0 && gameLogic.rightPending == 0)
        {
            rightAlert = true;
            waveform.setBands(2);
        }
        // paintRotated on the waveform takes the same buffers and flags as the upright paint call.
        waveform.paintRotated(canvas, leftPixels, rightPixels, activePixels, useRightBuffer, bufferWidth, bufferHeight, true);
        int inset = 2 * blinkTick;
        canvas.setColor(0, 0, 255 - blinkTick * 10);
        // Example: blinkTick 4 draws the outer border at (39, 4), sized 167 by 312, and the inner
        // one at (49, 14), sized 147 by 292.
        canvas.drawRoundRect(35 + blinkTick, blinkTick, 175 - inset, 320 - inset, 10, 10);
        canvas.setColor(0, 0, 155 - blinkTick * 10);
        canvas.drawRoundRect(45 + blinkTick, 10 + blinkTick, 155 - inset, 300 - inset, 10, 10);
        // blinkTick runs from 0 to 10 here. Each tick shrinks both borders by one pixel on every
        // side and dims the blue by 10.
        blinkTick = blinkTick < 10 ? blinkTick + 1 : 0;
        if(!hideBoard)
        {
            int cell = 0;
            try
            {
                for(int row = 0; row < 29; row++)
                {
                    // Each 57-column row is drawn in two halves. Columns 0 to 29 go forward, and
                    // columns 56 down to 30 go backward.
                    for(int col = 0; col < 30; col++)
                    {
                        byte value = gameLogic.cells[cell];
                        if((value & 0x40) != 0)
                        {
                            byte kind = (byte)(value & 0xbf);
                            if(kind == 1)
                            {
                                // Cell columns run down the screen and rows run right to left.
                                // Example: row 0, column 0 puts a dot at x = 213 - 22 = 191 and y
                                // = 13 + 7 = 20.
                                int y = col * tileStep + (offsetY + dotOffsetY);
                                int x = offsetX - dotOffsetX - row * tileStep;
                                canvas.drawImage(dotImage, x, y, 0);
                            }
                            if(kind == 2)
                            {
                                int y = col * tileStep + (offsetY + powerPelletOffsetY);
                                int x = offsetX - powerPelletOffsetX - row * tileStep;
                                canvas.drawImage(powerPelletImage, x, y, 0);
                            }
                            if(kind == 3)
                            {
                                int y = col * tileStep + (offsetY + fruitOffsetY);
                                int x = offsetX - fruitOffsetX - row * tileStep;
                                // In this half col is 29 or less, so the rightCount frame is used
                                // and rightFlashTicks gates the paint.
                                if(col > 29)
                                    fruitSprite.setFrame(leftCount);
                                else
                                    fruitSprite.setFrame(rightCount);
                                fruitSprite.setPosition(x, y);
                                if(rightFlashTicks > 16)
                                    fruitSprite.paint(canvas);
                            }
                        }
                        cell++;
                    }
                    // the far half of the row is walked backwards from its last cell
                    cell += 26;
                    // After the first half, cell is the row start + 30, and adding 26 reaches row
                    // start + 56, the row's last cell. The 27 steps down leave row start + 29, and
                    // adding 28 reaches the next row's start, row start + 57.
                    for(int col = 56; col > 29; col--)
                    {
                        byte value = gameLogic.cells[cell];
                        if((value & 0x40) != 0)
                        {
                            byte kind = (byte)(value & 0xbf);
                            if(kind == 1)
                            {
                                int y = col * tileStep + (offsetY + dotOffsetY);
                                int x = offsetX - dotOffsetX - row * tileStep;
                                canvas.drawImage(dotImage, x, y, 0);
                            }
                            if(kind == 2)
                            {
                                int y = col * tileStep + (offsetY + powerPelletOffsetY);
                                int x = offsetX - powerPelletOffsetX - row * tileStep;
                                canvas.drawImage(powerPelletImage, x, y, 0);
                            }
                            if(kind == 3)
                            {
                                int y = col * tileStep + (offsetY + fruitOffsetY);
                                int x = offsetX - fruitOffsetX - row * tileStep;
                                // In this half col is above 29, so the leftCount frame and
                                // leftFlashTicks apply.
                                if(col > 29)
                                    fruitSprite.setFrame(leftCount);
                                else
                                    fruitSprite.setFrame(rightCount);
                                fruitSprite.setPosition(x, y);
                                if(leftFlashTicks > 16)
                                    fruitSprite.paint(canvas);
                            }
                        }
                        cell--;
                    }
                    cell += 28;
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            if(leftBubbleTicks > 0)
            {
                int bubbleCol = 34 * tileStep;
                int bubbleRow = 14 * tileStep;
                int bubbleY = bubbleCol + (offsetY + fruitOffsetY);
                // Example: the left bubble lands at x = 213 - 27 - 70 = 116 and y = 170 + 13 + 3 =
                // 186, drawn once with no wrap or clip checks.
                GameController.drawClippedDigits(canvas, offsetX - fruitOffsetX - bubbleRow, bubbleY, leftBubbleTicks > 12 ? 24 - leftBubbleTicks : (int)leftBubbleTicks, (int)gameLogic.lastPoints, digitSprite, 1);
                leftBubbleTicks--;
            }
            if(rightBubbleTicks > 0)
            {
                int bubbleCol = 22 * tileStep;
                int bubbleRow = 14 * tileStep;
                int bubbleY = bubbleCol + (offsetY + fruitOffsetY);
                GameController.drawClippedDigits(canvas, offsetX - fruitOffsetX - bubbleRow, bubbleY, rightBubbleTicks > 12 ? 24 - rightBubbleTicks : (int)rightBubbleTicks, (int)gameLogic.lastPoints, digitSprite, 1);
                rightBubbleTicks--;
            }
            if(rightHistoryPos > rightHistoryBase)
                rightHistoryPos--;
            if(leftHistoryPos < leftHistoryBase)
                leftHistoryPos++;
            int rightHistoryY = rightHistoryPos;
            for(int i = 0; i <= 3; i++)
            {
                if(rightFruitHistory[i] != -1)
                {
                    fruitSprite.setFrame(rightFruitHistory[i]);
                    // Icons sit at x bottomY (30) and step along y.
                    fruitSprite.setPosition(bottomY, rightHistoryY);
                    fruitSprite.paint(canvas);
                }
                rightHistoryY -= spriteSize;
            }
            int leftHistoryY = leftHistoryPos;
            for(int i = 0; i <= 3; i++)
            {
                if(leftFruitHistory[i] != -1)
                {
                    fruitSprite.setFrame(leftFruitHistory[i]);
                    fruitSprite.setPosition(bottomY, leftHistoryY);
                    fruitSprite.paint(canvas);
                }
                leftHistoryY += spriteSize;
            }
            GameController.drawNumber(canvas, bestScoreX, bestScoreY, bestScore, 7, digitSprite, 1, true);
            int lives = gameLogic.player.lives;
            int rows = lives / 5;
            if(lives % 5 != 0)
                rows++;
            if(rows > 3)
            {
                lives -= (rows - 3) * 5;
                rows = 3;
            }
            // Example with tileSize 10: each column of life icons starts at y = 160 - 25 = 135 and
            // steps down by 10.
            int lifeStartY = 160 - (2 * tileSize + (tileSize >> 1));
            int lifeY = lifeStartY;
            // With three rows, lifeX = -8 + 20 - 10 = 2, and each further row moves 10 pixels to
            // the right.
            int lifeX = -8 + (spriteSize << 1) - ((rows - 1) * spriteSize >> 1);
            actorSprite.setFrame(58);
            for(int row = rows; row > 0; row--)
            {
                for(int col = 0; col < 5 && lives > 0; lives--, col++)
                {
                    actorSprite.setPosition(lifeX, lifeY);
                    actorSprite.paint(canvas);
                    lifeY += tileSize;
                }
                lifeX += tileSize;
                lifeY = lifeStartY;
            }
        }
        anyHit = false;
        if(trailPhase < 2)
        {
            trailPhase++;
            shiftTrail = false;
        } else
        {
            trailPhase = 0;
            shiftTrail = true;
        }
        if(shiftTrail)
        {
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j < 7; j++)
                {
                    ghostTrails[i][j][0] = ghostTrails[i][j + 1][0];
                    ghostTrails[i][j][1] = ghostTrails[i][j + 1][1];
                }
            }
        }
        if(gameLogic.state == 1)
        {
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j <= 7; j++)
                {
                    ghostTrails[i][j][0] = -50;
                    ghostTrails[i][j][1] = -50;
                }
            }
            shiftTrail = false;
        }
        boolean dead = false;
        int ghostX0 = gameLogic.ghostPos[0].x + gameLogic.frame.originX;
        int ghostY0 = gameLogic.ghostPos[0].y + gameLogic.frame.originY;
        int screenY0 = ((ghostX0 << 10) * scale >> 20) + offsetY;
        int screenX0 = offsetX - ((ghostY0 << 10) * scale >> 20);
        if(ghostVisible[0])
        {
            if(shiftTrail && gameLogic.ghosts[0].state != 0)
            {
                ghostTrails[0][7][0] = screenX0;
                ghostTrails[0][7][1] = screenY0;
            }
            int frame0;
            boolean frightened0;
            if(gameLogic.ghosts[0].state == 2)
            {
                if(gameLogic.ghostPos[0].mode == 1)
                {
                    if(gameLogic.clockTime - gameLogic.powerStartTime < 3000L)
                        frame0 = animTable[9][frameIndex];
                    else
                        frame0 = animTable[8][frameIndex];
                } else
                    frame0 = animTable[8][frameIndex];
                frightened0 = true;
            } else
            {
                frightened0 = false;
                dead = gameLogic.ghosts[0].state == 3;
                if(dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        ghostTrails[0][i][0] = -50;
                        ghostTrails[0][i][1] = -50;
                    }
                    frame0 = animTable[gameLogic.ghosts[0].direction + 4][frameIndex];
                } else
                    frame0 = animTable[gameLogic.ghosts[0].direction][frameIndex];
            }
            actorSprite.setFrame(frame0);
            // Each ghost has one copy here, so its trail and body are drawn without clip tests.
            if(!dead)
            {
                for(int i = 0; i <= 7; i++)
                {
                    if(frightened0)
                        ghostTrailSprite.setFrame(i + 8);
                    else
                        ghostTrailSprite.setFrame(i);
                    ghostTrailSprite.setPosition(ghostTrails[0][i][0], ghostTrails[0][i][1]);
                    ghostTrailSprite.paint(canvas);
                }
            }
            actorSprite.setPosition(screenX0, screenY0);
            actorSprite.paint(canvas);
        } else
        if(ghostVanishStep[0] < 6)
        {
            int lift = ghostSprite0Height - spriteSize >> 1;
            if(ghostVanishStep[0] / 2 == 1)
                lift = ghostSprite1Height - spriteSize >> 1;
            if(ghostVanishStep[0] / 2 == 2)
                lift = ghostSprite2Height - spriteSize >> 1;
            ghostSprites[ghostVanishStep[0] / 2].setFrame(0);
            // The lift is taken off x because the vanish sprites are rotated.
            ghostSprites[ghostVanishStep[0] / 2].setPosition(screenX0 - lift, screenY0);
            ghostSprites[ghostVanishStep[0] / 2].paint(canvas);
        }
        anyHit = dead ? true : anyHit;
        int ghostX1 = gameLogic.ghostPos[1].x + gameLogic.frame.originX;
        int ghostY1 = gameLogic.ghostPos[1].y + gameLogic.frame.originY;
        int screenY1 = ((ghostX1 << 10) * scale >> 20) + offsetY;
        int screenX1 = offsetX - ((ghostY1 << 10) * scale >> 20);
        if(ghostVisible[1])
        {
            if(shiftTrail && gameLogic.ghosts[1].state != 0)
            {
                ghostTrails[1][7][0] = screenX1;
                ghostTrails[1][7][1] = screenY1;
            }
            int frame1;
            boolean frightened1;
            if(gameLogic.ghosts[1].state == 2)
            {
                if(gameLogic.ghostPos[1].mode == 1)
                {
                    if(gameLogic.clockTime - gameLogic.powerStartTime < 3000L)
                        frame1 = animTable[9][frameIndex];
                    else
                        frame1 = animTable[8][frameIndex];
                } else
                    frame1 = animTable[8][frameIndex];
                dead = false;
                frightened1 = true;
            } else
            {
                frightened1 = false;
                dead = gameLogic.ghosts[1].state == 3;
                if(dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        ghostTrails[1][i][0] = -50;
                        ghostTrails[1][i][1] = -50;
                    }
                    frame1 = animTable[gameLogic.ghosts[1].direction + 4][frameIndex];
                } else
                    frame1 = 24 + animTable[gameLogic.ghosts[1].direction][frameIndex];
            }
            actorSprite.setFrame(frame1);
            if(!dead)
            {
                for(int i = 0; i <= 7; i++)
                {
                    if(frightened1)
                        ghostTrailSprite.setFrame(i + 8);
                    else
                        ghostTrailSprite.setFrame(i + 24);
                    ghostTrailSprite.setPosition(ghostTrails[1][i][0], ghostTrails[1][i][1]);
                    ghostTrailSprite.paint(canvas);
                }
            }
            actorSprite.setPosition(screenX1, screenY1);
            actorSprite.paint(canvas);
        } else
        if(ghostVanishStep[1] < 6)
        {
            int lift = ghostSprite0Height - spriteSize >> 1;
            if(ghostVanishStep[1] / 2 == 1)
                lift = ghostSprite1Height - spriteSize >> 1;
            if(ghostVanishStep[1] / 2 == 2)
                lift = ghostSprite2Height - spriteSize >> 1;
            ghostSprites[ghostVanishStep[1] / 2].setFrame(3);
            ghostSprites[ghostVanishStep[1] / 2].setPosition(screenX1 - lift, screenY1);
            ghostSprites[ghostVanishStep[1] / 2].paint(canvas);
        }
        anyHit = dead ? true : anyHit;
        int ghostX2 = gameLogic.ghostPos[2].x + gameLogic.frame.originX;
        int ghostY2 = gameLogic.ghostPos[2].y + gameLogic.frame.originY;
        int screenY2 = ((ghostX2 << 10) * scale >> 20) + offsetY;
        int screenX2 = offsetX - ((ghostY2 << 10) * scale >> 20);
        if(ghostVisible[2])
        {
            if(shiftTrail && gameLogic.ghosts[2].state != 0)
            {
                ghostTrails[2][7][0] = screenX2;
                ghostTrails[2][7][1] = screenY2;
            }
            int frame2;
            boolean frightened2;
            if(gameLogic.ghosts[2].state == 2)
            {
                if(gameLogic.ghostPos[2].mode == 1)
                {
                    if(gameLogic.clockTime - gameLogic.powerStartTime < 3000L)
                        frame2 = animTable[9][frameIndex];
                    else
                        frame2 = animTable[8][frameIndex];
                } else
                    frame2 = animTable[8][frameIndex];
                dead = false;
                frightened2 = true;
            } else
            {
                frightened2 = false;
                dead = gameLogic.ghosts[2].state == 3;
                if(dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        ghostTrails[2][i][0] = -50;
                        ghostTrails[2][i][1] = -50;
                    }
                    frame2 = animTable[gameLogic.ghosts[2].direction + 4][frameIndex];
                } else
                    frame2 = 8 + animTable[gameLogic.ghosts[2].direction][frameIndex];
            }
            actorSprite.setFrame(frame2);
            if(!dead)
            {
                for(int i = 0; i <= 7; i++)
                {
                    if(frightened2)
                        ghostTrailSprite.setFrame(i + 8);
                    else
                        ghostTrailSprite.setFrame(i + 8);
                    ghostTrailSprite.setPosition(ghostTrails[2][i][0], ghostTrails[2][i][1]);
                    ghostTrailSprite.paint(canvas);
                }
            }
            actorSprite.setPosition(screenX2, screenY2);
            actorSprite.paint(canvas);
        } else
        if(ghostVanishStep[2] < 6)
        {
            int lift = ghostSprite0Height - spriteSize >> 1;
            if(ghostVanishStep[2] / 2 == 1)
                lift = ghostSprite1Height - spriteSize >> 1;
            if(ghostVanishStep[2] / 2 == 2)
                lift = ghostSprite2Height - spriteSize >> 1;
            ghostSprites[ghostVanishStep[2] / 2].setFrame(1);
            ghostSprites[ghostVanishStep[2] / 2].setPosition(screenX2 - lift, screenY2);
            ghostSprites[ghostVanishStep[2] / 2].paint(canvas);
        }
        anyHit = dead ? true : anyHit;
        int ghostX3 = gameLogic.ghostPos[3].x + gameLogic.frame.originX;
        int ghostY3 = gameLogic.ghostPos[3].y + gameLogic.frame.originY;
        int screenY3 = ((ghostX3 << 10) * scale >> 20) + offsetY;
        int screenX3 = offsetX - ((ghostY3 << 10) * scale >> 20);
        if(ghostVisible[3])
        {
            if(shiftTrail && gameLogic.ghosts[3].state != 0)
            {
                ghostTrails[3][7][0] = screenX3;
                ghostTrails[3][7][1] = screenY3;
            }
            int frame3;
            boolean frightened3;
            if(gameLogic.ghosts[3].state == 2)
            {
                if(gameLogic.ghostPos[3].mode == 1)
                {
                    if(gameLogic.clockTime - gameLogic.powerStartTime < 3000L)
                        frame3 = animTable[9][frameIndex];
                    else
                        frame3 = animTable[8][frameIndex];
                } else
                    frame3 = animTable[8][frameIndex];
                dead = false;
                frightened3 = true;
            } else
            {
                frightened3 = false;
                dead = gameLogic.ghosts[3].state == 3;
                if(dead)
                {
                    for(int i = 0; i <= 7; i++)
                    {
                        ghostTrails[3][i][0] = -50;
                        ghostTrails[3][i][1] = -50;
                    }
                    frame3 = animTable[gameLogic.ghosts[3].direction + 4][frameIndex];
                } else
                    frame3 = 16 + animTable[gameLogic.ghosts[3].direction][frameIndex];
            }
            actorSprite.setFrame(frame3);
            if(!dead)
            {
                for(int i = 0; i <= 7; i++)
                {
                    if(frightened3)
                        ghostTrailSprite.setFrame(i + 8);
                    else
                        ghostTrailSprite.setFrame(i + 16);
                    ghostTrailSprite.setPosition(ghostTrails[3][i][0], ghostTrails[3][i][1]);
                    ghostTrailSprite.paint(canvas);
                }
            }
            actorSprite.setPosition(screenX3, screenY3);
            actorSprite.paint(canvas);
        } else
        if(ghostVanishStep[3] < 6)
        {
            int lift = ghostSprite0Height - spriteSize >> 1;
            if(ghostVanishStep[3] / 2 == 1)
                lift = ghostSprite1Height - spriteSize >> 1;
            if(ghostVanishStep[3] / 2 == 2)
                lift = ghostSprite2Height - spriteSize >> 1;
            ghostSprites[ghostVanishStep[3] / 2].setFrame(2);
            ghostSprites[ghostVanishStep[3] / 2].setPosition(screenX3 - lift, screenY3);
            ghostSprites[ghostVanishStep[3] / 2].paint(canvas);
        }
        for(int fruit = GameController.level == 2 ? 2 : 0; fruit < 7; fruit++)
        {
            if(gameLogic.fruits[fruit][2] != 127)
            {
                int fruitY = gameLogic.fruits[fruit][0] * tileStep + (offsetY + markerOffsetY);
                // Markers map like board cells: fruits[f][0] runs along y and fruits[f][1] is
                // subtracted from x.
                int fruitX = offsetX - markerOffsetX - gameLogic.fruits[fruit][1] * tileStep;
                markerSprite.setFrame(fruit + 8 * (gameLogic.fruits[fruit][2] / 10 - 1));
                markerSprite.setPosition(fruitX, fruitY);
                markerSprite.paint(canvas);
            }
        }
        // Ghost 3's state-3 result joins anyHit only here, after the markers.
        anyHit = dead ? true : anyHit;
        if(anyHit)
            requestCue(23);
        else
            dropCue(23);
        // Any non-zero turnFlashTime sets turnFlashSeen here, even outside the drawn window.
        if(gameLogic.frame.turnFlashTime != 0L)
            turnFlashSeen = true;
        int playerX = gameLogic.playerPos.x + gameLogic.frame.originX;
        int playerY = gameLogic.playerPos.y + gameLogic.frame.originY;
        int playerScreenY = ((playerX << 10) * scale >> 20) + offsetY;
        int playerScreenX = offsetX - ((playerY << 10) * scale >> 20);
        if(gameLogic.state == 0 && gameLogic.frame.turnFlashTime > 0L && gameLogic.frame.turnFlashTime <= turnFlashMs)
        {
            turnFlashSeen = true;
            int transform = Sprite.TRANS_NONE;
            pacSprites[frameSeq[effectIndex]].setTransform(Sprite.TRANS_NONE);
            // Unlike paint, the full untrimmed size is used.
            int height = pacSprites[frameSeq[effectIndex]].getHeight();
            int width = pacSprites[frameSeq[effectIndex]].getWidth();
            int flashX = 0;
            int flashY = 0;
            // Direction d uses the placement paint uses for direction (d + 3) % 4, without the
            // 2-pixel trims. Case 0 here matches paint's case 3, case 1 matches its case 0, and so
            // on.
            switch(gameLogic.player.direction)
            {
            case 0:
                if(gameLogic.frame.turnedLeft)
                {
                    transform = Sprite.TRANS_ROT90;
                    flashX = playerScreenX;
                    flashY = playerScreenY + tileSize;
                    break;
                }
                transform = Sprite.TRANS_MIRROR_ROT270;
                flashX = playerScreenX + tileSize - height;
                flashY = playerScreenY + tileSize;
                break;
            case 1:
                if(gameLogic.frame.turnedLeft)
                {
                    transform = Sprite.TRANS_NONE;
                    flashX = playerScreenX + tileSize;
                    flashY = playerScreenY + tileSize - height;
                    break;
                }
                transform = Sprite.TRANS_MIRROR_ROT180;
                flashX = playerScreenX + tileSize;
                flashY = playerScreenY;
                break;
            case 2:
                if(gameLogic.frame.turnedLeft)
                {
                    transform = Sprite.TRANS_ROT270;
                    flashX = playerScreenX + tileSize - height;
                    flashY = playerScreenY - width;
                    break;
                }
                transform = Sprite.TRANS_MIRROR_ROT90;
                flashX = playerScreenX;
                flashY = playerScreenY - width;
                break;
            case 3:
                if(gameLogic.frame.turnedLeft)
                {
                    transform = Sprite.TRANS_ROT180;
                    flashX = playerScreenX - width;
                    flashY = playerScreenY;
                    break;
                }
                transform = Sprite.TRANS_MIRROR;
                flashX = playerScreenX - width;
                flashY = playerScreenY + tileSize - height;
                break;
            default:
                break;
            }
            pacSprites[frameSeq[effectIndex]].setTransform(transform);
            // Positions are already screen coordinates, so no scroll is subtracted.
            pacSprites[frameSeq[effectIndex]].setPosition(flashX, flashY);
            pacSprites[frameSeq[effectIndex]].paint(canvas);
            effectIndex = effectIndex < 3 ? (byte)(effectIndex + 1) : 0;
        }
        int playerFrame;
        if(gameLogic.state == 1)
        {
            int deathStep = gameLogic.deathTicks > 20 ? gameLogic.deathTicks - 20 : 0;
            if(deathStep > 0)
            {
                if(deathStep == 1)
                {
                    requestCue(24);
                    GameController.vibrateFor(deathVibrateMs);
                }
                if((playerFrame = 47 + (deathStep >> 1)) == 57)
                    requestCue(25);
                if(playerFrame > 57)
                    playerFrame = 60;
                if(deathStep > 3)
                {
                    ghostVisible[0] = false;
                    ghostVanishStep[0]++;
                }
                if(deathStep > 4)
                {
                    ghostVisible[1] = false;
                    ghostVanishStep[1]++;
                }
                if(deathStep > 5)
                {
                    ghostVisible[2] = false;
                    ghostVanishStep[2]++;
                }
                if(deathStep > 6)
                {
                    ghostVisible[3] = false;
                    ghostVanishStep[3]++;
                }
                if(deathStep > 42 && !particlesActive)
                {
                    spriteRenderer.initParticles(particles);
                    particlesActive = true;
                    particleTicks = 0;
                }
            } else
            {
                playerFrame = moveFrames[gameLogic.player.direction][moveIndex];
            }
        } else
        {
            playerFrame = moveFrames[gameLogic.player.direction][moveIndex];
        }
        if(particlesActive && gameLogic.state == 0)
        {
            particlesActive = false;
            ghostVisible[0] = true;
            ghostVisible[1] = true;
            ghostVisible[2] = true;
            ghostVisible[3] = true;
            ghostVanishStep[0] = -1;
            ghostVanishStep[1] = -1;
            ghostVanishStep[2] = -1;
            ghostVanishStep[3] = -1;
            playerTrailActive = true;
            trailNextFrame = 1;
            trailFrame = 0;
            playerTrail[0][2] = 127;
            playerTrail[1][2] = 127;
            playerTrail[2][2] = 127;
            playerTrail[3][2] = 127;
            playerTrail[4][2] = 127;
            playerTrail[5][2] = 127;
            playerTrail[6][2] = 127;
            playerTrail[7][2] = 127;
            trailTick = 0;
            trailLen = 0;
        }
        if(particlesActive)
        {
            lastDirection = 127;
            directionRequest.value = 127;
            if(gameLogic.player.lives > -1)
            {
                // Particles are drawn at the player's rotated screen position.
                spriteRenderer.drawParticles(canvas, playerScreenX, playerScreenY, particles, particleSprite, 1);
                if(particleTicks < 33)
                    particleTicks++;
                particlesActive = particleTicks == 33 ? false : particlesActive;
            } else
            {
                phase = 1;
                gameLogic.state = stateEnd;
                countdown = 0;
                transitionX = transitionStartX;
                transitionY = transitionStartY;
            }
            if(!particlesActive)
            {
                ghostVisible[0] = true;
                ghostVisible[1] = true;
                ghostVisible[2] = true;
                ghostVisible[3] = true;
                ghostVanishStep[0] = -1;
                ghostVanishStep[1] = -1;
                ghostVanishStep[2] = -1;
                ghostVanishStep[3] = -1;
                playerTrailActive = true;
                trailNextFrame = 1;
                trailFrame = 0;
                playerTrail[0][2] = 127;
                playerTrail[1][2] = 127;
                playerTrail[2][2] = 127;
                playerTrail[3][2] = 127;
                playerTrail[4][2] = 127;
                playerTrail[5][2] = 127;
                playerTrail[6][2] = 127;
                playerTrail[7][2] = 127;
                trailTick = 0;
                trailLen = 0;
            }
        } else
        {
            actorSprite.setFrame(playerFrame);
            actorSprite.setPosition(playerScreenX, playerScreenY);
            actorSprite.paint(canvas);
        }
        if(playerTrailActive)
        {
            if(trailFrame == trailNextFrame && trailLen < 6)
            {
                // Samples are stored in screen coordinates directly, so drawTrail is given 0 in
                // place of a scroll.
                playerTrail[trailLen][0] = (short)(playerScreenX + GameController.nextRandomBelow(6) - 3);
                playerTrail[trailLen][1] = (short)(playerScreenY + GameController.nextRandomBelow(6) - 3);
                playerTrail[trailLen][2] = 0;
                trailNextFrame *= 2;
                trailLen++;
            }
            trailFrame++;
            if(trailTick > 5)
            {
                if(playerTrail[0][2] == 127)
                    playerTrailActive = false;
                for(int i = 0; i < 7; i++)
                {
                    playerTrail[i][0] = playerTrail[i + 1][0];
                    playerTrail[i][1] = playerTrail[i + 1][1];
                    playerTrail[i][2] = playerTrail[i + 1][2];
                }
                trailTick = 0;
            } else
            {
                trailTick++;
            }
            spriteRenderer.drawTrail(canvas, playerTrail, particleSprite, 0, 1);
        }
        if(loaded && gameLogic.state == 0)
        {
            boolean advance = true;
            if(gameLogic.player.moving)
            {
                boolean vertical = gameLogic.player.direction == 2 || gameLogic.player.direction == 3;
                if(!(vertical && moveIndex != 1 && moveIndex != 3))
                {
                    if(gameLogic.player.direction != 0 && gameLogic.player.direction != 1 || moveIndex == 2)
                        advance = false;
                }
            }
            if(advance)
                moveIndex = moveIndex < 3 ? (byte)(moveIndex + 1) : 0;
        }
        frameIndex = frameIndex < 1 ? (byte)(frameIndex + 1) : 0;
        spriteRenderer.drawTimer(canvas, timerX, timerY, (int)((gameLogic.timeLimit - pausedMs) / 1000L), timerSprite, 1);
        if(gameLogic.state != stateEnd && gameLogic.state != stateExit)
        {
            GameController.drawNumber(canvas, transitionStartX, transitionStartY, (int)gameLogic.score, 7, digitSprite, 1, false);
        } else
        {
            canvas.setColor(0);
            canvas.fillRect(0, 0, 240, 320);
            gameLogic.state = transitionStep == transitionDuration ? (int)stateExit : gameLogic.state;
            if(transitionStep < transitionDuration)
                transitionStep++;
            transitionX = transitionStartX + (transitionEndX - transitionStartX) * transitionStep / transitionDuration;
            transitionY = transitionStartY + (transitionEndY - transitionStartY) * transitionStep / transitionDuration;
            GameController.drawNumber(canvas, transitionX, transitionY, (int)gameLogic.score, 7, digitSprite, 3, false);
        }
        if(gameLogic.state == 2)
        {
            if(gameLogic.ghostBonus > 0L)
            {
                if(!comboActive)
                {
                    GameController.vibrateFor(ghostEatenVibrateMs);
                    spriteRenderer.resetBurst();
                    comboActive = true;
                    comboTick = 0;
                    comboAngle = GameController.nextRandomBelow(255);
                    // The rotated burst uses a base speed of 6 and starts at stage 4. The popup
                    // sits 8 pixels right of and below the player.
                    comboSpeed = GameController.nextRandomBelow((int)gameLogic.ghostBonus / 200) + 6;
                    comboStage = 4;
                    comboStep = 0;
                    if(gameLogic.ghostBonus == 3200L)
                        maxGhostBonusReached = true;
                    comboIndex = (int)gameLogic.ghostBonus / 400 - 1;
                    requestCue(13 + comboIndex);
                }
                comboIndex = (int)gameLogic.ghostBonus / 400 - 1;
                comboPopupX = playerScreenX + 8;
                comboPopupY = playerScreenY + 8;
                spriteRenderer.drawBurst(canvas, playerScreenX + 8, playerScreenY + 8, comboTick, comboSpeed, comboAngle, comboStage);
                spriteRenderer.drawBonus(canvas, comboPopupX, comboPopupY, comboStep, bonusSprites[comboIndex], 1);
                comboTick = comboTick < 6 ? comboTick + 3 : comboTick;
                comboStep = comboStep < 6 ? comboStep + 3 : comboStep;
                comboStage = comboTick == 6 ? comboStage + 1 : comboStage;
            }
        } else
        if(gameLogic.ghostBonus > 0L)
        {
            comboActive = false;
            spriteRenderer.drawBonus(canvas, comboPopupX, comboPopupY, comboStep, bonusSprites[comboIndex], 1);
            comboStep = comboStep > 0 ? comboStep - 2 : comboStep;
        }
        canvas.setClip(0, 0, 240, 320);
        // Rotated alerts draw one sparkle at the fixed cell position and request cue 11 on the
        // first frame; no arrow is shown.
        if(leftAlert)
        {
            int alertCol = 34 * tileStep;
            int alertRow = 14 * tileStep;
            int alertY = alertCol + (offsetY + fruitOffsetY);
            int alertX = offsetX - fruitOffsetX - alertRow;
            if(leftFlashTicks == 0)
                requestCue(11);
            burstSpread = (byte)(16 - leftFlashTicks);
            burstStep = burstSpread > 0 ? (byte)(leftFlashTicks / 2) : (byte)16;
            burstSpread = burstSpread > 0 ? (byte)(5 * leftFlashTicks / 2) : (byte)(5 * (burstStep + burstSpread) / 2);
            spriteRenderer.drawSparkle(canvas, alertX, alertY, burstStep / 2, burstSpread, particleSprite, 1);
            if(leftFlashTicks < 32)
                leftFlashTicks++;
        }
        if(rightAlert)
        {
            int alertCol = 22 * tileStep;
            int alertRow = 14 * tileStep;
            int alertY = alertCol + (offsetY + fruitOffsetY);
            int alertX = offsetX - fruitOffsetX - alertRow;
            if(rightFlashTicks == 0)
                requestCue(11);
            burstSpread = (byte)(16 - rightFlashTicks);
            burstStep = burstSpread > 0 ? (byte)(rightFlashTicks / 2) : (byte)16;
            burstSpread = burstSpread > 0 ? (byte)(5 * rightFlashTicks / 2) : (byte)(5 * (burstStep + burstSpread) / 2);
            spriteRenderer.drawSparkle(canvas, alertX, alertY, burstStep / 2, burstSpread, particleSprite, 1);
            if(rightFlashTicks < 32)
                rightFlashTicks++;
        }
        if(!loaded)
        {
            requestCue(27);
            gameLogic.state = -1;
            if(introTicks > 1)
                introTicks--;
            if(introPhase < 15 && introTicks < 2)
                introPhase++;
            if(introTicks > 0)
            {
                if(introTicks > 15)
                {
                    // The title slides in from the left: it starts at x 0 and closes in on x 120
                    // by a fifteenth of the gap each frame. The buffer is sprite0Height wide and
                    // sprite0Width tall, matching the rotated pixels.
                    if(scrollOffset == 0)
                        scrollOffset = 120;
                    else
                        scrollOffset -= scrollOffset / 15;
                    spriteRenderer.scaleAndFade(canvas, workPixels, sprite0Height, sprite0Width, sprite0Pixels, sprite0Height, sprite0Width, 0, 15);
                    canvas.drawRGB(workPixels, 0, sprite0Height, 120 - scrollOffset, 320 - sprite0Width >> 1, sprite0Height, sprite0Width, true);
                } else
                {
                    // Here the title grows in width instead of height, 2 pixels per tick.
                    int width = sprite0Height + 2 * (15 - introTicks);
                    spriteRenderer.scaleAndFade(canvas, workPixels, width, sprite0Width, sprite0Pixels, sprite0Height, sprite0Width, 15 - introTicks, 15);
                    canvas.drawRGB(workPixels, 0, width, 240 - width >> 1, 320 - sprite0Width >> 1, width, sprite0Width, true);
                }
            }
            if(introTicks < 2)
            {
                // The second picture grows in fixed steps: height 60 + 12 * introPhase and width
                // 30 + 3 * introPhase. Phase 15 gives 240 by 75, which is 18000 pixels.
                int height = 60 + 6 * (introPhase << 1);
                int width = 30 + 3 * introPhase;
                spriteRenderer.scaleAndFade(canvas, workPixels, width, height, sprite1Pixels, sprite1Height, sprite1Width, introPhase, 5);
                canvas.drawRGB(workPixels, 0, width, 240 - width >> 1, 320 - height >> 1, width, height, true);
            }
            if(introTicks == 1 && introPhase == 15)
            {
                gameLogic.frame.currentTime = logicMillis;
                gameLogic.start(GameController.level);
                loaded = true;
                workPixels = null;
                sprite1Pixels = null;
                gameLogic.state = 0;
                extraWidth = 0;
                extraHeight = 0;
                scrollOffset = 0;
                introTicks = 75;
                introPhase = 0;
            }
        }
        if(gameLogic.state == stateTimeUp || gameLogic.state == stateTimeUpHold)
        {
            gameLogic.state = fadeFrame == 15 ? (int)stateTimeUpHold : gameLogic.state;
            extraWidth -= extraWidth / (16 - fadeFrame);
            extraHeight -= extraHeight / (16 - fadeFrame);
            int width = frameWidth + extraWidth;
            int height = frameHeight + extraHeight;
            // Width and height are passed swapped, so the shrinking message stays on its side.
            spriteRenderer.scaleAndFade(canvas, workPixels, height, width, sprite0Pixels, frameHeight, frameWidth, 15 - fadeFrame, 15);
            canvas.drawRGB(workPixels, 0, height, 240 - height >> 1, 320 - width >> 1, height, width, true);
            if(fadeFrame < 15)
                fadeFrame++;
        }
        if(countdown >= countdownBase && countdown <= countdownBase + 10)
        {
            extraWidth -= extraWidth / (5 - fadeFrame);
            extraHeight -= extraHeight / (5 - fadeFrame);
            int width = frameWidth + extraWidth;
            int height = frameHeight + extraHeight;
            spriteRenderer.scaleAndFade(canvas, workPixels, width, height, sprite0Pixels, frameWidth, frameHeight, 4 - fadeFrame, 50);
            canvas.drawRGB(workPixels, 0, width, 240 - width >> 1, 315 - (height - frameHeight) >> 1, width, height, true);
            if(fadeFrame < 4)
                fadeFrame++;
        }
        if(gameLogic.state == stateTimeUpHold)
        {
            gameLogic.state = timeUpHoldTicks == timeUpHoldLimit ? (int)stateEnd : gameLogic.state;
            if(timeUpHoldTicks < timeUpHoldLimit)
                timeUpHoldTicks++;
        }
        if(gameLogic.state == stateExit)
        {
            if(exitDelayTicks == exitDelayLimit)
            {
                release();
                GameController.exitToMenu(true);
            }
            if(exitDelayTicks < exitDelayLimit)
                exitDelayTicks++;
        }
        // The rotated layout picks cue 0 when the sound setting is the last option, and it plays
        // music for any setting above 0.
        if(GameController.soundSetting == GameController.optionCount - 1)
            requestCue(0);
        else
            dropCue(0);
        if(GameController.soundSetting > 0)
        {
            if(chosenCue != 32 && GameController.activeTrack != chosenCue && gameLogic != null && gameLogic.state < stateTimeUp)
                GameController.playTrack(chosenCue);
            if(GameController.activeTrack != -1 && (chosenCue == 32 || gameLogic != null && gameLogic.state > stateTimeUp))
                GameController.stopPlayer();
        } else
        {
            chosenCue = 32;
        }
        menuSprite.setPosition(240 - menuSprite.getWidth() - 5, 320 - menuSprite.getHeight() - 5);
        if(gameLogic != null && gameLogic.state < stateEnd)
            menuSprite.paint(canvas);
        if(justCaptured)
            justCaptured = false;
        if(captureNext && gameLogic != null && gameLogic.state < stateTimeUp)
        {
            GameController.prepareOverlay();
            for(int i = 0; i < 76800; i++)
                waveform.pixels[i] = 2063597568;
            offscreenGraphics.drawRGB(waveform.pixels, 0, 240, 0, 0, 240, 320, true);
            graphics.drawImage(offscreen, 0, 0, 0);
            GameController.showPauseMenu(true);
            captureNext = false;
            justCaptured = true;
            return;
        }
        captureNext = false;
    }

    /**
     * Turns a game action into a direction request for the rotated layout, whose board lies on
     * its side: UP asks for left (1), DOWN for right (4), LEFT for down (2) and RIGHT for up (8).
     * Other actions leave the request unchanged. keyCode is ignored.
     */
    public final void requestDirectionRotated(int keyCode, int gameAction)
    {
        // pending and value are written together. The next paintRotated forwards value if it
        // differs from lastDirection.
        if(Canvas.UP == gameAction)
        {
            directionRequest.pending = 1;
            directionRequest.value = 1;
        }
        if(Canvas.DOWN == gameAction)
        {
            directionRequest.pending = 1;
            directionRequest.value = 4;
        }
        if(Canvas.LEFT == gameAction)
        {
            directionRequest.pending = 1;
            directionRequest.value = 2;
        }
        if(Canvas.RIGHT == gameAction)
        {
            directionRequest.pending = 1;
            directionRequest.value = 8;
        }
    }
}
