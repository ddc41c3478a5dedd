import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameController extends BaseCanvas implements Runnable {
    private String label = "";
    private String message = "";
    private int notifyId;
    private int result;
    private byte pendingAction = 0;

    private static final int NUMBEROFRESOURCES;
    private static final int NUMBERBLOCKS;
    private static int RESERVEDRESOURCES;
    private static boolean inited;
    private static byte[] all;
    private static String[] fileNames;
    private static int[] positions;
    private static byte[] entryTypes;
    private static byte[][] blocks;
    private static Object[] array;
    private static int[] indices;
    private static int currentFile;
    private static DataInputStream is;
    private static byte[] dims;
    private static byte[] limits;
    private static byte[][] toValues;
    private static byte[][] dmls;
    private static int[] lengths;
    private static int[] valueList;
    public static byte stateCode;
    private static Object sharedObject;
    private static String pendingText;
    public static String statusText;
    private static boolean textReady;
    private static String inputText;
    public static int inputLength;
    public static boolean inputActive;
    public static String headerText;
    public static String bodyText;
    public static String footerText;
    public static Screen currentScreen;
    public static boolean paused;
    public static int pauseCounter;
    public static Thread gameThread;
    public static volatile int frameState;
    public static boolean running;
    public static boolean visible;
    public static boolean repaintNeeded;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int lastKey;
    public static boolean keyRepeat;
    public static boolean touchEnabled;
    public static boolean pointerDown;
    public static boolean pointerDragged;
    public static int pointerX;
    public static int pointerY;
    public static boolean hasPointer;
    public static int pointerTarget;
    public static Popup activePopup;
    public static byte popupResult;
    private static final byte[] pngTemplate;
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
    public static final int lastKeypadChar;
    public static int scale;
    public static int seed;
    public static int[] checksumTable;
    public static App app;
    public static BitmapFont fontSmall;
    public static BitmapFont fontMedium;
    public static BitmapFont fontLarge;
    public static BitmapFont fontTitle;
    public static BitmapFont fontScore;
    public static Display display;
    public static GameData gameData;
    public static long lastTick;
    public static String recordStoreName;
    public static byte soundSetting;
    public static byte vibraSetting;
    public static byte languageSetting;
    public static byte difficultySetting;
    public static int[] settingValues;
    public static byte[] saveData;
    public static byte[] saveBackup;
    public static boolean saveDirty;
    public static Date currentDate;
    public static Calendar calendar;
    public static long dateMillis;
    public static String[] leaderboardNames;
    public static int[] leaderboardScores;
    public static int leaderboardCount;
    public static int leaderboardOffset;
    public static int leaderboardRank;
    public static int leaderboardPage;
    public static int leaderboardSelection;
    public static boolean leaderboardLoaded;
    public static boolean leaderboardFailed;
    public static boolean leaderboardBusy;
    public static boolean leaderboardEnabled;
    public static boolean leaderboardSubmitted;
    public static int languageIndex;
    public static String langPackKey;
    public static String hiscoreText;
    public static int focusIndex;
    public static String trialHtmlKey;
    public static String trialHtml;
    public static String trialTimeKey;
    public static String hiscoreHtmlKey;
    public static int trialDurationMs;
    public static boolean hasTrialEnded;
    public static boolean hasHiscore;
    public static boolean startMusic;
    public static String leaderboardKey;
    public static boolean firstRun;
    public static String vendorKey;
    public static String vendor;
    public static String vendorId;
    public static boolean hasLicence;
    public static boolean adsEnabled;
    public static int volume;
    private static Player player;
    private static VolumeControl volumeControl;
    public static int activeTrack;
    public static boolean musicPlaying;
    private static Player[] soundList;
    private static InputStream[] trackLoopStream;
    public static boolean soundsPlaying;
    public static Vector[] trackQueues;
    private static long dwellStart;
    public static int loopingMusicHandle;
    private static long blinkStartTime;
    public static boolean hasNoBackdrop;
    public static Vector[] soundQueues;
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
    public static int scrollStep;
    public static int scrollMin;
    public static Image backdrop;
    public static Sprite pacmanSprite;
    public static Sprite ghostSprite;
    public static Sprite fruitSprite;
    public static Sprite pelletSprite;
    public static byte animFrame;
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
    public static byte cmdPlay;
    public static byte cmdResume;
    public static byte cmdOptions;
    public static byte cmdHelp;
    public static byte cmdAbout;
    public static byte cmdQuit;
    public static byte cmdBack;
    public static byte cmdOk;
    public static byte cmdSound;
    public static byte cmdLanguage;
    public static byte cmdLeaderboard;
    public static byte cmdMoreGames;
    public static byte cmdYes;
    public static byte cmdNo;
    public static byte cmdContinue;
    public static byte cmdRestart;
    public static byte cmdSubmit;
    public static int commandIndex;
    public static boolean menuOpen;
    public static boolean menuChanged;
    public static boolean menuLocked;
    public static boolean menuScrolling;
    public static int menuItemHeight;
    private static final int[] menuItemCounts;
    public static Vector menuStack;
    public static Vector menuItems;
    public static int menuSelection;
    public static int[] menuOffsets;
    public static Vector textLines;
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
    public static final String[] languages;
    public static final int[] languageTextIds;
    public static final int[] languageFlagIds;
    public static final int[] softkeyLayout;
    public static final int languageCount;
    public static final int languageMenuTop;
    public static final int[] optionTextIds;
    public static final int[] onOffTextIds;
    public static final int[] yesNoTextIds;
    public static final int optionCount;
    public static final int onOffCount;
    public static final int yesNoCount;
    public static final byte[] levelBonusTable;
    public static final short[][] spawnPoints;

    static {
        int resourceCount;
        int blockCount;
        try {
            is = new DataInputStream("/header".getClass().getResourceAsStream("/header"));
            resourceCount = is.readInt();
            blockCount = is.readInt();
            int dimCount;
            dims = new byte[dimCount = is.readUnsignedByte()];
            limits = new byte[dimCount];
            for (int z = -1; ++z < dimCount; ) {
                dims[z] = (byte) is.readUnsignedByte();
            }
        } catch (Exception e) {
            blockCount = 0;
            resourceCount = 0;
        }
        NUMBEROFRESOURCES = resourceCount;
        NUMBERBLOCKS = blockCount;
        stateCode = -1;
        headerText = null;
        bodyText = null;
        footerText = null;
        hasPointer = false;
        popupResult = 0;
        // Eight-byte PNG signature, an IHDR chunk header with zero length bytes, then an IEND
        // chunk header with zero length bytes.
        pngTemplate = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82,
                66, 96, -126};
        // CRC-32 lookup table
        crcTable = new int[256];
        for (int z = 256; --z >= 0; ) {
            int crc = z;
            for (int bit = 8; --bit >= 0; ) {
                // Reflected CRC-32 step: -306674912 is 0xEDB88320 as a signed int, so each bit
                // shifts right and XORs the polynomial when the low bit is set.
                crc = ((crc & 1) != 0 ? -306674912 : 0) ^ crc >>> 1;
            }
            crcTable[z] = crc;
        }
        // Each allocateId call reserves its range right after the previous one, so the order of
        // these calls fixes every id below. Adding, removing or reordering a call shifts all later
        // ids.
        mainMenuId = allocateId(20, "main menu");
        resumeMenuId = allocateId(12, "resume menu");
        // Reserves 10 entries that no field keeps; the call still has to stay so that
        // gameTypeMenuId and every later id keep their values.
        allocateId(10, "game type");
        gameTypeMenuId = allocateId(20, "game type");
        optionMenuId = allocateId(10, "option menu");
        langMenuId = allocateId(14, "lang menu");
        helpMenuId = allocateId(12, "help menu");
        quitMenuId = allocateId(6, "quit menu");
        menuSoftkeysId = allocateId(6, "menu softkeys");
        leaderboardId = allocateId(20, "leaderboard");
        leaderboardChoiceId = allocateId(6, "leaderboard choice");
        // Reserved but not stored; removing it would shift soundSetupId, quitGameAskId and the
        // ranges after them.
        allocateId(12, "achivements");
        soundSetupId = allocateId(6, "snd setup");
        allocateId(6, "snd setup");
        quitGameAskId = allocateId(8, "quit game ask");
        allocateId(8, "quit game header");
        allocateId(8, "quit app header");
        // Index of the last character in the keypad table; the string has 38 characters, so this
        // is 37.
        lastKeypadChar = "1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ90 ".length() - 1;
        scale = 1;
        byte[] paletteChunk = {80, 76, 84, 69};
        checksumTable = new int[256];
        // Reseeds from the clock until the first nextRandom() result is non-negative; the seed is
        // whatever value passed that test.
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
        soundQueues = new Vector[11];
        soundQueueIndex = 0;
        pendingSounds = null;
        vibrating = false;
        vibrationEnabled = false;
        vibrationEnd = 0L;
        scrollX = 0;
        scrollY = 0;
        scrollTarget = 0;
        scrollSpeed = 0;
        scrollStep = 10;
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
        cmdPlay = 101;
        cmdResume = 102;
        cmdOptions = 103;
        cmdHelp = 104;
        cmdAbout = 105;
        cmdQuit = 106;
        cmdBack = 107;
        cmdOk = 108;
        cmdSound = 109;
        cmdLanguage = 110;
        cmdLeaderboard = 111;
        cmdMoreGames = 112;
        cmdYes = 113;
        cmdNo = 114;
        cmdContinue = 115;
        cmdRestart = 116;
        cmdSubmit = 117;
        commandIndex = 0;
        menuOpen = false;
        menuChanged = false;
        menuLocked = false;
        menuScrolling = false;
        menuItemHeight = 20;
        menuItemCounts = new int[]{6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3};
        menuManager = new MenuManager();
        languages = new String[]{"en", "fr", "it", "de", "es", "pt", "nl"};
        languageTextIds = new int[]{141, 143, 145, 142, 144, 146, 147};
        languageFlagIds = new int[]{75, 78, 81, 84, 87, 90, 93};
        softkeyLayout = new int[]{2, 6};
        languageCount = languageTextIds.length;
        // With 7 languages, (7 >> 1) * 20 = 60, so the language menu starts at 200 - 60 = 140.
        languageMenuTop = 200 - (languageCount >> 1) * 20;
        optionTextIds = new int[]{160, 159, 158};
        onOffTextIds = new int[]{162, 161};
        yesNoTextIds = new int[]{195, 194};
        optionCount = optionTextIds.length;
        onOffCount = onOffTextIds.length;
        yesNoCount = yesNoTextIds.length;
        levelBonusTable = new byte[]{7, 1, 1, 1, 1, 1, 4, 0, 0, 4, 4, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 2, 5, 6, 3, 8, 1, 0, 0,
                0, -1};
        spawnPoints = new short[][]{{188, 218}, {182, 186}, {110, 104}, {47, 248}, {94, 217}};
        gameData = new GameData();
        lastTick = 0L;
        recordStoreName = "PacmanCEJ2ME";
        soundSetting = 0;
        vibraSetting = 0;
        languageSetting = 0;
        difficultySetting = 0;
        settingValues = new int[6];
        saveData = new byte[12];
        saveBackup = new byte[12];
        saveDirty = false;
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
        hiscoreText = "";
        focusIndex = -1;
        trialHtmlKey = "NAMCO-TRIAL-HTML";
        trialHtml = "";
        trialTimeKey = "TRIAL_TIME_LIMIT";
        hiscoreHtmlKey = "NAMCO-HISCORE-HTML";
        trialDurationMs = 60000;
        hasTrialEnded = false;
        hasHiscore = false;
        startMusic = true;
        leaderboardKey = "NAMCO-LEADERBOARD";
        firstRun = true;
        vendorKey = "NAMCO-VENDOR";
        vendor = "";
        hasLicence = true;
        adsEnabled = true;
        volume = 1;
        activeTrack = -1;
        musicPlaying = false;
        soundList = null;
        soundsPlaying = false;
    }

    public final boolean configure(Object[] props) {
        // Only an array of exactly three items (Integer, String, String) replaces the stored id,
        // number and text; anything else keeps the earlier values.
        if (props != null && props.length == 3) {
            notifyId = ((Integer) props[0]).intValue();
            label = (String) props[1];
            message = (String) props[2];
        }

        enterState(pendingAction);
        return true;
    }

    public final void run() {
        sendSms(label, message);
    }

    public final void onEvent(byte type) {
        // The SMS is sent on its own thread, so the blocking send in run() does not stall the
        // caller.
        if (type == pendingAction) {
            new Thread(this).start();
        }
    }

    public final void onIdle() {
    }

    public final MessageConnection openConnection(String destination) throws Exception {
        return (MessageConnection) Connector.open(destination);
    }

    public final void sendText(MessageConnection connection, String messageText) throws Exception {
        TextMessage outMsg;
        int segments;
        outMsg = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        outMsg.setPayloadText(messageText);
        segments = connection.numberOfSegments(outMsg);
        // An empty message reports 0 segments. After a 2-second pause this throws, so sendSms
        // records a failure.
        if (segments == 0) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
            }
            throw new Exception("numberOfSegments = 0");
        }

        connection.send(outMsg);
    }

    public final void sendSms(String phoneNumber, String messageText) {
        MessageConnection mc = null;
        String addr = "sms://" + phoneNumber;

        try {
            mc = openConnection(addr);
            sendText(mc, messageText);
            // result is 1 after a successful send and 2 after any exception; the menu item with
            // notifyId gets the same value either way.
            result = 1;
            menuManager.getMenuMessageItem(notifyId).setResult(result);
        } catch (Exception e) {
            result = 2;
            menuManager.getMenuMessageItem(notifyId).setResult(result);
        } finally {
            // Close errors are ignored so that they cannot overwrite the result that was already
            // reported.
            try {
                if (mc != null) {
                    mc.close();
                }
            } catch (Exception e) {
            }

        }
    }

    public static final void initResources() {
        // This may run only once; a second call would read past the header stream, which was
        // closed and set to null the first time.
        if (inited) {
            throw new RuntimeException("RM already initialized");
        }

        try {
            // Loads class "r" by name; a missing class throws, which skips the whole table setup.
            Class.forName("r");

            entryTypes = new byte[NUMBEROFRESOURCES];
            lengths = new int[NUMBEROFRESOURCES + 1];
            valueList = new int[NUMBERBLOCKS];
            all = new byte[NUMBERBLOCKS + RESERVEDRESOURCES];
            blocks = new byte[NUMBERBLOCKS][];
            array = new Object[NUMBERBLOCKS + RESERVEDRESOURCES];
            indices = new int[NUMBEROFRESOURCES + NUMBERBLOCKS + RESERVEDRESOURCES];
            toValues = new byte[NUMBEROFRESOURCES][];
            dmls = new byte[NUMBEROFRESOURCES][];

            int k;
            // lengths[j] is the first global slot of resource j, counted from NUMBEROFRESOURCES.
            // lengths[j+1] - lengths[j] is its number of variants.
            lengths[0] = k = NUMBEROFRESOURCES;
            int mask;
            int t;
            int n;

            for (int j = -1; ++j < NUMBEROFRESOURCES; lengths[j + 1] = k) {
                t = 1;
                n = 0;
                // Mask bits: 1 means a type byte follows, 2 means a dimension list follows, 4
                // means one variant for each dimension combination with no mapping table.
                mask = is.readUnsignedByte();

                if ((mask & 1) != 0) {
                    entryTypes[j] = (byte) is.readUnsignedByte();
                }

                if ((mask & 2) != 0) {
                    dmls[j] = new byte[is.readUnsignedByte()];
                    is.readFully(dmls[j]);

                    for (int z = -1; ++z < dmls[j].length; ) {
                        // t is the product of the sizes of the dimensions used. For example, sizes
                        // 2 and 3 give t = 6 combinations.
                        t *= dims[dmls[j][z]];
                    }

                    if ((mask & 4) != 0) {
                        n = t - 1;
                    } else if (t > 1) {
                        toValues[j] = new byte[t];
                        is.readFully(toValues[j]);

                        for (int z = t; --z >= 0; ) {
                            if (toValues[j][z] > n) {
                                n = toValues[j][z];
                            }
                        }
                    }
                }

                // Adds n + 1 slots to valueList, each pointing back to resource j. For example, n
                // = 0 gives exactly one slot.
                while (n-- >= 0) {
                    valueList[k++ - NUMBEROFRESOURCES] = j;
                }
            }

            // Dynamic and reserved entries map to themselves: id NUMBEROFRESOURCES + z resolves to
            // slot z.
            for (int z = NUMBERBLOCKS + RESERVEDRESOURCES; --z >= 0; ) {
                indices[z + NUMBEROFRESOURCES] = z;
            }

            fileNames = new String[is.readUnsignedShort()];
            positions = new int[fileNames.length + 1];

            for (int z = -1; ++z < fileNames.length; ) {
                fileNames[z] = is.readUTF();
                // positions holds cumulative block counts. File z covers blocks positions[z] up to
                // positions[z+1] - 1.
                positions[z + 1] = is.readInt() + positions[z];
            }

            is.close();
        } catch (Exception e) {
        }

        rebuildIndex();
        inited = true;
        is = null;
    }

    public static final void setByte(int offset, int value) {
        // Changing a dimension value changes which variant every resource resolves to, so the
        // index has to be rebuilt.
        limits[offset] = (byte) value;
        rebuildIndex();
    }

    public static final void rebuildIndex() {
        for (int z = NUMBEROFRESOURCES; --z >= 0; ) {
            // Static ids resolve through the current dimension values to a block slot; subtracting
            // NUMBEROFRESOURCES turns the global position into a block index.
            indices[z] = valueAt(z) - NUMBEROFRESOURCES;
        }

    }

    public static final void setValue(int id, int chunk) {
        // Only the low 16 bits are the id; the high bits hold the range length from allocateId.
        all[indices[id & 65535]] = (byte) chunk;
    }

    public static final void setFlags(int[] ids, int m) {
        for (int z = ids.length; --z >= 0; ) {
            setValue(ids[z], m);
        }
    }

    public static final int valueAt(int id) {
        return computeValue(id, limits);
    }

    public static final int computeValue(int id, byte[] vs) {
        int value = 0;
        byte[] dml = dmls[id];

        if (dml != null) {
            // Mixed-radix index: the first dimension has weight 1, the next has weight equal to
            // the first dimension's size, and so on. For example, sizes 2 and 3 with values 1 and
            // 2 give 1 + 2*2 = 5.
            for (int m = 1, z = -1; ++z < dml.length; m *= dims[dml[z]]) {
                value += m * vs[dml[z]];
            }

            if (toValues[id] != null) {
                value = toValues[id][value];
            }
        }

        return lengths[id] + value;
    }

    public static final void markFlag(int id, int m) {
        // Flags are moved into bits 2 and up, so they act as release requests and do not touch the
        // keep and load bits 0 and 1.
        m <<= 2;
        int first;

        // A static id marks every variant of the resource, while a dynamic id marks only its own
        // slot.
        if ((first = id & 65535) < NUMBEROFRESOURCES) {
            for (int k = lengths[first]; k < lengths[first + 1]; ) {
                all[k++ - NUMBEROFRESOURCES] |= m;
            }
        } else {
            all[indices[first]] |= m;
        }

    }

    public static final void markFlags(int[] ids, int flags) {
        for (int z = ids.length; --z >= 0; ) {
            markFlag(ids[z], flags);
        }
    }

    public static final void setObject(int id, Object value) {
        array[indices[id & 65535]] = value;
    }

    public static final byte[] getBytes(int id) {
        return blocks[indices[id & 65535]];
    }

    public static final Object getObject(int id) {
        int idx;
        Object o;

        if ((o = array[indices[idx = id & 65535]]) == null) {
            decodeEntry(indices[idx], blocks[indices[idx]]);
            return array[indices[idx]];
        }

        return o;
    }

    public static final boolean hasObject(int id) {
        return array[indices[id & 65535]] != null;
    }

    public static final Image getImage(int id) {
        return (Image) getObject(id);
    }

    public static final String getString(int id) {
        return (String) getObject(id);
    }

    public static final void releaseAll() throws Exception {
        loadUpTo(NUMBERBLOCKS - 1);
        closeStream();
    }

    public static final void closeStream() {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }

            is = null;
        }

        currentFile = 0;
    }

    public static final void loadUpTo(int value) throws Exception {
        int mask;
        int file;

        // drop the raw data and decoded objects whose release flags are set
        for (int z = all.length; --z >= 0; ) {
            // A slot is released only if its release bit is set and the matching keep or load bit
            // is clear. Raw data exists only for real blocks, below NUMBERBLOCKS.
            if (((mask = (all[z] >> 2) & ~all[z]) & 1) != 0 && z < NUMBERBLOCKS) {
                blocks[z] = null;
            }

            if ((mask & 2) != 0) {
                array[z] = null;
            }

            // Release requests are cleared once handled; bits 0 and 1 stay set for the loading
            // pass below.
            all[z] &= 3;
        }

        file = -1;
        // Finds the file that holds currentFile. positions has to be ascending for this search to
        // stop.
        do {
            file++;
        } while (positions[file + 1] < currentFile);

        int k = currentFile - 1;

        while (++k <= value) {
            // Crossing into the next file closes the current stream. The next read reopens it at
            // the start of the new file, where currentFile equals k.
            if (k == positions[file + 1]) {
                currentFile = k;
                ++file;

                if (is != null) {
                    is.close();
                    is = null;
                }
            }

            // Decoding is needed only if nothing is cached and bit 2 is set. Raw bytes are read if
            // they are needed to keep (bit 1) or to decode.
            boolean load = array[k] == null && (all[k] & 2) != 0;
            boolean read = blocks[k] == null && ((all[k] & 1) != 0 || load);
            byte[] raw;

            if (read) {
                if (is == null) {
                    is = new DataInputStream(fileNames.getClass().getResourceAsStream(fileNames[file]));
                }

                // Each block has a length prefix. Skipping k - currentFile blocks puts the stream
                // at block k, because currentFile is always the next unread block in this file.
                for (int z = k - currentFile; --z >= 0; ) {
                    is.skip(is.readInt());
                }

                is.readFully(raw = new byte[is.readInt()]);
                currentFile = k + 1;
            } else {
                raw = blocks[k];
            }

            if ((all[k] & 1) != 0) {
                // Raw bytes are kept only when bit 1 asks for them; otherwise they are dropped
                // after decoding.
                blocks[k] = raw;
            }

            if (load) {
                decodeEntry(k, raw);
            }

            // Clears all flags, so every request is handled once. Slots past the given value keep
            // their flags for a later call.
            all[k] = 0;
        }

        rebuildIndex();
    }

    public static final void decodeEntry(int id, byte[] raw) {
        Object r = null;

        // The decoder is chosen by the type of the resource that owns this slot.
        switch (entryTypes[valueList[id]]) {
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
                    // If text decoding fails, the slot is left null, so getObject tries to decode
                    // it again on the next access.
                    r = decodeText(raw, raw.length);
                } catch (Exception e) {
                }

                break;
            default:
                r = raw;
                break;
        }

        array[id] = r;
    }

    public static final int[] toInts(byte[] buf) {
        int ni = buf.length >> 2;
        int[] data = new int[ni];

        // Reads big-endian 4-byte groups from the end. A length that is not a multiple of 4 reads
        // below index 0 and throws.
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
        // Example: with 40 resources and 100 blocks, the first call returns 140 in the low 16 bits
        // with len - 1 in the high bits. Ids stay unique only while the total stays within 65536.
        int len1 = len - 1;

        int k = RESERVEDRESOURCES + (NUMBERBLOCKS + NUMBEROFRESOURCES);
        k |= (len1 << 16);
        RESERVEDRESOURCES += len;

        return k;

    }

}
