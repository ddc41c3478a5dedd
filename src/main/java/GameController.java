/*
 * Holds nearly all of the game's shared state in static fields. At class load it reads the
 * "/header" index. initResources then maps each resource id to a slot, using dimension values such
 * as the language, and each slot's raw block or decoded object is loaded and freed in rounds by
 * setting flags and calling applyRequests. The class also carries an HTTP request format built
 * from id-tagged nodes, an SMS sender on its own thread, a PNG encoder, audio playback and record
 * store saves. initSplash and initLayout build the pages as Vector scene trees. setScene,
 * layoutScreen, paintTransition and loadScene switch pages, and handleKey, onEvent and drawCustom
 * drive and paint them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Only the SMS fields and the methods from startLoading to sendSms belong to an instance; every
 * other member is static and shared, so one set of state serves every screen and thread that
 * touches this class.
 */
public final class GameController extends BaseCanvas implements Runnable {
    private String phoneNumber = "";
    private String message = "";
    /**
     * Id of the menu manager module that is told the outcome of the send through setResult.
     */
    private int notifyId;
    /**
     * Outcome of the last send: 1 when the message went out, 2 when any step threw.
     */
    private int result;
    /**
     * The state value that startLoading schedules; changeState starts the sending thread only when
     * it is handed this same value.
     */
    private byte sendState = 0;

    /**
     * Number of static resource ids, read from the header. Ids below it are logical resources
     * whose slot depends on the current dimension values; ids at or above it map straight to
     * slots.
     */
    private static final int NUMBEROFRESOURCES;
    /**
     * Number of data blocks stored in the resource files, which is also the number of slots that
     * can hold raw bytes.
     */
    private static final int NUMBERBLOCKS;
    /**
     * Grows by each allocateId call, so the slot arrays built in initResources get one extra slot
     * per reserved dynamic id.
     */
    private static int RESERVEDRESOURCES;
    /**
     * Set once initResources has run; a second call throws instead of rebuilding the tables.
     */
    private static boolean inited;
    /**
     * Per-slot request and release bits. Bit 0 asks to keep the raw block, bit 1 asks for the
     * decoded object, and markFlag stores release bits two places higher, which loadUpTo honours
     * on its next pass.
     */
    private static byte[] slotFlags;
    /**
     * Resource file paths in header order; each holds a consecutive run of blocks.
     */
    private static String[] fileNames;
    /**
     * Cumulative block counts: file f holds blocks positions[f] up to positions[f + 1] - 1, and
     * the last entry equals the total.
     */
    private static int[] positions;
    /**
     * Entry type per static resource, read only when bit 0 of its header mask is set; decodeEntry
     * switches on it to choose image, int array, string or raw bytes.
     */
    private static byte[] entryTypes;
    /**
     * Raw block bytes per slot; kept only when keep bit 0 was set while loading, otherwise null
     * after decoding.
     */
    private static byte[][] blocks;
    /**
     * Decoded object per slot, filled lazily by getObject or eagerly by loadUpTo, and also by
     * setObject for reserved dynamic ids.
     */
    private static Object[] slotObjects;
    /**
     * Slot index for every id. For a static resource the entry follows the current variant and is
     * refreshed by rebuildIndex; for an id NUMBEROFRESOURCES + z it is simply z.
     */
    private static int[] indices;
    /**
     * Index of the next unread block in the open stream is; loadUpTo skips forward from it, and
     * closeStream rewinds it to 0.
     */
    private static int nextBlock;
    /**
     * First the header stream, left open by the static initializer so initResources can keep
     * reading; later the stream of the resource file currently being read.
     */
    private static DataInputStream is;
    /**
     * Size of each dimension, that is how many values it can take; variantPosition uses these as
     * the radices of a mixed-radix index.
     */
    private static byte[] dims;
    /**
     * Current value of each dimension, changed by setDimension; dimension 0 holds the language
     * index.
     */
    private static byte[] dimValues;
    /**
     * Optional per-resource table that maps a combined dimension index to a variant number, so
     * several combinations can share one slot.
     */
    private static byte[][] variantTables;
    /**
     * Dimension ids each static resource depends on; null means the resource has a single variant.
     */
    private static byte[][] dimLists;
    /**
     * First slot of each static resource, counted from NUMBEROFRESOURCES; the difference between
     * neighbours is its variant count.
     */
    private static int[] variantStarts;
    /**
     * Static resource that owns each block slot, so decodeEntry can look up the owner's entry
     * type.
     */
    private static int[] slotOwners;
    public static byte catalogueRequest;
    /**
     * Root node of the request currently being built, and after sending the parent of the received
     * response nodes; null between requests.
     */
    private static Object requestRoot;
    /**
     * App id read from "/adc" by load; sent as the X-App-id header and written into the register
     * request.
     */
    private static String appId;
    /**
     * URL every request is posted to; null after a failed load.
     */
    public static String serverUrl;
    /**
     * True once a response tree is in requestRoot, so readers stop triggering sendRequest;
     * endRequest clears it.
     */
    private static boolean responseReceived;
    /**
     * Request type sent in the X-R-type header, set by beginRequest.
     */
    private static String requestType;
    /**
     * Value of the X-Status response header, or HTTP_BAD_REQUEST when the connection fails or the
     * HTTP code is not 200.
     */
    public static int responseStatus;
    /**
     * Set by load when the bundled "/adc" data supplied a URL and an app id.
     */
    public static boolean serverConfigured;
    /**
     * Id the server assigned at registration; sent as X-User-uid when not null and saved as an
     * empty string when null.
     */
    public static String userId;
    /**
     * Name the player typed on the name entry page; saveData stores an empty string for null, so
     * after a reload it is "" rather than null.
     */
    public static String playerName;
    /**
     * Name the server reports back from register and changeName.
     */
    public static String registeredName;
    public static GameCanvas currentScreen;
    public static boolean keyRepeating;
    public static int pauseCounter;
    public static Thread gameThread;
    public static volatile int frameState;
    public static boolean paintBusy;
    public static boolean continuousRepaint;
    public static boolean repaintNeeded;
    public static int pressedKey;
    public static int nextPressedKey;
    public static int nextReleasedKey;
    public static int lastKey;
    public static boolean pressPending;
    public static boolean nextPressPending;
    public static boolean nextReleasePending;
    public static boolean pointerDragged;
    public static int pointerX;
    public static int pointerY;
    public static boolean hasPointer;
    public static int pointerTarget;
    public static GameScreen gameScreen;
    public static byte gameLayout;
    private static final byte[] pngTemplate;
    /**
     * Lookup table read by all three crc helpers; each entry is the byte's remainder after eight
     * shift-and-xor rounds.
     */
    public static int[] crcTable;
    public static final int mainMenuId;
    public static final int resumeMenuId;
    public static final int gameTypeMenuId;
    public static final int optionMenuId;
    public static final int langMenuId;
    public static final int helpMenuId;
    public static final int quitMenuId;
    public static final int menuSoftkeysId;
    public static final int leaderboardId;
    public static final int leaderboardChoiceId;
    public static final int soundSetupId;
    public static final int quitGameAskId;
    /**
     * Index of the last character in the keypad character string, which has 37 characters, so the
     * value is 36.
     */
    public static final int lastKeypadChar;
    public static int scale;
    /**
     * State of nextRandom; the static initializer reseeds it from the clock until the first draw
     * is not negative.
     */
    public static int seed;
    /**
     * Filled the same way as crcTable, but the crc helpers in this class read only crcTable.
     */
    public static int[] checksumTable;
    public static App app;
    public static BitmapFont whiteFont;
    public static BitmapFont greyFont;
    public static BitmapFont redFont;
    public static BitmapFont darkRedFont;
    public static BitmapFont fontScore;
    public static Display display;
    public static MultiTapInput nameInput;
    public static long lastTick;
    public static String recordStoreName;
    public static byte soundSetting;
    public static byte vibraSetting;
    public static byte layoutSetting;
    public static byte difficultySetting;
    /**
     * One best score per game type 0 to 5, saved and loaded in index order and sent as six rows by
     * sendResults.
     */
    public static int[] bestScores;
    /**
     * Twelve achievement flags; drawCustom shows icon n for any nonzero entry and the locked icon
     * otherwise.
     */
    public static byte[] achievements;
    public static byte[] newAchievements;
    public static boolean nameChanged;
    public static Date currentDate;
    public static Calendar calendar;
    public static long startTime;
    /**
     * Names of the leaderboard rows from the last fetchStats, which asks the server for 50 rows to
     * match the 50 slots.
     */
    public static String[] leaderboardNames;
    public static int[] leaderboardScores;
    /**
     * Number of leaderboard rows filled by the last fetchStats; drawing and paging stop before it.
     */
    public static int leaderboardCount;
    /**
     * Index of the first leaderboard row on screen; LEFT and RIGHT on the ranking page move it by
     * leaderboardPage.
     */
    public static int leaderboardOffset;
    public static int leaderboardRank;
    /**
     * Rows per leaderboard screen; fetchStats sets it to 9, the number of rows drawCustom shows at
     * once.
     */
    public static int leaderboardPage;
    public static int leaderboardSelection;
    public static boolean leaderboardLoaded;
    public static boolean leaderboardFailed;
    public static boolean leaderboardBusy;
    public static boolean leaderboardEnabled;
    public static boolean leaderboardSubmitted;
    public static int languageIndex;
    public static String langPackKey;
    public static String languagePack;
    /**
     * Chosen language as an index into languages, or -1 while none has been chosen; it is saved
     * with the settings and drives dimension 0.
     */
    public static int selectedLanguage;
    public static String trialHtmlKey;
    public static String trialHtml;
    public static String trialTimeKey;
    public static String hiscoreHtmlKey;
    public static int trialDurationMs;
    public static boolean hasTrialEnded;
    public static boolean hasHiscore;
    public static boolean moreGamesEnabled;
    public static String leaderboardKey;
    public static boolean onlineEnabled;
    public static String vendorKey;
    public static String vendor;
    public static String appVersion;
    public static boolean hasLicence;
    public static boolean effectsEnabled;
    /**
     * Playback volume; playTrack starts nothing while it is 0 and sets the level to volume * 99,
     * so 1 gives 99.
     */
    public static int volume;
    private static Player player;
    private static VolumeControl volumeControl;
    /**
     * Track last started by playTrack, or -1 after stopPlayer; a second request for track 0 is
     * ignored while it is 0.
     */
    public static int activeTrack;
    public static boolean musicPlaying;
    /**
     * Created with 32 entries by loadSounds; it only marks that sounds were loaded, as playTrack
     * builds a new Player each time.
     */
    private static Player[] soundList;
    /**
     * One in-memory stream per track, built by loadSounds from the raw blocks; playTrack rewinds
     * the stream before each play.
     */
    private static InputStream[] trackStreams;
    public static boolean soundsPlaying;
    public static Vector[] trackQueues;
    /**
     * Start time of the splash or title dwell timer in tick; 0 means not running, and it returns
     * to 0 when the 3 s switch fires.
     */
    private static long dwellStart;
    public static int loopingMusicHandle;
    public static long blinkStartTime;
    public static boolean hasNoBackdrop;
    /**
     * Wrapped text blocks indexed by message number; layoutScreen fills them before a page that
     * draws them is shown.
     */
    public static Vector[] messageLines;
    public static int soundQueueIndex;
    public static Vector pendingSounds;
    public static int fadeStep;
    public static int fadeTarget;
    public static int fadeVolume;
    public static int fadeDelay;
    public static boolean vibrating;
    public static boolean vibrationEnabled;
    public static long vibrationEnd;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTarget;
    public static int scrollSpeed;
    public static int loadingBarSteps;
    public static int scrollMin;
    public static Image backdrop;
    public static Sprite pacmanSprite;
    public static Sprite ghostSprite;
    public static Sprite fruitSprite;
    public static Sprite pelletSprite;
    public static byte hiscoreGameType;
    public static byte[] animSequence;
    public static byte[][] directionFrames;
    public static long animTime;
    public static byte direction;
    public static byte nextDirection;
    public static int playerX;
    public static int playerY;
    public static Sprite livesSprite;
    public static Sprite bonusSprite;
    public static byte lives;
    public static byte level;
    public static byte bonusState;
    public static long bonusTime;
    public static long powerEndTime;
    public static byte panelHeaderId;
    public static byte titlePageId;
    public static byte pauseHeaderId;
    public static byte nameEntryId;
    public static byte rankingPageId;
    public static byte achievementsPageId;
    public static byte confirmTextId;
    public static byte hiscorePageId;
    public static byte helpPageId;
    public static byte gameConfirmHeaderId;
    public static byte leftSoftkeyId;
    public static byte rightSoftkeyId;
    public static byte buyPageId;
    public static byte splashId;
    public static byte loadingPageId;
    public static byte secondSplashId;
    public static byte cmdSubmit;
    public static int commandIndex;
    public static boolean menuOpen;
    public static boolean menuChanged;
    public static boolean menuLocked;
    public static boolean menuScrolling;
    /**
     * Number of steps in a fade or frame transition; setScene, paintTransition and
     * prepareTransition all derive their counters from it.
     */
    public static int transitionSteps;
    /**
     * First six entries are the header length of node types 0 to 5, the next six the initial flags
     * of each type; a button (type 2) gets a 5-int header with flags 7, meaning visible, a control
     * and animated.
     */
    private static final int[] nodeHeaderTable;
    public static Vector menuStack;
    public static Vector menuItems;
    public static int menuSelection;
    public static int[] menuOffsets;
    public static int textScroll;
    public static boolean textWrapped;
    public static boolean textCentered;
    public static boolean textDirty;
    public static Image offscreen;
    public static Graphics offscreenGraphics;
    public static int[] clipStack;
    public static int dw;
    public static int dh;
    public static String aboutText;
    public static String copyrightText;
    public static String versionText;
    public static final MenuManager menuManager;
    /**
     * Language codes in the same order as languageTextIds and messageImageIds; an index into them
     * is the value of dimension 0.
     */
    public static final String[] languages;
    public static final int[] languageTextIds;
    public static final int[] messageImageIds;
    public static final int[] softkeyLayout;
    public static final int languageCount;
    /**
     * Top row of the language menu, set in the static initializer so the list is centred around y
     * 200.
     */
    public static final int languageMenuTop;
    /**
     * Texts of the three sound options; soundSetting indexes it, and handleKey turns sound off at
     * 159, on at 158 and leaves it unchanged at 160.
     */
    public static final int[] optionTextIds;
    /**
     * Texts of the vibration options; index 0 (text 162) is treated as off by vibrateFor, index 1
     * (text 161) as on.
     */
    public static final int[] onOffTextIds;
    /**
     * Texts of the two layout options; layoutSetting indexes it and cycles through its two values.
     */
    public static final int[] yesNoTextIds;
    public static final int optionCount;
    public static final int onOffCount;
    public static final int yesNoCount;
    public static final byte[] cuePriorities;
    public static final short[][] spawnPoints;

    static {
        // Locals collect the counts so both final fields are assigned exactly once, even when the
        // header cannot be read.
        int resourceCount;
        int blockCount;
        try {
            is = new DataInputStream("/header".getClass().getResourceAsStream("/header"));
            resourceCount = is.readInt();
            blockCount = is.readInt();
            int dimCount;
            // dimValues is created with the same length, so every dimension starts at value 0.
            dims = new byte[dimCount = is.readUnsignedByte()];
            dimValues = new byte[dimCount];
            for (int z = -1; ++z < dimCount; ) {
                dims[z] = (byte) is.readUnsignedByte();
            }
        } catch (Exception e) {
            blockCount = 0;
            resourceCount = 0;
        }
        NUMBEROFRESOURCES = resourceCount;
        NUMBERBLOCKS = blockCount;
        catalogueRequest = -1;
        // loadBundleRecord joins these into the common bundle path, or inserts an underscore and a
        // locale code before the extension for a localized one.
        bundleBase = "/gs_mg";
        bundleExtension = "bin";
        userId = null;
        playerName = null;
        registeredName = null;
        hasPointer = false;
        gameLayout = 0;
        // Eight-byte PNG signature, an IHDR chunk header (length 13), then an empty IEND chunk
        // with its CRC.
        pngTemplate = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82,
                66, 96, -126};
        // CRC-32 lookup table
        crcTable = new int[256];
        for (int z = 256; --z >= 0; ) {
            int crc = z;
            for (int bit = 8; --bit >= 0; ) {
                crc = ((crc & 1) != 0 ? -306674912 : 0) ^ crc >>> 1;
            }
            crcTable[z] = crc;
        }
        // Each call reserves the next run of dynamic ids after all static resources and blocks.
        // The first run starts at NUMBEROFRESOURCES + NUMBERBLOCKS, and this 20-id run pushes the
        // next start 20 further along. The order of the calls therefore fixes every id.
        mainMenuId = allocateId(20, "main menu");
        resumeMenuId = allocateId(12, "resume menu");
        // The id of this run is not kept, but the run still shifts all later ranges, so removing
        // the call would move every id after it.
        allocateId(10, "game type");
        gameTypeMenuId = allocateId(20, "game type");
        optionMenuId = allocateId(10, "option menu");
        langMenuId = allocateId(14, "lang menu");
        helpMenuId = allocateId(12, "help menu");
        quitMenuId = allocateId(6, "quit menu");
        menuSoftkeysId = allocateId(6, "menu softkeys");
        leaderboardId = allocateId(20, "leaderboard");
        leaderboardChoiceId = allocateId(6, "leaderboard choice");
        // Another reserved run whose id is dropped; it keeps soundSetupId and the later ids at
        // their offsets.
        allocateId(12, "achivements");
        soundSetupId = allocateId(6, "snd setup");
        allocateId(6, "snd setup");
        quitGameAskId = allocateId(8, "quit game ask");
        allocateId(8, "quit game header");
        allocateId(8, "quit app header");
        // Derived from the string length rather than written out, so it follows the keypad
        // character string if that changes.
        lastKeypadChar = "1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ90 ".length() - 1;
        scale = 1;
        checksumTable = new int[256];
        // nextRandom returns -1 only when the new seed is 0, and a zero seed would stay 0 for
        // good, so clock values that lead there are rejected.
        do {
            seed = (int) System.currentTimeMillis();
        } while (nextRandom() < 0);
        // CRC-32 lookup table
        for (int z = 256; --z >= 0; ) {
            int crc = z;
            for (int bit = 8; --bit >= 0; ) {
                crc = ((crc & 1) != 0 ? -306674912 : 0) ^ crc >>> 1;
            }
            checksumTable[z] = crc;
        }
        hasNoBackdrop = false;
        // Eleven slots, 0 to 10, matching the message numbers that layoutScreen fills and
        // messageIndex selects.
        messageLines = new Vector[11];
        soundQueueIndex = 0;
        pendingSounds = null;
        vibrating = false;
        vibrationEnabled = false;
        vibrationEnd = 0L;
        scrollX = 0;
        scrollY = 0;
        scrollTarget = 0;
        scrollSpeed = 0;
        loadingBarSteps = 10;
        scrollMin = 5;
        animSequence = new byte[]{40, 43, 44, 43};
        directionFrames = new byte[][]{{0, 1}, {8, 9}, {20, 21}, {26, 27}};
        animTime = 0L;
        direction = 0;
        nextDirection = 0;
        playerX = 0;
        playerY = 0;
        lives = 0;
        level = 0;
        bonusState = 0;
        bonusTime = 0L;
        powerEndTime = -1L;
        // These header ids name whole pages and soft keys; drawCustom compares node ids against
        // them after checking the menu row ranges.
        panelHeaderId = 101;
        titlePageId = 102;
        pauseHeaderId = 103;
        nameEntryId = 104;
        rankingPageId = 105;
        achievementsPageId = 106;
        confirmTextId = 107;
        hiscorePageId = 108;
        helpPageId = 109;
        gameConfirmHeaderId = 110;
        leftSoftkeyId = 111;
        rightSoftkeyId = 112;
        buyPageId = 113;
        splashId = 114;
        loadingPageId = 115;
        secondSplashId = 116;
        cmdSubmit = 117;
        commandIndex = 0;
        menuOpen = false;
        menuChanged = false;
        menuLocked = false;
        menuScrolling = false;
        transitionSteps = 20;
        // For example, type 0 (a layer) gets a 6-int header with flags 1, visible only, so the
        // focus walk in handleMenuKey skips it, while type 5 gets 4 ints with flags 3.
        nodeHeaderTable = new int[]{6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3};
        menuManager = new MenuManager();
        languages = new String[]{"en", "fr", "it", "de", "es", "pt", "nl"};
        languageTextIds = new int[]{141, 143, 145, 142, 144, 146, 147};
        messageImageIds = new int[]{75, 78, 81, 84, 87, 90, 93};
        softkeyLayout = new int[]{2, 6};
        languageCount = languageTextIds.length;
        // With seven languages this is 200 - 3 * 20 = 140, so the rows sit roughly half above and
        // half below y 200.
        languageMenuTop = 200 - (languageCount >> 1) * 20;
        optionTextIds = new int[]{160, 159, 158};
        onOffTextIds = new int[]{162, 161};
        yesNoTextIds = new int[]{195, 194};
        optionCount = optionTextIds.length;
        onOffCount = onOffTextIds.length;
        yesNoCount = yesNoTextIds.length;
        cuePriorities = new byte[]{7, 1, 1, 1, 1, 1, 4, 0, 0, 4, 4, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 2, 5, 6, 3, 8, 1, 0, 0,
                0, -1};
        spawnPoints = new short[][]{{188, 218}, {182, 186}, {110, 104}, {47, 248}, {94, 217}};
        nameInput = new MultiTapInput();
        lastTick = 0L;
        // Name of the record store in which saveData keeps its single record.
        recordStoreName = "PacmanCEJ2ME";
        soundSetting = 0;
        vibraSetting = 0;
        layoutSetting = 0;
        difficultySetting = 0;
        // Six entries, one per game type on the game type menu and hiscore page.
        bestScores = new int[6];
        achievements = new byte[12];
        newAchievements = new byte[12];
        nameChanged = false;
        // Fixed at 50 rows, the count fetchStats requests in node 21.
        leaderboardNames = new String[50];
        leaderboardScores = new int[50];
        leaderboardCount = 0;
        leaderboardOffset = 0;
        leaderboardRank = 0;
        leaderboardPage = 0;
        leaderboardSelection = 0;
        leaderboardLoaded = false;
        leaderboardFailed = false;
        leaderboardBusy = false;
        leaderboardEnabled = true;
        leaderboardSubmitted = false;
        languageIndex = 0;
        langPackKey = "NAMCO-LANG-PACK";
        languagePack = "";
        selectedLanguage = -1;
        trialHtmlKey = "NAMCO-TRIAL-HTML";
        trialHtml = "";
        trialTimeKey = "TRIAL_TIME_LIMIT";
        hiscoreHtmlKey = "NAMCO-HISCORE-HTML";
        trialDurationMs = 60000;
        hasTrialEnded = false;
        hasHiscore = false;
        moreGamesEnabled = true;
        leaderboardKey = "NAMCO-LEADERBOARD";
        onlineEnabled = true;
        vendorKey = "NAMCO-VENDOR";
        vendor = "";
        hasLicence = true;
        effectsEnabled = true;
        volume = 1;
        activeTrack = -1;
        musicPlaying = false;
        soundList = null;
        soundsPlaying = false;
    }

    /**
     * Accepts exactly three properties: an Integer module id to notify, the phone number and the
     * message text; any other shape keeps the previous values. It always returns true.
     */
    public final boolean startLoading(Object[] props) {
        if (props != null && props.length == 3) {
            notifyId = ((Integer) props[0]).intValue();
            phoneNumber = (String) props[1];
            message = (String) props[2];
        }

        // Only schedules the state; the send starts once changeState is later handed sendState.
        scheduleState(sendState);
        return true;
    }

    /**
     * Body of the thread that changeState starts, so the blocking send runs off the calling
     * thread.
     */
    public final void run() {
        sendSms(phoneNumber, message);
    }

    /**
     * Any state other than sendState is ignored, so each matching call starts a new sending
     * thread.
     */
    public final void changeState(byte type) {
        if (type == sendState) {
            new Thread(this).start();
        }
    }

    public final void tick() {
    }

    public final MessageConnection openConnection(String destination) throws Exception {
        return (MessageConnection) Connector.open(destination);
    }

    /**
     * Builds a text message for the payload and asks the connection how many segments it needs
     * before sending.
     */
    public final void sendText(MessageConnection connection, String messageText) throws Exception {
        TextMessage outMsg;
        int segments;
        outMsg = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        outMsg.setPayloadText(messageText);
        segments = connection.numberOfSegments(outMsg);
        // 0 segments means the connection cannot send this message. After a 2-second pause this
        // throws, so sendSms records a failure.
        if (segments == 0) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
            }
            throw new Exception("numberOfSegments = 0");
        }

        connection.send(outMsg);
    }

    /**
     * Opens, sends and closes one message; both outcomes are reported to the module with notifyId,
     * so the caller never sees an exception.
     */
    public final void sendSms(String phoneNumber, String messageText) {
        MessageConnection mc = null;
        String addr = "sms://" + phoneNumber;

        try {
            mc = openConnection(addr);
            sendText(mc, messageText);
            // result is 1 after a successful send and 2 after any exception; the module with
            // notifyId gets the same value either way.
            result = 1;
            menuManager.getModule(notifyId).setResult(result);
        } catch (Exception e) {
            result = 2;
            menuManager.getModule(notifyId).setResult(result);
        } finally {
            try {
                if (mc != null) {
                    mc.close();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Reads the rest of the header stream the static initializer left open and builds the
     * id-to-slot tables. For each resource, a mask byte says whether an entry type follows (bit
     * 0), a dimension list (bit 1), and whether every combination of those dimensions gets its own
     * variant (bit 2). A file table follows at the end. It must run before any resource access.
     */
    public static final void initResources() {
        if (inited) {
            throw new RuntimeException("RM already initialized");
        }

        try {
            Class.forName("r");

            entryTypes = new byte[NUMBEROFRESOURCES];
            variantStarts = new int[NUMBEROFRESOURCES + 1];
            slotOwners = new int[NUMBERBLOCKS];
            // Flags and decoded objects cover file blocks plus reserved dynamic slots, while
            // blocks covers only file blocks, since reserved ids never have raw data.
            slotFlags = new byte[NUMBERBLOCKS + RESERVEDRESOURCES];
            blocks = new byte[NUMBERBLOCKS][];
            slotObjects = new Object[NUMBERBLOCKS + RESERVEDRESOURCES];
            // One entry per id of any kind: static resources first, then blocks and reserved
            // slots.
            indices = new int[NUMBEROFRESOURCES + NUMBERBLOCKS + RESERVEDRESOURCES];
            variantTables = new byte[NUMBEROFRESOURCES][];
            dimLists = new byte[NUMBEROFRESOURCES][];

            int k;
            // variantStarts[j] is the first global slot of resource j, counted from NUMBEROFRESOURCES.
            // variantStarts[j+1] - variantStarts[j] is its number of variants.
            variantStarts[0] = k = NUMBEROFRESOURCES;
            int mask;
            int t;
            int n;

            for (int j = -1; ++j < NUMBEROFRESOURCES; variantStarts[j + 1] = k) {
                t = 1;
                n = 0;
                // The mask decides which optional fields follow for this resource in the header.
                mask = is.readUnsignedByte();

                if ((mask & 1) != 0) {
                    entryTypes[j] = (byte) is.readUnsignedByte();
                }

                if ((mask & 2) != 0) {
                    dimLists[j] = new byte[is.readUnsignedByte()];
                    is.readFully(dimLists[j]);

                    for (int z = -1; ++z < dimLists[j].length; ) {
                        // t ends as the product of the sizes of the dimensions this resource
                        // depends on; for dimensions of sizes 7 and 2 it is 14 combinations.
                        t *= dims[dimLists[j][z]];
                    }

                    // Bit 2 means one variant per combination, so n = t - 1 gives t slots.
                    if ((mask & 4) != 0) {
                        n = t - 1;
                    } else if (t > 1) {
                        variantTables[j] = new byte[t];
                        is.readFully(variantTables[j]);

                        for (int z = t; --z >= 0; ) {
                            if (variantTables[j][z] > n) {
                                n = variantTables[j][z];
                            }
                        }
                    }
                }

                // Adds n + 1 slots to slotOwners, each pointing back to resource j. For example, n
                // = 0 gives exactly one slot.
                while (n-- >= 0) {
                    slotOwners[k++ - NUMBEROFRESOURCES] = j;
                }
            }

            // Dynamic and block ids need no variant lookup: id NUMBEROFRESOURCES + z maps to slot
            // z.
            for (int z = NUMBERBLOCKS + RESERVEDRESOURCES; --z >= 0; ) {
                indices[z + NUMBEROFRESOURCES] = z;
            }

            // The file table is a count, then per file its name and block count; for counts 3 and
            // 5 the positions become 0, 3 and 8.
            fileNames = new String[is.readUnsignedShort()];
            positions = new int[fileNames.length + 1];

            for (int z = -1; ++z < fileNames.length; ) {
                fileNames[z] = is.readUTF();
                positions[z + 1] = is.readInt() + positions[z];
            }

            // The header is fully read once the file table is done; the stream is closed and
            // released below.
            is.close();
        } catch (Exception e) {
        }

        // Indices for the static resources are filled from the initial dimension values before
        // inited is set.
        rebuildIndex();
        inited = true;
        is = null;
    }

    /**
     * Changes one dimension and remaps every static resource at once; objects already loaded in
     * other variant slots stay until they are released.
     */
    public static final void setDimension(int dimension, int value) {
        dimValues[dimension] = (byte) value;
        rebuildIndex();
    }

    /**
     * variantStarts counts from NUMBEROFRESOURCES, so subtracting it turns each resource's current
     * variant position into a slot index.
     */
    public static final void rebuildIndex() {
        for (int z = NUMBEROFRESOURCES; --z >= 0; ) {
            indices[z] = currentVariantPosition(z) - NUMBEROFRESOURCES;
        }

    }

    /**
     * Overwrites all flag bits of the slot the id maps to now, which also clears any pending
     * release bits. Only the low 16 bits are the id, so a packed allocateId result can be passed
     * as it is.
     */
    public static final void setResourceFlags(int id, int flags) {
        slotFlags[indices[id & 65535]] = (byte) flags;
    }

    /**
     * Applies the same flags to each id in turn; a repeated id just sets the same slot twice.
     */
    public static final void setFlags(int[] ids, int flags) {
        for (int z = ids.length; --z >= 0; ) {
            setResourceFlags(ids[z], flags);
        }
    }

    /**
     * Uses the live dimension values, so the result changes after setDimension.
     */
    public static final int currentVariantPosition(int id) {
        return variantPosition(id, dimValues);
    }

    /**
     * Combines the values of the resource's dimensions as a mixed-radix number. For sizes 7 and 2
     * with values 3 and 1 this gives 3 * 1 + 1 * 7 = 10, then maps it through the variant table
     * when there is one, and adds the resource's first slot.
     */
    public static final int variantPosition(int id, byte[] vs) {
        int value = 0;
        byte[] dimList = dimLists[id];

        if (dimList != null) {
            for (int m = 1, z = -1; ++z < dimList.length; m *= dims[dimList[z]]) {
                value += m * vs[dimList[z]];
            }

            if (variantTables[id] != null) {
                value = variantTables[id][value];
            }
        }

        return variantStarts[id] + value;
    }

    /**
     * Shifts the flags into the release bits that the next loadUpTo honours. A static resource id
     * marks every one of its variant slots, not just the current one, so data loaded under an
     * earlier language is freed too.
     */
    public static final void markFlag(int id, int flags) {
        flags <<= 2;
        int first;

        if ((first = id & 65535) < NUMBEROFRESOURCES) {
            for (int k = variantStarts[first]; k < variantStarts[first + 1]; ) {
                slotFlags[k++ - NUMBEROFRESOURCES] |= flags;
            }
        } else {
            slotFlags[indices[first]] |= flags;
        }

    }

    public static final void markFlags(int[] ids, int flags) {
        for (int z = ids.length; --z >= 0; ) {
            markFlag(ids[z], flags);
        }
    }

    /**
     * Stores a ready object directly in the id's slot; initLayout uses this to put soft key images
     * under reserved dynamic ids.
     */
    public static final void setObject(int id, Object value) {
        slotObjects[indices[id & 65535]] = value;
    }

    /**
     * Returns the raw block, which is null unless keep bit 0 was set when the block was loaded.
     */
    public static final byte[] getBytes(int id) {
        return blocks[indices[id & 65535]];
    }

    /**
     * On a cache miss the object is decoded from the raw block in place and cached, which needs
     * the raw block to have been kept with bit 0.
     */
    public static final Object getObject(int id) {
        int idx;
        Object o;

        if ((o = slotObjects[indices[idx = id & 65535]]) == null) {
            decodeEntry(indices[idx], blocks[indices[idx]]);
            return slotObjects[indices[idx]];
        }

        return o;
    }

    /**
     * Tests only the decoded cache; a raw block that has not been decoded yet reports false.
     */
    public static final boolean hasObject(int id) {
        return slotObjects[indices[id & 65535]] != null;
    }

    public static final Image getImage(int id) {
        return (Image) getObject(id);
    }

    public static final String getString(int id) {
        return (String) getObject(id);
    }

    /**
     * Handles every block up to the last one, then closes the stream and rewinds nextBlock, so
     * each call reads the files from the start.
     */
    public static final void applyRequests() throws Exception {
        loadUpTo(NUMBERBLOCKS - 1);
        closeStream();
    }

    /**
     * Resets nextBlock even when no stream was open, so the next loadUpTo starts at block 0.
     */
    public static final void closeStream() {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }

            is = null;
        }

        nextBlock = 0;
    }

    /**
     * First frees what the release bits ask for, then reads and decodes each block up to lastBlock
     * whose request bits need it, opening and skipping through the resource files in order.
     */
    public static final void loadUpTo(int lastBlock) throws Exception {
        int mask;
        int file;

        // drop the raw data and decoded objects whose release flags are set
        for (int z = slotFlags.length; --z >= 0; ) {
            // The release mask is the shifted release bits minus any request bit of the same kind,
            // so a slot that is released and requested in the same round keeps its data. Raw
            // blocks exist only below NUMBERBLOCKS.
            if (((mask = (slotFlags[z] >> 2) & ~slotFlags[z]) & 1) != 0 && z < NUMBERBLOCKS) {
                blocks[z] = null;
            }

            if ((mask & 2) != 0) {
                slotObjects[z] = null;
            }

            // Keeps only the request bits for the loading pass below.
            slotFlags[z] &= 3;
        }

        file = -1;
        // Finds the file that holds nextBlock. positions has to be ascending for this search to
        // stop.
        do {
            file++;
        } while (positions[file + 1] < nextBlock);

        // k starts at nextBlock, which closeStream has reset to 0, so the walk covers every block.
        int k = nextBlock - 1;

        while (++k <= lastBlock) {
            // Crossing into the next file closes the current stream. The next read reopens it at
            // the start of the new file, where nextBlock equals k.
            if (k == positions[file + 1]) {
                nextBlock = k;
                ++file;

                if (is != null) {
                    is.close();
                    is = null;
                }
            }

            // Decoding is needed only if nothing is cached and load bit 1 is set. Raw bytes are
            // read if they are needed to keep (bit 0) or to decode.
            boolean load = slotObjects[k] == null && (slotFlags[k] & 2) != 0;
            boolean read = blocks[k] == null && ((slotFlags[k] & 1) != 0 || load);
            byte[] raw;

            if (read) {
                // A file is opened only when a block in it actually has to be read.
                if (is == null) {
                    is = new DataInputStream(fileNames.getClass().getResourceAsStream(fileNames[file]));
                }

                // Each block has a length prefix. Skipping k - nextBlock blocks puts the stream
                // at block k, because nextBlock is always the next unread block in this file.
                for (int z = k - nextBlock; --z >= 0; ) {
                    is.skipBytes(is.readInt());
                }

                // The block's length prefix sizes the buffer, and nextBlock then points just past
                // this block.
                is.readFully(raw = new byte[is.readInt()]);
                nextBlock = k + 1;
            } else {
                raw = blocks[k];
            }

            if ((slotFlags[k] & 1) != 0) {
                // Raw bytes are kept only when keep bit 0 asks for them; otherwise they are dropped
                // after decoding.
                blocks[k] = raw;
            }

            // load was worked out before blocks[k] changed, so a block read only for decoding is
            // decoded from the local copy.
            if (load) {
                decodeEntry(k, raw);
            }

            // Clears all flags, so every request is handled once. Slots past lastBlock keep
            // their flags for a later call.
            slotFlags[k] = 0;
        }

        rebuildIndex();
    }

    /**
     * Chooses the decoder from the entry type of the resource that owns this slot: 1 gives an
     * Image, 2, 3, 4 and 6 give int arrays, 5 gives a string (null if decoding throws), and
     * anything else keeps the raw bytes.
     */
    public static final void decodeEntry(int id, byte[] raw) {
        Object r = null;

        switch (entryTypes[slotOwners[id]]) {
            case 1:
                r = Image.createImage(raw, 0, raw.length);
                break;
            case 2:
            case 3:
            case 4:
            case 6:
                r = toInts(raw);
                break;
            case 5:
                try {
                    r = decodeUTF8(raw, raw.length);
                } catch (Exception e) {
                }

                break;
            default:
                r = raw;
                break;
        }

        slotObjects[id] = r;
    }

    /**
     * Packs every four bytes, high byte first, into one int while walking from the end. For 8
     * bytes, bytes 4 to 7 form data[1] and bytes 0 to 3 form data[0]. The length must be a
     * multiple of four.
     */
    public static final int[] toInts(byte[] buf) {
        int ni = buf.length >> 2;
        int[] data = new int[ni];

        for (int k = buf.length; k > 0; ) {
            --k;
            data[k >> 2] = (buf[k] & 0xff) | ((buf[--k] & 0xff) << 8) | ((buf[--k] & 0xff) << 16)
                    | ((buf[--k] & 0xff) << 24);
        }

        return data;
    }

    /**
     Reserves a range of dynamic entries after the static ones.
     @param len The number of entries.
     @param name A label for the range.
     @return The index of the first entry in the low 16 bits and len - 1 in the high bits.
     */
    public static final int allocateId(int len, String name) {
        int len1 = len - 1;

        // The run starts right after every static id, and because indices maps id
        // NUMBEROFRESOURCES + z to slot z, the first reserved id lands on slot NUMBERBLOCKS, just
        // past the file blocks.
        int k = RESERVEDRESOURCES + (NUMBERBLOCKS + NUMBEROFRESOURCES);
        k |= (len1 << 16);
        RESERVEDRESOURCES += len;

        return k;

    }

	public static int					threadMode;				// スレッドの種別


	public static boolean				signalPending;			// true: シグナル発行済み

	public static int					releasedKey;


	// PNGのヘッダと終端
	private static final byte[]			pngSignature = new byte[]
		{
			(byte)0x89, (byte)'P', (byte)'N', (byte)'G', (byte)0x0d, (byte)0x0a, (byte)0x1a, (byte)0x0a,
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0d, (byte)'I', (byte)'H', (byte)'D', (byte)'R',
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)'I', (byte)'E', (byte)'N', (byte)'D',
			(byte)0xae, (byte)0x42, (byte)0x60, (byte)0x82
		};

	/**
	 * Index of the player's own row in the leaderboard arrays; fetchStats sets it to -1 >>> 4
	 * (268435455) when no row is marked, a value no row index reaches.
	 */
	public static int					playerRowIndex;

	public static int					playerScore;

	/**
	 * The player's rank as read from node 26 by fetchStats; 0 when that read fails.
	 */
	public static int					playerRank;

	/**
	 * Set to 1 by each request method on failure; the menus set it to -1 before starting a new
	 * online request.
	 */
	public static int					errorCode;

	/**
	 * Reads the bundled "/adc" data, which uses the same packet format as a server response: node
	 * 0 holds the server URL and node 1 the app id. It returns serverConfigured.
	 */
	public static final boolean load()
	{
		// 本体に埋め込んだ /adc の内容を読み込む
		DataInputStream	in = new DataInputStream("".getClass().getResourceAsStream("/adc"));

		try
		{
			// A fresh root is needed so readPacket has somewhere to attach the parsed nodes.
			beginRequest(null);

			// 読み込む
			responseReceived = true;
			// responseReceived is set just before parsing, so the readerAt calls below read the
			// parsed tree instead of posting a request.
			if (readPacket(in) == true)
			{
				// 接続先URLとアプリIDを取得
				serverUrl = readerAt(0).readUTF();
				appId = readerAt(1).readUTF();

				// 通信に使用する情報が取得できたのでtrueに
				serverConfigured = true;
			}
		}
		catch (Exception ex)
		{
			// On any failure the URL is cleared and the app id gets a placeholder text, so later
			// requests can tell nothing was configured.
			serverUrl = null;
			appId = "<null>";
		}

		// responseReceived is still true here, so endRequest only discards the tree and never
		// calls the server.
		endRequest();
		try { in.close(); } catch (Exception ex) { }

		return serverConfigured;
	}

	/**
	 * Starts a new request whose root node has id -3. Writers add fields under it, and the first
	 * read posts the request, so every write must come before the first read.
	 */
	public static final void beginRequest(String type)
	{
		requestType = type;
		responseReceived = false;
		requestRoot = newNode(null, -3);
	}

	/**
	 * A request with writes but no reads is posted here; one whose response already arrived is not
	 * posted again. It returns whether a response was read.
	 */
	public static final boolean endRequest()
	{
		boolean result = responseReceived ? true : sendRequest();

		responseReceived = false;
		requestRoot = null;

		return result;
	}

	/**
	 * A node is an Object[4]: [0] is int[2] holding the id and a search cursor, [1] the received
	 * bytes, [2] the outgoing byte stream, [3] the child vector.
	 */
	public static final int nodeId(Object node)
	{
		return ((int[])((Object[])node)[0])[0];
	}

	/**
	 * Reads a field directly under the root; the first read of a request posts it through
	 * findNextNode.
	 */
	public static final DataInputStream readerAt(int id) throws IOException
	{
		return readerFor(requestRoot, id);
	}

	public static final Object findNodeAt(int id)
	{
		return findNode(requestRoot, id);
	}

	public static final DataOutputStream writerAt(int id)
	{
		return writerFor(requestRoot, id);
	}

	public static final Object addChildNode(int id)
	{
		return newNode(requestRoot, id);
	}

	// idが一致するノードのデータを読み出す
	public static final DataInputStream readerFor(Object node, int id) throws IOException
	{
		return new DataInputStream(new ByteArrayInputStream(((byte[])((Object[])findNode(node, id))[1])));
	}

	/**
	 * Always searches from the first child, so it finds the first match even after a walk with
	 * nextSibling.
	 */
	public static final Object findNode(Object node, int id)
	{
		return findNextNode(node, id, true);
	}

	// node以下のidが一致するノードを列挙して取得
	// idが-1なら任意のノード、-2なら現在位置のノードと同じid
	// firstがfalseなら現在位置の続きから探す
	public static final Object findNextNode(Object node, int id, boolean first)
	{
		// 応答データが未受信なら受信する
		if (responseReceived == false)
		{
			// This is where a request gets posted: any search before a response exists sends the
			// pending request first.
			sendRequest();
		}

		Object[]	os = (Object[])node;
		int[]		header = (int[])os[0];

		Vector		vector;
		int			size;

		if ((size = (vector = (Vector)os[3]).size()) > 0)
		{
			int pos		= header[1];
			int currid	= nodeId(vector.elementAt(pos));

			if (id == -2)
			{
				id = currid;
			}

			// The scan restarts from the beginning when asked to, when the cursor is past the end,
			// or when the child at the cursor has a different id.
			if (first || pos >= size || id != currid)
			{
				pos = -1;
			}

			while (++pos < size)
			{
				Object child = vector.elementAt(pos);

				if (id == -1 || nodeId(child) == id)
				{
					header[1] = pos;
					return child;
				}
			}
		}

		return null;
	}

	// 子ノードを取得
	public static final Object firstChild(Object node)
	{
		int id = 0;

		if (node != null)
		{
			id = nodeId(node);
			node = findNextNode(node, -1, true);
		}

		return wrapNode(node, id);
	}

	// 兄弟ノードを取得
	public static final Object nextSibling(Object node)
	{
		int id = 0;

		if (node != null)
		{
			id = nodeId(node);
			node = findNextNode(node, -2, false);
		}

		return wrapNode(node, id);
	}

	/**
	 * Rows are expected to carry the parent's id + 1. A child with another id is a row that
	 * collectNode wrote without its wrapper, so a new wrapper with that id is built around it. For
	 * parent 0x9000 a bare field gets a 0x9001 wrapper.
	 */
	public static final Object wrapNode(Object node, int id)
	{
		if (node != null && nodeId(node) != ++id)
		{
			Vector vector = new Vector();
			vector.addElement(node);

			node = newNode(null, id);
			((Object[])node)[3] = vector;
		}

		return node;
	}

	/**
	 * Appends a row node with the parent's id + 1; writerFor then writes into this last row. It
	 * also counts rows in the parent's cursor slot.
	 */
	public static final void addRow(Object node)
	{
		newNode(node, nodeId(node) + 1);
		((int[])((Object[])node)[0])[1] ++;
	}

	/**
	 * If the last child is a row (parent id + 1), the field goes into that row, which is how
	 * sendResults fills the row just added. A field node has no child vector, which is how
	 * collectNode recognises it.
	 */
	public static final DataOutputStream writerFor(Object node, int id)
	{
		Vector		vector = (Vector)((Object[])node)[3];
		Object		child;
		int			parentid = nodeId(node);

		if (vector.size() > 0 && nodeId(child = vector.lastElement()) == parentid + 1)
		{
			vector = (Vector)((Object[])child)[3];
		}

		Object[] os = new Object[4];

		((int[])(os[0] = new int[2]))[0] = id;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		os[2] = stream;
		vector.addElement(os);

		return new DataOutputStream(stream);
	}

	/**
	 * Creates a container node with an empty child vector, attached to the parent unless the
	 * parent is null.
	 */
	public static final Object newNode(Object parent, int id)
	{
		Object[] os = new Object[4];
		((int[])(os[0] = new int[2]))[0] = id;
		os[3] = new Vector();

		if (parent != null)
		{
			((Vector)((Object[])parent)[3]).addElement(os);
		}

		return os;
	}

	// サーバーへの通信
	public static final boolean sendRequest()
	{
		DataOutputStream out = null;

		responseReceived = false;

		HttpConnection	http	= null;
		DataInputStream	in		= null;

		try
		{
			// 通信用インスタンスの準備
			http = (HttpConnection)Connector.open(serverUrl);
			http.setRequestMethod(HttpConnection.POST);

			// リクエストprop
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// appVersion and appId must not be null here, since these headers are set
			// unconditionally.
			http.setRequestProperty("X-Ver", appVersion);
			http.setRequestProperty("X-App-id", appId);

			if (userId != null)
			{
				http.setRequestProperty("X-User-uid", userId);
			}
			http.setRequestProperty("X-R-type", requestType);
			http.setRequestProperty("X-Locale", currentScreen.currentLanguageCode());

			// ベンダーIDが設定されている場合のみ送る
			if (vendor.equals("") == false)
			{
				http.setRequestProperty("X-Vendor", vendor);
			}

			// データ送信
			writePacket(out = http.openDataOutputStream());
			// out is closed here and then set to null so the finally block does not close it a
			// second time.
			out.close();out = null;

			// 通信完了待ち
			if (http.getResponseCode() == HttpConnection.HTTP_OK)
			{
				// 応答データを得る
				in = http.openDataInputStream();

				// 応答を読み取る
				responseReceived = http.getLength() == 0 || readPacket(in);

				// レスポンスステータス取得
				responseStatus = http.getHeaderFieldInt("X-Status", HttpConnection.HTTP_BAD_REQUEST);
			}
			else
			{
				responseStatus = HttpConnection.HTTP_BAD_REQUEST;
			}
		}
		catch (Exception ex)
		{
			responseStatus = HttpConnection.HTTP_BAD_REQUEST;
		}
		finally
		{
			if (in != null)
			{
				try { in.close(); } catch (Exception ex) { }
			}
			if (out != null)
			{
				try { out.close(); } catch (Exception ex) { }
			}
			if (http != null)
			{
				try { http.close(); } catch (Exception ex) { }
			}
		}

		return responseReceived;
	}

	// 応答データの処理
	public static final boolean readPacket(DataInputStream in) throws IOException
	{
		try
		{
			int seed = in.readInt();

			int mask;
			int mul = in.readInt()	^ (mask = seed * -seed);
			int key;
			int mod = in.readInt()	^ (key = mask * -mask);

			int length;

			// A negative length or one above 1 << 21 (2 MiB) is rejected before allocating the
			// buffer.
			if ((length = in.readInt()) < 0 || length > (1 << 21))
			{
				throw new IOException();
			}

			byte[] data = new byte[length];

			in.readFully(data);

			{
				for (int index = length; --index >= 0; )
				{
					data[index] ^= key = key * mul % mod;
				}

				// The check runs on the unmasked data, with crc seeded by 0.
				if (in.readInt() != crc(data, 0))
				{
					return false;
				}
			}

			in = new DataInputStream(new ByteArrayInputStream(data));
			// The parsed nodes replace the root's children, so the request's own field nodes are
			// dropped once a response arrives.
			readNodes(in, (Vector)(((Object[])requestRoot)[3] = new Vector()), data.length);
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
		}

		return true;
	}

	// 送られてきたデータからノードを取り出す
	public static final void readNodes(DataInputStream in, Vector vector, int length) throws IOException
	{
		while (length > 0)
		{
			Object[] os = new Object[4];
			int id			= in.readUnsignedShort();
			((int[])(os[0] = new int[2]))[0] = id;

			int length2		= in.readUnsignedShort();
			length -= 4 + length2;

			if ((id & 0x8000) != 0)
			{
				Vector vector2 = new Vector();
				readNodes(in, vector2, length2);
				os[3] = vector2;
			}
			else
			{
				byte[] data;
				in.readFully(data = new byte[length2]);
				os[1] = data;
			}

			vector.addElement(os);
		}
	}

	// 要求データの送信
	public static final void writePacket(DataOutputStream out) throws IOException
	{
		Vector	vector	= new Vector();
		// The root's own 4-byte header is taken off the length, and removing the vector's last
		// element drops it from the output.
		int		length	= collectNode((Object[])requestRoot, vector) - 4;

		// 最上位ノードのヘッダは送らない
		vector.removeElementAt(vector.size() - 1);

		int mod = 2796203;

		try
		{
			int hash;

			out.writeInt(0);
			// These three ints fill the same leading fields that readPacket reads before the
			// length, using the multiplier and modulus that nextRandom also uses.
			out.writeInt(125);
			out.writeInt(mod ^ 0);

			hash = 0;

			// The checksum runs over the pieces in the order they are written, chaining each crc
			// call into the next.
			for (int index = vector.size(); --index >= 0; )
			{
				hash = crc((byte[])vector.elementAt(index), hash);
			}

			// 鍵が0のため内容は変わらない
			for (int index = -1, size = vector.size(); ++index < size; )
			{
				byte[] data = (byte[])vector.elementAt(index);

				for (int i = data.length; --i >= 0; )
				{
					data[i] ^= 0;
				}
			}

			out.writeInt(length);

			for (int index = vector.size(); --index >= 0; )
			{
				out.write((byte[])vector.elementAt(index));
			}

			out.writeInt(hash);
		}
		finally
		{
			if (out != null)
			{
				try { out.close(); } catch (IOException ex) { }
			}
		}
	}

	/**
	 * Appends a node's bytes and header to vector in reverse order and returns its size including
	 * the 4-byte header. When every child is a row (id + 1) with exactly one field and those
	 * fields share an id, only the fields are written, without the row wrappers.
	 */
	public static final int collectNode(Object[] node, Vector vector) throws IOException
	{
		Vector	children = (Vector)node[3];
		int		length = 0;

		if (children != null)
		{
			int	base = vector.size();

			// 全ての子ノードをまとめられたか
			boolean	end = false;

			int	id = -1;

			// Scans children from the last and stops at the first one that is not a row; end
			// becomes true only when index 0 was reached, meaning every child qualified.
			for (int index = children.size(); --index >= 0 && nodeId((Object[])children.elementAt(index)) == ((int[])node[0])[0] + 1; )
			{
				// 子ノード
				Object[]	child	= (Object[])children.elementAt(index);
				Vector		other	= (Vector)child[3];

				if (other == null || other.size() != 1)
				{
					break;
				}

				Object[] cchild = (Object[])other.elementAt(0);
				if (id == -1)
				{
					id = nodeId(cchild);
				}
				else if (id != nodeId(cchild))
				{
					break;
				}

				length += collectNode(cchild, vector);

				if (index == 0)
				{
					end = true;
				}
			}

			if (end == false)
			{
				// まとめられないので全ての子ノードを個別に書き出す
				vector.setSize(base);
				length = 0;

				for (int index = children.size(); --index >= 0; )
				{
					length += collectNode((Object[])children.elementAt(index), vector);
				}
			}
		}
		else
		{
			// A field node contributes the bytes written into its stream.
			byte[] data = ((ByteArrayOutputStream)node[2]).toByteArray();
			vector.addElement(data);
			length = data.length;
		}

		int id = ((int[])node[0])[0];
		byte header[];

		(header = new byte[4])[0] = (byte)(id >> 8);
		header[1] = (byte)id;
		header[2] = (byte)(length >> 8);
		header[3] = (byte)length;

		vector.addElement(header);

		return length + 4;
	}

	// ログイン
	public static final int login(String id)
	{
		userId = id;

		try
		{
			beginRequest("login");
			writerAt(13).writeUTF(id);			// ユーザーID
			readerAt(15).readByte();
			endRequest();
		}
		catch (Exception ex)
		{
			errorCode = 1;
		}

		if (responseStatus != HttpConnection.HTTP_OK)
		{
			errorCode = 1;
		}

		return responseStatus;
	}

	// 登録
	public static final String register(String name)
	{
		try
		{
			userId = null;
	
			beginRequest("register");
			writerAt(12).writeUTF(name);
			writerAt(0).writeUTF(appId);
			writerAt(1).writeUTF(appVersion);

			writerAt(2).writeUTF("SPL");
			writerAt(3).writeUTF("seYari");
			writerAt(4).writeUTF("NBNE");

			String value;
			// Each missing system property is sent as the text "<null>" so every field is present.
			if ((value = System.getProperty("microedition.platform")) == null)	value = "<null>";
			writerAt(5).writeUTF(value);

			if ((value = System.getProperty("microedition.profiles")) == null)	value = "<null>";
			writerAt(6).writeUTF(value);

			if ((value = System.getProperty("microedition.configuration")) == null)	value = "<null>";
			writerAt(7).writeUTF(value);

			if ((value = System.getProperty("microedition.locale")) == null)	value = "<null>";
			writerAt(8).writeUTF(value);

			writerAt(9).writeUTF(appId);
			writerAt(11).writeUTF("int");

			// ユーザーID受信
			userId = readerAt(13).readUTF();
			registeredName = readerAt(14).readUTF();
	
			endRequest();
		}
		catch (Exception ex)
		{
			errorCode = 1;
		}

		// userId stays null when the request fails before the read of node 13.
		return userId;
	}

	/**
	 * Sends one container 0x9000 with six rows, each holding the game type index (node 22) and its
	 * best score (node 18); the first row also carries the start time. Achievements go as node 24.
	 * Nothing is read, so endRequest posts it.
	 */
	public static final void sendResults()
	{
		try
		{
			beginRequest("send_results");	// リクエスト種別
	
			Object result = addChildNode(0x9000);	// データ
	
			for (int index = -1; ++index < 6; )
			{
				addRow(result);
	
				writerFor(result, 22).writeByte((byte)index);
				writerFor(result, 18).writeInt(bestScores[index]);
	
				if (index == 0)
				{
					// Only the low 32 bits of startTime fit in the written int.
					writerFor(result, 19).writeInt((int)startTime);
				}
			}
	
			writerAt(24).write(achievements, 0, 12);
	
			endRequest();
		}
		catch (Exception ex)
		{
			errorCode = 1;
		}
	}

	/**
	 * Sends playerName as node 12; reading node 15 posts the request, then node 14 gives the name
	 * as the server stored it.
	 */
	public static final void changeName()
	{
		try
		{
			beginRequest("change_name");		// リクエスト種別
			writerAt(12).writeUTF(playerName);	// 表示名
			readerAt(15).readByte();
			registeredName = readerAt(14).readUTF();
			endRequest();
		}
		catch (Exception ex)
		{
			errorCode = 1;
		}
	}

	/**
	 * Asks for up to 50 rows of a category and mode, then fills the leaderboard arrays from the
	 * rows of 0x9000: names from node 12, scores from 18, and the player's own row where node 25
	 * is 1. It returns the X-Status value.
	 */
	public static final int fetchStats(int category, int mode, boolean flag)
	{
		try
		{
			beginRequest("get_stats");			// リクエスト種別
	
			writerAt(22).writeByte(category);
	
			writerAt(21).writeByte(50);
			writerAt(20).writeByte(mode);
	
			writerAt(28).writeByte(flag ? 1 : 0);
	
			playerRank = 0;
			// Reading node 26 posts the request, so every write must come before it.
			playerRank = readerAt(26).readInt();
			playerRowIndex = -1 >>> 4;
	
			int index = 0;
			Object result = findNodeAt(0x9000);
	
			// firstChild and nextSibling rebuild row wrappers for rows that arrive collapsed, so
			// each data is a row holding nodes 12, 18 and possibly 25.
			for (Object data = firstChild(result); data != null; data = nextSibling(result))
			{
				leaderboardNames[index] = readerFor(data, 12).readUTF();
				leaderboardScores[index] = readerFor(data, 18).readInt();
	
				if (findNode(data, 25) != null)
				{
					playerRowIndex = readerFor(data, 25).readByte() == 1 ? index : playerRowIndex;
				}
	
				index ++;
			}
			leaderboardCount = index;
			// Nine rows per screen, the number drawCustom shows on the ranking page.
			leaderboardPage = 9;
			leaderboardOffset = 0;
	
			playerScore = readerAt(18).readInt();
		}
		catch (Exception ex)
		{
			errorCode = 1;
		}

		return responseStatus;
	}

	/**
	 * Notifies gameThread only while no signal is pending, so repeated calls before the worker
	 * wakes do not pile up notifies; it always yields afterwards.
	 */
	public static final void signalWorker()
	{
		// シグナル発行
		if (signalPending == false)
		{
			synchronized (gameThread)
			{
				signalPending = true;
				gameThread.notify();
			}
		}

		Thread.yield();
	}

	// 処理を新しいスレッドで実行
	public static final Thread startThread(int mode)
	{
		Thread thread = new Thread(currentScreen);
		thread.setPriority(Thread.MIN_PRIORITY);

		threadMode = mode;

		synchronized (currentScreen)
		{
			thread.start();
			try
			{
				currentScreen.wait();
			}
			catch (Exception ex)
			{
			}
		}

		return thread;
	}

	// ビットマップフォント読み込み
	public static final BitmapFont loadFont(byte[] data, int lineHeight, int spacing, int yShift, int color)
	{
		BitmapFont font = null;

		try
		{
			font = readFont(lineHeight,
				new DataInputStream(new ByteArrayInputStream(data)), spacing, true, yShift, color);
		}
		catch (Exception ex)
		{
		}

		return font;
	}

	/**
	 * Lays an ARGB colour over another: alpha = ca + da - ca * da / 255, and each channel is
	 * weighted by that alpha. For 0x80FF0000 over 0xFF0000FF, alpha is 255, red 255 * 128 / 255 =
	 * 128, blue 255 * 255 * 127 / 255 / 255 = 127, giving 0xFF80007F.
	 */
	public static final int blendColors(int front, int back)
	{
		int ca = (front >> 24) & 0xff;
		int cr = (front >> 16) & 0xff;
		int cg = (front >> 8) & 0xff;
		int cb = front & 0xff;

		int da = (back >> 24) & 0xff;
		int dr = (back >> 16) & 0xff;
		int dg = (back >> 8) & 0xff;
		int db = back & 0xff;

		int alpha = ca + da - ca * da / 0xff;

		int r = alpha == 0 ? 0 : (cr * ca + dr * da * (0xff - ca) / 0xff) / alpha;
		if (r > 0xff) r = 0xff;

		int g = alpha == 0 ? 0 : (cg * ca + dg * da * (0xff - ca) / 0xff) / alpha;
		if (g > 0xff) g = 0xff;

		int b = alpha == 0 ? 0 : (cb * ca + db * da * (0xff - ca) / 0xff) / alpha;
		if (b > 0xff) b = 0xff;

		return (alpha << 24) | (r << 16) | (g << 8) | b;
	}

	// ビットマップフォント読み込み
	public static final BitmapFont readFont(int lineHeight, DataInputStream in, int spacing, boolean alpha, int yShift, int color) throws IOException
	{
		short count = in.readShort();
		char[] chars = new char[count];

		for (int index = 0; index < count; index++)
		{
			chars[index] = in.readChar();
		}

		// 1文字あたり5バイトの情報
		byte[] metrics = new byte[5 * count];
		in.readFully(metrics);

		int size = 0;
		int[] offsets = new int[count];

		for (int index = 0; index < count; index++)
		{
			int pos = index * 5;
			offsets[index] = size;

			byte width;
			size += (width = metrics[pos++]) * metrics[pos++];
			pos++;

			byte offset = metrics[pos];
			pos++;

			// The fifth metric byte gets the width and the fourth byte added, so BitmapFont
			// receives that sum already computed.
			metrics[pos] += width + offset;
		}

		byte[] bitmap = new byte[size];
		in.read(bitmap);

		return new BitmapFont(lineHeight, chars, metrics, offsets, bitmap, spacing, alpha, yShift, color);
	}

	/**
	 * Builds a complete PNG from ARGB pixels using stored (uncompressed) deflate blocks: each row
	 * is a filter byte of 0 followed by RGB or RGBA bytes, and each block holds as many whole rows
	 * as fit in 65535 bytes.
	 */
	public static final byte[] encodePng(int[] pixels, int width, boolean alpha)
	{
		int		index	= 0;
		int		height	= pixels.length / width;
		int		bpp		= alpha == true ? 4 : 3;

		// 1ブロックに収まる行数とブロック数
		int		plen	= (0xffff / (width * bpp + 1));
		// For width 100 with alpha, a row is 401 bytes, so 65535 / 401 = 163 rows fit per block; a
		// height of 320 then needs (320 - 1) / 163 + 1 = 2 blocks.
		int		blocks	= (height - 1) / plen + 1;

		// Image bytes, plus 5 header bytes per stored block, plus the 2-byte zlib header and the
		// 4-byte Adler-32.
		int		len = height * (width * bpp + 1) + blocks * 5 + 6;

		// 57 more bytes cover the signature (8), the IHDR chunk (25), the IDAT chunk's length,
		// type and CRC (12) and the IEND chunk (12).
		byte	data[]	= new byte[0x39 + len];

		// The first 16 bytes copied from pngSignature are the signature plus the IHDR length and
		// type, so the width is written at offset 16.
		int		pos		= 0;

		// PNGヘッダ
		System.arraycopy(pngSignature, pos, data, 0, 0x10); pos += 0x10;

		// IHDR
		data[pos++] = (byte)(width >> 0x18);
		data[pos++] = (byte)(width >> 0x10);
		data[pos++] = (byte)(width >> 8);
		data[pos++] = (byte)width;

		data[pos++] = (byte)(height >> 0x18);
		data[pos++] = (byte)(height >> 0x10);
		data[pos++] = (byte)(height >> 8);
		data[pos++] = (byte)height;

		// Bit depth 8, colour type 6 (RGBA) or 2 (RGB), then compression, filter and interlace
		// methods all 0.
		data[pos++] = (byte)0x08;
		data[pos++] = (byte)(alpha ? 0x06 :0x02);
		data[pos++] = (byte)0x00;
		data[pos++] = (byte)0x00;
		data[pos++] = (byte)0x00;

		// The CRC starts at offset 12, the IHDR type, because a chunk CRC covers the type and data
		// but not the length.
		pos = writeCrc(data, 0x0c, pos);

		// IDAT
		data[pos++] = (byte)(len >> 0x18);
		data[pos++] = (byte)(len >> 0x10);
		data[pos++] = (byte)(len >> 8);
		data[pos++] = (byte)len;
		// len is reused to remember where the IDAT type starts, for the CRC written after the
		// data.
		len = pos;

		data[pos++] = (byte)'I';
		data[pos++] = (byte)'D';
		data[pos++] = (byte)'A';
		data[pos++] = (byte)'T';

		// zlib stream header bytes, which readers check before the deflate data.
		data[pos++] = (byte)0x78;
		data[pos++] = (byte)0x01;

		// データ
		{
			int sa	= 1;
			int sb	= 0;

			while (--blocks >= 0)
			{
				// 最終ブロックなら1
				data[pos++] = (byte)(blocks == 0 ? 1 : 0);

				int rows = height > plen ? plen : height;
				int size = rows * (width * bpp + 1);
				height -= rows;

				// The block length goes out low byte first, followed by its one's complement, as
				// stored blocks require.
				data[pos++] = (byte)size;
				data[pos++] = (byte)(size >> 8);
				data[pos++] = (byte)~size;
				data[pos++] = (byte)(~size >> 8);

				// The filter byte is left at 0 by skipping it, relying on the new array being
				// zero-filled.
				while (--rows >= 0)
				{
					// フィルタ種別(0)
					pos++;

					for (int num = width; --num >= 0; )
					{
						int val;

						// Each pixel is 0xAARRGGBB, so red, green and blue are written first and
						// alpha last when requested.
						data[pos++] = (byte)((val = pixels[index ++]) >> 0x10);
						data[pos++] = (byte)(val >> 8);
						data[pos++] = (byte)val;

						if (alpha == true)
						{
							data[pos++] = (byte)(val >> 0x18);
						}
					}
				}

				// Adler-32 runs over the row bytes just written, not the block headers: sa sums
				// the bytes and sb sums the running sa, both modulo 65521.
				for (; size > 0; size--)
				{
					sa = (sa + (data[pos - size] & 0xff)) % 0xfff1;
					sb = (sb + sa) % 0xfff1;
				}
			}

			// adler32
			data[pos++] = (byte)(sb >> 8);
			data[pos++] = (byte)sb;
			data[pos++] = (byte)(sa >> 8);
			data[pos++] = (byte)sa;

			// The IDAT CRC spans from the type at len up to the end of the Adler-32.
			pos = writeCrc(data, len, pos);
		}

		// The last 12 bytes of pngSignature are the empty IEND chunk with its CRC.
		System.arraycopy(pngSignature, 0x10, data, pos, 0xc);

		return data;
	}

	/**
	 * CRC over a byte range, starting from all ones and inverted at the end, the same scheme
	 * writeCrc stores in each PNG chunk.
	 */
	public static final int crc(byte[] data, int offset, int length)
	{
		int crc = -1;

		while (--length >= 0)
		{
			crc = crcTable[(crc ^ data[offset ++]) & 0xff] ^ crc >>> 8;
		}

		return ~crc;
	}

	/**
	 * Computes the CRC of data from offset up to end, writes it big-endian at end and returns the
	 * position after it.
	 */
	public static final int writeCrc(byte[] data, int offset, int end)
	{
		// CRCのチェックサム
		int pos = end;
		int crc = crc(data, offset, pos - offset);

		data[pos ++] = (byte)(crc >> 0x18);
		data[pos ++] = (byte)(crc >> 0x10);
		data[pos ++] = (byte)(crc >> 8);
		data[pos ++] = (byte)crc;

		return pos;
	}

	/**
	 * The new seed is seed * 125 % 2796203, which can be negative because % keeps the sign; abs
	 * and - 1 give a value from -1 to 2796201, with -1 only when the new seed is 0.
	 */
	public static final int nextRandom()
	{
		return Math.abs(seed = seed * 125 % 2796203) - 1;
	}

	/**
	 * A bound below 1 is treated as 1, which makes the result 0 for any non-negative draw.
	 */
	public static final int nextRandomBelow(int bound)
	{
		if (bound < 1) bound = 1;

		return nextRandom() % bound;
	}


    /**
     * Closes whatever is playing before starting anything, so only one sound plays at a time.
     * Tracks from 32 up just stop playback, and any failure while starting also stops it.
     */
    public static final void playTrack(int track) {
        if (shutdown) {
            return;
        }
        if (track < 32) {
            try {
                // tracks 0, 21, 23 and 28 loop and follow the music switch, the rest follow the sound switch
                boolean looping = track == 0 || track == 21 || track == 23 || track == 28;
                // Track 0 is skipped only while track 0 is already active, so requesting it again
                // does not restart it. The switch test picks musicEnabled for looping tracks and
                // effectsEnabled for one-shot sounds.
                if ((activeTrack != 0 || track != 0) && (looping && musicEnabled || !looping && effectsEnabled)) {
                    activeTrack = track;
                    if (player != null) {
                        player.close();
                        Thread.yield();
                        player = null;
                        Thread.yield();
                    }
                    if (volume != 0) {
                        player = soundList[track];
                        // Rewinding the in-memory stream makes each play start from the first
                        // byte.
                        trackStreams[track].reset();
                        Thread.yield();
                        player = Manager.createPlayer(trackStreams[track], "audio/amr");
                        player.realize();
                        volumeControl = (VolumeControl) player.getControl("VolumeControl");
                        Thread.yield();
                        player.addPlayerListener(app);
                        // With volume 1 the level is 99 of 100.
                        volumeControl.setLevel(volume * 99);
                        player.prefetch();
                        if (looping) {
                            // A loop count of -1 repeats the track until the player is closed.
                            player.setLoopCount(-1);
                        }
                        player.start();
                    }
                }
                return;
            } catch (Exception exception) {
                stopPlayer();
                return;
            }
        }
        stopPlayer();
    }

    public final static boolean isPrefetched() {
        boolean b = false;
        if (player != null) {
            b = player.getState() == Player.PREFETCHED;
        }
        return b;
    }

    /**
     * Close failures are ignored; the player and activeTrack are cleared either way, so the next
     * playTrack(0) is not skipped.
     */
    public static final void stopPlayer() {
        try {
            if (player != null) {
                player.close();
                Thread.yield();
            }
        } catch (Exception exception) {
        }
        player = null;
        Thread.yield();
        activeTrack = -1;
    }

    /**
     * The argument is ignored; it only raises soundsPlaying.
     */
    public static final void markSoundsPlaying(int i) {
        if (!soundsPlaying) {
            soundsPlaying = true;
        }
    }
    
    /**
     * Plays 14 when b is true and 13 when false; nothing plays while soundSetting is 0.
     */
    public static final void playToggle(boolean b) {
        if (soundSetting != 0) {
            GameController.playTrack(b ? 14 : 13);
        }
    }

    /**
     * Greedy line breaking: breakPos is the position just after the last space, comma, period or
     * newline, and when the next character does not fit the line ends there, or at pos if the line
     * has no break. With characters 10 wide and maxWidth 50, "ab cd ef" becomes "ab" and "cd ef".
     */
    public final static Vector wrapText(BitmapFont font, String s, int maxWidth) {
        int lineStart = 0;
        int breakPos;
        int lineWidth = breakPos = 0;
        int length = s.length();
        Vector lines = new Vector();
        int pos = 0;
        do {
            if (breakPos == length || pos >= length) {
                break;
            }
            char c;
            // Carriage returns are skipped without adding width.
            if ((c = s.charAt(pos)) != '\r') {
                if (lineWidth + font.charWidth(c) <= maxWidth) {
                    if (c == ' ' || c == ',' || c == '.') {
                        breakPos = pos + 1;
                    }
                    lineWidth += font.charWidth(c);
                    if (c == '\n') {
                        // A newline adds a whole maxWidth, so the next character forces a break
                        // right after it.
                        lineWidth += maxWidth;
                        breakPos = pos + 1;
                    }
                    ++pos;
                } else
                if (lineStart != breakPos) {
                    String line = s.substring(lineStart, breakPos);
                    // Newlines still inside a line become spaces, and trim drops the spaces left
                    // at the break.
                    line = line.replace('\n', ' ');
                    lines.addElement(line.trim());
                    lineStart = breakPos;
                    pos = breakPos;
                    lineWidth = 0;
                } else {
                    String line = s.substring(lineStart, pos);
                    line = line.replace('\n', ' ');
                    lines.addElement(line.trim());
                    lineStart = pos;
                    breakPos = pos;
                    lineWidth = 0;
                }
            } else {
                ++pos;
            }
        } while (true);
        // Text that ran to the end of the string counts as one last break, so the remaining
        // characters form the final line.
        if (pos > breakPos) {
            breakPos = pos;
        }
        if (lineStart != breakPos) {
            String line = s.substring(lineStart, breakPos);
            line = line.replace('\n', ' ');
            lines.addElement(line.trim());
        } else {
            String line = s.substring(lineStart, pos);
            line = line.replace('\n', ' ');
            lines.addElement(line.trim());
        }
        return lines;
    }

    /**
     * Draws the lowest digits right to left (orientation 0, 2) or bottom to top (1, 3), each one
     * sprite cell plus 1 pixel apart. Frames 0-9 are digits; orientations 0 and 1 then add a
     * suffix, frames 13,12 with hiscoreSuffix or 11,10,1 without. Only the lowest `digits` digits
     * are drawn, with leading zeros; negative numbers give negative frame indexes.
     */
    public static final void drawNumber(Graphics graphics, int posX, int posY, int number, int digits, Sprite sprite, int orientation,boolean hiscoreSuffix) {
        if (orientation == 0) {
            int step = sprite.getWidth() + 1;
            int i = 0;
            for (i = 0; i < digits; i++) {
                int digit = number % 10;
                number /= 10;

                sprite.setPosition(posX, posY);
                posX -= step;
                sprite.setFrame(digit);
                sprite.paint(graphics);
            }
            int x = posX - step;
            if (hiscoreSuffix) {
                sprite.setPosition(x, posY);
                x -= step;
                sprite.setFrame(13);

                sprite.paint(graphics);
                sprite.setPosition(x, posY);
                x -= step;
                sprite.setFrame(12);
                sprite.paint(graphics);
            } else {
                sprite.setPosition(x, posY);
                x -= step;
                sprite.setFrame(11);
                sprite.paint(graphics);

                sprite.setPosition(x, posY);
                x -= step;
                sprite.setFrame(10);
                sprite.paint(graphics);

                sprite.setPosition(x, posY);
                sprite.setFrame(1);
                sprite.paint(graphics);

            }

        } else if (orientation == 1) {
            int step = sprite.getHeight() + 1;
            int i = 0;
            for (i = 0; i < digits; i++) {
                int digit = number % 10;
                number /= 10;

                sprite.setPosition(posX, posY);
                posY -= step;
                sprite.setFrame(digit);
                sprite.paint(graphics);
            }


            // The vertical layout leaves a fixed 9-pixel gap before the suffix, while the
            // horizontal one leaves one extra step.
            posY -= 9;


            if (hiscoreSuffix) {
                sprite.setPosition(posX, posY);
                posY -= step;
                sprite.setFrame(13);
                sprite.paint(graphics);
                sprite.setPosition(posX, posY);
                posY -= step;

                sprite.setFrame(12);
                sprite.paint(graphics);
            } else {

                sprite.setPosition(posX, posY);
                posY -= step;
                sprite.setFrame(11);
                sprite.paint(graphics);

                sprite.setPosition(posX, posY);
                posY -= step;
                sprite.setFrame(10);
                sprite.paint(graphics);

                sprite.setPosition(posX, posY);
                sprite.setFrame(1);
                sprite.paint(graphics);

            }

        } else if (orientation == 2) {
            int step = sprite.getWidth() + 1;
            int i = 0;
            for (i = 0; i < digits; i++) {
                int digit = number % 10;
                number /= 10;
                sprite.setPosition(posX, posY);
                posX -= step;
                sprite.setFrame(digit);
                sprite.paint(graphics);
            }
        } else if (orientation == 3) {
            int step = sprite.getHeight() + 1;
            int i = 0;
            for (i = 0; i < digits; i++) {
                int digit = number % 10;
                number /= 10;
                sprite.setPosition(posX, posY);
                posY -= step;
                sprite.setFrame(digit);
                sprite.paint(graphics);
            }
        }
    }

    /**
     * Draws a 4-digit number in a clip window centred on the digit row. Its thickness is
     * bandSize/6 of a cell, so 6 shows whole digits and 3 half; height 12 and bandSize 3 gives a
     * 6-pixel band starting 3 pixels below y.
     */
    public final static void drawClippedDigits(Graphics graphics, int x, int y, int bandSize, int number, Sprite sprite, int direction) {
        if (direction == 0) { // right -> left
            int height = sprite.getHeight();
            int width = sprite.getWidth();
            graphics.setClip(x, y + (height / 2 - (height * bandSize / 12)), width * 4, height * bandSize / 6);

            x += (width) * 3;
            for (int i = 0; i < 4; i++) {
                int digit = number % 10;
                sprite.setFrame(digit);
                sprite.setPosition(x, y);
                sprite.paint(graphics);
                x -= width;
                number /= 10;
            }
            // The clip is reset to the whole 240 x 320 screen, not to whatever clip the caller
            // had.
            graphics.setClip(0, 0, 240, 320);
        }
        if (direction == 1) { // down -> up
            int height = sprite.getHeight();
            int width = sprite.getWidth();
            graphics.setClip(x + (width / 2 - (width * bandSize / 12)), y, (width) * bandSize / 6, (height) * 4);
            y += (height) * (4 - 1);
            for (int i = 0; i < 4; i++) {
                int digit = number % 10;
                sprite.setFrame(digit);
                sprite.setPosition(x, y);
                sprite.paint(graphics);
                y -= height;
                number /= 10;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * seed is a previous result: inverting it undoes the final inversion, so crc(b, crc(a, 0))
     * equals the CRC of a followed by b, which is how writePacket chains its pieces.
     */
    public final static int crc(byte data[], int seed) {
        int j = 0;
        int index = 0;
        int value = ~seed;
        for (j = 0; j < data.length; j++) {
            index = (value ^ data[j]) & 0xff;
            value = crcTable[index] ^ value >>> 8;
        }

        return ~value;
    }

    /**
     * Decodes one-, two-, three- and four-byte sequences from their lead byte; lead bytes that
     * match none of these are skipped. The output never has more chars than input bytes, which
     * sizes the buffer.
     */
    public static final String decodeUTF8(byte data[], int length) {
        char chars[] = new char[length];
        int pos = 0;
        int value = 0;
        int count = 0;
        for (char c = '\0'; pos < length; pos++) {
            if ((value = data[pos] & 0xff) <= 127) {
                chars[count++] = (char) value;
            } else if (value >> 3 == 30) {
                c = (char) ((char) ((char) (((char) (((char) (value & 7) << 6) | (char) (data[pos + 1] & 0xff & 0x3f)) << 6) | (char) (data[pos + 2] & 0xff & 0x3f)) << 6) | (char) (data[pos + 3] & 0xff & 0x3f));
                chars[count++] = c;
                pos += 3;
            } else if (value >> 4 == 14) {
                c = (char) ((char) ((char) (((char) (value & 0xf) << 6) | (char) (data[pos + 1] & 0xff & 0x3f)) << 6) | (char) (data[pos + 2] & 0xff & 0x3f));
                chars[count++] = c;
                pos += 2;
            } else if (value >> 5 == 6) {
                c = (char) (((char) (value & 0x1f) << 6) | (char) (data[pos + 1] & 0xff & 0x3f));
                chars[count++] = c;
                pos++;
            }
        }

        return new String(chars, 0, count);
    }

    /**
     * While appState is 3 (a game is shown), the game screen is flagged to capture its next frame
     * before the sound is stopped.
     */
    public static final void pauseGame() {
        if (GameController.appState == 3 && GameController.gameScreen != null) {
            GameController.gameScreen.captureNext = true;
            GameController.gameScreen.justCaptured = true;
        }
        silence();
    }

    /**
     * Saves first, then stops sound and sets shutdown, which turns later playTrack calls into
     * no-ops, before asking the application to end.
     */
    public static final void quitApp() {
      
        saveData();
        stopPlayer();
        shutdown = true;
        if (app != null) {
            app.notifyDestroyed();
        }
        
    }

    /**
     * Clears the six best scores and the 12 flags of achievements and newAchievements, then
     * writes the cleared state to storage at once.
     */
    public static final void resetProgress() {
        bestScores[0] = 0;
        bestScores[1] = 0;
        bestScores[2] = 0;
        bestScores[3] = 0;
        bestScores[4] = 0;
        bestScores[5] = 0;
        for (int i = 0; i < 12; i++) {
            achievements[i] = 0;
            newAchievements[i] = 0;
        }
        saveData();
    }

    /**
     * Writes one record: three strings (null saved as ""), six best scores, the 12 achievement
     * bytes, nameChanged, a sound byte, the vibration, layout and difficulty bytes, and the
     * language int. Record 1 is added when the store is empty and overwritten otherwise.
     */
    public final static void saveData() {
        DataOutputStream dataOutputStream = null;
        RecordStore recordStore = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            dataOutputStream.writeUTF(userId != null ? userId : "");
            dataOutputStream.writeUTF(playerName != null ? playerName : "");
            dataOutputStream.writeUTF(registeredName != null ? registeredName : "");
            dataOutputStream.writeInt(bestScores[0]);
            dataOutputStream.writeInt(bestScores[1]);
            dataOutputStream.writeInt(bestScores[2]);
            dataOutputStream.writeInt(bestScores[3]);
            dataOutputStream.writeInt(bestScores[4]);
            dataOutputStream.writeInt(bestScores[5]);
            dataOutputStream.write(achievements);
            dataOutputStream.writeBoolean(nameChanged);
            // A placeholder 0 is written where loadData reads soundSetting, so sound always loads
            // as off and the sound setup page asks again at the next start.
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(vibraSetting);
            dataOutputStream.writeByte(layoutSetting);
            dataOutputStream.writeByte(difficultySetting);
            dataOutputStream.writeInt(selectedLanguage);

            byte record[] = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                // Record 1 is the single record added on the first save.
                recordStore.setRecord(1, record, 0, record.length);
            }
        } catch (Throwable throwable) {
            // Any failure is printed and swallowed, so callers cannot tell whether the save
            // happened.
            throwable.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
            } catch (Throwable throwable1) {
            }
        }
    }
     /**
      * Reads the fields in the order saveData writes them. On a fresh store getRecord(1) throws,
      * the exception is printed, and every setting keeps its default.
      */
     public final static void loadData() throws Exception {
        DataInputStream dataInputStream = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            recordStore.getNumRecords();
            byte record[] = recordStore.getRecord(1);
            dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
   
            userId = dataInputStream.readUTF();
            playerName = dataInputStream.readUTF();
            registeredName = dataInputStream.readUTF();
            bestScores[0] = dataInputStream.readInt();
            bestScores[1] = dataInputStream.readInt();
            bestScores[2] = dataInputStream.readInt();
            bestScores[3] = dataInputStream.readInt();
            bestScores[4] = dataInputStream.readInt();
            bestScores[5] = dataInputStream.readInt();
            // Reads as many bytes as achievements holds, which must match the length that
            // saveData wrote.
            dataInputStream.read(achievements);
            nameChanged = dataInputStream.readBoolean();
            soundSetting = dataInputStream.readByte();
            vibraSetting = dataInputStream.readByte();
            layoutSetting = dataInputStream.readByte();
            difficultySetting = dataInputStream.readByte();
            selectedLanguage = dataInputStream.readInt();

        } catch (Exception exception) {
            exception.printStackTrace();
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } finally {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
    }

    /**
     * vibraSetting 0 maps to text 162 and vibrates nothing; 1 maps to text 161 and vibrates for
     * the given milliseconds.
     */
    public final static void vibrateFor(int duration) {
        if (onOffTextIds[GameController.vibraSetting] != 162) {
            GameController.display.vibrate(duration);
        }
    }

    /**
     * Runs once: it asks for the raw bytes of the 32 sound blocks starting at id 489, wraps each
     * in an in-memory stream, then marks the raw blocks for release. The streams keep their own
     * references, so freeing the slots does not lose the sound data.
     */
    public static final void loadSounds() throws Exception {
        if (soundList == null) {
            soundList = new Player[32];
            trackStreams = new InputStream[32];
            for (int i = 0; i < 32; i++) {
                // Bit 1 requests the raw bytes, which the streams below need; decoding would be
                // pointless for audio.
                setResourceFlags(489 + i, 1);
            }
            applyRequests();
            for (int i = 0; i < 32; i++) {
                trackStreams[i] = new ByteArrayInputStream(getBytes(489 + i));
                // The release happens on the next applyRequests, after the streams already hold
                // the arrays.
                markFlag(489 + i, 1);
            }
        }
    }

    public static final void silence() {
        stopPlayer();
    }

    public static String playerNick;
    public static boolean shutdown;
    public static boolean releasePending;
    public static int appState;
    public static int requestedState;
    public static boolean musicEnabled;
    public static Vector[] pages;
    public static Image backgroundImage;
    public static Sprite titleSprite;
    public static Sprite sideArrowSprite;

    /**
     * Picks the language from languagePack, loads the font and background, and builds pages 7, 8
     * and 22. A pack of 4 or more characters keeps the saved selectedLanguage; a missing one gives
     * 0, and in a shorter one the last language code found wins (none found gives 0).
     */
    public static final void initSplash() throws Exception {
        if(languagePack != null && languagePack.length() < 4){
            selectedLanguage = 0;
              for(int i =0; i < languages.length; i++){
                if(languagePack.indexOf(languages[i])!= -1){
                    selectedLanguage = i;
                }
            }
        } else if(languagePack == null) {
            selectedLanguage = 0;
        }

        // A selectedLanguage of -1 leaves the language dimension unset.
        if (selectedLanguage != -1) {
            setDimension(0, selectedLanguage);
        }
        // Raw bytes of texts 241 and 242 and font data 138 and 139 are loaded first; getString
        // later decodes text 241 from its kept raw block for the loading page.
        setFlags(new int[]{241, 242}, 1);
        setFlags(new int[]{138, 139}, 1);
        applyRequests();
        // A second round decodes the splash images 64 and 65, image 63 and the background 37.
        setFlags(new int[]{63, 64, 65, 37}, 2);
        applyRequests();
        whiteFont = loadFont(getBytes(139), 18, -2, 0, 0xFFFFFF);
        titleSprite = null;
        sideArrowSprite = null;
        backgroundImage = getImage(37);
        // Image 37 is released right after backgroundImage takes a reference, so only that
        // reference keeps the image alive.
        markFlag(37, 2);
        applyRequests();
        // Twenty-three page slots; each index has a fixed meaning shared by onEvent, layoutScreen
        // and drawCustom.
        pages = new Vector[23];
        pages[7] = createEmpty();
        Vector screen7Content = createGroup();
        addNode(screen7Content, loadingPageId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
        addChild(pages[7], screen7Content);
        pages[8] = createEmpty();
        Vector screen8Content = createGroup();
        addNode(screen8Content, splashId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
        addChild(pages[8], screen8Content);
        pages[22] = createEmpty();
        Vector screen22Content = createGroup();
        addNode(screen22Content, secondSplashId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
        addChild(pages[22], screen22Content);
        // Shows page 8, the splash, with transition type 1, the fade.
        setScene(pages[8], 1);
        requestedState = 1;
    }

	public static String basePath;
	public static int lastChoice;
	
	public static int[] indexTable;
	public static int loadingProgress;
	public static Sprite cursorMarkerSprite;  
	
	public static byte[][] textData;
	public static int itemCount;

	public static final void initLayout() throws Exception {
		// loadingProgress is bumped between each stage of setup, so it grows by a fixed count per call;
		// adding or removing a stage changes the final value.
		GameController.loadingProgress++;
			
		// These images are requested as a group and loaded by applyRequests; the sprites below
		// then fetch images 34, 20 and 21 by id.
		GameController.setFlags(new int[]{2, 4, 0, 61, 62, 63, 66, 34, 20, 21}, 2);		
		GameController.applyRequests();
		GameController.titleSprite = new Sprite(GameController.getImage(34), 16, 16);
		GameController.sideArrowSprite = new Sprite(GameController.getImage(20), 11, 13);
		GameController.cursorMarkerSprite = new Sprite(GameController.getImage(21), 9, 8);
		// Images 34 and 20 are released only after the sprites above are built from them; each
		// Sprite keeps its own reference.
		GameController.markFlags(new int[]{34, 20}, 2);
		GameController.applyRequests();
		GameController.loadSounds();

		GameController.loadingProgress++;
		
		GameController.markFlags(new int[]{138, 139}, 1);
		GameController.loadingProgress++;

		// The three list fonts share glyph data 139 and size and differ only in colour (0xCCCCCC,
		// 0xFF4747, 0xCE3A3C); fontScore uses data 138, size 20, in white.
		GameController.greyFont = GameController.loadFont(GameController.getBytes(139), 18, -2, 0, 13421772);
		GameController.redFont = GameController.loadFont(GameController.getBytes(139), 18, -2, 0, 16729671);
		GameController.darkRedFont = GameController.loadFont(GameController.getBytes(139), 18, -2, 0, 13515068);
		GameController.fontScore = GameController.loadFont(GameController.getBytes(138), 20, -2, 0, 16777215);		
		
		GameController.loadingProgress++;		
		
		// -1 means no language has been chosen yet, and setDimension is skipped.
		if(GameController.selectedLanguage != -1) {
			GameController.setDimension(0, GameController.selectedLanguage);
		}
		initOptionalData();
		
		GameController.loadingProgress++;
		GameController.nameInput.init(10, 10, 16777215);		
		// The shift binds after the subtraction, so the input is centred: a total width of 200
		// gives x = 20.
		GameController.nameInput.setOrigin(240 - GameController.nameInput.totalWidth() >> 1, 199);
					
		Vector leftSoftkey, leftSoftkeyCopy, rightSoftkey, menuPanel, screen6Header, screen6Body, screen4Header, screen14Header, 
			screen1Header, screen15Content, screen5Header, screen5Content, screen19Header, screen11Header, screen9Header, 
			screen16Header, screen17Header, screen13Header, screen18Header, screen18Content, screen20Content;
				
		// The six soft key images, requested as raw bytes in initOptionalData, are decoded here
		// and stored under the reserved menuSoftkeysId ids; drawCustom fetches the left and right
		// keys as menuSoftkeysId + 0 and + 1.
		GameController.setObject(GameController.menuSoftkeysId, GameController.getImage(14));
		GameController.setObject(GameController.menuSoftkeysId + 1, GameController.getImage(15));
		GameController.setObject(GameController.menuSoftkeysId + 2, GameController.getImage(16));
		GameController.setObject(GameController.menuSoftkeysId + 3, GameController.getImage(17));
		GameController.setObject(GameController.menuSoftkeysId + 4, GameController.getImage(18));
		GameController.setObject(GameController.menuSoftkeysId + 5, GameController.getImage(19));
		GameController.loadingProgress++;

		// BOTTOM | LEFT makes appendNode lift the node by its height minus one, so its top is 315
		// - 39 = 276.
		GameController.addNode(leftSoftkey = GameController.createGroup(), GameController.leftSoftkeyId, 5, 315, 40, 40, Graphics.BOTTOM | Graphics.LEFT);
		GameController.addNode(leftSoftkeyCopy = GameController.createGroup(), GameController.leftSoftkeyId, 5, 315, 40, 40, Graphics.BOTTOM | Graphics.LEFT);
		// RIGHT moves the node left by its width minus one, so it starts at 235 - 39 = 196.
		GameController.addNode(rightSoftkey = GameController.createGroup(), GameController.rightSoftkeyId, 235, 315, 40, 40, Graphics.BOTTOM | Graphics.RIGHT);
		GameController.addNode(menuPanel = GameController.createGroup(), GameController.panelHeaderId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);

		// Rows of this menu start at y 120 and sit 20 pixels apart, with UP and DOWN moving the
		// focus.
		GameController.pages[2] = GameController.createMenuScene(120, 20, true);
		GameController.addChild(GameController.pages[2], menuPanel);
		GameController.itemCount = 8;
		
		for(int i = -1; ++i < 8; ) {			
			// With itemCount 8, row i shows text mainMenuId + i when focused and mainMenuId + 8 +
			// i otherwise; drawCustom reads ids the same way.
			GameController.addMenuRow(GameController.pages[2], i, 2, i, GameController.mainMenuId);
		}
		
		GameController.addChild(GameController.pages[2], leftSoftkey);
		GameController.addChild(GameController.pages[2], rightSoftkey);
		GameController.setSelectedControl(GameController.pages[2], 0);
		
		// Rows 6 and 2 are shown or hidden from application properties, after all rows exist.
		GameController.setButtonVisible(GameController.pages[2], 6, GameController.hasHiscore);
		GameController.setButtonVisible(GameController.pages[2], 2, GameController.moreGamesEnabled);
		
		GameController.loadingProgress++;
		
		GameController.pages[0] = GameController.createMenuScene(GameController.languageMenuTop, 20, true);
		GameController.addChild(GameController.pages[0], menuPanel);
		// The row count here comes from languageCount, so the second text of each row is read
		// languageCount ids past the first.
		GameController.itemCount = GameController.languageCount;
		
		for(int i = -1; ++i < GameController.languageCount; ) {			
			GameController.addMenuRow(GameController.pages[0], i, 2, i, GameController.langMenuId);
		}
	
		GameController.addChild(GameController.pages[0], leftSoftkey);
		GameController.addChild(GameController.pages[0], rightSoftkey);
		// Language rows have ids equal to their language index, which is what filterMenuItems
		// hides by.
		GameController.filterMenuItems(GameController.pages[0], GameController.languagePack);
		GameController.selectFirstVisibleButton(GameController.pages[0]);
		
		GameController.pages[3] = GameController.createMenuScene(160, 20, true);
		GameController.addChild(GameController.pages[3], menuPanel);
		
		GameController.itemCount = 5;		
		for(int i = -1; ++i < 5; ) {			
			GameController.addMenuRow(GameController.pages[3], i, 2, i, GameController.optionMenuId);
		}

		GameController.addChild(GameController.pages[3], leftSoftkey);
		GameController.addChild(GameController.pages[3], rightSoftkey);
		GameController.setButtonVisible(GameController.pages[3], 2, true);
		// The null test comes first so length() is never called on a missing language pack; row 3
		// is shown only with at least 4 characters.
		GameController.setButtonVisible(GameController.pages[3], 3, GameController.languagePack != null && GameController.languagePack.length() >= 4);
		GameController.selectFirstVisibleButton(GameController.pages[3]);

		GameController.loadingProgress++;
		GameController.pages[10] = GameController.createMenuScene(140, 20, true);
		GameController.addChild(GameController.pages[10], menuPanel);
		
		GameController.itemCount = 6;		
		for(int i = -1; ++i < 6; ) {			
			GameController.addMenuRow(GameController.pages[10], i, 2, i, GameController.helpMenuId);
		}

		GameController.addChild(GameController.pages[10], leftSoftkey);
		GameController.addChild(GameController.pages[10], rightSoftkey);
		GameController.setSelectedControl(GameController.pages[10], 0);
		GameController.setButtonVisible(GameController.pages[10], 4, GameController.moreGamesEnabled);

		GameController.pages[6] = GameController.createMenuScene(180, 20, true);
		GameController.addNode(screen6Header = GameController.createGroup(), GameController.panelHeaderId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[6], screen6Header);
		screen6Body = GameController.createGroup();
		GameController.addChild(GameController.pages[6], screen6Body);

		GameController.itemCount = 2;
		for(int i = -1; ++i < 2; ) {			
			GameController.addMenuRow(GameController.pages[6], i, 2, i, GameController.quitMenuId);
		}
		
		GameController.addChild(GameController.pages[6], leftSoftkey);
		GameController.addChild(GameController.pages[6], rightSoftkey);
		GameController.setSelectedControl(GameController.pages[6], 0);

		GameController.loadingProgress++;
		
		GameController.pages[4] = GameController.createMenuScene(140, 20, true);
		GameController.addNode(screen4Header = GameController.createGroup(), GameController.panelHeaderId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[4], screen4Header);
		
		GameController.itemCount = 6;		
		for(int i = -1; ++i < 6; ) {			
			GameController.addMenuRow(GameController.pages[4], i, 2, i, GameController.gameTypeMenuId);
		}

		GameController.addChild(GameController.pages[4], leftSoftkey);
		GameController.addChild(GameController.pages[4], rightSoftkey);
		GameController.setSelectedControl(GameController.pages[4], 0);
		
		GameController.pages[14] = GameController.createMenuScene(120, 20, true);
		GameController.addNode(screen14Header = GameController.createGroup(), GameController.panelHeaderId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[14], screen14Header);
		
		GameController.itemCount = 8;
		for(int i = -1; ++i < 8; ) {			
			GameController.addMenuRow(GameController.pages[14], i, 2, i, GameController.leaderboardId);
		}

		GameController.addChild(GameController.pages[14], leftSoftkey);
		GameController.addChild(GameController.pages[14], rightSoftkey);
		GameController.setSelectedControl(GameController.pages[14], 0);
		// Row 2 is hidden when onlineEnabled is false; otherwise it stays as createButton made it.
		if(!GameController.onlineEnabled) {
			GameController.setButtonVisible(GameController.pages[14], 2, false);
		}
		
		GameController.loadingProgress++;
		GameController.pages[1] = GameController.createMenuScene(180, 20, true);
		GameController.addNode(screen1Header = GameController.createGroup(), GameController.panelHeaderId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[1], screen1Header);
		
		GameController.itemCount = 3;
		for(int i = -1; ++i < 3; ) {			
			GameController.addMenuRow(GameController.pages[1], i, 2, i, GameController.soundSetupId);
		}

		// The sound setup page starts with row 2 focused.
		GameController.setSelectedControl(GameController.pages[1], 2);
		GameController.setButtonVisible(GameController.pages[1], 1, false);
		GameController.addChild(GameController.pages[1], leftSoftkeyCopy);

		GameController.pages[15] = GameController.createEmpty();		
		GameController.addNode(screen15Content = GameController.createGroup(), GameController.nameEntryId, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[15], screen15Content);
		GameController.addChild(GameController.pages[15], leftSoftkey);
		GameController.addChild(GameController.pages[15], rightSoftkey);

		GameController.pages[5] = GameController.createEmpty();		
		GameController.addNode(screen5Header = GameController.createGroup(), GameController.panelHeaderId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[5], screen5Header);		
		GameController.addNode(screen5Content = GameController.createGroup(), GameController.confirmTextId, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[5], screen5Content);
		GameController.addChild(GameController.pages[5], leftSoftkey);
		GameController.addChild(GameController.pages[5], rightSoftkey);
		
		GameController.loadingProgress++;
		
		GameController.pages[19] = GameController.createMenuScene(180, 20, true);
		GameController.addNode(screen19Header = GameController.createGroup(), GameController.gameConfirmHeaderId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[19], screen19Header);
		
		GameController.itemCount = 2;
		for(int i = -1; ++i < 2; ) {			
			GameController.addMenuRow(GameController.pages[19], i, 2, i, GameController.quitGameAskId);
		}

		GameController.setSelectedControl(GameController.pages[19], 0);
		
		GameController.pages[11] = GameController.createEmpty();		
		GameController.addChild(GameController.pages[11], 
			(screen11Header = GameController.createGroup()));
		GameController.addNode(screen11Header, GameController.helpPageId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[11], screen11Header);
		GameController.addChild(GameController.pages[11], rightSoftkey);
		
		GameController.pages[9] = GameController.createEmpty();		
		GameController.addChild(GameController.pages[9], 
			(screen9Header = GameController.createGroup()));
		GameController.addNode(screen9Header, GameController.titlePageId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[9], screen9Header);
		
		GameController.loadingProgress++;
		
		GameController.pages[16] = GameController.createEmpty();		
		GameController.addNode(screen16Header = GameController.createGroup(), GameController.rankingPageId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[16], screen16Header);
		GameController.addChild(GameController.pages[16], rightSoftkey);
		
		GameController.pages[17] = GameController.createEmpty();		
		GameController.addNode(screen17Header = GameController.createGroup(), GameController.achievementsPageId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[17], screen17Header);
		GameController.addChild(GameController.pages[17], rightSoftkey);
		
		// Page 13 moves its focus with UP and DOWN while gameLayout is 0 (upright), else with RIGHT
		// and LEFT.
		GameController.pages[13] = GameController.createMenuScene(140, 20, GameController.gameLayout == 0);
		GameController.addNode(screen13Header = GameController.createGroup(), GameController.pauseHeaderId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[13], screen13Header);
		
		GameController.itemCount = 6;
		for(int i = -1; ++i < 6; ) {			
			GameController.addMenuRow(GameController.pages[13], i, 2, i, GameController.resumeMenuId);
		}

		GameController.selectFirstVisibleButton(GameController.pages[13]);

		GameController.loadingProgress++;
		
		GameController.pages[18] = GameController.createEmpty();		
		GameController.addNode(screen18Header = GameController.createGroup(), GameController.panelHeaderId, 0, 0, 200, 20, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[18], screen18Header);
		GameController.addNode(screen18Content = GameController.createGroup(), GameController.hiscorePageId, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[18], screen18Content);
		GameController.addChild(GameController.pages[18], leftSoftkeyCopy);
		GameController.addChild(GameController.pages[18], rightSoftkey);
		GameController.addChild(GameController.pages[18], leftSoftkeyCopy);
		GameController.addChild(GameController.pages[18], rightSoftkey);
		
		GameController.loadingProgress++;
		
		final Vector screen21Header;		
		GameController.pages[20] = GameController.createEmpty();		
		GameController.addNode(screen20Content = GameController.createGroup(), GameController.buyPageId, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[20], screen20Content);
		GameController.addChild(GameController.pages[20], leftSoftkey);
		GameController.addChild(GameController.pages[20], rightSoftkey);

		GameController.pages[21] = GameController.createMenuScene(180, 20, true);		
		// This header node has zero size, so it adds nothing to the group bounds.
		GameController.addNode(screen21Header = GameController.createGroup(), GameController.panelHeaderId, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		GameController.addChild(GameController.pages[21], screen21Header);
		GameController.addChild(GameController.pages[21], leftSoftkey);
		GameController.addChild(GameController.pages[21], rightSoftkey);
		// Set to 3 so each of these rows pairs text leaderboardChoiceId + i with
		// leaderboardChoiceId + 3 + i.
		GameController.itemCount = 3;
		// Each row is added by hand with the same base, so its ids run leaderboardChoiceId + 0 to
		// + 5.
		GameController.addMenuRow(GameController.pages[21], 0, 2, 0, GameController.leaderboardChoiceId);
		GameController.addMenuRow(GameController.pages[21], 1, 2, 1, GameController.leaderboardChoiceId);
		GameController.addMenuRow(GameController.pages[21], 2, 2, 2, GameController.leaderboardChoiceId);
	}
	
	/**
	 * Requests the raw bytes of all the menu texts and images that the pages decode later on
	 * demand. onEvent calls it again after a language change so the new variant slots get loaded;
	 * any failure is swallowed.
	 */
	public static final void initOptionalData() {
		try {
			GameController.setFlags(
				new int[]{141, 142, 143, 144, 145, 146, 147, 164, 165, 166, 167, 168, 169, 170, 171, 182, 
						183, 185, 186, 184, 187, 181, 173, 174, 
						175, 176, 177, 178, 179, 180, 195, 194, 239, 240, 200, 198, 199, 188, 189, 190, 
						193, 191, 191, 192, 
						241, 242,				
						14, 15, 16, 17, 18, 19, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216,
						217, 218, 219, 220, 5, 6, 7, 8, 9, 10,
						222, 221, 
						234,
						200,
						231, 
						259, 160, 159, 158, 162, 161, 163, 157, 231, 238, 265, 266, 267, 256, 258}, 1);
			// Runs only when setFlags returned without throwing.
			GameController.applyRequests();
		} catch (Exception ex) {}		
	}
	
	// Adds a row with two cells: cell 1 shows text textBase + textIndex, cell 0 text textBase + itemCount + textIndex
	public static final void addMenuRow(final Vector menu, final int rowId, final int columns, final int textIndex, final int textBase) {
		// The row group stays empty; the two cells become the button's animation frames, with
		// frame 1 shown once the row is focused.
		final Vector row = GameController.createGroup();
		final Vector[] cells = new Vector[2];
		for (int i = cells.length; --i >= 0; ) {
			final Vector cell = GameController.createGroup();
			if (i == 1) {
				GameController.addNode(cell, textBase + textIndex, 120, 0, 200, 20, Graphics.HCENTER | Graphics.VCENTER);
			}
			else {
				GameController.addNode(cell, textBase + GameController.itemCount + textIndex, 120, 0, 200, 20, Graphics.HCENTER | Graphics.VCENTER);
			}
			cells[i] = cell;
		}
		// rowId becomes the button id, which selection, visibility and the events all use; the
		// button starts visible, a control and animated.
		GameController.addChild(menu, GameController.createButton(rowId, row, cells));
	}

	/**
	 * Linear scan of softkeyLayout; returns false when the array is empty.
	 */
	public static final boolean isAllowed(final int value) {
		for(int i = 0; i < GameController.softkeyLayout.length; i++) {
			if(value == GameController.softkeyLayout[i]) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Draws the row background image 4 centred in the row and image 2 over it when selected, then
	 * the text stored under textBase + index. drawCustom passes the row base for list rows and 173
	 * for game type rows.
	 */
	public static final void drawRow(final Graphics graphics, final int index, final int x, final int y, final int width, final int height, final boolean selected, final int textBase, final boolean highlighted) {
		final int itemId = textBase + index;

		GameController.whiteFont.measure(GameController.getString(itemId));
		
		final int textHeight = GameController.whiteFont.height;		
		final int anchor = 0;
		
		// The shift binds after the subtraction, so the image is centred vertically in the row.
		graphics.drawImage(GameController.getImage(4), x + (width >> 1) - (GameController.getImage(4).getWidth() >> 1), y + (height - GameController.getImage(4).getHeight() >> 1), anchor);
		
		if(selected) {			
			graphics.drawImage(GameController.getImage(2), x + (width >> 1) - (GameController.getImage(2).getWidth() >> 1), y + (height - GameController.getImage(2).getHeight() >> 1), anchor);
		}
		
		// The text is centred vertically: a 20-pixel row with an 18-pixel font leaves 1 pixel
		// above.
		final int textOffsetY = height - textHeight >> 1;
		switch (textBase) {
			// Rows based at text 173 show a label on the left and its value on the right
			case 173: {
				int newX = width;
				// The value text comes from text 179 for rows 0 and 3 and from text 180 for the
				// rest.
				int itemOff = index == 0 || index == 3 ? 6 : 7;
				
				if (selected) {
					// The label starts at x and the value ends at x + width.
					GameController.whiteFont.drawString(graphics, GameController.getString(itemId), x, y + textOffsetY, Graphics.LEFT);
					GameController.whiteFont.drawString(graphics, GameController.getString(textBase + itemOff), x + newX, y + textOffsetY, Graphics.RIGHT);
					
					return;
				}
				
				GameController.greyFont.drawString(graphics, GameController.getString(itemId), x, y + textOffsetY, Graphics.LEFT);
				GameController.greyFont.drawString(graphics, GameController.getString(textBase + itemOff), x + newX, y + textOffsetY, Graphics.RIGHT);
				
				return;
			}
			// Other rows are centred at x = 120 no matter what x was passed in, which is the middle
			// of a 240-pixel width.
			default: {
				if (selected) {
					 
					// Selected rows use redFont when highlighted and whiteFont otherwise;
					// unselected rows use darkRedFont or greyFont in the same way.
					if(highlighted) {
						GameController.redFont.drawString(graphics, GameController.getString(itemId), 120, y + textOffsetY, Graphics.HCENTER);
					} else {
						GameController.whiteFont.drawString(graphics, GameController.getString(itemId), 120, y + textOffsetY, Graphics.HCENTER);
					}	
					
					return;
				}
				if(highlighted) {
					GameController.darkRedFont.drawString(graphics, GameController.getString(itemId), 120, y + textOffsetY, Graphics.HCENTER);
				} else {				
					GameController.greyFont.drawString(graphics, GameController.getString(itemId), 120, y + textOffsetY, Graphics.HCENTER);
				}
			}
		}
	}

	public static boolean achievementsAfterGame;
	public static int leaderboardCategory;
	public static int leaderboardMode;
	public static boolean endless;
	public static boolean needsName;
	public static boolean gotHiscore;
	public static boolean onlineRequestDone;
	public static int onlineTask;
	public static int messageIndex;
	public static boolean gameInProgress;
	public static boolean isBonusActive;
	public static long elapsedMs;
	public static int flashX;
	public static int loadingTask;
	public static Image bgImage;
	public static Sprite digitSprite;
	public static int pageStart;
	public static Sprite iconSprite;
	public static Sprite selectorSprite;
	public static byte endState;
	public static long frameStart;
	public static boolean fromPauseMenu;
	public static boolean drawAlt;
	public static boolean isEating;
	public static Vector pending;
	public static boolean busy;
	public static int transitionCounter;

	// Dispatches a page event: 0 = item chosen, 2 = confirm, 3 = back, 5 = text page shown.
	public static final void onEvent(int event, Vector page, int item) throws Exception {
		// Event 5 arrives once paintTransition finishes switching to a static page. On the loading
		// page it starts the worker with loadingTask, which is 0 after the splash and 1 after a
		// game type was picked.
		if (event == 5 && page == pages[7]) {
			startThread(loadingTask);
		}
		// Event 2 is the confirm that handleKey sends on static pages for FIRE or key code -6.
		if (event == 2) {

			if (page == pages[20]) {
				requestedState = 5;
				isEating = true;
			}
			if (page == pages[15]) {
				// Only a name with non-blank content is accepted; getText already drops the
				// surrounding spaces.
				if (nameInput.getText().trim().length() > 0) {
					// The untrimmed text is stored, so surrounding spaces are kept in the saved
					// name.
					playerName = nameInput.getText();
					nameInput.clearText();
					// nameChanged is raised only when a name is entered while needsName is clear,
					// that is when an existing name is changed.
					if (!needsName)
						nameChanged = true;
					saveData();
					needsName = false;
					setScene(pages[14]);
				} else {
					nameInput.clearText();
					if (playerName == null) {
						nameInput.setText("");
					} else
						nameInput.setText(playerName);
				}
			}

			if (page == pages[5]) {
				// messageIndex tells which question this confirm page asks: pages[21] sets 0 (go
				// online) and pages[3] sets 5 (reset records).
				switch (messageIndex) {
				case 0:
					onlineRequestDone = false;
					// onlineRequestDone is cleared before the App thread starts, so pages[16]
					// shows no ranking until App.run has finished.
					new Thread(app).start();
					setScene(pages[16]);
					gotHiscore = false;
					break;

				case 1:
				case 2:
					setScene(pages[14]);
					break;

				case 5:
					resetProgress();
					setScene(pages[3]);
					break;
				case 8:
				case 9:
					setScene(pages[21]);
					break;
				}
			}
			if (page == pages[18]) {
				// Cycles hiscoreGameType through 0..5; at 5 it wraps to 0. Resetting frameStart restarts
				// the 3 s auto-advance in tick.
				hiscoreGameType = hiscoreGameType < 5 ? (++hiscoreGameType) : 0;
				frameStart = System.currentTimeMillis();
			}

		}

		// Event 0 comes from handleMenuKey when FIRE is pressed on a button.
		if (event == 0) {

			if (page != pages[10])
				fromPauseMenu = false;
			if (page == pages[21]) {
				pageStart = 0;
				onlineTask = 0;

				switch (item) {

				case 0:
					// Copies leaderboardCategory into hiscoreGameType for the values 0..5. Any other value
					// leaves hiscoreGameType unchanged.
					switch (leaderboardCategory) {
					case 0:
						hiscoreGameType = 0;
						break;
					case 1:
						hiscoreGameType = 1;
						break;
					case 2:
						hiscoreGameType = 2;
						break;
					case 3:
						hiscoreGameType = 3;
						break;
					case 4:
						hiscoreGameType = 4;
						break;
					case 5:
						hiscoreGameType = 5;
						break;
					}
					frameStart = 0;
					setScene(pages[18]);
					break;
				case 1:
					responseStatus = HttpConnection.HTTP_OK;
					errorCode = -1;
					messageIndex = 0;
					endless = true;
					// Without gotHiscore, the confirm is replayed directly as an event on pages[5].
					// With messageIndex 0 that starts the online request and goes to pages[16].
					// This recurses only one level.
					if (gotHiscore)
						setScene(pages[5]);
					else
						onEvent(2, pages[5], 0);
					
					break;
				case 2:
					responseStatus = HttpConnection.HTTP_OK;
					errorCode = -1;
					messageIndex = 0;
					endless = false;
					if (gotHiscore)
						setScene(pages[5]);
					else
						onEvent(2, pages[5], 0);
					
					break;
				}
			}
			if (page == pages[0]) {

				// Only choices 0..6 select a language and reload the texts. selectedLanguage is
				// assigned after the branch, so the branch tests the previous selection: the first
				// pick goes to pages[1], later picks go to pages[3].
				if (item > -1 && item < 7) {
					// Dimension 0 is the language, so every static resource switches to its
					// variant for this index; initOptionalData then loads the new variants' raw
					// texts.
					setDimension(0, item);
					initOptionalData();
				}

				if (selectedLanguage != -1) {
					setScene(pages[3]);
				} else {
					setScene(pages[1]);
				}
				selectedLanguage = item;
			}
			// optionEnabled is true only for choices made on the game type page and false after
			// any other choice.
			setEnabled(page == pages[4]);
			if (page == pages[1]) {
				// Every choice on the sound setup page saves the settings; only row 2 moves on, to
				// the title page with a fade.
				saveData();
				switch (item) {
				case 2:
					setScene(pages[9], 1);
					break;
				}
			}
			if (page == pages[6]) {

				switch (item) {

				case 0:
					if (gameInProgress)
						setScene(pages[13]);
					else
						setScene(pages[2]);
					break;
				case 1:
					if (gameInProgress)
						gameScreen.release();
					quitApp();
					break;

				}
			}

			if (page == pages[10]) {
				switch (item) {

				case 0:
					// Help rows 0 to 5 load texts 225 to 230, with the special cases handled in
					// loadTextPage.
					loadTextPage(0);
					setScene(pages[11]);
					break;
				case 1:
					loadTextPage(1);
					setScene(pages[11]);
					break;
				case 2:
					loadTextPage(2);
					setScene(pages[11]);
					break;
				case 3:
					loadTextPage(3);
					setScene(pages[11]);
					break;
				case 4:
					loadTextPage(4);
					setScene(pages[11]);
					break;
				case 5:
					loadTextPage(5);
					setScene(pages[11]);
					break;

				}
			}
			if (page == pages[2]) {

				switch (item) {

				case 0:
					setScene(pages[4], 4);
					break;
				case 1:
					achievementsAfterGame = false;
					setScene(pages[17], 4);
					break;

				case 2:
					menuManager.show(0,null);
					break;

				case 3:
					// A player without a name is sent to name entry before the records page.
					if (needsName)
						setScene(pages[15], 4);
					else
						setScene(pages[14], 4);
					break;
				case 4:
					setScene(pages[3], 4);
					break;

				case 5:
					setScene(pages[10], 4);
					break;

				case 6:
					
					setScene(pages[20], 4);

					break;
				case 7:
					setScene(pages[6], 4);

					// Clearing gameInProgress makes a later back or cancel on the quit page return
					// to the main menu.
					gameInProgress = false;
					break;

				}

			}
			if (page == pages[14]) {

				switch (item) {
				case 0:
					nameInput.clearText();

					if (playerName == null) {
						nameInput.setText("");
					} else
						nameInput.setText(playerName);
					setScene(pages[15]);
					break;

				case 1:
					// Cases 1..7 differ in the game type and mode they store; cases 2..7 also
					// reset responseStatus and errorCode. Each then goes to pages[18] unless
					// onlineEnabled is set, in which case it goes straight to pages[21].
					hiscoreGameType = 0;
					frameStart = 0;
					leaderboardCategory = 0;
					leaderboardMode = 0;
					endState = 0;
					if (onlineEnabled == false) {
						setScene(pages[18]);

					} else
						setScene(pages[21]);
					break;

				case 2:
					hiscoreGameType = 0;
					frameStart = 0;
					responseStatus = HttpConnection.HTTP_OK;
					errorCode = -1;
					leaderboardCategory = 0;
					leaderboardMode = 1;
					endState = 1;

					if (onlineEnabled == false) {
						setScene(pages[18]);

					} else
						setScene(pages[21]);
					break;

				case 3:
					hiscoreGameType = 1;
					frameStart = 0;
					responseStatus = HttpConnection.HTTP_OK;
					errorCode = -1;
					leaderboardCategory = 1;
					leaderboardMode = 0;
					endState = 2;
					if (onlineEnabled == false) {
						setScene(pages[18]);
					} else
						setScene(pages[21]);
					break;

				case 4:
					hiscoreGameType = 2;
					frameStart = 0;
					responseStatus = HttpConnection.HTTP_OK;
					errorCode = -1;
					leaderboardCategory = 2;
					leaderboardMode = 0;
					endState = 3;
					if (onlineEnabled == false) {
						setScene(pages[18]);
					} else
						setScene(pages[21]);

					break;

				case 5:
					hiscoreGameType = 3;
					frameStart = 0;
					responseStatus = HttpConnection.HTTP_OK;
					errorCode = -1;
					leaderboardCategory = 3;
					leaderboardMode = 0;
					endState = 4;
					if (onlineEnabled == false) {
						setScene(pages[18]);

					} else
						setScene(pages[21]);
					break;

				case 6:
					hiscoreGameType = 4;
					frameStart = 0;
					responseStatus = HttpConnection.HTTP_OK;
					errorCode = -1;
					leaderboardCategory = 4;
					leaderboardMode = 0;
					endState = 5;
					if (onlineEnabled == false) {
						setScene(pages[18]);

					} else
						setScene(pages[21]);
					break;
				case 7:
					hiscoreGameType = 5;
					frameStart = 0;
					responseStatus = HttpConnection.HTTP_OK;
					errorCode = -1;
					leaderboardCategory = 5;
					leaderboardMode = 0;
					endState = 6;
					if (onlineEnabled == false) {
						setScene(pages[18]);
					} else
						setScene(pages[21]);
					break;

				}
			}
			if (page == pages[4]) {

				switch (item) {

				case 0:
					// Each case loads one level preset into the canvas. Cases 1..5 are reachable
					// only when hasHiscore is false; otherwise they divert to pages[20]. The
					// presets differ in coloredBackground, highlightMode, baseHue, hueStep, level
					// and levelData[0].
					currentScreen.coloredBackground = true;
					currentScreen.highlightMode = false;
					currentScreen.baseHue = 231;
					currentScreen.hueStep = 5;
					currentScreen.level = 0;
					currentScreen.levelData[0] = 63;
					currentScreen.levelData[1] = 1000;
					currentScreen.levelData[2] = 2000;
					currentScreen.levelData[3] = 3000;
					currentScreen.levelData[4] = 6000;
					// loadingTask is set after setScene but before the loading page's event 5,
					// which fires only when the transition ends in a later frame.
					setScene(pages[7]);
					loadingTask = 1;
					break;
				case 1:
					if (hasHiscore) {
						setScene(pages[20], 4);
					} else {
						currentScreen.coloredBackground = true;
						currentScreen.highlightMode = false;
						currentScreen.baseHue = 117;
						currentScreen.hueStep = 10;
						currentScreen.level = 1;
						currentScreen.levelData[0] = 75;
						currentScreen.levelData[1] = 1000;
						currentScreen.levelData[2] = 2000;
						currentScreen.levelData[3] = 3000;
						currentScreen.levelData[4] = 6000;
						setScene(pages[7]);
						loadingTask = 1;
					}
					break;
				case 2:
					if (hasHiscore) {
						setScene(pages[20], 4);
					} else {
						currentScreen.coloredBackground = false;
						currentScreen.highlightMode = false;
						currentScreen.baseHue = 240;
						currentScreen.hueStep = 10;
						currentScreen.level = 2;
						currentScreen.levelData[0] = 63;
						currentScreen.levelData[1] = 1000;
						currentScreen.levelData[2] = 2000;
						currentScreen.levelData[3] = 3000;
						currentScreen.levelData[4] = 6000;
						setScene(pages[7]);
						loadingTask = 1;
					}
					break;
				case 3:
					if (hasHiscore) {
						setScene(pages[20], 4);
					} else {
						currentScreen.coloredBackground = true;
						currentScreen.highlightMode = false;
						currentScreen.baseHue = 281;
						currentScreen.hueStep = 5;
						currentScreen.level = 3;
						currentScreen.levelData[0] = 96;
						currentScreen.levelData[1] = 1000;
						currentScreen.levelData[2] = 2000;
						currentScreen.levelData[3] = 3000;
						currentScreen.levelData[4] = 6000;
						setScene(pages[7]);
						loadingTask = 1;
					}
					break;
				case 4:
					if (hasHiscore) {
						setScene(pages[20], 4);
					} else {
						currentScreen.coloredBackground = true;
						currentScreen.highlightMode = true;
						currentScreen.baseHue = 240;
						currentScreen.hueStep = 10;
						currentScreen.level = 4;
						currentScreen.levelData[0] = 75;
						currentScreen.levelData[1] = 1000;
						currentScreen.levelData[2] = 2000;
						currentScreen.levelData[3] = 3000;
						currentScreen.levelData[4] = 6000;
						setScene(pages[7]);
						loadingTask = 1;
					}
					break;
				case 5:
					if (hasHiscore) {
						setScene(pages[20], 4);
					} else {
						currentScreen.coloredBackground = true;
						currentScreen.highlightMode = false;
						currentScreen.baseHue = 24;
						currentScreen.hueStep = 10;
						currentScreen.level = 5;
						currentScreen.levelData[0] = 75;
						currentScreen.levelData[1] = 1000;
						currentScreen.levelData[2] = 2000;
						currentScreen.levelData[3] = 3000;
						currentScreen.levelData[4] = 6000;
						setScene(pages[7]);
						loadingTask = 1;
					}
					break;

				}
			}
			if (page == pages[13]) {
				// fromPauseMenu marks that the player came from pages[13]. Back actions on pages[10]
				// and pages[3] then return to pages[13] instead of pages[2]. Any event not from
				// pages[10] clears it.
				fromPauseMenu = true;

				switch (item) {
				case 0:
					// Drops message texts 4, 6 and 9, which pages[6] and pages[19] wrap again when
					// shown.
					messageLines[4] = null;
					messageLines[6] = null;
					messageLines[9] = null;
					saveData();
					if (gameScreen != null) {
						gameScreen.captureNext = false;
						gameScreen.justCaptured = true;
					}
					// requestedState 3 is the state pauseGame treats as a game being shown.
					requestedState = 3;
					break;
				case 1:
					saveData();
					messageIndex = 9;
					setScene(pages[19], 0);
					break;
				case 4:
					messageIndex = 4;
					setScene(pages[19], 0);
					break;
				case 5:
					messageIndex = 6;
					setScene(pages[19], 0);
					break;
				}
			}
			if (page == pages[19]) {
				switch (item) {
				case 0:
					setScene(pages[13], 0);
					break;
				case 1:
					// messageIndex here was set by the pages[13] choice: 4 leaves to the menu, 6
					// quits the app, and 9 restarts the level.
					if (messageIndex == 4) {

						setScene(pages[2], 4);
						// The switch happens before gameScreen.release(); gameScreen must not be
						// null here.
						gameScreen.release();
					} else if (messageIndex == 6) {
						quitApp();
					} else if (messageIndex == 9) {

						if (gameScreen != null)
							gameScreen.resetGame();

						requestedState = 3;

					}
					break;
				}
			}

			if (page == pages[3]) {
				switch (item) {
				case 3:
					setScene(pages[0]);
					break;
				case 4:
					messageIndex = 5;
					setScene(pages[5]);
					break;
				}

			}

		}

		// Event 3 is back, which handleKey sends for key codes -7 and -11.
		if (event == 3) {
			if (page == pages[20]) {
				requestedState = 5;
				isEating = false;
			}
			if (page == pages[6]) {

				if (gameInProgress)
					setScene(pages[13]);
				else
					setScene(pages[2]);
			}
			if (page == pages[2])

			{
				setScene(pages[6], 4);

			}
			if (page == pages[4])

			{
				setScene(pages[2]);
			}

			if (page == pages[10]) {
				// Releases the help images and texts and clears pageLines, so loadTextPage
				// requests the texts again next time.
				unloadTextPage();

				if (fromPauseMenu)
					setScene(pages[13]);
				else
					setScene(pages[2]);
			}

			if (page == pages[11]) {
				setScene(pages[10]);

			}
			if (page == pages[3]) {
				// Drops the wrapped reset question; layoutScreen wraps it again when the options
				// page is shown next.
				messageLines[5] = null;
				saveData();

				if (fromPauseMenu)
					setScene(pages[13]);
				else
					setScene(pages[2]);
			}
			// Back from the language list is ignored until a language has been chosen once.
			if (page == pages[0]) {

				if (selectedLanguage != -1)

					setScene(pages[3]);
			}
			if (page == pages[17]) {

				try {
					// Ids 243..255 and image 1 are marked for release. Any failure here or in
					// applyRequests is swallowed so the back navigation still happens.
					markFlags(new int[]{243, 244, 245, 246, 247, 248, 249,
							250, 251, 252, 253, 254, 255}, 1);

					markFlag(1, 2);
					applyRequests();
				} catch (Exception ex) {
				}

				// Clearing both sprites makes layoutScreen rebuild them the next time the
				// achievements page opens, since it builds them only when both are null.
				iconSprite = null;
				selectorSprite = null;
				// achievementsAfterGame is set by exitToMenu and cleared when pages[17] is opened from pages[2].
				// It decides whether back returns to the game-type list or the main menu.
				if (achievementsAfterGame) {

					setScene(pages[4], 4);

				} else {
					setScene(pages[2], 4);

				}
				drawAlt = false;
			}
			if (page == pages[14])

			{
				drawAlt = false;
				setScene(pages[2]);
			}

			if (page == pages[21])

			{

				setScene(pages[14]);
			}

			if (page == pages[16])

			{

				setScene(pages[21]);
			}
			if (page == pages[5]) {

				switch (messageIndex) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					setScene(pages[21]);
					break;

				case 5:

					setScene(pages[3]);
					break;

				case 8:
				case 9:
					setScene(pages[21]);
					break;
				}
			}

			if (page == pages[18])

			{
				// layoutScreen creates a new digit sprite each time the hiscore page is laid out.
				digitSprite = null;

				if (onlineEnabled == false)
					setScene(pages[14]);
				else
					setScene(pages[21]);
			}
			if (page == pages[15])

			{

				nameInput.clearText();
				nameInput.setText("");

				try {
					// Image 1 is released only while a name is still required, and only if it is
					// loaded.
					if (needsName && hasObject(1)) {
						markFlag(1, 2);
						applyRequests();
					}
				} catch (Exception ex) {
				}

				if (needsName)
					setScene(pages[2]);
				else
					setScene(pages[14]);
			}

		}

	}

	/**
	 * Resets the pause menu's focus to row 0 and shows it with an immediate switch; busy is
	 * cleared last, so drawAnimated resumes drawing lists only after the switch is set up.
	 */
	public static final void showPauseMenu(boolean flag) { pending = null; setSelectedControl(pages[13],0); setScene(pages[13],0); busy = false; }

	/**
	 * The player is stopped before saving. achievementsAfterGame makes the later back from pages[17] land on
	 * pages[4]. busy is cleared last, after the switch.
	 */
	public static final void exitToMenu(boolean flag) { if (gameScreen != null) { gameScreen = null; } achievementsAfterGame = true; stopPlayer(); saveData(); pending = null; setScene(pages[17], 4); busy = false; }

	/**
	 * Drops the game screen and shows the main menu at once; the buy page image 116, if loaded, is
	 * released and any failure is ignored.
	 */
	public static final void returnToTitle(boolean flag) { if (gameScreen != null) { gameScreen = null; } pending = null; setScene(pages[2],0); busy = false; if (hasObject(116)) { markFlag(116, 2); try { applyRequests(); } catch (Exception ex) { } } }

    /**
     * Runs once per frame from paintTransition after a switch completes. It drives the 3 s timers:
     * the flash start after elapsedMs, the splash and title dwell, the hiscore page's game type
     * cycle, and the name input timeout.
     */
    public static final void tick(Vector target) throws Exception {
        if (pages == null) return;
        if (!isBonusActive && System.currentTimeMillis() - elapsedMs > 3000L) {
            isBonusActive = true;
            // flashX starts one image width left of the screen, so the flash enters from off
            // screen.
            flashX = -getImage(63).getWidth();
        }
        if (target == pages[8]) {
            // splash and title share dwellStart; it resets to 0 only when the switch fires.
            if (dwellStart == 0L) {
                dwellStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - dwellStart > 3000L) {
                hasNoBackdrop = true;
                loadingTask = 0;
                setScene(pages[7], 0);
                dwellStart = 0L;
            }
        }
        if (target == pages[9]) {
            if (dwellStart == 0L) {
                dwellStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - dwellStart > 3000L) {
                setScene(pages[2], 4);
                dwellStart = 0L;
            }
        }
        if (target == pages[18]) {
            if (frameStart == 0L) {
                frameStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - frameStart > 3000L) {
                // Steps to the next game type every 3 s, wrapping from 5 to 0.
                hiscoreGameType = (hiscoreGameType < 5) ? (++hiscoreGameType) : 0;
                frameStart = System.currentTimeMillis();
            }
        }
        if (target == pages[15]) {
            nameInput.checkTimeout();
        }
    }

	public static final void drawFrameTransition(Graphics graphics) {
		// Background image 0, or image 1 when drawAlt is set, the same choice drawCustom makes.
		if (!drawAlt)
			graphics.drawImage(getImage(0), 0, 0, 0);
		else
			graphics.drawImage(getImage(1), 0, 0, 0);

		int i = 0;
		int width = 0;
		// The title images are drawn only when both are loaded.
		if (hasObject(61) && hasObject(62)) {
			graphics.drawImage(getImage(62),
					240 - getImage(62).getWidth() >> 1, 10, 0);
			graphics.drawImage(getImage(61),
					240 - getImage(61).getWidth() >> 1, 10, 0);

		}

		// Four gauge phases keyed on transitionCounter. For example, with transitionSteps 40:
		// steps 35..40 use the first branch, 21..34 the second, 6..19 the third, and below 6 the
		// last. Step 20 draws nothing because both middle tests are strict, which also keeps the
		// divisors from reaching zero.
		if (transitionCounter > transitionSteps - 6) {

			drawFrame(graphics, 200 - (transitionCounter - (transitionSteps - 6)) * 5,
					(transitionCounter - (transitionSteps - 6)) * 10, i, width);
		} else if (transitionCounter <= transitionSteps - 6 && transitionCounter > transitionSteps >> 1) {
			i = getImage(8).getHeight();

			// For transitionSteps 40, width runs from 120 at step 21 down to 8 at step 34.
			width = 120 / ((transitionCounter - (transitionSteps >> 1)));
			drawFrame(graphics, 195, i, width, width);
		} else if (transitionCounter >= 6 && transitionCounter < transitionSteps >> 1) {
			i = getImage(8).getHeight();

			// For transitionSteps 40, width is 120 / (20 - transitionCounter): 8 at step 6, 120 at
			// step 19.
			width = 120 / ((transitionSteps >> 1) - transitionCounter);
			drawFrame(graphics, 195, i, width, width);
		} else if (transitionCounter < 6) {
			drawFrame(graphics, 200 - (6 - transitionCounter) * 5,
					(6 - transitionCounter) * 10, i, width);
		}
	}

    public static String enteredText;
    public static int selectedItem;
    public static boolean optionEnabled;
    public static int heldKeyCode;
    public static int sliderMax;
    public static boolean featureAvailable;
    public static Vector pageLines;
    public static int pageHeight;
    public static int pageScroll;
    public static int panelTop;
    public static int panelHeight;
    public static int offsetX;
    public static int offsetY;
    public static int sliderValue;
    public static int sliderStep;
    public static byte gridSelection;
    public static boolean layoutLocked;
    public static boolean extraResourcesLoaded;
    public static Vector currentScene;
    public static Vector pendingScene;
    public static int sceneType;
    public static int backAction;
    public static boolean transitionActive;
    public static Image transitionImage;
    public static Graphics transitionGraphics;
    public static int[] fadeMask;
    public static int loadMode;

    // Loads what the next screen needs and sets the position and height of its panel.
    public static final void layoutScreen() {
        // selectedControl stays -1 until loadScene restores the page's stored focus.
        selectedControl = -1;
        heldKeyCode = 16777215;
        if (pendingScene == pages[20]) {
            resetScreenState();
            // The buy page image 116 is loaded once and kept until returnToTitle releases it.
            if (!hasObject(116)) {
                setResourceFlags(116, 2);
                try {
                    applyRequests();
                } catch (Exception e) {}
            }
            // Block 10 is what pages[5] sizes its panel from, so messageIndex must point here
            // before that screen is laid out.
            messageIndex = 10;
            if (isEating) {
                messageLines[10] = wrapText(whiteFont,
                        new StringBuffer().append(getString(266)).append('\n').append("#separator#").append('\n')
                        .append(getString(267)).toString(), 220);
            } else {
                messageLines[10] = wrapText(whiteFont, getString(238), 220);
            }
            isEating = false;
        }
        if (pendingScene == pages[21]) {
            panelTop = 170;
            // The panel is one 20-pixel row per visible button, so three rows give 60.
            panelHeight = countVisibleButtons(pages[21]) * 20;
        }
        if (pendingScene == pages[1]) {
            // The splash images are no longer needed by the sound setup page, so they are released
            // if still loaded.
            if (hasObject(64)) {
                try {
                    markFlag(64, 2);
                    markFlag(65, 2);
                    applyRequests();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            messageLines[8] = wrapText(whiteFont, getString(157), 220);
            panelTop = 170;
            panelHeight = countVisibleButtons(pages[1]) * 20;
        }
        if (pendingScene == pages[2]) {
            if (hasObject(66)) {
                try {
                    markFlag(66, 2);
                    applyRequests();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            panelTop = 110;
            panelHeight = countVisibleButtons(pages[2]) * 20;
        }
        if (pendingScene == pages[0]) {
            // Ten pixels above the first language row; with seven languages that is 130.
            panelTop = languageMenuTop - 10;
            panelHeight = countVisibleButtons(pages[0]) * 20;
        }
        if (pendingScene == pages[3]) {
            try {
                // Text 264 is freed straight after wrapping. Only the wrapped lines in
                // messageLines[5] are kept.
                setFlags(new int[]{264}, 1);
                applyRequests();
                messageLines[5] = wrapText(whiteFont, getString(264), 220);
                markFlags(new int[]{264}, 1);
                applyRequests();
            } catch (Exception e) {}
            setButtonVisible(pages[3], 2, !layoutLocked);
            selectFirstVisibleButton(pages[3]);
            panelTop = 150;
            panelHeight = countVisibleButtons(pages[3]) * 20;
        }
        if (pendingScene == pages[4]) {
            panelTop = 130;
            panelHeight = countVisibleButtons(pages[4]) * 20;
        }
        if (pendingScene == pages[6]) {
            messageLines[4] = wrapText(whiteFont, getString(234), 220);
            messageLines[6] = wrapText(whiteFont, getString(200), 220);
            messageLines[9] = wrapText(whiteFont, getString(265), 220);
            panelTop = 170;
            panelHeight = countVisibleButtons(pages[6]) * 20;
        }
        if (pendingScene == pages[14]) {
            // extraResourcesLoaded is set before loading, so it stays set even when loading fails.
            extraResourcesLoaded = true;
            try {
                // The raw texts are loaded, wrapped into messageLines 0, 1, 2, 3, 7, 8 and 9, then
                // released, so only the wrapped lines stay; image 1 is decoded if missing.
                setFlags(new int[]{223, 224, 262, 263, 231, 260, 261}, 1);
                if (!hasObject(1)) {
                    setResourceFlags(1, 2);
                }
                applyRequests();
                messageLines[0] = wrapText(whiteFont, getString(223), 220);
                messageLines[1] = wrapText(whiteFont, getString(224), 220);
                messageLines[2] = wrapText(whiteFont, getString(262), 220);
                messageLines[3] = wrapText(whiteFont, getString(263), 220);
                messageLines[7] = wrapText(whiteFont, getString(231), 220);
                messageLines[8] = wrapText(whiteFont, getString(260), 220);
                messageLines[9] = wrapText(whiteFont, getString(261), 220);
                markFlags(new int[]{223, 224, 262, 263, 231, 260, 261}, 1);
                applyRequests();
            } catch (Exception e) {}
            panelTop = 110;
            panelHeight = countVisibleButtons(pages[14]) * 20;
        }
        if (pendingScene == pages[10]) {
            panelTop = 130;
            panelHeight = countVisibleButtons(pages[10]) * 20;
        }
        if (pendingScene == pages[15]) {
            try {
                if (!hasObject(1)) {
                    setResourceFlags(1, 2);
                }
                applyRequests();
            } catch (Exception e) {}
            // A name already in the input gets a taller panel starting higher up.
            if (enteredText != null && !enteredText.equals("")) {
                panelTop = 100;
                panelHeight = 130;
            } else {
                panelTop = 139;
                panelHeight = 90;
            }
        }
        if (pendingScene == pages[16]) {
            try {
                // Image 1 is requested unconditionally; a request for an already cached object
                // does not decode it again.
                setResourceFlags(1, 2);
                applyRequests();
            } catch (Exception e) {}
            panelTop = 100;
            panelHeight = 160;
        }
        if (pendingScene == pages[17]) {
            if (iconSprite == null && selectorSprite == null) {
                extraResourcesLoaded = true;
                try {
                    setFlags(new int[]{243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255}, 1);
                    setResourceFlags(1, 2);
                    setResourceFlags(12, 2);
                    setResourceFlags(11, 2);
                    applyRequests();
                    iconSprite = new Sprite(getImage(12), 37, 37);
                    selectorSprite = new Sprite(getImage(11), 55, 56);
                    markFlag(12, 2);
                    markFlag(11, 2);
                    applyRequests();
                } catch (Exception e) {}
            }
            panelTop = 90;
            panelHeight = 170;
        }
        if (pendingScene == pages[18]) {
            try {
                setResourceFlags(57, 2);
                applyRequests();
                // Sprite frames are 8 x 13 pixels, and the released image stays alive through the
                // sprite.
                digitSprite = new Sprite(getImage(57), 8, 13);
                markFlag(57, 2);
                applyRequests();
            } catch (Exception e) {}
            panelTop = 135;
            panelHeight = 80;
        }
        if (pendingScene == pages[13]) {
            // layoutSetting 0 and the other layout place the same panel at different heights.
            if (layoutSetting == 0) {
                panelTop = 130;
                panelHeight = countVisibleButtons(pages[13]) * 20;
            } else {
                panelTop = 70;
                panelHeight = countVisibleButtons(pages[13]) * 20;
            }
        }
        if (pendingScene == pages[19]) {
            messageLines[4] = wrapText(whiteFont, getString(234), 220);
            messageLines[6] = wrapText(whiteFont, getString(200), 220);
            messageLines[9] = wrapText(whiteFont, getString(265), 220);
            if (layoutSetting == 0) {
                panelTop = 170;
                panelHeight = countVisibleButtons(pages[19]) * 20;
            } else {
                panelTop = 110;
                panelHeight = countVisibleButtons(pages[19]) * 20;
            }
        }
        if (pendingScene == pages[7]) {
            offsetX = 0;
            offsetY = 0;
        }
        if (pendingScene == pages[5]) {
            // messageLines[messageIndex] must already be filled, or size() fails on null.
            int size = messageLines[messageIndex].size();
            // Centres the lines around y 200, 16 pixels each: 5 lines give a top of 200 - 2 * 16 =
            // 168 and a height of 80.
            panelTop = 200 - (size >> 1) * 16;
            panelHeight = 16 * size;
        }
    }

    // Wraps the text of the given page into lines and sums up its height; "#image:N" lines stand for an image.
    public static final void loadTextPage(int page) {
        // Requests the decoded help images and, on the first call, the raw help texts. It then
        // wraps the chosen page to 220 pixels and adds up its height: 20 per text line plus the
        // image height for each "#image:N" line, using image 116 + N.
        try {
            setFlags(new int[]{117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 126, 127, 128, 129, 130, 131, 132, 133,
                    134, 135, 136, 137, 13}, 2);
            // pageLines is null only before the first help page or after unloadTextPage, so the
            // texts are requested once per visit.
            if (pageLines == null) {
                setFlags(new int[]{225, 226, 227, 230, 228, 229, 272}, 1);
            }
            applyRequests();
            if (page == 5) {
                // Page 5 replaces the "#MIDlet-Version#" token with "v" plus appVersion. If the
                // token is missing, indexOf returns -1, substring throws, and the page is left
                // unchanged.
                String template = getString(225 + page);
                String text = new StringBuffer().append(template.substring(0, template.indexOf("#MIDlet-Version#"))).append("v")
                        .append(appVersion).append(template.substring(template.indexOf("#MIDlet-Version#") + "#MIDlet-Version#".length()))
                        .toString();
                pageLines = wrapText(whiteFont, text, 220);
            } else if (!onlineEnabled && page == 1) {
                pageLines = wrapText(whiteFont, getString(272), 220);
            } else {
                pageLines = wrapText(whiteFont, getString(225 + page), 220);
            }
            // A new page always starts scrolled to the top.
            pageScroll = 0;
            pageHeight = 0;
            for (int index = 0; index < pageLines.size(); index++) {
                if (pageLines.elementAt(index).toString().startsWith("#image:")) {
                    int imageIndex = Integer.parseInt(pageLines.elementAt(index).toString().substring(7)) - 1;
                    pageHeight += getImage(imageIndex + 117).getHeight();
                } else {
                    pageHeight += 20;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void unloadTextPage() {
        try {
            markFlags(new int[]{117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 126, 127, 128, 129, 130, 131, 132,
                    133, 134, 135, 136, 137, 13}, 2);
            markFlags(new int[]{225, 226, 227, 230, 272}, 1);
            pageLines = null;
            applyRequests();
        } catch (Exception e) {
        }
    }

    // Draws the panel border from corner and edge images.
    public static final void drawFrame(Graphics graphics, int top, int height, int leftInset, int rightInset) {
        int frameTop = top - getImage(8).getHeight();
        int frameHeight = height + getImage(8).getHeight();
        graphics.drawImage(getImage(8), leftInset, frameTop, 0);
        graphics.drawImage(getImage(10), 240 - rightInset - getImage(10).getWidth(), frameTop, 0);
        int startX = getImage(8).getWidth() + leftInset;
        int endX = 240 - getImage(10).getWidth() - rightInset;
        int frameBottom = frameTop + frameHeight;
        for (int x = startX; x < endX; x++) {
            graphics.drawImage(getImage(5), x, frameTop, 0);
            graphics.drawImage(getImage(5), x, frameBottom, 0);
        }
        int rightX = 240 - getImage(6).getWidth() - rightInset;
        for (int y = frameTop + getImage(8).getHeight(); y < frameBottom; y++) {
            graphics.drawImage(getImage(6), leftInset, y, 0);
            graphics.drawImage(getImage(6), rightX, y, 0);
        }
        graphics.drawImage(getImage(7), leftInset, frameBottom, 0);
        graphics.drawImage(getImage(9), 240 - getImage(9).getWidth() - rightInset, frameBottom, 0);
    }

    public static final boolean isTextScreen() {
        if (currentScene == pages[11]) {
            return true;
        }
        return false;
    }

    // Hides every menu item whose key does not occur in the given string.
    public static final void filterMenuItems(Vector scene, String enabledKeys) {
        // A null string leaves every language visible; otherwise each row whose code is absent is
        // hidden.
        if (enabledKeys != null) {
            for (int index = 0; index < languages.length; index++) {
                if (enabledKeys.indexOf(languages[index]) == -1) {
                    setButtonVisible(scene, index, false);
                }
            }
        }
    }

    // Captures the current screen and builds the alpha rows used for the fade.
    public static final void prepareTransition() {
        if (loadMode == 1) {
            if (transitionGraphics == null) {
                transitionGraphics = (transitionImage = Image.createImage(240, 320)).getGraphics();
            }
            paintScreen(transitionGraphics);
            if (fadeMask == null) {
                int row = transitionSteps + 1;
                fadeMask = new int[480 * row];
                while (--row >= 0) {
                    int column = 480;
                    while (--column >= 0) {
                        fadeMask[(transitionSteps - row) * 480 + column] = (row + 1) * 255 / (transitionSteps + 1) << 24;
                    }
                }
            }
        }
    }

    /**
     * Advances a pending switch by one frame, or paints the current page when none is pending. For
     * a fade between two pages the counter starts at 2 * steps + 2. The old screen darkens to
     * black, the new page loads at counter == steps, and it brightens until the step passes steps.
     */
    public static final void paintTransition(Graphics graphics) throws Exception {
        // Once idle, the counter reaches 0 and is pushed to -1 on that frame, so event 5 fires
        // only once per arrival.
        if (transitionCounter <= 0 && pendingScene == null) {
            if (transitionCounter == 0) {
                if (sceneType == 1) {
                    onEvent(5, currentScene, -1);
                }
                transitionCounter--;
            }
            tick(currentScene);
            paintScreen(graphics);
            return;
        }
        switch (loadMode) {
            case 0:
                // The immediate type counts down 1 or 2 frames, then loads the page; a switch to
                // another page shows the old one for one more frame.
                if (!(transitionActive = --transitionCounter > 0)) {
                    loadScene();
                }
                paintScreen(graphics);
                break;
            case 1:
                {
                    if (transitionCounter == transitionSteps * 2 + 3 - 1) {
                        prepareTransition();
                    }
                    // The step runs from -steps at the start, through 0 (fully black) at the
                    // midpoint, up to steps + 1; its absolute value picks the mask row.
                    int fadeStep = transitionSteps + 1 - --transitionCounter;
                    if (transitionCounter == transitionSteps) {
                        loadScene();
                        prepareTransition();
                    }
                    drawFade(graphics, (fadeStep < 0 ? -1 : 1) * fadeStep);
                    break;
                }
            case 2:
                loadScene();
                transitionCounter = 0;
                paintScreen(graphics);
                break;
            // Type 4 starts at transitionSteps + 1, so it switches on its first frame and then
            // draws only the overlay. loadScene clears pendingScene, so the pages[13] test below
            // always passes.
            case 4:
                transitionCounter--;
                if (transitionCounter == transitionSteps) {
                    loadScene();
                }
                if (pendingScene != pages[13]) {
                    drawFrameTransition(graphics);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the captured screen, then the mask row for this step across all 320 lines, two lines
     * per drawRGB call; a step past transitionSteps shows the capture unmasked.
     */
    public static final void drawFade(Graphics graphics, int step) {
        graphics.drawImage(transitionImage, 0, 0, 0);
        if (step < transitionSteps + 1) {
            int y = 0;
            do {
                graphics.drawRGB(fadeMask, step * 480, 240, 0, y, 240, 2, true);
                y += 2;
            } while (y < 320);
        }
    }

    /**
     * loadScene calls this with a null Graphics to run drawAnimated's layout side effects without
     * drawing, since drawGroup returns at once on null.
     */
    public static final void paintScreen(Graphics graphics) {
        if (currentScene != null) {
            if (graphics != null) {
                graphics.setClip(0, 0, 240, 320);
            }
            switch (sceneType) {
                case 0:
                    drawAnimated(graphics);
                    return;
                case 1:
                    drawStatic(graphics);
                    break;
                default:
                    break;
            }
        }
    }

    public static final void handleKey(int keyCode, int gameAction) throws Exception {
        // Keys are ignored while a switch is still running.
        if (transitionCounter <= 0) {
            // On pages[15] every key except game action -7 or key code -6 is fed to the text
            // input and handled no further.
            if (currentScene == pages[15] && gameAction != -7 && keyCode != -6) {
                nameInput.handleKey(keyCode, gameAction);
                return;
            }
            if (currentScene == pages[16] && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)) {
                if (gameAction == Canvas.LEFT) {
                    // The offset clamps at 0 going left. Going right it moves only while the result
                    // stays below leaderboardCount, so leaderboardCount itself is never reached.
                    leaderboardOffset = leaderboardOffset - leaderboardPage > 0 ? leaderboardOffset - leaderboardPage : 0;
                }
                if (gameAction == Canvas.RIGHT) {
                    leaderboardOffset = leaderboardOffset + leaderboardPage < leaderboardCount ? leaderboardOffset + leaderboardPage : leaderboardOffset;
                }
            }
            if (currentScene == pages[11] && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
                if (gameAction == Canvas.UP) {
                    // Scrolls 10 pixels a press; DOWN stops once pageScroll reaches the page
                    // height minus the 235-pixel view, so a 300-pixel page scrolls to 70.
                    pageScroll = pageScroll > 0 ? pageScroll - 10 : 0;
                }
                if (gameAction == Canvas.DOWN) {
                    pageScroll = pageScroll < pageHeight - 235 ? pageScroll + 10 : pageScroll;
                }
            }
            if (currentScene == pages[1] && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE)) {
                if (selectedControl == 0) {
                    if (gameAction == Canvas.LEFT) {
                        // The options cycle with wrap-around: LEFT from 0 goes to the last option,
                        // RIGHT from the last goes to 0.
                        soundSetting = (byte) (soundSetting > 0 ? (int) --soundSetting : optionCount - 1);
                    }
                    if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
                        soundSetting = soundSetting < optionCount - 1 ? ++soundSetting : (byte) 0;
                    }
                    if (optionTextIds[soundSetting] == 159) {
                        setSoundEnabled(false);
                    }
                    if (optionTextIds[soundSetting] == 158) {
                        setSoundEnabled(true);
                    }
                }
                if (selectedControl == 1) {
                    if (gameAction == Canvas.LEFT) {
                        vibraSetting = (byte) (vibraSetting > 0 ? (int) --vibraSetting : onOffCount - 1);
                    }
                    if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
                        vibraSetting = vibraSetting < onOffCount - 1 ? ++vibraSetting : (byte) 0;
                    }
                    // Switching vibration on gives a 500 ms preview buzz.
                    if (onOffTextIds[vibraSetting] == 161) {
                        vibrateFor(500);
                    }
                }
            }
            if (currentScene == pages[13] && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.FIRE)) {
                if (selectedControl == 2) {
                    // With layoutSetting 0 the options change with LEFT/RIGHT; otherwise they
                    // change with UP/DOWN. FIRE always advances.
                    if (layoutSetting == 0) {
                        if (gameAction == Canvas.LEFT) {
                            soundSetting = (byte) (soundSetting > 0 ? (int) --soundSetting : optionCount - 1);
                        }
                        if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
                            soundSetting = soundSetting < optionCount - 1 ? ++soundSetting : (byte) 0;
                        }
                        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
                            if (optionTextIds[soundSetting] == 159) {
                                setSoundEnabled(false);
                            }
                            if (optionTextIds[soundSetting] == 158) {
                                setSoundEnabled(true);
                            }
                        }
                    } else {
                        if (gameAction == Canvas.UP) {
                            soundSetting = (byte) (soundSetting > 0 ? (int) --soundSetting : optionCount - 1);
                        }
                        if (gameAction == Canvas.DOWN || gameAction == Canvas.FIRE) {
                            soundSetting = soundSetting < optionCount - 1 ? ++soundSetting : (byte) 0;
                        }
                        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.FIRE) {
                            if (optionTextIds[soundSetting] == 159) {
                                setSoundEnabled(false);
                            }
                            if (optionTextIds[soundSetting] == 158) {
                                setSoundEnabled(true);
                            }
                        }
                    }
                }
                if (selectedControl == 3) {
                    if (layoutSetting == 0) {
                        if (gameAction == Canvas.LEFT) {
                            vibraSetting = (byte) (vibraSetting > 0 ? (int) --vibraSetting : onOffCount - 1);
                            if (onOffTextIds[vibraSetting] == 161) {
                                vibrateFor(500);
                            }
                        }
                        if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
                            vibraSetting = vibraSetting < onOffCount - 1 ? ++vibraSetting : (byte) 0;
                            if (onOffTextIds[vibraSetting] == 161) {
                                vibrateFor(500);
                            }
                        }
                    } else {
                        if (gameAction == Canvas.UP) {
                            vibraSetting = (byte) (vibraSetting > 0 ? (int) --vibraSetting : onOffCount - 1);
                            if (onOffTextIds[vibraSetting] == 161) {
                                vibrateFor(500);
                            }
                        }
                        if (gameAction == Canvas.DOWN || gameAction == Canvas.FIRE) {
                            vibraSetting = vibraSetting < onOffCount - 1 ? ++vibraSetting : (byte) 0;
                            if (onOffTextIds[vibraSetting] == 161) {
                                vibrateFor(500);
                            }
                        }
                    }
                }
            }
            if (currentScene == pages[3] && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE)) {
                if (selectedControl == 0) {
                    if (gameAction == Canvas.LEFT) {
                        soundSetting = (byte) (soundSetting > 0 ? (int) --soundSetting : optionCount - 1);
                    }
                    if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
                        soundSetting = soundSetting < optionCount - 1 ? ++soundSetting : (byte) 0;
                    }
                    if (optionTextIds[soundSetting] == 159) {
                        setSoundEnabled(false);
                    }
                    if (optionTextIds[soundSetting] == 158) {
                        setSoundEnabled(true);
                    }
                }
                if (selectedControl == 1) {
                    if (gameAction == Canvas.LEFT) {
                        vibraSetting = (byte) (vibraSetting > 0 ? (int) --vibraSetting : onOffCount - 1);
                    }
                    if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
                        vibraSetting = vibraSetting < onOffCount - 1 ? ++vibraSetting : (byte) 0;
                    }
                    if (onOffTextIds[vibraSetting] == 161) {
                        vibrateFor(500);
                    }
                }
                // Row 2 cycles the layout option, which changes how pages[13] and pages[19]
                // are placed and driven.
                if (selectedControl == 2) {
                    if (gameAction == Canvas.LEFT) {
                        layoutSetting = (byte) (layoutSetting > 0 ? (int) --layoutSetting : yesNoCount - 1);
                    }
                    if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
                        layoutSetting = layoutSetting < yesNoCount - 1 ? ++layoutSetting : (byte) 0;
                    }
                }
            }
            // Moves the selection in a 4 x 3 grid, wrapping at the edges.
            if (currentScene == pages[17]) {
                // gridSelection counts row by row, four per row, so 6 is column 2 of row 1.
                int column = gridSelection % 4;
                int row = gridSelection / 4;
                if (gameAction == Canvas.UP) {
                    if (row > 0) {
                        row--;
                    } else {
                        row = 2;
                    }
                }
                if (gameAction == Canvas.DOWN) {
                    if (row < 2) {
                        row++;
                    } else {
                        row = 0;
                    }
                }
                if (gameAction == Canvas.LEFT) {
                    if (column > 0) {
                        column--;
                    } else {
                        column = 3;
                    }
                }
                if (gameAction == Canvas.RIGHT) {
                    if (column < 3) {
                        column++;
                    } else {
                        column = 0;
                    }
                }
                gridSelection = (byte) (row * 4 + column);
            }
            // Back keys are handled after the page-specific keys above, so those pages still see
            // their arrow keys first.
            if (keyCode == -7 || keyCode == -11) {
                onEvent(3, currentScene, backAction);
                return;
            }
            // Menus pass the key on to handleMenuKey; static pages confirm on key code -6 or FIRE.
            switch (sceneType) {
                case 0:
                    handleMenuKey(gameAction);
                    return;
                case 1:
                    if (keyCode != -6 && gameAction != Canvas.FIRE) {
                        break;
                    }
                    onEvent(2, currentScene, -1);
                    break;
                default:
                    break;
            }
        }
    }

  //  handle a key press on the current scene
  public static final void handleMenuKey(int action) throws Exception
  {
    // Header of the focused node; its type in data[0] decides what LEFT, RIGHT and FIRE do.
    int[] data = currentNodeData();
    //  the scene header holds the keys that move the focus
    boolean prevButton = action == sceneHeader[4];
    if(!prevButton && action != sceneHeader[5]) {
      switch(action)
      {
        case Canvas.LEFT:
        case Canvas.RIGHT:
          switch(data[0])
          {
            //  update a horizontal slider
            case 4: {
              // LEFT lowers the value and RIGHT raises it; a move past either end is dropped,
              // not wrapped.
              int value = data[4] + (action == Canvas.LEFT ? -1 : 1);
              if(value >= 0 && value < data[5]) {
                  data[4] = value;
                  // Event 1 tells onEvent the slider value changed.
                  onEvent(1, currentScene, selectedControl);
              }
              break;
            }
          }
          return;

        case Canvas.FIRE:
          if(!scrollSettled)
              //  animation is still in progress
              break;
          switch(data[0])
          {
            case 2:
            case 5:
              onEvent(0, currentScene, selectedControl);
              return;

            //  update a switch
            case 3:
              data[4] ^= 1;
              // Event 4 tells onEvent the switch flipped.
              onEvent(4, currentScene, selectedControl);
              break;

            //  no use for this key here
            default:
              break;
          }
          break;
      }
      return;
    }

    //  select the previous/next control, wrapping around at either end
    int first = -1,
        prev  = -1;
    boolean found = false,
            wrapToLast = false;
    // Only nodes whose flags have both bit 0 (visible) and bit 1 (control) take part in the focus
    // walk.
    for(int i = -1; ++i < sceneNodes.size();)
    {
      Vector child = (Vector) sceneNodes.elementAt(i);
      int[] node = (int[]) child.elementAt(0);
      if((node[2] & 3) != 3)
          //  this node is not a visible control
          continue;
      int id = node[1];
      if(first == -1)
          first = id;
      if(found) {
          selectedControl = id;
          return;
      }
      if(id == selectedControl)
      {
        if(prevButton) {
            if(prev != -1) {
                selectedControl = prev;
                return;
            }
            wrapToLast = true;
        }
        else
            found = true;
      }
      //  the last control seen so far
      prev = id;
    }
    // For visible ids 0, 1 and 2 with id 0 focused, the previous key finds no earlier control and
    // wraps to the last one, 2; the next key at 2 wraps to 0.
    if(wrapToLast && prev != -1)
        selectedControl = prev;
    if(found && first != -1)
        selectedControl = first;
  }

  //  animate and draw the scene's nodes and update their positions,
  //  used e.g. in displaying a menu
  public static final void drawAnimated(Graphics g)
  {
    // Button rows start at the scene's first row y and move down one row height per visible
    // button.
    int y = sceneHeader[2];
    for(int n = -1; ++n < sceneNodes.size();)
    {
      Vector group = (Vector) sceneNodes.elementAt(n);
      int[] nodes  = (int[]) group.elementAt(0);
      if((nodes[2] & 1) == 0)
          //  this node is not visible
          continue;
      int aniProgress = nodes[3];
      switch(nodes[0])
      {
        //  just draw a layer
        case 0:
          drawGroup(g, (Vector) group.elementAt(1), nodes[4], nodes[5]);
          break;

        //  draw a scrolling menu list
        case 1: {
          if(busy)
              break;

          int target = accumulateOffset(currentScene, selectedControl);
          //  position between the previous and the target offset
          int yOffset = nodes[5] - (nodes[5] - nodes[7]) * aniProgress / nodes[8];
          if(nodes[5] != target) {
              //  scroll now
              boolean wasActive = animating;
              aniProgress = wasActive ? nodes[8] : 0;
              nodes[5] = target;
              nodes[7] = yOffset;
              yOffset = target - (target - yOffset) * aniProgress / nodes[8];
          }
          // The assignment is intentional: the animating flag is refreshed every frame from bit 2
          // of the selected node's flags.
          if(animating = (currentNodeData()[2] & 4) != 0) {
              drawGroup(g, (Vector) group.elementAt(1), 0, yOffset);
          }
          // FIRE in handleMenuKey is ignored until this list has finished scrolling.
          scrollSettled = aniProgress == 0;
          if(aniProgress > 0)
              aniProgress--;
          break;
        }

        //  draw a button with its highlight animation
        case 2: {
          Vector[] frames = (Vector[]) group.elementAt(2);
          // The frame index is clamped to the last frame; while busy, frame 0 is drawn.
          drawGroup(g, frames[busy ? 0 : aniProgress < frames.length ? aniProgress : frames.length - 1], 0, y);
          drawGroup(g, (Vector) group.elementAt(1), 0, y);
          if(selectedControl == nodes[1]) {
              if(scrollSettled) {
                  if(aniProgress < nodes[4] - 1)
                      aniProgress++;
              }
              else if(aniProgress > 0) {
                  aniProgress--;
              }
          }
          else if(aniProgress > 0) {
              aniProgress--;
          }
          y += sceneHeader[3];
          break;
        }

        //  set on or off
        case 3: {
          boolean on = nodes[4] != 0;
          drawGroup(g, (Vector) group.elementAt(on ? 3 : 4), 0, y);
          drawGroup(g, (Vector) group.elementAt(on ? 1 : 2), 0, y);
          if(selectedControl == nodes[1]) {
              if(aniProgress < nodes[4] - 1)
                  aniProgress++;
          }
          else if(aniProgress > 0) {
              aniProgress--;
          }
          y += sceneHeader[3];
          break;
        }

        //  draw a horizontal slider
        case 4: {
          int value = nodes[4],
              range = nodes[5] - 1,
              trackWidth = nodes[6];
          drawGroup(g, (Vector) group.elementAt(1), 0, y);
          // The knob moves value * trackWidth / range pixels right; value 3 of 5 positions on a
          // 100-pixel track gives 75.
          drawGroup(g, (Vector) group.elementAt(2), value * trackWidth / range, y);
          if(selectedControl == nodes[1]) {
              if(aniProgress < nodes[4] - 1)
                  aniProgress++;
          }
          else if(aniProgress > 0) {
              aniProgress--;
          }
          y += sceneHeader[3];
          break;
        }

        //  show a cursor that blinks while its node is selected
        case 5: {
          Vector cursor = (Vector) group.elementAt(1);
          // Blinks the cursor: bit 1 of the counter hides it on two frames out of every four, but
          // only on the selected node.
          if(selectedControl != nodes[1] || (aniProgress & 2) == 0)
              drawGroup(g, cursor);
          aniProgress++;
          break;
        }
      }
      // The updated progress is stored back so the animation continues on the next frame.
      nodes[3] = aniProgress;
    }
  }

  //  draw the frame background and any other static layers
  public static final void drawStatic(Graphics g)
  {
    // Static pages draw only their visible layers, at each layer's offset; controls are ignored.
    for(int n = -1; ++n < sceneNodes.size();)
    {
      Vector group = (Vector) sceneNodes.elementAt(n);
      int[] data = (int[]) group.elementAt(0);
      if((data[2] & 1) == 0)
          continue; //  not visible
      if(data[0] != 0)
          continue; //  not a layer
      drawGroup(g, (Vector) group.elementAt(1), data[4], data[5]);
    }
  }

 /* construct and manipulate scene nodes                                    */

  public static final Vector createGroup() {
    return createGroup(0, 0);
  }

  /**
   * A group's header is int[5]: -1 in [0] marks a plain group that addChild wraps in a layer, [1]
   * and [2] are the origin subtracted when drawing, and [3] and [4] hold the width and height kept
   * by appendNode.
   */
  public static final Vector createGroup(int originX, int originY) {

    Vector group;
    int[] header;
    group = new Vector(2);
    group.addElement(header = new int[5]);
    header[0] = -1;
    header[1] = originX;
    header[2] = originY;
    header[3] = 0;
    header[4] = 0;
    return group;
  }

    /**
     * Adds a type-3 node, drawn by drawCustom, whose id is written into node[1] after appendNode.
     */
    public static final void addNode(Vector output, int id, int x, int y, int w, int h, int anchor) {
        int[] node = appendNode(output, null, -1, x, y, anchor, w, 0, 0, w, h);
        node[1] = id;
    }

  //  add a node then re-calculate the group size
  //  a node is made up of 9 int items
  public static final int[] appendNode(
      Vector output,
      Object gfxData,
      int gfxItem,
      int x, int y,
      int anchor,
      int extra,
      int scrollX, int scrollY,
      int xSize, int ySize)
  {
    /* extract useful offsets */
    int[] node = new int[9],
          last = node;
    // A node is nine ints: [0] type, [1] graphic or id, [2] and [3] the top-left after anchoring,
    // [4] extra, [5] and [6] the source offset, [7] and [8] the size.
    output.addElement(node);
    int offsetX = scrollX,
        offsetY = scrollY,
        originX = x,
        originY = y,
        w = xSize,
        h = ySize;
    //  apply the anchor flags
    if((anchor & Graphics.HCENTER) != 0)
        originX -= w >> 1;
    else
    if((anchor & Graphics.RIGHT) != 0)
        originX -= w - 1;
    // A cell at 120,0 that is 200 x 20 and centred both ways gets its top-left at 20,-10.
    if((anchor & Graphics.VCENTER) != 0)
        originY -= h >> 1;
    else
    if((anchor & Graphics.BOTTOM) != 0)
        originY -= h - 1;
    node[2] = originX;
    node[3] = originY;
    int type;
    //  pick the node type from the kind of graphics data
    if(gfxData == null) {
      type = 3;
    }
    else if(gfxData instanceof Image) {
      Image image = (Image) gfxData;
      boolean wholeImage = w == image.getWidth() && h == image.getHeight()
                        && (offsetX | offsetY) == 0;
      // A whole image uses the plain draw (type 0); a crop or offset needs drawRegion (type 1).
      type = wholeImage ? 0 : 1;
    }
    else if(gfxData instanceof int[]) {
      type = 2;
    }
    else {
      throw new IllegalArgumentException();
    }
    node[1] = gfxItem;
    node[0] = type;
    node[4] = extra;
    node[5] = offsetX;
    node[6] = offsetY;
    node[7] = w;
    node[8] = h;

    /* update size of group */
    int maxX = 0,
        maxY = 0,
        minX = 0,
        minY = 0,
        n;
    // Walks every node from the last down to index 1; the header at index 0 is never read as a
    // node.
    for(n = output.size(); --n >= 1;)
    {
      node = (int[]) output.elementAt(n);
      x = node[2];
      y = node[3];
      w = node[7];
      h = node[8];
      if(x < minX) {
          minX  = x;
      }
      if(x + w > maxX) {
          maxX  = x + w;
      }
      if(y < minY) {
          minY = y;
      }
      if(y + h > maxY) {
          maxY = y + h;
      }
    }

    //  update size of group node list, return ref to the
    //  node just added
    node = (int[]) output.elementAt(0);
    // The bounds start at 0,0, so the stored size always includes the group origin.
    node[3] = maxX - minX;
    node[4] = maxY - minY;
    return last;
  }

  public static final void drawGroup(Graphics g, Vector group) {

    drawGroup(g, group, 0, 0);
  }

  /**
   * Draws each node of a group offset by the given origin minus the group's own; the loop starts
   * at 1 because index 0 is the header.
   */
  public static final void drawGroup(Graphics g, Vector group, int originX, int originY)
  {
    if(g == null)
        return;
    //  read group frame
    int[] frame = (int[]) group.elementAt(0);
    int startX  = originX - frame[1],
        startY  = originY - frame[2];
    //  process each node
    for(int n = 0; ++n < group.size();)
    {
      frame = (int[]) group.elementAt(n);
      switch(frame[0]) {
      //  a whole image
      case 0: {
        Image gfx = getImage(frame[1]);
        g.drawImage(gfx,
            startX + frame[2],
            startY + frame[3],
            0);
          } break;

      //  part of an image, from its scroll offset
      case 1: {
        g.drawRegion(getImage(frame[1]),
            frame[5], frame[6], frame[7], frame[8], Sprite.TRANS_NONE,
            startX + frame[2],
            startY + frame[3],
            0);
          } break;

      //  part of an ARGB pixel array
      case 2: {
          int[] gfx = (int[]) getObject(frame[1]);
        // The node width is used as the scan length, so the offset selects row [6] and column [5]
        // of the pixel array.
        g.drawRGB(gfx,
            frame[7] * frame[6] + frame[5],
            frame[7],
            startX + frame[2],
            startY + frame[3],
            frame[7],
            frame[8],
            true);
          } break;

      //  drawn by id into the node's box
      case 3: {
          drawCustom(g, frame[1],
            startX + frame[2],
            startY + frame[3],
            frame[7],
            frame[8]);
          } break;

      //  a filled rectangle in the node's colour
      case 4: {
          g.setColor(frame[1]);
          g.fillRect(startX + frame[2],
                  startY + frame[3],
                  frame[7],
                  frame[8]);
          } break;
      }
    }
  }

  public static final int[] currentNodeData() {
    return findNodeData(currentScene, selectedControl);
  }

  public static final int[] findNodeData(Vector scene, int id)
  {
    Vector node = findNode(scene, id);
    if(node == null)
        return null;
    return (int[]) node.elementAt(0);
  }

  /**
   * Scans from the last child, so with duplicate ids the later node wins.
   */
  public static final Vector findNode(Vector scene, int id)
  {
    Vector items = (Vector) scene.elementAt(1);
    for(int n = items.size(); --n >= 0;)
    {
      Vector node = (Vector) items.elementAt(n);
      if(((int[]) node.elementAt(0))[1] == id)
          return node;
    }
    return null;
  }

  /**
   * The selection is stored in the scene header so loadScene can restore it; the live
   * selectedControl changes only when this scene is showing.
   */
  public static final void setSelectedControl(Vector scene, int id)
  {
    int[] nodes = (int[]) scene.elementAt(0);
    nodes[1] = id;
    if(scene == currentScene)
        //  this scene is showing now
        selectedControl = id;
  }

  /**
   * Changes only the first button with this id and only its visible bit; other nodes with the same
   * id are left alone.
   */
  public static final void setButtonVisible(Vector scene, int id, boolean on)
  {
    Vector node,
           items;
    int[] nodes;
    items = (Vector) scene.elementAt(1);
    for(int n = -1; ++n < items.size();) {
      node = (Vector) items.elementAt(n);
      nodes = (int[]) node.elementAt(0);
      if(nodes[0] != 2)
          continue; //  this node is not a button
      if(nodes[1] != id)
          continue; //  this isn't the node we want
      nodes[2] &= 0xFFFFFFFE;
      if(on) {
          nodes[2] |= 1;
      }
      return;
    }
  }

  //  vertical position of a control: one row per visible control before it
  public static final int accumulateOffset(Vector scene, int stop)
  {
    Vector items = (Vector) scene.elementAt(1);
    int[] header = (int[]) scene.elementAt(0);
    int y        = header[2];
    for(int n = -1; ++n < items.size();)
    {
      int[] nodes = (int[]) ((Vector) items.elementAt(n)).elementAt(0);
      if(nodes[1] == stop)
          break;
      if((nodes[2] & 3) == 3) {
          //  visible control
          y += header[3];
      }
    }
    return y;
  }

  /**
   * The type is remembered in loadMode, so later setScene calls without a type reuse it.
   */
  public static final void setScene(Vector scene, int type)
  {
    loadMode = type;
    setScene(scene);
  }

  /**
   * Stores the outgoing menu's focus in its header, sets the counter for the current transition
   * type and lays out the incoming page. The switch itself happens in loadScene, called from
   * paintTransition.
   */
  public static final void setScene(Vector scene)
  {
    if(currentScene != null)
    {
      int[] nodes = (int[]) currentScene.elementAt(0);
      if(sceneType == 0) {
          //  store the selected control in the old scene's header
          //  so we can switch back to this scene
          nodes[1] = selectedControl;
      }
    }
    pendingScene = scene;
    if(scene == null) {
        currentScene = null;
    }
    else {
        requestedState = 1;
        switch(loadMode) {
        case 0:
            // Coming from no page or to the same page takes one frame; a real switch takes two, so
            // the old page is shown once more.
            if(currentScene == null || scene == currentScene) {
                transitionCounter = 1;
            }
            else
                transitionCounter = 2;
            break;

        case 1:
            // A fresh or repeated page only fades in, starting at steps + 1; a real switch adds
            // the fade out first.
            if(currentScene == null || scene == currentScene) {
                transitionCounter = transitionSteps + 1;
            }
            else
                transitionCounter = transitionSteps * 2 + 3 - 1;
            break;

        case 2:
            transitionCounter = 1;
            break;

        case 4:
            if(currentScene != null && scene != currentScene) {
                transitionCounter = transitionSteps + 1;
            }
            else
                transitionCounter = transitionSteps + 1;
            break;
        }
    }
    // layoutScreen reads pendingScene, so it must run after the assignment above.
    layoutScreen();
  }

  //  load a scene
  //  clear any animation progress the scene's layers had
  public static final void loadScene()
  {
    // Makes the pending page current, takes its type from header[0] and, for menus, restores the
    // stored focus.
    Vector scene = pendingScene;
    currentScene = pendingScene;
    int[] nodes  = sceneHeader = (int[]) scene.elementAt(0);
    pendingScene = null;
    sceneType = nodes[0];
    switch(sceneType)
    {
      case 0:
        //  restore the stored cursor position
        selectedControl = nodes[1];
        break;
    }
    sceneNodes = (Vector) scene.elementAt(1);
    paintScreen(null);
    //  reset any animation
    scrollSettled = true;
    // Every node's animation progress restarts from 0.
    for(int i = sceneNodes.size();;)
    {
      if(--i < 0)
          break;
      int[] data = (int[]) ((Vector) sceneNodes.elementAt(i)).elementAt(0);
      data[3] = 0;
    }
  }

  //  create a menu scene with its first row and row height
  public static final Vector createMenuScene(int firstRowY, int rowHeight, boolean upright)
  {
    Vector scene = createEmptyMenuScene(upright);
    int[] nodes = (int[]) scene.elementAt(0);
    nodes[2] = firstRowY;
    nodes[3] = rowHeight;
    return scene;
  }

  //  create an empty menu scene
  public static final Vector createEmptyMenuScene(boolean upright)
  {
    Vector group = new Vector(2);
    group.setSize(2);
    int[] data = new int[6];
    data[0] = 0; //  scene type 0, a menu
    // Upright menus move the focus with UP and DOWN, the rotated layout with RIGHT and LEFT.
    data[4] = upright ? Canvas.UP : Canvas.RIGHT; //  key selecting the previous control
    data[5] = upright ? Canvas.DOWN : Canvas.LEFT; //  key selecting the next control
    group.setElementAt(data, 0);
    group.setElementAt(new Vector(), 1);
    return group;
  }

  public static final Vector createEmpty()
  {
    Vector group = new Vector();
    group.setSize(2);
    int[] header = new int[1];
    header[0] = 1;
    group.setElementAt(header, 0);
    group.setElementAt(new Vector(), 1);
    return group;
  }

  public static final void addChild(Vector parent, Vector child)
  {
    Vector parentContents = (Vector) parent.elementAt(1);
    int[] header = (int[]) child.elementAt(0);
    if(header[0] == -1)
        child = createLayer(child, 0, 0);
    parentContents.addElement(child);
  }

  //  create a control object
  public static final Vector createNode(int type, int id)
  {
    // The header length comes from the first half of nodeHeaderTable and the starting flags from
    // the second half.
    Vector node = new Vector(2);
    int[] header = new int[nodeHeaderTable[type]];
    node.addElement(header);
    header[0] = type;
    header[1] = id;
    header[2] = nodeHeaderTable[type + 6];
    return node;
  }

  //  wrap content in a layer node
  public static final Vector createLayer(
      Vector content,
      int x, int y)
  {
    Vector layer = createNode(0, -1);
    int[] data   = (int[]) layer.elementAt(0);
    data[4] = x;
    data[5] = y;
    layer.addElement(content);
    return layer;
  }

  /**
   * [4] holds the number of animation frames, which drawAnimated uses as the limit for its frame
   * index.
   */
  public static final Vector createButton(
      int id,
      Vector contents, Vector[] animation)
  {
    Vector button = createNode(2, id);
    ((int[]) button.elementAt(0))[4] = animation.length;
    button.addElement(contents);
    button.addElement(animation);
    return button;
  }

  //  count the buttons in a group that have their flag set
  public static final int countVisibleButtons(Vector group)
  {
    int count = 0;
    Vector items = (Vector) group.elementAt(1);
    for(int n = -1; ++n < items.size();)
    {
      Vector item = (Vector) items.elementAt(n);
      int[] data = (int[]) item.elementAt(0);
      if(data[0] != 2)
          continue;
      if((data[2] & 1) != 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Focuses the first visible button; a scene without one keeps its previous focus.
   */
  public static final void selectFirstVisibleButton(Vector group)
  {
    Vector items = (Vector) group.elementAt(1);
    for(int n = -1; ++n < items.size();)
    {
      Vector item = (Vector) items.elementAt(n);
      int[] data = (int[]) item.elementAt(0);
      if(data[0] != 2)
          continue;
      if((data[2] & 1) != 0) {
          setSelectedControl(group, data[1]);
          return;
      }
    }
  }

  //  check if a string appears in a csv list
  public static final boolean matchesList(String list, String item)
  {
    if(list == null
    || list.trim().equals(""))
        return false;
    if(list.equals(item))
    	return true;
    if(list.indexOf(item + ",") == 0)
        return true;
    if(list.indexOf(","+item+",") != -1)
        return true;
    if(list.length() > item.length()) {
      int pos = list.indexOf("," + item, list.length() - item.length() - 1);
      // Only a match that ends the list counts, e.g. in "a,bc" the item "bc" is looked for from 1,
      // which is 4 - 2 - 1.
      if(pos == list.length() - item.length() - 1) {
          return true;
      }
    }
    return false;
  }

  /**
   * Skips blocks until the one named id, then skips values until the one tagged typeId. Each skip
   * steps over one byte and a length-prefixed body, which fits values of types 0, 1 and 2. Running
   * off the end throws an IOException and returns null.
   */
  public static final Object findRecord(int typeId, String packName, String id)
  {
    InputStream istr = "".getClass().getResourceAsStream(packName);
    if(istr == null)
        return null;
    DataInputStream data = new DataInputStream(istr);
    try
    {
      String blockId;
      blockId = (String) readValue(data);
      for(int length; !blockId.equals(id);) {
        length = data.readInt();
        data.skipBytes(length);
        blockId = (String) readValue(data);
      }
      data.readInt();
      int testTag = data.readInt();
      for(int length; testTag != typeId;) {
          data.skipBytes(1);
          length = data.readInt();
          data.skipBytes(length);
          testTag = data.readInt();
      }
      //  found the desired branch
      return readValue(data);
    }
    catch(IOException e) { }
    finally {
      try {
        if(istr != null)
          istr.close();
      }
      catch(IOException e) { }
    }
    return null;
  }

  /**
   * Reads the common bundle or the one for localeCode, defaulting to "en", and walks its tagged
   * values like findRecord; a missing file or tag returns null.
   */
  public static final Object loadBundleRecord(int typeId, boolean common)
  {
    String path = bundleBase + "." + bundleExtension;
    if(!common)
        path = bundleBase + "_" + (localeCode == null ? "en" : localeCode)
        		+ "." + bundleExtension;
    InputStream istr = "".getClass().getResourceAsStream(path);
    if(istr == null)
        return null;
    DataInputStream data = new DataInputStream(istr);
    try
    {
      int tag = data.readInt();
      for(; tag != typeId;) {
        data.skipBytes(1);
        tag = data.readInt();
        data.skipBytes(tag);
        tag = data.readInt();
      }
      //  found the desired branch
      return readValue(data);
    }
    catch(IOException e) { }
    finally {
      try {
        if(istr != null)
          istr.close();
      }
      catch(IOException e) { }
    }
    return null;
  }

  /**
   * A value is a type byte and an int size: 0 a UTF-8 string, 1 an image, 2 raw bytes, 3 a list
   * whose count follows and whose items are values themselves. Other types give null, as does an
   * Error while reading.
   */
  public static final Object readValue(DataInputStream istr)
  throws IOException
  {
    Object value;
    try {
        byte type = istr.readByte();
        int size = istr.readInt();
        if(type == 0
        || type == 1
        || type == 2) {
          byte[] buffer = new byte[size];
          istr.readFully(buffer);
          if(type == 0) // String
            value = decodeUtf8(buffer, size);
          else if(type == 1) { // Image
              try {
                  value = Image.createImage(buffer, 0, size);
              }
              catch(Exception e) {
                  //  data of at most one byte fails without a report
                  value = null;
                  if(buffer.length > 1) {
                      e.printStackTrace();
                  }
              }
          }
          else // byte buffer
            value = buffer;
        }
        else if(type == 3) { //  list
            int count  = istr.readInt();
            //  create a buffer to hold the elements
            value = new Object[count];
            //  load each element
            for(int n = -1; ++n < count;) {
                ((Object[]) value)[n] = readValue(istr);
            }
        }
        else {
            value = null;
        }
    }
    catch(Error e) {
        e.printStackTrace();
        value = null;
    }
    return value;
  }

  /**
   * Splits on sep; pieces before a separator keep their spaces, only the last piece is trimmed,
   * and a trailing separator adds no empty item. "a, b,c" gives "a", " b" and "c".
   */
  public static final Vector splitList(String list, char sep)
  {
    Vector items = new Vector();
    if(list == null)
        return items;
    int p = 0,
        s = 0;
    for(; (s = list.indexOf(sep, p)) >= 0; p = s + 1) {
        items.addElement(list.substring(p, s));
    }
    if(p < list.length()) {
        items.addElement(list.substring(p).trim());
    }
    return items;
  }

  /**
   * The list is emptied after copying, so the caller keeps only the array.
   */
  public static final String[] toStringArray(Vector list)
  {
    String[] array = new String[list.size()];
    list.copyInto(array);
    list.removeAllElements();
    return array;
  }

  //  decode UTF-8 data
  public static final String decodeUtf8(byte[] data, int len)
  {
    // Same decoding as decodeUTF8: lead bytes that fit no sequence are skipped, and continuation
    // bytes are not checked.
    char[] chars = new char[len];
    int pos = 0;
    for(int i = 0; i < len; i++)
    {
      int b1 = data[i] & 0xFF;
      if(b1 <= 0x7F)
          chars[pos++] = (char) b1;
      else if(b1 >> 3 == 0x1E) { //  four-byte sequence
          char ch = (char) (b1 & 0x07);
          ch = (char) ((ch << 6) | (char) ((data[i + 1] & 0xFF) & 0x3F));
          ch = (char) ((ch << 6) | (char) ((data[i + 2] & 0xFF) & 0x3F));
          ch = (char) ((ch << 6) | (char) ((data[i + 3] & 0xFF) & 0x3F));
          chars[pos++] = ch;
          i += 3;
      }
      else if(b1 >> 4 == 0x0E) { //  three-byte sequence
          char ch = (char) (b1 & 0x0F);
          ch = (char) ((ch << 6) | (char) ((data[i + 1] & 0xFF) & 0x3F));
          ch = (char) ((ch << 6) | (char) ((data[i + 2] & 0xFF) & 0x3F));
          chars[pos++] = ch;
          i += 2;
      }
      else if(b1 >> 5 == 6) { //  two-byte sequence
          char ch = (char) (b1 & 0x1F);
          ch = (char) ((ch << 6) | (char) ((data[i + 1] & 0xFF) & 0x3F));
          chars[pos++] = ch;
          i++;
      }
    }
    return new String(chars, 0, pos);
  }

  //  header and child nodes of the scene being shown
  public static int[] sceneHeader;
  public static Vector sceneNodes;
  //  id of the selected control
  public static int selectedControl;
  /**
   * Refreshed every frame in drawAnimated from bit 2 of the focused node's flags.
   */
  public static boolean animating;
  /**
   * FIRE in handleMenuKey is ignored while this is false, that is while a list is still scrolling.
   */
  public static boolean scrollSettled;
  public static String localeCode;
  public static String bundleBase;
  public static String bundleExtension;

    /** Draws a node of type 3: a menu row cell (ids from allocateId), a soft key or the page a header id stands for. */
    // Rows as initLayout builds them: cell ids base + i (focused) and base + rows + i (plain).
    private static final int[] rowBases = {mainMenuId, resumeMenuId, gameTypeMenuId, optionMenuId, langMenuId, helpMenuId, quitMenuId,
            leaderboardId, leaderboardChoiceId, soundSetupId, quitGameAskId};
    /**
     * Each count must equal the itemCount initLayout used for that range, or the split between
     * focused and plain ids lands on the wrong cells; the main menu uses 8, so its ids run base +
     * 0 to 15.
     */
    private static final int[] rowCounts = {8, 6, 6, 5, languageCount, 6, 2, 8, 3, 3, 2};
    // The text of each row, stored under its cell id for drawRow; the game types read theirs from 173 on.
    private static final int[][] rowTexts = {{164, 165, 166, 167, 168, 169, 170, 171}, {213, 214, 182, 183, 217, 218}, null,
            {182, 183, 185, 186, 184}, languageTextIds, {188, 189, 190, 193, 191, 192}, yesNoTextIds, {205, 206, 207, 208, 209, 210, 211, 212},
            {219, 220, 221}, {182, 183, 163}, yesNoTextIds};

    public static final void drawCustom(Graphics g, int id, int x, int y, int w, int h) {
        for (int k = rowBases.length; --k >= 0; ) {
            // Only the low 16 bits hold the id, so the packed length bits are masked off before
            // the range test.
            int i = (id & 65535) - (rowBases[k] & 65535);
            if (i >= 0 && i < rowCounts[k] * 2) {
                if (rowTexts[k] != null) {
                    int t = rowTexts[k][i % rowCounts[k]];
                    // Rows that show a setting append its current value: text 182 the sound
                    // option, 183 the vibration option, and 185 the layout, shown as text 187 or
                    // 181.
                    int v = t == 182 ? optionTextIds[soundSetting] : t == 183 ? onOffTextIds[vibraSetting] : t == 185 ? (layoutSetting == 0 ? 187 : 181) : 0;
                    // The text is stored under the focused-form id, base + row, which is the id
                    // drawRow reads for both forms of the row.
                    setObject(rowBases[k] + i % rowCounts[k], v == 0 ? getString(t) : getString(t) + ": " + getString(v));
                }
                // The first half of a range is the focused cell; rows whose texts come from 173 on
                // pass base 173 so drawRow uses its two-column layout.
                drawRow(g, i % rowCounts[k], x, y, w, h, i < rowCounts[k], rowTexts[k] == null ? 173 : rowBases[k], false);
                return;
            }
        }
        if (id == leftSoftkeyId || id == rightSoftkeyId) {
            Image key = getImage(menuSoftkeysId + (id == leftSoftkeyId ? 0 : 1));
            g.drawImage(key, id == leftSoftkeyId ? x : x + w - key.getWidth(), y + h - key.getHeight(), 0);
            return;
        }
        // Splash (8, 22) and loading (7): the loading bar shows loadingProgress of loadingBarSteps steps.
        if (id == splashId || id == secondSplashId || id == loadingPageId) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (id == loadingPageId) {
                whiteFont.drawString(g, getString(241), 120, 130, Graphics.HCENTER);
                g.setColor(16777215);
                g.drawRect(40, 160, 160, 10);
                // The bar width is 160 * loadingProgress / loadingBarSteps, so 5 of 10 steps fill
                // 80 pixels.
                g.fillRect(40, 160, 160 * loadingProgress / loadingBarSteps, 10);
            } else {
                g.drawImage(getImage(64), 120, 40, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(getImage(65), 120, 200, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        if (id == pauseHeaderId || id == gameConfirmHeaderId) {
            // The in-game pages (13, 19) lie over the frame the game captured.
            if (gameScreen != null && gameScreen.offscreen != null) {
                g.drawImage(gameScreen.offscreen, 0, 0, 0);
            }
        } else if (id != confirmTextId && id != hiscorePageId) {
            g.drawImage(getImage(drawAlt ? 1 : 0), 0, 0, 0);
            if (id != helpPageId && hasObject(61) && hasObject(62)) {
                g.drawImage(getImage(62), 240 - getImage(62).getWidth() >> 1, 10, 0);
                g.drawImage(getImage(61), 240 - getImage(61).getWidth() >> 1, 10, 0);
            }
        }
        if (id == panelHeaderId || id == pauseHeaderId || id == gameConfirmHeaderId || id == nameEntryId || id == rankingPageId || id == achievementsPageId) {
            drawFrame(g, panelTop, panelHeight, 0, 0);
        }
        // Picks the text block: confirms use messageIndex, the buy page block 10, name entry block
        // 2, and the panel header block 8 on the sound setup page or 6 on the quit page.
        Vector lines = id == gameConfirmHeaderId || id == confirmTextId ? messageLines[messageIndex] : id == buyPageId ? messageLines[10] : id == nameEntryId ? messageLines[2]
                : id != panelHeaderId ? null : currentScene == pages[1] ? messageLines[8] : currentScene == pages[6] ? messageLines[6] : null;
        if (lines != null) {
            // Header texts are stacked above the panel: 3 lines with a panel top of 170 start at
            // 170 - 10 - 48 = 112.
            drawLines(g, lines, id == confirmTextId || id == nameEntryId ? panelTop : id == buyPageId ? 210 : panelTop - 10 - lines.size() * 16);
        }
        if (id == buyPageId) {
            g.drawImage(getImage(116), 120, 100, Graphics.TOP | Graphics.HCENTER);
        }
        if (id == nameEntryId) {
            nameInput.paint(g);
        }
        if (id == hiscorePageId) {
            // Local hiscore of the game type hiscoreGameType, which tick and onEvent cycle.
            whiteFont.drawString(g, getString(173 + hiscoreGameType), 120, 145, Graphics.HCENTER);
            drawNumber(g, 160, 180, bestScores[hiscoreGameType], 7, digitSprite, 0, false);
        }
        if (id == rankingPageId) {
            if (!onlineRequestDone || errorCode == 1) {
                // Text block 1 is shown while the request runs and block 7 once it has finished
                // with an error.
                drawLines(g, messageLines[onlineRequestDone ? 7 : 1], 110);
            }
            // Up to nine rows from leaderboardOffset, 17 pixels apart from y 105, names on the
            // left and scores on the right, the player's own row in red.
            for (int i = 0; onlineRequestDone && errorCode != 1 && i < 9 && leaderboardOffset + i < leaderboardCount; i++) {
                (playerRowIndex == leaderboardOffset + i ? redFont : whiteFont).drawString(g, leaderboardNames[leaderboardOffset + i], 10, 105 + i * 17, Graphics.LEFT);
                whiteFont.drawString(g, "" + leaderboardScores[leaderboardOffset + i], 230, 105 + i * 17, Graphics.RIGHT);
            }
        }
        if (id == achievementsPageId) {
            // Achievements in a 4 x 3 grid, the selector on gridSelection and its name below.
            for (int n = 0; n < 12; n++) {
                iconSprite.setFrame(achievements[n] != 0 ? n : 12);
                // Icons sit in 56-pixel cells from 18,96; a locked achievement shows frame 12.
                iconSprite.setPosition(18 + n % 4 * 56, 96 + n / 4 * 56);
                iconSprite.paint(g);
            }
            selectorSprite.setPosition(9 + gridSelection % 4 * 56, 86 + gridSelection / 4 * 56);
            selectorSprite.paint(g);
            whiteFont.drawString(g, getString(244 + gridSelection), 120, 262, Graphics.HCENTER);
        }
        if (id == helpPageId) {
            // A help page, pageScroll pixels down; "#image:N" lines show image 116 + N.
            drawFrame(g, 40, 235, 0, 0);
            g.setClip(0, 40, 240, 235);
            for (int i = 0, top = 40 - pageScroll; pageLines != null && i < pageLines.size(); i++) {
                String line = pageLines.elementAt(i).toString();
                if (line.startsWith("#image:")) {
                    // Line "#image:N" shows image 116 + N, the same image whose height
                    // loadTextPage added.
                    Image image = getImage(116 + Integer.parseInt(line.substring(7)));
                    g.drawImage(image, 120, top, Graphics.TOP | Graphics.HCENTER);
                    top += image.getHeight();
                } else {
                    whiteFont.drawString(g, line, 120, top, Graphics.HCENTER);
                    top += 20;
                }
            }
            g.setClip(0, 0, 240, 320);
        }
    }

    public static final void drawLines(Graphics g, Vector lines, int top) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.elementAt(i).equals("#separator#")) {
                g.setColor(16777215);
                g.drawLine(40, top + i * 16 + 7, 200, top + i * 16 + 7);
            } else {
                whiteFont.drawString(g, lines.elementAt(i).toString(), 120, top + i * 16, Graphics.HCENTER);
            }
        }
    }

    public static String hiscoreHtml;

    /**
     * Music and effects always switch together; switching off also stops whatever is playing.
     */
    public static final void setSoundEnabled(boolean on) {
        musicEnabled = effectsEnabled = on;
        if (!on) {
            stopPlayer();
        }
    }

    public static final void setEnabled(boolean on) {
        optionEnabled = on;
    }

    public static final void resetScreenState() {
        pageScroll = 0;
    }

    public static final boolean isSoundOff() {
        return !musicEnabled;
    }

    public static final void stopGame() {
        stopPlayer();
    }

    public static final void prepareOverlay() {
        stopPlayer();
    }
}
