import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Static hub for audio, text layout, digit drawing, the record store and menu setup; almost all
 * state is static, so every method here acts on one shared game instance.
 */
public final class GameController extends BaseCanvas implements Runnable {

    public static final void playTrack(int track) {
        if (shutdown) {
            return;
        }
        if (track < 32) {
            try {
                // tracks 0, 21, 23 and 28 loop and follow the music switch, the rest follow the sound switch
                boolean looping = track == 0 || track == 21 || track == 23 || track == 28;
                // Track 0 is skipped while nothing or track 0 is active, so requesting it again
                // does not restart it. The switch test picks musicEnabled2 for looping tracks and
                // adsEnabled for one-shot sounds.
                if ((activeTrack != 0 || track != 0) && (looping && musicEnabled2 || !looping && adsEnabled)) {
                    activeTrack = track;
                    // Only one Player exists at a time; the old one is closed before the next is
                    // built so two tracks never overlap.
                    if (player != null) {
                        player.close();
                        Thread.yield();
                        player = null;
                        Thread.yield();
                    }
                    // A volume of 0 leaves player null after the close above, which silences
                    // output without clearing activeTrack.
                    if (volume != 0) {
                        player = players[track];
                        // The cached stream is reused for every play of this track, so it must be
                        // rewound to its start before a new Player reads it.
                        inputs[track].reset();
                        Thread.yield();
                        player = Manager.createPlayer(inputs[track], "audio/amr");
                        player.realize();
                        volumeControl = (VolumeControl) player.getControl("VolumeControl");
                        Thread.yield();
                        player.addPlayerListener(app);
                        // The level is volume times 99; volume 1 gives 99, volume 0 never reaches
                        // here.
                        volumeControl.setLevel(volume * 99 / 1);
                        player.prefetch();
                        // A loop count of -1 repeats until the player is closed.
                        if (looping) {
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
        // Track numbers of 32 or more index past the 32 cached streams, so they act as a stop
        // request.
        stopPlayer();
    }

    /**
     * Reports true only in PREFETCHED; a started player is in STARTED, so this is true only before
     * start or after it ends or stops.
     */
    public final static boolean isPlaying() {
        boolean b = false;
        if (player != null) {
            b = player.getState() == Player.PREFETCHED;
        }
        return b;
    }

    /**
     * Close errors are ignored; player is cleared and activeTrack set to -1 either way, so the
     * next playTrack(0) is not skipped.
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

    public static final void markSoundsPlaying(int i) {
        if (!soundsPlaying) {
            soundsPlaying = true;
        }
    }
    
    /**
     * Plays 14 when b is true and 13 when false; nothing plays while difficulty is 0.
     */
    public static final void playToggle(boolean b) {
        if (difficulty != 0) {
            GameController.playTrack(b ? 14 : 13);
        }
    }

    /**
     * Splits s into lines no wider than maxWidth, preferring to break after a space, comma or
     * period. '\r' is skipped; '\n' adds maxWidth to the width so the next character forces a
     * break there. An empty s yields one empty line.
     */
    public final static Vector wrapText(BitmapFont font, String s, int maxWidth) {
        int lineStart = 0;
        int breakPos;
        int lineWidth = breakPos = 0;
        int length = s.length();
        Vector vector = new Vector();
        int pos = 0;
        int spare = 0;
        do {
            if (breakPos == length || pos >= length) {
                break;
            }
            char c;
            if ((c = s.charAt(pos)) != '\r') {
                if (lineWidth + font.charWidth(c) <= maxWidth) {
                    if (c == ' ' || c == ',' || c == '.') {
                        breakPos = pos + 1;
                    }
                    lineWidth += font.charWidth(c);
                    if (c == '\n') {
                        lineWidth += maxWidth;
                        breakPos = pos + 1;
                    }
                    ++pos;
                } else
                if (lineStart != breakPos) {
                    String s1 = s.substring(lineStart, breakPos);
                    s1 = s1.replace('\n', ' ');
                    vector.addElement(s1.trim());
                    lineStart = breakPos;
                    pos = breakPos;
                    lineWidth = 0;
                } else {
                    String s2 = s.substring(lineStart, pos);
                    s2 = s2.replace('\n', ' ');
                    vector.addElement(s2.trim());
                    lineStart = pos;
                    breakPos = pos;
                    lineWidth = 0;
                }
            } else {
                ++pos;
            }
        } while (true);
        // Text after the last break point belongs to the final line.
        if (pos > breakPos) {
            breakPos = pos;
        }
        if (lineStart != breakPos) {
            String s3 = s.substring(lineStart, breakPos);
            s3 = s3.replace('\n', ' ');
            vector.addElement(s3.trim());
        } else {
            String s4 = s.substring(lineStart, pos);
            s4 = s4.replace('\n', ' ');
            vector.addElement(s4.trim());
        }
        return vector;
    }

    /**
     * Draws the lowest digits right to left (orientation 0, 2) or bottom to top (1, 3), each one
     * sprite cell plus 1 pixel apart. Frames 0-9 are digits; 0 and 1 then add a suffix from frames
     * 13,12 or 11,10,1. Only the lowest `digits` digits are drawn, with leading zeros; negative
     * numbers give negative frame indexes.
     */
    public static final void drawNumber(Graphics graphics, int posX, int posY, int number, int digits, Sprite sprite, int orientation,boolean bShowPlurar) {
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
            // Leaves one extra empty cell between the number and its suffix.
            int x = posX - step;
            if (bShowPlurar) {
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


            // In the vertical layout the gap before the suffix is a fixed 9 pixels, not a cell.
            posY -= 9;


            if (bShowPlurar) {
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
     * calcValue/6 of a cell, so 6 shows whole digits and 3 half; height 12 and calcValue 3 gives a
     * 6-pixel band starting 3 pixels below y.
     */
    public final static void drawClippedDigits(Graphics graphics, int x, int y, int calcValue, int number, Sprite sprite, int direction) {
        if (direction == 0) { // right -> left
            int height = sprite.getHeight();
            int width = sprite.getWidth();
            graphics.setClip(x, y + (height / 2 - (height * calcValue / 12)), width * 4, height * calcValue / 6);

            x += (width) * 3;
            for (int i = 0; i < 4; i++) {
                int digit = number % 10;
                sprite.setFrame(digit);
                sprite.setPosition(x, y);
                sprite.paint(graphics);
                x -= width;
                number /= 10;
            }
            // Restores a full 240x320 clip, which assumes that screen size.
            graphics.setClip(0, 0, 240, 320);
        }
        if (direction == 1) { // down -> up
            int height = sprite.getHeight();
            int width = sprite.getWidth();
            graphics.setClip(x + (width / 2 - (width * calcValue / 12)), y, (width) * calcValue / 6, (height) * 4);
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
     * Table-driven CRC over all of data; the seed is inverted on entry and the result inverted on
     * exit, so a result can be passed back as the seed to continue over more bytes.
     */
    public final static int crc(byte data[], int seed) {
        int j = 0;
        int index = 0;
        int value = ~seed;
        for (j = 0; j < data.length; j++) {
            // The byte is sign-extended before the XOR; masking with 0xff keeps only the low 8
            // bits, so the index is always 0-255.
            index = (value ^ data[j]) & 0xff;
            value = crcTable[index] ^ value >>> 8;
        }

        return ~value;
    }

    /**
     * Decodes the first length bytes as UTF-8 with 1-, 2-, 3- and 4-byte sequences. A 4-byte
     * sequence is cut to 16 bits by the char cast. Continuation or invalid lead bytes are skipped.
     * A sequence cut off at the end reads past length, and past the array if length is
     * data.length.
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
     * In level 3 the game screen is flagged to capture its next frame before the sound is stopped.
     */
    public static final void pauseGame() {
        if (GameController.levelIndex == 3 && GameController.gameScreen != null) {
            GameController.gameScreen.captureNext = true;
            GameController.gameScreen.justCaptured = true;
        }
        silence();
    }

    /**
     * Saves before setting shutdown, and playTrack does nothing after shutdown, so late sound
     * requests cannot reopen a player.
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
     * Clears the six prices and the first 12 bytes of both buffers, then writes the cleared state
     * to storage at once.
     */
    public static final void resetProgress() {
        itemPrices[0] = 0;
        itemPrices[1] = 0;
        itemPrices[2] = 0;
        itemPrices[3] = 0;
        itemPrices[4] = 0;
        itemPrices[5] = 0;
        for (int i = 0; i < 12; i++) {
            saveBuffer[i] = 0;
            resetBuffer[i] = 0;
        }
        saveData();
    }

    /**
     * Writes one record; field order must match loadData exactly, since fields are read back by
     * position.
     */
    public final static void saveData() {
        DataOutputStream dataOutputStream = null;
        RecordStore recordStore = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            recordStore = RecordStore.openRecordStore(appTitle, true);
            dataOutputStream.writeUTF(playerAlias != null ? playerAlias : "");
            dataOutputStream.writeUTF(playerName != null ? playerName : "");
            dataOutputStream.writeUTF(extraInfo != null ? extraInfo : "");
            dataOutputStream.writeInt(itemPrices[0]);
            dataOutputStream.writeInt(itemPrices[1]);
            dataOutputStream.writeInt(itemPrices[2]);
            dataOutputStream.writeInt(itemPrices[3]);
            dataOutputStream.writeInt(itemPrices[4]);
            dataOutputStream.writeInt(itemPrices[5]);
            dataOutputStream.write(saveBuffer);
            dataOutputStream.writeBoolean(musicLoaded);
            // A placeholder 0 is written where loadData reads difficulty, so the saved difficulty
            // always loads as 0.
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(listCursor);
            dataOutputStream.writeByte(difficulty2);
            dataOutputStream.writeByte(bonusMode);
            dataOutputStream.writeInt(focusIndex);

            byte record[] = byteArrayOutputStream.toByteArray();
            // The store holds a single record with id 1; the first save adds it, later saves
            // overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                // Throws when the store failed to open, and the catch around it then skips closing
                // the stream.
                recordStore.closeRecordStore();
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
            } catch (Throwable throwable1) {
            }
        }
    }
     /**
      * Reads the fields in the order saveData wrote them. With no record yet, getRecord throws,
      * the error is printed, and all fields keep their prior values.
      */
     public final static void loadData() throws Exception {
        DataInputStream dataInputStream = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(appTitle, true);
            recordStore.getNumRecords();
            byte record[] = recordStore.getRecord(1);
            dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
   
            playerAlias = dataInputStream.readUTF();
            playerName = dataInputStream.readUTF();
            extraInfo = dataInputStream.readUTF();
            itemPrices[0] = dataInputStream.readInt();
            itemPrices[1] = dataInputStream.readInt();
            itemPrices[2] = dataInputStream.readInt();
            itemPrices[3] = dataInputStream.readInt();
            itemPrices[4] = dataInputStream.readInt();
            itemPrices[5] = dataInputStream.readInt();
            // Fills saveBuffer with its own length in bytes, which must match the length that
            // saveData wrote.
            dataInputStream.read(saveBuffer);
            musicLoaded = dataInputStream.readBoolean();
            difficulty = dataInputStream.readByte();
            listCursor = dataInputStream.readByte();
            difficulty2 = dataInputStream.readByte();
            bonusMode = dataInputStream.readByte();
            focusIndex = dataInputStream.readInt();

        } catch (Exception exception) {
            exception.printStackTrace();
            // The store is closed here and nulled, so the finally block does not close it a second
            // time.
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

    public final static void vibrateFor(int i) {
        if (blinkFrameIds[GameController.listCursor] != 162) {
            GameController.display.vibrate(i);
        }
    }

    /**
     * Loads the 32 sound resources from id 489 once, keeping each as an in-memory stream so
     * playTrack can rewind and replay it; later calls do nothing.
     */
    public static final void loadSounds() throws Exception {
        if (players == null) {
            players = new Player[32];
            inputs = new InputStream[32];
            for (int i = 0; i < 32; i++) {
                requestResource(489 + i, 1);
            }
            loadRequested();
            for (int i = 0; i < 32; i++) {
                inputs[i] = new ByteArrayInputStream(getResourceData(489 + i));
                releaseResource(489 + i, 1);
            }
            System.currentTimeMillis();
        }
    }

    public static final void silence() {
        stopPlayer();
    }

    private String message = "";
    private static String[] stringTable;
    private static int[] valueTable;
    private static byte[][] byteTables;
    private static Object[] slots;
    private static int[] entryIndex;
    private static DataInputStream dataIn;
    private static byte[][] byteBlocks;
    private static int[] blockStarts;
    private static int[] counters2;
    private static String title;
    public static String playerNick;
    public static String playerAlias;
    public static String playerName;
    public static String extraInfo;
    public static boolean shutdown;
    public static int lastVibrate;
    public static boolean fullScreen;
    public static int levelIndex;
    public static int dirty;
    public static boolean paused;
    public static GameScreen gameScreen;
    public static final int PRESET_VALUE;
    public static final int RESERVED_VALUE;
    public static final int FIXED_VALUE;
    public static int crcTable[];
    public static App app;
    public static BitmapFont font;
    public static Display display;
    public static String appTitle;
    public static byte difficulty;
    public static byte listCursor;
    public static byte difficulty2;
    public static byte bonusMode;
    public static int itemPrices[];
    public static byte[] saveBuffer;
    public static byte[] resetBuffer;
    public static boolean musicLoaded;
    public static String hiscoreText;
    public static int focusIndex;
    public static boolean musicEnabled2;
    public static boolean adsEnabled;
    public static int volume;
    private static Player player;
    private static VolumeControl volumeControl;
    public static int activeTrack;
    private static Player[] players;
    private static InputStream[] inputs;
    public static boolean soundsPlaying;
    public static Vector[] textLines;
    public static Image backgroundImage;
    public static Sprite titleSprite;
    public static Sprite arrowSprite2;
    public static byte helpIndex;
    public static byte gameScreenId;
    public static byte blackSplashId;
    public static final String levelNames[];
    public static final int[] blinkFrameIds;

    /**
     * Picks the focused level from hiscoreText, loads the font and background, and builds menu
     * vectors 7, 8 and 22. A text of 4 or more characters keeps the saved focusIndex; if several
     * level names appear, the last match wins.
     */
    public static final void initGameScreen() throws Exception {
        if(hiscoreText != null && hiscoreText.length() < 4){
            focusIndex = 0;
              for(int i =0; i < levelNames.length; i++){
                if(hiscoreText.indexOf(levelNames[i])!= -1){
                    focusIndex = i;
                }
            }
        } else if(hiscoreText == null) {
            focusIndex = 0;
        }

        // A focusIndex of -1 skips bank selection.
        if (focusIndex != -1) {
            selectBank(0, focusIndex);
        }
        requestResources(new int[]{241, 242}, 1);
        requestResources(new int[]{138, 139}, 1);
        loadRequested();
        requestResources(new int[]{64, 65, 37}, 2);
        loadRequested();
        font = createFont(getResourceData(139), 18, -2, 0, 0xFFFFFF);
        titleSprite = null;
        arrowSprite2 = null;
        backgroundImage = getImage(37);
        releaseResource(37, 2);
        loadRequested();
        textLines = new Vector[23];
        // The vector obtained here is not kept.
        obtainVector();
        textLines[7] = createVector();
        Vector vector1 = obtainVector();
        buildMenu(vector1, gameScreenId, 0, 0, 200, 20, 20);
        attachItems(textLines[7], vector1);
        textLines[8] = createVector();
        Vector vector2 = obtainVector();
        buildMenu(vector2, helpIndex, 0, 0, 200, 20, 20);
        attachItems(textLines[8], vector2);
        textLines[22] = createVector();
        Vector vector3 = obtainVector();
        buildMenu(vector3, blackSplashId, 0, 0, 200, 20, 20);
        attachItems(textLines[22], vector3);
        // Menu 8 starts with its second item selected.
        selectItem(textLines[8], 1);
        dirty = 1;
    }
}
