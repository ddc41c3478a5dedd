import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen flow, transition painting and key handling for menu and text screens; all state is
 * static, so only one instance's data exists at a time.
 */
public final class GameController extends BaseCanvas implements Runnable {

    private String pendingText = "";
    private static byte[] resourceBuffer;
    private static String[] textTable;
    private static int[] resourceIndex;
    private static byte[] resourceTypes;
    private static byte[][] resourceData;
    private static Object[] loadedResources;
    private static byte[][] packedData;
    private static int[] resourceState;
    private static Object resourceLock;
    private static String resourceFile;
    public static String messageText;
    private static String storeName;
    public static int resultCode;
    public static String enteredText;
    public static int selectedItem;
    public static boolean optionEnabled;
    public static int textColor;
    public static final int maxValue;
    public static BitmapFont bitmapFont;
    public static MultiTapInput multiTapInput;
    public static byte soundOptionIndex;
    public static byte vibrationOptionIndex;
    public static byte layoutOption;
    public static int sliderMax;
    public static boolean featureAvailable;
    public static String versionName;
    public static Vector[] screens;
    public static Vector[] textBlocks;
    public static int textBlockIndex;
    public static Vector pageLines;
    public static int pageHeight;
    public static int pageScroll;
    public static int panelTop;
    public static int panelHeight;
    public static int offsetX;
    public static int offsetY;
    public static Sprite cursorSprite;
    public static int sliderValue;
    public static int sliderStep;
    public static Sprite iconSprite;
    public static Sprite selectorSprite;
    public static byte gridSelection;
    public static long focusedRow;
    public static boolean layoutLocked;
    public static boolean extraResourcesLoaded;
    public static boolean showExtendedMessage;
    public static int transitionSteps;
    public static Vector currentScreen;
    public static Vector nextScreen;
    public static int screenType;
    public static int backAction;
    public static boolean transitionActive;
    public static Image transitionImage;
    public static Graphics transitionGraphics;
    public static int[] fadeMask;
    public static int transitionType;
    public static int transitionCounter;
    public static final MenuLayout menuLayout;
    public static final String[] menuItemKeys;
    public static final int mainMenuTop;
    public static final int[] soundOptions;
    public static final int[] vibrationOptions;
    public static final int soundOptionCount;
    public static final int vibrationOptionCount;
    public static final int layoutOptionCount;

    // Loads what the next screen needs and sets the position and height of its panel.
    public static final void layoutScreen() {
        focusedRow = -1L;
        textColor = 16777215;
        if (nextScreen == screens[20]) {
            resetScreenState();
            if (!isResourceLoaded(116)) {
                requestResource(116, 2);
                try {
                    updateResources();
                } catch (Exception e) {}
            }
            // Block 10 is what screens[5] sizes its panel from, so textBlockIndex must point here
            // before that screen is laid out.
            textBlockIndex = 10;
            if (showExtendedMessage) {
                textBlocks[10] = wrapText(bitmapFont,
                        new StringBuffer().append(getText(266)).append('\n').append("#separator#").append('\n')
                        .append(getText(267)).toString(), 220);
            } else {
                textBlocks[10] = wrapText(bitmapFont, getText(238), 220);
            }
            // The extended message is shown once only; the next visit falls back to text 238.
            showExtendedMessage = false;
        }
        if (nextScreen == screens[21]) {
            panelTop = 170;
            panelHeight = countVisibleItems(screens[21]) * 20;
        }
        if (nextScreen == screens[1]) {
            if (isResourceLoaded(64)) {
                try {
                    releaseResource(64, 2);
                    releaseResource(65, 2);
                    updateResources();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            textBlocks[8] = wrapText(bitmapFont, getText(157), 220);
            panelTop = 170;
            panelHeight = countVisibleItems(screens[1]) * 20;
        }
        if (nextScreen == screens[2]) {
            if (isResourceLoaded(66)) {
                try {
                    releaseResource(66, 2);
                    updateResources();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            panelTop = 110;
            panelHeight = countVisibleItems(screens[2]) * 20;
        }
        if (nextScreen == screens[0]) {
            panelTop = mainMenuTop - 10;
            panelHeight = countVisibleItems(screens[0]) * 20;
        }
        if (nextScreen == screens[3]) {
            try {
                // Text 264 is freed straight after wrapping. Only the wrapped lines in
                // textBlocks[5] are kept.
                requestResources(new int[]{264}, 1);
                updateResources();
                textBlocks[5] = wrapText(bitmapFont, getText(264), 220);
                releaseResources(new int[]{264}, 1);
                updateResources();
            } catch (Exception e) {}
            // Item 2 is hidden while layoutLocked is set. This happens before counting, so the
            // panel height matches the visible items.
            setItemVisible(screens[3], 2, !layoutLocked);
            refreshMenu(screens[3]);
            panelTop = 150;
            panelHeight = countVisibleItems(screens[3]) * 20;
        }
        if (nextScreen == screens[4]) {
            panelTop = 130;
            panelHeight = countVisibleItems(screens[4]) * 20;
        }
        if (nextScreen == screens[6]) {
            textBlocks[4] = wrapText(bitmapFont, getText(234), 220);
            textBlocks[6] = wrapText(bitmapFont, getText(200), 220);
            textBlocks[9] = wrapText(bitmapFont, getText(265), 220);
            panelTop = 170;
            panelHeight = countVisibleItems(screens[6]) * 20;
        }
        if (nextScreen == screens[14]) {
            // Marks that extra text and images were pulled in for this screen.
            extraResourcesLoaded = true;
            try {
                requestResources(new int[]{223, 224, 262, 263, 231, 260, 261}, 1);
                if (!isResourceLoaded(1)) {
                    requestResource(1, 2);
                }
                updateResources();
                // All seven texts are wrapped before the release below; reading them after it is
                // not possible.
                textBlocks[0] = wrapText(bitmapFont, getText(223), 220);
                textBlocks[1] = wrapText(bitmapFont, getText(224), 220);
                textBlocks[2] = wrapText(bitmapFont, getText(262), 220);
                textBlocks[3] = wrapText(bitmapFont, getText(263), 220);
                textBlocks[7] = wrapText(bitmapFont, getText(231), 220);
                textBlocks[8] = wrapText(bitmapFont, getText(260), 220);
                textBlocks[9] = wrapText(bitmapFont, getText(261), 220);
                releaseResources(new int[]{223, 224, 262, 263, 231, 260, 261}, 1);
                updateResources();
            } catch (Exception e) {}
            panelTop = 110;
            panelHeight = countVisibleItems(screens[14]) * 20;
        }
        if (nextScreen == screens[10]) {
            panelTop = 130;
            panelHeight = countVisibleItems(screens[10]) * 20;
        }
        if (nextScreen == screens[15]) {
            try {
                if (!isResourceLoaded(1)) {
                    requestResource(1, 2);
                }
                updateResources();
            } catch (Exception e) {}
            // With entered text present the panel grows upward: 100..230 instead of 139..229.
            if (enteredText != null && !enteredText.equals(new String(""))) {
                panelTop = 100;
                panelHeight = 130;
            } else {
                panelTop = 139;
                panelHeight = 90;
            }
        }
        if (nextScreen == screens[16]) {
            try {
                requestResource(1, 2);
                updateResources();
            } catch (Exception e) {}
            panelTop = 100;
            panelHeight = 160;
        }
        if (nextScreen == screens[17]) {
            // Sprites are built once and reused on later visits. The images are released after
            // construction because each Sprite holds its own image reference.
            if (iconSprite == null && selectorSprite == null) {
                extraResourcesLoaded = true;
                try {
                    requestResources(new int[]{243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255}, 1);
                    requestResource(1, 2);
                    requestResource(12, 2);
                    requestResource(11, 2);
                    updateResources();
                    iconSprite = new Sprite(getImage(12), 37, 37);
                    selectorSprite = new Sprite(getImage(11), 55, 56);
                    releaseResource(12, 2);
                    releaseResource(11, 2);
                    updateResources();
                } catch (Exception e) {}
            }
            panelTop = 90;
            panelHeight = 170;
        }
        if (nextScreen == screens[18]) {
            try {
                requestResource(57, 2);
                updateResources();
                cursorSprite = new Sprite(getImage(57), 8, 13);
                releaseResource(57, 2);
                updateResources();
            } catch (Exception e) {}
            panelTop = 135;
            panelHeight = 80;
        }
        if (nextScreen == screens[13]) {
            // layoutOption 0 and the other layout place the same panel at different heights.
            if (layoutOption == 0) {
                panelTop = 130;
                panelHeight = countVisibleItems(screens[13]) * 20;
            } else {
                panelTop = 70;
                panelHeight = countVisibleItems(screens[13]) * 20;
            }
        }
        if (nextScreen == screens[19]) {
            textBlocks[4] = wrapText(bitmapFont, getText(234), 220);
            textBlocks[6] = wrapText(bitmapFont, getText(200), 220);
            textBlocks[9] = wrapText(bitmapFont, getText(265), 220);
            if (layoutOption == 0) {
                panelTop = 170;
                panelHeight = countVisibleItems(screens[19]) * 20;
            } else {
                panelTop = 110;
                panelHeight = countVisibleItems(screens[19]) * 20;
            }
        }
        if (nextScreen == screens[7]) {
            offsetX = 0;
            offsetY = 0;
        }
        // Centres the text block around y = 200 in 16-pixel lines. For example, 5 lines gives top
        // 200 - 2*16 = 168 and height 80. Odd counts round the half down.
        if (nextScreen == screens[5]) {
            // textBlocks[textBlockIndex] must already be filled, or size() fails on null.
            int size = textBlocks[textBlockIndex].size();
            panelTop = 200 - (size >> 1) * 16;
            panelHeight = 16 * size;
        }
    }

    // Wraps the text of the given page into lines and sums up its height; "#image:N" lines stand for an image.
    public static final void loadTextPage(int page) {
        try {
            requestResources(new int[]{117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 126, 127, 128, 129, 130, 131, 132, 133,
                    134, 135, 136, 137, 13}, 2);
            // Text resources are requested only on the first load; later pages reuse them while
            // pageLines is non-null.
            if (pageLines == null) {
                requestResources(new int[]{225, 226, 227, 230, 228, 229, 272}, 1);
            }
            updateResources();
            if (page == 5) {
                // Page 5 replaces the "#MIDlet-Version#" token with "v" plus versionName. If the
                // token is missing, indexOf returns -1, substring throws, and the page is left
                // unchanged.
                String template = getText(225 + page);
                String text = new StringBuffer().append(template.substring(0, template.indexOf("#MIDlet-Version#"))).append("v")
                        .append(versionName).append(template.substring(template.indexOf("#MIDlet-Version#") + "#MIDlet-Version#".length()))
                        .toString();
                pageLines = wrapText(bitmapFont, text, 220);
            } else if (!featureAvailable && page == 1) {
                pageLines = wrapText(bitmapFont, getText(272), 220);
            } else {
                pageLines = wrapText(bitmapFont, getText(225 + page), 220);
            }
            // Scrolling restarts at the top for every page, and the height is recomputed from
            // scratch.
            pageScroll = 0;
            pageHeight = 0;
            for (int index = 0; index < pageLines.size(); index++) {
                if (pageLines.elementAt(index).toString().startsWith("#image:")) {
                    // N in "#image:N" counts from 1 and maps to resource 116 + N. For example,
                    // "#image:3" measures image 119. Every other line adds 20 pixels.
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
        // Releases what loadTextPage requested. Clearing pageLines makes the next load request the
        // texts again.
        try {
            releaseResources(new int[]{117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 126, 127, 128, 129, 130, 131, 132,
                    133, 134, 135, 136, 137, 13}, 2);
            releaseResources(new int[]{225, 226, 227, 230, 272}, 1);
            pageLines = null;
            updateResources();
        } catch (Exception e) {
        }
    }

    // Draws the panel border from corner and edge images.
    public static final void drawFrame(Graphics graphics, int top, int height, int leftInset, int rightInset) {
        // The frame starts one corner height above top, so the border sits outside the content
        // area.
        int frameTop = top - getImage(8).getHeight();
        int frameHeight = height + getImage(8).getHeight();
        graphics.drawImage(getImage(8), 0 + leftInset, frameTop, 0);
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
            graphics.drawImage(getImage(6), 0 + leftInset, y, 0);
            graphics.drawImage(getImage(6), rightX, y, 0);
        }
        graphics.drawImage(getImage(7), 0 + leftInset, frameBottom, 0);
        graphics.drawImage(getImage(9), 240 - getImage(9).getWidth() - rightInset, frameBottom, 0);
    }

    public static final boolean isTextScreen() {
        if (currentScreen == screens[11]) {
            return true;
        }
        return false;
    }

    // Hides every menu item whose key does not occur in the given string.
    public static final void filterMenuItems(Vector menu, String enabledKeys) {
        if (enabledKeys != null) {
            for (int index = 0; index < menuItemKeys.length; index++) {
                if (enabledKeys.indexOf(menuItemKeys[index]) == -1) {
                    setItemVisible(menu, index, false);
                }
            }
        }
    }

    // Captures the current screen and builds the alpha rows used for the fade.
    public static final void prepareTransition() {
        if (transitionType == 1) {
            if (transitionGraphics == null) {
                transitionGraphics = (transitionImage = Image.createImage(240, 320)).getGraphics();
            }
            paintScreen(transitionGraphics);
            // The mask depends only on transitionSteps and is built once. If transitionSteps
            // changes later, the old mask stays.
            if (fadeMask == null) {
                // The mask has transitionSteps + 1 rows of 480 ints, each row being two 240-pixel
                // scanlines of black with one alpha. Row k has alpha (steps - k + 1) * 255 /
                // (steps + 1). For example, with steps 3: k=0 gives 255 and k=3 gives 63.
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

    public static final void paintTransition(Graphics graphics) throws Exception {
        // No transition is pending. On the first such frame (counter 0), a text screen gets
        // command 5 once; the counter then drops to -1 so it is not repeated.
        if (transitionCounter <= 0 && nextScreen == null) {
            if (transitionCounter == 0) {
                if (screenType == 1) {
                    onScreenCommand(5, currentScreen, -1);
                }
                transitionCounter--;
            }
            showScreen(currentScreen);
            paintScreen(graphics);
            return;
        }
        switch (transitionType) {
            case 0:
                // Plain delay: keeps the old screen for transitionCounter frames, then switches.
                if (!(transitionActive = --transitionCounter > 0)) {
                    switchScreen();
                }
                paintScreen(graphics);
                break;
            case 1:
                {
                    // The counter is expected to start at 2*steps + 2, and the first frame
                    // captures the old screen.
                    if (transitionCounter == transitionSteps * 2 + 3 - 1) {
                        prepareTransition();
                    }
                    // fadeStep runs negative, then positive, and the absolute value is used, so
                    // the overlay darkens and then lightens. For example, with steps 3: 3, 2, 1, 0
                    // (full black), then at counter 3 the screen switches and is recaptured, then
                    // 1, 2, 3, 4 (no mask).
                    int fadeStep = transitionSteps + 1 - --transitionCounter;
                    if (transitionCounter == transitionSteps) {
                        switchScreen();
                        prepareTransition();
                    }
                    drawFade(graphics, (fadeStep < 0 ? -1 : 1) * fadeStep);
                    break;
                }
            case 2:
                switchScreen();
                transitionCounter = 0;
                paintScreen(graphics);
                break;
            // Type 4 switches halfway, when the counter reaches transitionSteps, and draws only
            // the overlay; nothing is drawn for screens[13].
            case 4:
                transitionCounter--;
                if (transitionCounter == transitionSteps) {
                    switchScreen();
                }
                if (nextScreen != screens[13]) {
                    paintScreenOverlay(graphics);
                }
                break;
            default:
                break;
        }
    }

    public static final void drawFade(Graphics graphics, int step) {
        graphics.drawImage(transitionImage, 0, 0, 0);
        // A step of transitionSteps + 1 or more lies past the mask's last row, so only the
        // snapshot is drawn.
        if (step < transitionSteps + 1) {
            int y = 0;
            do {
                // The same two-line mask row is stamped down the whole screen in 2-pixel bands.
                graphics.drawRGB(fadeMask, step * 480, 240, 0, y, 240, 2, true);
                y += 2;
            } while (y < 320);
        }
    }

    public static final void paintScreen(Graphics graphics) {
        if (currentScreen != null) {
            if (graphics != null) {
                // A null Graphics is passed through to the paint routines unclipped.
                graphics.setClip(0, 0, 240, 320);
            }
            switch (screenType) {
                case 0:
                    paintMenuScreen(graphics);
                    return;
                case 1:
                    paintTextScreen(graphics);
                    break;
                default:
                    break;
            }
        }
    }

    public static final void handleKey(int keyCode, int gameAction) throws Exception {
        // Keys are ignored while a transition is still counting down.
        if (transitionCounter <= 0) {
            // On screens[15] every key except game action -7 or key code -6 is fed to the text
            // input and handled no further.
            if (currentScreen == screens[15] && gameAction != -7 && keyCode != -6) {
                multiTapInput.processKey(keyCode, gameAction);
                return;
            }
            // Game actions follow the MIDP Canvas codes: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE.
            if (currentScreen == screens[16] && (gameAction == 2 || gameAction == 5)) {
                if (gameAction == 2) {
                    // The slider clamps at 0 going down. Going up it moves only while the result
                    // stays below sliderMax, so sliderMax itself is never reached.
                    sliderValue = sliderValue - sliderStep > 0 ? sliderValue - sliderStep : 0;
                }
                if (gameAction == 5) {
                    sliderValue = sliderValue + sliderStep < sliderMax ? sliderValue + sliderStep : sliderValue;
                }
            }
            if (currentScreen == screens[11] && (gameAction == 1 || gameAction == 6)) {
                if (gameAction == 1) {
                    pageScroll = pageScroll > 0 ? pageScroll - 10 : 0;
                }
                if (gameAction == 6) {
                    // Scrolling in steps of 10 stops once pageScroll reaches pageHeight - 235. A
                    // page shorter than that never scrolls down.
                    pageScroll = pageScroll < pageHeight - 235 ? pageScroll + 10 : pageScroll;
                }
            }
            if (currentScreen == screens[1] && (gameAction == 2 || gameAction == 5 || gameAction == 8)) {
                // Row 0 is sound and row 1 is vibration. Both indices wrap around their option
                // counts, and the option value at the new index decides the effect.
                if (focusedRow == 0L) {
                    if (gameAction == 2) {
                        soundOptionIndex = (byte) (soundOptionIndex > 0 ? (int) --soundOptionIndex : soundOptionCount - 1);
                    }
                    if (gameAction == 5 || gameAction == 8) {
                        soundOptionIndex = soundOptionIndex < soundOptionCount - 1 ? ++soundOptionIndex : (byte) 0;
                    }
                    if (soundOptions[soundOptionIndex] == 159) {
                        setSoundEnabled(false);
                    }
                    if (soundOptions[soundOptionIndex] == 158) {
                        setSoundEnabled(true);
                    }
                }
                if (focusedRow == 1L) {
                    if (gameAction == 2) {
                        vibrationOptionIndex = (byte) (vibrationOptionIndex > 0 ? (int) --vibrationOptionIndex : vibrationOptionCount - 1);
                    }
                    if (gameAction == 5 || gameAction == 8) {
                        vibrationOptionIndex = vibrationOptionIndex < vibrationOptionCount - 1 ? ++vibrationOptionIndex : (byte) 0;
                    }
                    if (vibrationOptions[vibrationOptionIndex] == 161) {
                        // Landing on vibration option 161 gives a 500 ms sample vibration.
                        vibrate(500);
                    }
                }
            }
            if (currentScreen == screens[13] && (gameAction == 2 || gameAction == 5 || gameAction == 1 || gameAction == 6 || gameAction == 8)) {
                if (focusedRow == 0L) {
                    // With layoutOption 0 the options change with LEFT/RIGHT; otherwise they
                    // change with UP/DOWN. FIRE always advances.
                    if (layoutOption == 0) {
                        if (gameAction == 2) {
                            soundOptionIndex = (byte) (soundOptionIndex > 0 ? (int) --soundOptionIndex : soundOptionCount - 1);
                        }
                        if (gameAction == 5 || gameAction == 8) {
                            soundOptionIndex = soundOptionIndex < soundOptionCount - 1 ? ++soundOptionIndex : (byte) 0;
                        }
                        if (gameAction == 2 || gameAction == 5 || gameAction == 8) {
                            if (soundOptions[soundOptionIndex] == 159) {
                                setSoundEnabled(false);
                            }
                            if (soundOptions[soundOptionIndex] == 158) {
                                setSoundEnabled(true);
                            }
                        }
                    } else {
                        if (gameAction == 1) {
                            soundOptionIndex = (byte) (soundOptionIndex > 0 ? (int) --soundOptionIndex : soundOptionCount - 1);
                        }
                        if (gameAction == 6 || gameAction == 8) {
                            soundOptionIndex = soundOptionIndex < soundOptionCount - 1 ? ++soundOptionIndex : (byte) 0;
                        }
                        if (gameAction == 1 || gameAction == 6 || gameAction == 8) {
                            if (soundOptions[soundOptionIndex] == 159) {
                                setSoundEnabled(false);
                            }
                            if (soundOptions[soundOptionIndex] == 158) {
                                setSoundEnabled(true);
                            }
                        }
                    }
                }
                if (focusedRow == 1L) {
                    if (layoutOption == 0) {
                        if (gameAction == 2) {
                            vibrationOptionIndex = (byte) (vibrationOptionIndex > 0 ? (int) --vibrationOptionIndex : vibrationOptionCount - 1);
                            if (vibrationOptions[vibrationOptionIndex] == 161) {
                                vibrate(500);
                            }
                        }
                        if (gameAction == 5 || gameAction == 8) {
                            vibrationOptionIndex = vibrationOptionIndex < vibrationOptionCount - 1 ? ++vibrationOptionIndex : (byte) 0;
                            if (vibrationOptions[vibrationOptionIndex] == 161) {
                                vibrate(500);
                            }
                        }
                    } else {
                        if (gameAction == 1) {
                            vibrationOptionIndex = (byte) (vibrationOptionIndex > 0 ? (int) --vibrationOptionIndex : vibrationOptionCount - 1);
                            if (vibrationOptions[vibrationOptionIndex] == 161) {
                                vibrate(500);
                            }
                        }
                        if (gameAction == 6 || gameAction == 8) {
                            vibrationOptionIndex = vibrationOptionIndex < vibrationOptionCount - 1 ? ++vibrationOptionIndex : (byte) 0;
                            if (vibrationOptions[vibrationOptionIndex] == 161) {
                                vibrate(500);
                            }
                        }
                    }
                }
            }
            if (currentScreen == screens[3] && (gameAction == 2 || gameAction == 5 || gameAction == 8)) {
                if (focusedRow == 0L) {
                    if (gameAction == 2) {
                        soundOptionIndex = (byte) (soundOptionIndex > 0 ? (int) --soundOptionIndex : soundOptionCount - 1);
                    }
                    if (gameAction == 5 || gameAction == 8) {
                        soundOptionIndex = soundOptionIndex < soundOptionCount - 1 ? ++soundOptionIndex : (byte) 0;
                    }
                    if (soundOptions[soundOptionIndex] == 159) {
                        setSoundEnabled(false);
                    }
                    if (soundOptions[soundOptionIndex] == 158) {
                        setSoundEnabled(true);
                    }
                }
                if (focusedRow == 1L) {
                    if (gameAction == 2) {
                        vibrationOptionIndex = (byte) (vibrationOptionIndex > 0 ? (int) --vibrationOptionIndex : vibrationOptionCount - 1);
                    }
                    if (gameAction == 5 || gameAction == 8) {
                        vibrationOptionIndex = vibrationOptionIndex < vibrationOptionCount - 1 ? ++vibrationOptionIndex : (byte) 0;
                    }
                    if (vibrationOptions[vibrationOptionIndex] == 161) {
                        vibrate(500);
                    }
                }
                // Row 2 cycles the layout option, which changes how screens[13] and screens[19]
                // are placed and driven.
                if (focusedRow == 2L) {
                    if (gameAction == 2) {
                        layoutOption = (byte) (layoutOption > 0 ? (int) --layoutOption : layoutOptionCount - 1);
                    }
                    if (gameAction == 5 || gameAction == 8) {
                        layoutOption = layoutOption < layoutOptionCount - 1 ? ++layoutOption : (byte) 0;
                    }
                }
            }
            // Moves the selection in a 4 x 3 grid, wrapping at the edges.
            if (currentScreen == screens[17]) {
                // gridSelection holds row * 4 + column, in the range 0..11. For example, 7 is
                // column 3, row 1.
                int column = gridSelection % 4;
                int row = gridSelection / 4;
                if (gameAction == 1) {
                    int next;
                    if (row > 0) {
                        row--;
                        next = row;
                    } else {
                        next = 2;
                    }
                    row = next;
                }
                if (gameAction == 6) {
                    int next;
                    if (row < 2) {
                        row++;
                        next = row;
                    } else {
                        next = 0;
                    }
                    row = next;
                }
                if (gameAction == 2) {
                    int next;
                    if (column > 0) {
                        column--;
                        next = column;
                    } else {
                        next = 3;
                    }
                    column = next;
                }
                if (gameAction == 5) {
                    int next;
                    if (column < 3) {
                        column++;
                        next = column;
                    } else {
                        next = 0;
                    }
                    column = next;
                }
                gridSelection = (byte) (row * 4 + column);
            }
            // These key codes always send command 3 with backAction, whatever the screen type.
            if (keyCode == -7 || keyCode == -11) {
                onScreenCommand(3, currentScreen, backAction);
                return;
            }
            switch (screenType) {
                case 0:
                    handleMenuKey(gameAction);
                    return;
                case 1:
                    // Text screens react only to key code -6 or FIRE, by sending command 2.
                    if (keyCode != -6 && gameAction != 8) {
                        break;
                    }
                    onScreenCommand(2, currentScreen, -1);
                    break;
                default:
                    break;
            }
        }
    }
}
