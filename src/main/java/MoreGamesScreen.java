/*
 * Runs a "more games" catalogue screen on a fixed 240 by 320 layout. It builds groups of entries
 * from a bundled record file and from settings, then shows a language list, a group list, an entry
 * detail view, progress bars and several message screens. changeState computes the layout fields
 * for each target state and stores the state in the inherited state field. paintContent only reads
 * those fields, and tick drives rotation handling, timeouts, blinking and the results that a
 * RequestThread posts through finishedRequest, requestOutcome, mergeEntries and checkSelection.
 * startLoading has to run before anything that touches requestThread, and unloadAll stops the
 * thread and releases every resource.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MoreGamesScreen extends BaseCanvas {

    /**
     * Zero means no font is loaded yet. initLayout loads the large font only while this slot is
     * zero, and unloadAll sets it back to zero after releasing the fonts.
     */
    private byte largeFontSlot = 0;
    private byte smallFontSlot = 0;
    /**
     * Height of the large font, read in initLayout. Padding, list spacing, item gaps and message
     * line counts are all derived from it.
     */
    private int lineHeight;
    /**
     * Height of the small font, used in the detail view for text lines, margins and the scroll
     * triangle size.
     */
    private int charHeight;
    /**
     * Y of the first visible text line in the detail text box or a message; it is centred when all
     * lines fit, and placed at the top of the area when they scroll.
     */
    private int lineStartY;
    private int padding;
    private int itemsTop;
    private int itemGap;
    private int listInsetX;
    private int titleY;
    private int titleHeight;
    /**
     * Index of the first visible line in textLines. The up and down keys keep it between zero and
     * textLines.length minus visibleLineCount.
     */
    private int firstLine;
    /**
     * Number of text lines that fit between contentTop and contentBottom. Each line costs its font
     * height plus lineSpacing, and the last spacing is not counted.
     */
    private int visibleLineCount;
    /**
     * Monitor used only in unloadAll while the request thread's queue and running flag are
     * cleared.
     */
    private final Object lock = new Object();
    /**
     * movingNext and movingPrev record which direction the last group change came from. When
     * either is set, back and cancel from dialogs keep moving in that direction instead of
     * returning to a list. Both are false after the user picks a row from a group list.
     */
    private boolean movingNext = true;
    private boolean movingPrev = false;
    /**
     * Stays -1 until the first group is selected, so the first selectNextGroup call moves it to 0.
     * unloadAll resets it.
     */
    private int groupIndex = -1;
    /**
     * Index into itemGroups[groupIndex]. Slot 0 is the group id itself and is used for
     * single-entry groups; members start at 1.
     */
    private int itemIndex = 0;
    /**
     * Highlighted row in the language or group list. In a group list, row i shows member i + 1 of
     * the group.
     */
    private int selectedItem;
    /**
     * Index of the top row drawn by paintList. scrollDown and the up key move it to keep the
     * selected row visible.
     */
    private int firstVisibleItem;
    /**
     * Lowest Y a list row may reach. paintList stops at the first row whose bottom would pass it.
     */
    private int visibleBottom;

    // "wap", "static" or "off"
    private String linkMode;
    private String baseUrl = null;

    /**
     * Maps an id to its entry array. Index 0 holds the id, 1 the title, 2 the description, 3 the
     * link, 4 the icon, and 5 the detail image as a path, an empty string, bytes or an Image. At
     * index 6, "1" marks a group that is shown as one entry. At index 7, "1" marks an entry that
     * merges never replace.
     */
    public Hashtable entriesById;
    /**
     * One row per group, in display order. Each row holds the group id followed by the ids of its
     * members that are present in entriesById.
     */
    private String[][] itemGroups;

    /**
     * False when link mode is "off" or no groups were built. In that case startLoading refuses to
     * open the screen.
     */
    public boolean hasGroups;

    private Image arrowImage; // up/down scroll arrow image
    private Image groupArrowImage; // left/right group arrow image
    private int arrowWidth;
    private int arrowHeight;
    private int arrowHalfWidth;
    private int arrowHalfHeight;
    /**
     * Half size of the scroll triangles drawn in the detail text box, taken from the small font
     * height.
     */
    private int triangleHalf;

    public Image selectedImage; // selected item frame image
    public Image frameImage; // normal frame image
    private int frameCornerHalf; // frame image corner width/height

    public Image cornerImage; // text box corner image
    private int cornerHalf; // text box corner width/height

    private Image leftSoftkeyImage; // left softkey label image
    private Image rightSoftkeyImage; // right softkey label image
    private int leftSoftkeyX;
    private int rightSoftkeyX;
    private int bottomY; // softkey images Y coordinate
    private int arrowY; // group arrows Y coordinate

    /**
     * Holds seven equal tiles side by side. drawTiledRow selects one tile by clipping to a single
     * tile width and shifting the strip left by a multiple of tileWidth.
     */
    public Image tileStrip;
    private int tileWidth;
    private int tileHeight;

    /**
     * True when the list rows are taller than the space between itemsTop and visibleBottom. It
     * controls the list scroll arrows and the scroll flags.
     */
    private boolean needsScroll;
    private boolean pendingRedraw;
    /**
     * canScrollUp and canScrollDown tell paintContent and paintList which scroll arrows to draw,
     * and tell the up and down keys whether text can move. changeState clears both before every
     * layout.
     */
    private boolean canScrollUp;
    private boolean canScrollDown;

    /**
     * True only when the partner key is non-blank and not "off" and the server URL is non-empty.
     * The constructor sets it before loadGroups, which filters entries by it.
     */
    public boolean partnerEnabled = false;
    private String partnerKey = null;
    private String serverUrl = null;

    /**
     * Vertical gap between text lines. It is 2 in the detail view, a quarter of lineHeight in
     * lists, and whatever value the caller of layoutMessage passes.
     */
    private int lineSpacing;
    /**
     * The SMS label, wrapped once and cached. It is only built again after unloadAll clears it.
     */
    private String[] labelLines;
    private int[] labelXs;

    /**
     * True when the shown entry has a link that can be followed. In static mode this also requires
     * a non-empty baseUrl. Accept in the detail view does nothing while it is false.
     */
    private boolean hasLink;
    private Image detailImage;
    private String[] detailLines;
    private int[] detailXs;
    private int detailBoxX;
    private int detailBoxY;
    private int detailBoxWidth;
    private int detailBoxHeight;
    /**
     * hasCatalogueRow and hasGroupLinkRow are set while a group list is built. The accept handler
     * uses them to decode which extra row selectedItem points at.
     */
    private boolean hasCatalogueRow;
    private boolean hasGroupLinkRow;
    /**
     * Wrapped lines of each list row, in the same order as itemHeights, itemTextX and itemIcons.
     */
    private String[] itemLines[];
    private Image[] itemIcons;
    private int[] itemTextX;
    /**
     * Height of each row: the height of its wrapped text block, raised to iconHeight when that is
     * larger.
     */
    private int[] itemHeights;
    private int iconX;
    private int iconWidth;
    private int iconHeight;

    /**
     * Shared text buffer. It holds the title lines in the lists, the title and body lines in the
     * detail view, and the message lines in message states.
     */
    private String[] textLines;
    // text area clip bounds
    private int contentTop;
    private int contentBottom;
    private int textAreaWidth;
    private int textWidth;
    private int boxLeft;
    private int scrollArrowX;

    private int lineY;

    /**
     * Set by checkSelection when a queued entry or image request belongs to the entry now on
     * screen. Results for other entries do not redraw the detail view or show a progress bar.
     */
    private boolean selectionMatches;
    /**
     * X of each line in textLines. In the detail view only the title lines have an entry, so the
     * body lines fall back to boxLeft when painted.
     */
    private int[] lineXs;

    /**
     * True while an image request for the shown entry is queued. The detail view then draws a
     * download bar instead of an image.
     */
    private boolean detailPending;

    // saved screen state, to return to on back key
    public byte savedState;
    // state entered after the confirmation dialog
    public byte nextState = -1;
    // state the rotate message interrupted
    private byte rotatedState;

    public Image placeholderImage;
    private boolean smsEnabled = true;
    private int promptWidth;
    private int boxWidth;
    private int labelHeight;
    private int boxY;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private String promptText;
    private int dotWidth;
    /**
     * blinkState toggles every 9 ticks and switches the link panel on and off. blinkPhase toggles
     * every 5 ticks and makes the arrows bob.
     */
    private boolean blinkState = false;
    private int blinkCounter = 0;
    private boolean blinkPhase = false;
    private int blinkPhaseCounter = 0;
    /**
     * Frame of the dots animation on the SMS sending screen, from 0 to 3.
     */
    private int animFrame;
    private int wheelTicks;

    private Command okCommand;
    private Command backCommand;

    /**
     * Values: -1 when idle, 0 while a send is running (set when state 11 is entered), and the
     * positive value passed to setResult when the send ends. The values 1 and 2 select the result
     * text.
     */
    private int smsResult = -1;

    /**
     * Phone number entry box. It is created on first use, limited to 13 characters, and reused
     * afterwards.
     */
    public TextBox numberBox;

    /**
     * Comma list of group ids that get a catalogue row and are kept even without members. It is
     * loaded only in partner mode.
     */
    private String ownIds;

    /**
     * Link that accept in state 4 opens. It is set from the group entry or the item entry just
     * before the link screens are entered.
     */
    private String url;

    private int detailX;
    private int detailY;

    /**
     * Counts finished steps of initLayout. With loadingStepCount it sizes the loading bar painted
     * in state 0.
     */
    private int loadingStep;

    /**
     * Set to 13 by startLoading, which is the number of increments initLayout makes, so the bar is
     * full once setup completes.
     */
    private int loadingStepCount;

    /**
     * How far the SMS prompt is shifted left: animFrame times the width of one dot.
     */
    private int textScrollOffset;

    private RequestThread requestThread;

    /**
     * True once the notice dialog (state 9) has been accepted. Later requests skip it, and
     * unloadAll resets it.
     */
    private boolean dialogShown = false;

    /**
     * Set from outside to the kind of request that just finished. tick consumes it together with
     * requestOutcome.
     */
    public byte finishedRequest = -1;

    public byte requestOutcome = -1;

    /**
     * Reads the link mode, partner settings, SMS flag and base URL from settings, then builds the
     * groups. A missing or unknown link mode becomes "off", and hasGroups is then false.
     */
    public MoreGamesScreen() {
        this.linkMode = GameController.menuManager.settings.get((String) GameController.loadBundleRecord(38, true));

        if (this.linkMode != null && this.linkMode.length() != 0) {
            if ("wap".equals(this.linkMode.toLowerCase())) {
                this.linkMode = "wap";
            } else if ("static".equals(this.linkMode.toLowerCase())) {
                this.linkMode = "static";
            } else {
                this.linkMode = "off";
            }
        } else {
            this.linkMode = "off";
        }

        String partnerKeyName;
        // The partner key name is itself a bundle value. When it is missing, partnerKey stays null
        // and partner mode turns off.
        if ((partnerKeyName = (String) GameController.loadBundleRecord(43, true)) != null) {
            this.partnerKey = GameController.menuManager.settings.get(partnerKeyName);
        }
        this.serverUrl = GameController.menuManager.settings.get((String) GameController.loadBundleRecord(39, true));
        if (this.partnerKey != null && this.partnerKey.trim().length() != 0
                && !this.partnerKey.toLowerCase().equals("off") && this.serverUrl != null
                && this.serverUrl.length() != 0) {
            // partnerEnabled has to be final before loadGroups runs, because without partner mode
            // only entries flagged "1" at index 7 are kept.
            this.partnerEnabled = true;
        } else {
            // Any partial partner configuration is cleared, so later code tests only partnerKey or
            // partnerEnabled.
            this.partnerKey = null;
            this.partnerEnabled = false;
        }
        loadGroups();
        this.hasGroups = !"off".equals(this.linkMode) && this.itemGroups != null && this.itemGroups.length > 0;

        String smsSetting;
        // SMS sending is enabled only when the setting equals "y", ignoring case. A missing
        // setting disables it.
        if ((smsSetting = GameController.menuManager.settings.get((String) GameController.loadBundleRecord(28, true))) != null && "y".equals(smsSetting.toLowerCase())) {
            this.smsEnabled = true;
        } else {
            this.smsEnabled = false;
        }

        baseUrl = GameController.menuManager.getProperty(GameController.loadBundleRecord(23, true));
    }

    /**
     * Builds entriesById (id to entry array) and itemGroups (ordered group ids, each followed by its
     * member ids). Each step runs only when its result is still null, so calling it again is cheap
     * and keeps data merged later.
     */
    public final void loadGroups() {
        // ownIds is needed only to keep link groups and to add catalogue rows, so it is read only
        // in partner mode and trimmed once.
        if (partnerEnabled && ownIds == null) {
            ownIds = GameController.menuManager.getProperty(GameController.loadBundleRecord(25, true));
            if (ownIds != null) {
                ownIds = ownIds.trim();
            }
        }
        if (entriesById == null) {
            entriesById = new Hashtable();
            // Record 1 of the bundled file lists the entries. Record 2 lists groups, and those are
            // loaded afterwards.
            Object[] apps = (Object[]) GameController.findRecord(1, "/gs_moregames.bin", "common");
            for (int i = 0; i < apps.length; i++) {
                Object[] app = (Object[]) apps[i];
                // An empty description becomes null, so later checks can treat "no text" as null.
                if ("".equals(app[2])) {
                    app[2] = null;
                }
                // Index 3 arrives as a property key and is replaced by that property's value. A
                // missing property leaves null, meaning there is no link.
                app[3] = GameController.menuManager.getProperty(app[3]);
                // Without partner mode only entries marked "1" at index 7 enter the table. Group
                // member lists then drop all the others.
                if (partnerEnabled || "1".equals(app[7])) {
                    entriesById.put(app[0], app);
                }
            }
            Object[] links = (Object[]) GameController.findRecord(2, "/gs_moregames.bin", "common");
            for (int i = 0; i < links.length; i++) {
                Object[] link = (Object[]) links[i];
                if ("".equals(link[2])) {
                    link[2] = null;
                }
                link[3] = GameController.menuManager.getProperty(link[3]);
                // Each group's member list is stored in the property named by this prefix followed
                // by the group id.
                String prefix = (String) GameController.loadBundleRecord(41, true);
                String memberList = GameController.menuManager.getProperty((Object) (prefix + link[0]));
                Vector entries = new Vector();
                if (memberList != null) {
                    Vector ids = GameController.splitList(memberList, ',');
                    for (int j = 0; j < ids.size(); j++) {
                        if (entriesById.containsKey(ids.elementAt(j))) {
                            entries.addElement(ids.elementAt(j));
                        }
                    }
                }
                // A group is kept when it is listed in ownIds or when at least one of its members
                // is known. For example, a group listing only unknown ids and not in ownIds is
                // dropped.
                if (GameController.matchesList(ownIds, (String) link[0]) || entries.size() > 0) {
                    entriesById.put(link[0], link);
                }
            }
        }
        if (itemGroups == null) {
            String order;
            // The group order property decides which groups appear and in what order. If it is
            // missing, itemGroups stays null and hasGroups becomes false.
            if ((order = GameController.menuManager.getProperty(GameController.loadBundleRecord(40, true))) != null) {
                Vector groupIds = GameController.splitList(order, ',');
                int i = 0;
                // Ids missing from entriesById are dropped without advancing the index, so adjacent
                // missing ids are all removed. The loop after this finds nothing left to drop.
                while (i < groupIds.size()) {
                    if (!entriesById.containsKey(groupIds.elementAt(i))) {
                        groupIds.removeElementAt(i);
                        continue;
                    }
                    i++;
                }
                for (int j = 0; j < groupIds.size(); j++) {
                    if (!entriesById.containsKey(groupIds.elementAt(j))) {
                        groupIds.removeElementAt(j);
                    }
                }
                itemGroups = new String[groupIds.size()][];
                for (int j = 0; j < groupIds.size(); j++) {
                    String groupId = (String) groupIds.elementAt(j);
                    // A group flagged "1" at index 6 gets a one-element row holding only its own
                    // id, so itemIndex 0 addresses it as a single detail entry.
                    if ("1".equals(((Object[]) entriesById.get(groupId))[6])) {
                        itemGroups[j] = new String[1];
                        itemGroups[j][0] = groupId;
                    } else {
                        String prefix = (String) GameController.loadBundleRecord(41, true);
                        String memberList = GameController.menuManager.getProperty((Object) (prefix + groupId));
                        Vector members = new Vector();
                        if (memberList != null) {
                            Vector ids = GameController.splitList(memberList, ',');
                            for (int k = 0; k < ids.size(); k++) {
                                if (entriesById.containsKey(ids.elementAt(k))) {
                                    members.addElement(ids.elementAt(k));
                                }
                            }
                        }
                        // For example, group "g" with the member list "a,b,x", where "x" is
                        // unknown, gives the row {"g","a","b"}.
                        itemGroups[j] = new String[members.size() + 1];
                        itemGroups[j][0] = groupId;
                        for (int k = 0; k < members.size(); k++) {
                            itemGroups[j][k + 1] = (String) members.elementAt(k);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads layout resources and fonts in order. loadingStep advances per step to drive the
     * loading bar out of loadingStepCount (13). Any exception stops setup silently and leaves the
     * screen in its current state.
     */
    public final void initLayout() {
        // Repeating loadGroups costs nothing when the tables already exist. It only fills in parts
        // that are still null.
        loadGroups();
        loadingStep++;
        try {
            String boxSize = (String) GameController.loadBundleRecord(34, true);
            try {
                // The box size resource is "WxH", split at 'x'. A malformed value keeps
                // the previous size.
                detailBoxWidth = Integer.parseInt(boxSize.substring(0, boxSize.indexOf('x')));
                detailBoxHeight = Integer.parseInt(boxSize.substring(boxSize.indexOf('x') + 1, boxSize.length()));
            } catch (Exception error) {
            }

            loadingStep++;
            if (groupArrowImage == null) {
                groupArrowImage = (Image) GameController.loadBundleRecord(44, true);
            }
            // groupArrowImage holds the left and right arrows side by side, so each arrow is half
            // its width.
            arrowHalfWidth = groupArrowImage.getWidth() / 2;
            arrowHeight = groupArrowImage.getHeight();

            loadingStep++;
            if (arrowImage == null) {
                arrowImage = (Image) GameController.loadBundleRecord(37, true);
            }
            // arrowImage holds the up arrow above the down arrow, so each arrow is half its
            // height.
            arrowWidth = arrowImage.getWidth();
            arrowHalfHeight = arrowImage.getHeight() / 2;

            loadingStep++;
            if (leftSoftkeyImage == null) {
                leftSoftkeyImage = (Image) GameController.loadBundleRecord(30, true);
            }

            loadingStep++;
            if (rightSoftkeyImage == null) {
                rightSoftkeyImage = (Image) GameController.loadBundleRecord(31, true);
            }

            loadingStep++;
            if (frameImage == null) {
                frameImage = (Image) GameController.loadBundleRecord(27, true);
                // frameImage holds the four corners of a square in a two by two grid, so each
                // corner is half its width. The value is computed only when the image is first
                // loaded.
                frameCornerHalf = frameImage.getWidth() / 2;
            }

            loadingStep++;
            if (selectedImage == null) {
                selectedImage = (Image) GameController.loadBundleRecord(24, true);
            }

            loadingStep++;
            if (cornerImage == null) {
                cornerImage = (Image) GameController.loadBundleRecord(42, true);
                // cornerImage uses the same two by two corner layout as frameImage.
                cornerHalf = cornerImage.getWidth() / 2;
            }

            loadingStep++;
            int softkeyHeight = leftSoftkeyImage.getHeight() > rightSoftkeyImage.getHeight() ? leftSoftkeyImage.getHeight() : rightSoftkeyImage.getHeight();
            int softkeyWidth = leftSoftkeyImage.getWidth() > rightSoftkeyImage.getWidth() ? leftSoftkeyImage.getWidth() : rightSoftkeyImage.getWidth();
            // Softkey labels sit on the bottom edge, and bottomY is the top of the taller one. For
            // example, heights of 20 and 24 give 296.
            bottomY = 320 - softkeyHeight;
            leftSoftkeyX = 0;
            // The right label is right-aligned by its own width, and the left label starts at x 0.
            rightSoftkeyX = 240 - rightSoftkeyImage.getWidth();

            loadingStep++;
            if (smallFontSlot == 0) {
                smallFontSlot = GameController.menuManager.loadFont(new int[]{
                    11, 4
                }, 6);
            }

            loadingStep++;
            if (largeFontSlot == 0) {
                largeFontSlot = GameController.menuManager.loadFont(new int[]{
                    19, 13
                }, 9);
            }

            loadingStep++;
            charHeight = GameController.menuManager.fontHeights[smallFontSlot];
            lineHeight = GameController.menuManager.fontHeights[largeFontSlot];

            // Larger fonts get a quarter of a line as padding and small ones half. For example, a
            // line height of 16 and one of 8 both give 4.
            if (lineHeight > 10) {
                padding = lineHeight / 4;
            } else {
                padding = lineHeight / 2;
            }

            // For example, a small font 12 pixels high gives triangles 5 pixels deep.
            triangleHalf = charHeight / 2 - 1;

            // The width of one dot is the step of the prompt animation and the extra indent of
            // message lines.
            dotWidth = GameController.menuManager.stringWidth(".", largeFontSlot);

            // requestThread has to exist here, so initLayout has to follow startLoading. The
            // server URL is passed on only in partner mode.
            if (partnerEnabled) {
                requestThread.setUrl(serverUrl);
            }
            String requestInfo = (String) GameController.loadBundleRecord(32, true);
            requestThread.gameKey = partnerKey;
            requestThread.token = requestInfo;

            if (okCommand == null) {
                okCommand = new Command("Ok", Command.OK, 1);
            }
            if (backCommand == null) {
                backCommand = new Command("Back", Command.BACK, 1);
            }
            loadingStep++;

            // With no saved language: a current locale code leads straight to the first group, and
            // no code opens the language list. A saved language that differs is used only if it is
            // one of the seven codes; otherwise the list opens. A saved language equal to the
            // current one leads to the first group.
            String language = GameController.localeCode;
            String savedLocale = GameController.menuManager.settings.getLanguage();
            if (savedLocale == null) {
                if (language != null) {
                    applyLocale();
                    selectNextGroup();
                } else {
                    // savedState is set to the language list too, so a later back returns to it.
                    savedState = (byte) 1;
                    changeState((byte) 1);
                }
            } else if (!savedLocale.equals(language)) {
                String[] locales = GameController.toStringArray(GameController.splitList("en,fr,it,de,es,pt,nl", ','));
                int langIndex = -1;
                for (int i = 0; i < locales.length; i++) {
                    if (locales[i].equals(savedLocale)) {
                        langIndex = i;
                        // Setting i past the end ends the search at the first match.
                        i = locales.length;
                    }
                }
                if (langIndex == -1) {
                    savedState = (byte) 1;
                    changeState((byte) 1);
                } else {
                    GameController.localeCode = locales[langIndex];
                    applyLocale();
                    selectNextGroup();
                }
            } else {
                applyLocale();
                selectNextGroup();
            }
        } catch (Exception error) {
        }
    }

    /**
     * Returns false when there is nothing to show, and the screen is not opened. Otherwise it
     * loads the progress tiles, starts the request thread, queues job type 4 and shows the loading
     * bar.
     */
    public final boolean startLoading(Object[] args) {
        if (!hasGroups) {
            return false;
        }
        // Memory is reclaimed before the tile strip image is decoded.
        System.gc();
        if (tileStrip == null) {
            tileStrip = (Image) GameController.loadBundleRecord(29, true);
            // The strip holds seven tiles, which drawTiledRow uses as track and fill pieces.
            tileWidth = tileStrip.getWidth() / 7;
            tileHeight = tileStrip.getHeight();
        }

        requestThread = new RequestThread(this);
        requestThread.start();

        // These values have to be reset before the job is queued, because initLayout advances
        // loadingStep from zero.
        loadingStepCount = 13;
        loadingStep = 0;
        requestThread.enqueue((byte) 4, null);

        state = (byte) 0;
        return true;
    }

    /**
     * The request thread's queue is set to null and running to false under this screen's own lock,
     * which nothing waits on; shutdown then wakes the thread, which sees the null queue and ends.
     * All images, fonts and tables are then released and the screen ends in state 15.
     */
    public final void unloadAll() {
        synchronized (lock) {
            requestThread.queue = null;
            requestThread.running = false;
            lock.notify();
        }
        // Resetting dialogShown makes the notice dialog show again the next time the screen is
        // loaded.
        dialogShown = false;
        requestThread.shutdown();
        requestThread = null;
        if (entriesById != null) {
            entriesById.clear();
            entriesById = null;
        }
        if (itemGroups != null) {
            for (int i = 0; i < itemGroups.length; i++) {
                for (int j = 0; j < itemGroups[i].length; j++) {
                    itemGroups[i][j] = null;
                }
            }
            itemGroups = null;
        }

        if (itemIcons != null) {
            for (int i = 0; i < itemIcons.length; i++) {
                itemIcons[i] = null;
            }
            itemIcons = null;
        }

        itemHeights = null;

        if (textLines != null) {
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = null;
            }
            textLines = null;
        }

        arrowImage = null;
        groupArrowImage = null;
        selectedImage = null;
        frameImage = null;
        cornerImage = null;
        rightSoftkeyImage = null;
        leftSoftkeyImage = null;
        tileStrip = null;
        placeholderImage = null;
        detailImage = null;

        if (labelLines != null) {
            for (int i = 0; i < labelLines.length; i++) {
                labelLines[i] = null;
            }
            labelLines = null;
        }
        if (detailLines != null) {
            for (int i = 0; i < detailLines.length; i++) {
                detailLines[i] = null;
            }
            detailLines = null;
        }

        detailXs = null;
        // The slots go back to zero after the fonts are released, so initLayout loads fonts again
        // on the next start.
        GameController.menuManager.releaseFonts();
        smallFontSlot = (byte) 0;
        largeFontSlot = (byte) 0;
        // groupIndex -1 makes the next selectNextGroup start again from group 0.
        groupIndex = -1;
        System.gc();
        state = (byte) 15;
    }

    /**
     * Runs once per frame, and the timing below assumes a 100 ms frame. The landscape test below
     * is negative exactly when the width exceeds the height; the factor of 80 does not change the
     * sign.
     */
    public final void tick() {
        // landscape orientation shows the rotate message
        if (80 * (GameController.menuManager.screenHeight - GameController.menuManager.screenWidth) < 0) {
            // The interrupted state is saved only on entry. Staying in landscape does not
            // overwrite it with 6.
            if (state != 6) {
                rotatedState = state;
                changeState((byte) 6);
            }
        } else if (state == 6) {
            // When the device is back in portrait, the saved state is rebuilt through changeState,
            // so its layout is recomputed.
            changeState(rotatedState);
        }

        // While a request is active, the thread's timeout loses 100 ms per tick. Once it drops
        // below zero the request is marked cancelled.
        if (GameController.catalogueRequest >= 0) {
            requestThread.timeout -= 100;
            if (requestThread.timeout < 0) {
                requestThread.cancelled = true;
            }
        }

        // A timed-out request also leaves its progress screen (7 or 8) and goes back to the state
        // saved before it.
        if (GameController.catalogueRequest >= 0 && requestThread.timeout < 0 && (state == 7 || state == 8)) {
            changeState(savedState);
        }

        // finishedRequest names the request that finished (0 = list, 1 = entry, 2 = image) and
        // requestOutcome its outcome. Both are reset to -1 after they are consumed so each result
        // is handled once.
        if (state == 7 && finishedRequest == 0 && requestOutcome >= 0) {
            // Outcome 1 of the list request shows the message screen 14. Any other outcome returns
            // to the saved state, which mergeEntries may have reset.
            if (requestOutcome == 1) {
                changeState((byte) 14);
            } else {
                changeState(savedState);
            }

            requestOutcome = -1;
            finishedRequest = -1;
        } else if (state == 8 && finishedRequest == 1 && requestOutcome >= 0) {
            // For an entry request, outcome 1 shows message 14 and outcome 2 goes back. Any other
            // outcome shows the detail view again with the fetched data.
            if (requestOutcome == 1) {
                changeState((byte) 14);
            } else if (requestOutcome == 2) {
                changeState(savedState);
            } else {
                changeState((byte) 3);
            }

            requestOutcome = -1;
            finishedRequest = -1;
        } else if (state == 3 && finishedRequest == 2 && requestOutcome >= 0) {
            // Image results for an entry that is no longer shown are dropped without a redraw.
            if (selectionMatches) {
                if (requestOutcome == 1) {
                    Object[] entry = null;
                    try {
                        // The group or item index may no longer be valid after a merge. A failed
                        // lookup then skips clearing the image.
                        entry = (Object[]) entriesById.get(itemGroups[groupIndex][itemIndex]);
                    } catch (Exception e) {
                        entry = null;
                    }

                    if (entry != null) {
                        // Clearing index 5 makes the next detail layout fall back to the
                        // placeholder image.
                        entry[5] = null;
                    }
                }
                changeState((byte) 3);
            }
            requestOutcome = -1;
            finishedRequest = -1;
        }

        if (pendingRedraw) {
            pendingRedraw = false;
            if (state == 3 && selectionMatches) {
                changeState((byte) 3);
            }
        }

        // SMS send screen: a positive smsResult moves to the result screen. The prompt dots
        // cycle through four frames every 500 ms.
        if (smsEnabled && state == 11) {
            if (smsResult > 0) {
                scheduleState((byte) 12);
                smsResult = -1;
            }
            // wheelTicks counts milliseconds. Every fifth tick (500 ms) the dot frame advances: 0,
            // 1, 2, 3, then back to 0.
            wheelTicks += 100;
            if (wheelTicks % 500 == 0) {
                animFrame++;
                if (animFrame == 4) {
                    animFrame = 0;
                }
                wheelTicks = 0;
            }
            textScrollOffset = animFrame * dotWidth;
        }

        // blinkPhase flips every 5 ticks, because the counter runs from 1 to 5 before it resets.
        blinkPhaseCounter++;
        if (blinkPhaseCounter > 4) {
            blinkPhase = !blinkPhase;
            blinkPhaseCounter = 0;
        }

        // blinkState flips every 9 ticks.
        blinkCounter++;
        if (blinkCounter > 8) {
            blinkState = !blinkState;
            blinkCounter = 0;
        }
    }

    /**
     * Maps action codes to transitions for the current state: 1 accept, 2 back, 3 next, 4
     * previous, 5 up, 6 down, 48 the zero key. Most branches end in changeState or group
     * navigation, and actions with no meaning in a state are ignored.
     */
    public final void handleAction(int action) {
        switch (action) {
            case 1: // accept softkey
                switch (state) {
                    case 1: {
                        // The language list is built from the same seven codes in the same order,
                        // so row i selects code i.
                        String[] locales = GameController.toStringArray(GameController.splitList("en,fr,it,de,es,pt,nl", ','));
                        GameController.localeCode = locales[selectedItem];
                        applyLocale();
                        selectNextGroup();
                        break;
                    }
                    case 2:
                        // The group list is saved first, so back from any screen reached from here
                        // returns to it.
                        savedState = state;
                        movingPrev = false;
                        movingNext = false;
                        // The selected row is the catalogue row: second to last when a group link
                        // row follows, or last otherwise. It needs the one-time notice before the
                        // list request.
                        if (hasCatalogueRow && hasGroupLinkRow && selectedItem == itemLines.length - 2 || hasCatalogueRow && !hasGroupLinkRow && selectedItem == itemLines.length - 1) {
                            if (!dialogShown) {
                                nextState = 7;
                                changeState((byte) 9);
                            } else {
                                changeState((byte) 7);
                            }
                        } else if (hasGroupLinkRow && selectedItem == itemLines.length - 1) {
                            // The group link row opens the group entry's own link, found in index
                            // 3 of the group's header entry.
                            url = (String) ((Object[]) entriesById.get(itemGroups[groupIndex][0]))[3];
                            // Static mode only displays the address (state 5). Other modes show
                            // the confirmation screen (state 4), whose accept opens url.
                            if (linkMode != null && "static".equals(linkMode.toLowerCase())) {
                                changeState((byte) 5);
                            } else {
                                changeState((byte) 4);
                            }
                        } else {
                            // Row i stands for member i + 1, because slot 0 of a group row is the
                            // group id.
                            itemIndex = selectedItem + 1;
                            movingPrev = false;
                            movingNext = false;

                            changeState((byte) 3);
                        }
                        break;
                    case 3:
                        // Without a link, accept in the detail view does nothing.
                        if (hasLink) {
                            savedState = state;

                            url = (String) ((Object[]) entriesById.get(itemGroups[groupIndex][itemIndex]))[3];

                            if (linkMode != null && "static".equals(linkMode.toLowerCase())) {
                                changeState((byte) 5);
                            } else {
                                changeState((byte) 4);
                            }
                        }
                        break;
                    case 4:
                        try {
                            // If the platform cannot open the link, the static address message is
                            // shown instead.
                            GameController.menuManager.openUrl(url);
                        } catch (Throwable t) {
                            changeState((byte) 5);
                        }
                        break;
                    case 9:
                        // The notice is marked as shown before moving on, so later requests go
                        // straight to their progress screen.
                        dialogShown = true;
                        changeState(nextState);
                        break;
                    case 10: {
                        // The number is cut to 12 characters. A non-empty number moves to the
                        // sending state and gives the display back to the canvas.
                        String number = numberBox.getString();
                        if (numberBox.getString().length() > 12) {
                            number = number.substring(0, 12);
                        }
                        numberBox.setString(number);
                        if (numberBox.getString().length() > 0) {
                            scheduleState((byte) 11);
                            GameController.menuManager.show(GameController.menuManager);
                        }
                        break;
                    }
                    case 13:
                        changeState(nextState);
                        break;
                    default:
                        break;
                }
                break;

            case 2: // back softkey
                // Back leaves the screen from either list, or from a single-entry detail that was
                // reached by group navigation and has no list behind it.
                if (state == 1 || state == 2 || (state == 3 && (movingNext || movingPrev))) {
                    GameController.menuManager.leaveScreen(0, false);
                } else if (state == 3) {
                    // Back from an item detail returns to its group list with that item's row
                    // highlighted.
                    selectedItem = itemIndex - 1;
                    changeState((byte) 2);
                } else if (state == 9) {
                    // Cancelling the notice continues in the direction of the last group move, or
                    // otherwise returns to the saved state.
                    if (movingNext) {
                        selectNextGroup();
                    } else if (movingPrev) {
                        selectPreviousGroup();
                    } else {
                        changeState(savedState);
                    }
                } else if (state == 7 || state == 8) {
                    // Back cancels only the request that matches the current progress screen,
                    // checked through GameController.catalogueRequest.
                    if (state == 7 && GameController.catalogueRequest == 0) {
                        requestThread.cancelled = true;
                        itemIndex = selectedItem + 1;

                        changeState((byte) 2);
                    } else if (state == 8 && GameController.catalogueRequest == 1) {
                        requestThread.cancelled = true;
                        // itemIndex 0 means a single-entry group with no list to return to, so
                        // cancelling moves on to the next group.
                        if (itemIndex == 0) {
                            selectNextGroup();
                        } else {
                            itemIndex = selectedItem + 1;

                            changeState((byte) 2);
                        }
                    }
                } else if (state == 14) {
                    if (movingNext) {
                        selectNextGroup();
                    } else if (movingPrev) {
                        selectPreviousGroup();
                    } else {
                        changeState(savedState);
                    }
                } else if (state == 10) {
                    // The number box is leaving, so the display has to be given back to the canvas
                    // as well.
                    changeState(savedState);
                    GameController.menuManager.show(GameController.menuManager);
                } else if (state != 6) {
                    changeState(savedState);
                }
                break;

            case 3: // next group or item
                if (state == 2 || (state == 3 && (movingNext || movingPrev))) {
                    selectNextGroup();
                } else if (state == 3) {
                    // The item index wraps past the last member. For example, a group with three
                    // members (row length 4) goes from 3 back to 1.
                    if (itemIndex < itemGroups[groupIndex].length - 1) {
                        itemIndex++;
                    } else {
                        itemIndex = 1;
                    }

                    selectedItem = itemIndex - 1;

                    changeState((byte) 3);
                }
                break;

            case 4: // previous group or item
                if ((state == 2) || (state == 3 && (movingNext || movingPrev))) {
                    selectPreviousGroup();
                    // Returns at once, because selectPreviousGroup may switch to state 3, and the
                    // detail branch below must not run in the same call.
                    return;
                }
                if (state == 3) {
                    if (itemIndex > 1) {
                        itemIndex--;
                    } else {
                        // The item index wraps from the first member to the last.
                        itemIndex = itemGroups[groupIndex].length - 1;
                    }

                    selectedItem = itemIndex - 1;

                    changeState((byte) 3);
                }
                break;

            case 5: // up key
                if (state == 2 || state == 1) {
                    if (selectedItem > 0) {
                        // When the top visible row is selected, the window moves up one row so the
                        // new selection stays visible.
                        if (selectedItem == firstVisibleItem) {
                            firstVisibleItem--;
                        }
                        selectedItem--;
                        canScrollUp = needsScroll && selectedItem > 0;
                        canScrollDown = needsScroll && selectedItem < itemHeights.length;
                    }
                } else if (canScrollUp) {
                    // In text states, up moves the text window one line, and only while
                    // canScrollUp allows it.
                    firstLine--;
                    canScrollUp = firstLine > 0;
                    canScrollDown = firstLine < textLines.length - visibleLineCount;
                }
                break;

            case 6: // down key
                if (state == 2 || state == 1) {
                    scrollDown();
                } else if (canScrollDown) {
                    firstLine++;
                    canScrollDown = firstLine < textLines.length - visibleLineCount;
                    canScrollUp = firstLine > 0;
                }
                break;

            case 48: // 0 key
                // The zero key starts the SMS invite from a detail view. It first shows the
                // confirmation text (state 13), and accepting that opens the number box (state
                // 10).
                if (smsEnabled && state == 3) {
                    savedState = state;
                    nextState = 10;
                    changeState((byte) 13);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws a box with rounded corners. Each corner is one quadrant of image, clipped to a
     * frameCornerHalf square. The sides and inner area are filled as an upper band in bgColor, a
     * 2-pixel middle band in bgColor1 and a lower band in bgColor2, and shadow lines run along the
     * bottom. The box starts one pixel below y, and the full clip is restored at the end.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height, int borderColor, int bgColor, int bgColor1, int bgColor2, int shadowColor, int shadowColor2, Image image) {
        int yc = y + 1;
        g.setClip(x, yc, frameCornerHalf, frameCornerHalf);
        g.drawImage(image, x, yc, 0);
        g.setClip(x, yc + height - frameCornerHalf, frameCornerHalf, frameCornerHalf);
        // Shifting the image up by a full corner size while clipping to the lower cell shows its
        // bottom-left quadrant. The right corners are shifted the same way horizontally.
        g.drawImage(image, x, yc + height - 2 * frameCornerHalf, 0);
        g.setClip(x + width - frameCornerHalf, yc, frameCornerHalf, frameCornerHalf);
        g.drawImage(image, x + width - 2 * frameCornerHalf, yc, 0);
        g.setClip(x + width - frameCornerHalf, yc + height - frameCornerHalf, frameCornerHalf, frameCornerHalf);
        g.drawImage(image, x + width - 2 * frameCornerHalf, yc + height - 2 * frameCornerHalf, 0);
        g.setClip(x, yc, width, height);
        int minY = yc + frameCornerHalf;
        int maxY = yc + height - frameCornerHalf;
        int midY = yc + height / 2;
        // The side edges are drawn only when height is more than two corner sizes. Shorter boxes
        // show only their corners and inner fills.
        if (minY < maxY) {
            g.setColor(14869218);
            g.drawLine(x, minY, x, maxY);

            g.setColor(borderColor);
            g.drawLine(x + 1, minY, x + 1, midY);
            g.drawLine(x + width - 1, minY, x + width - 1, midY);

            g.setColor(shadowColor2);
            g.drawLine(x + 1, maxY, x + 1, midY);
            g.drawLine(x + width - 1, maxY, x + width - 1, midY);

            g.setColor(bgColor);
            g.fillRect(x + 2, minY, width - 3, midY - minY);
            g.setColor(bgColor1);
            g.fillRect(x + 2, midY, width - 3, 2);
            g.setColor(bgColor2);
            g.fillRect(x + 2, midY + 2, width - 3, maxY - midY - 2);
        }
        int innerLeft = x + frameCornerHalf;
        int innerRight = x + width - frameCornerHalf;
        // The top edge and inner fills are drawn only when width leaves room between the two
        // corner columns.
        if (innerRight > innerLeft) {
            g.setColor(borderColor);
            g.drawLine(innerLeft, yc, innerRight, yc);

            g.setColor(bgColor);
            g.fillRect(innerLeft, yc + 1, innerRight - innerLeft, midY - yc - 1);
            g.setColor(bgColor1);
            g.fillRect(innerLeft, midY, innerRight - innerLeft, 2);
            g.setColor(bgColor2);
            g.fillRect(innerLeft, midY + 2, innerRight - innerLeft, yc + height - midY - 6);
            g.setColor(shadowColor);
            // The five lines at the bottom of the inner area form a shadow that fades toward the
            // lower edge.
            g.drawLine(innerLeft, yc + height - 5, innerRight, yc + height - 5);
            g.setColor(shadowColor2);
            g.drawLine(innerLeft, yc + height - 4, innerRight, yc + height - 4);
            g.setColor(11382189);
            g.drawLine(innerLeft, yc + height - 3, innerRight, yc + height - 3);
            g.setColor(12763842);
            g.drawLine(innerLeft, yc + height - 2, innerRight, yc + height - 2);
            g.setColor(14737632);
            g.drawLine(innerLeft, yc + height - 1, innerRight, yc + height - 1);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the list screens: scroll arrows if needed, the title frame with centred title lines,
     * then rows from firstVisibleItem down. The selected row gets the highlight frame and light
     * text. Rows past visibleBottom are not drawn.
     */
    private void paintList(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // The arrows move by one eighth of their height while blinkPhase is set.
        int blinkOffset = arrowHalfHeight / 8;
        if (!blinkPhase) {
            blinkOffset = 0;
        }

        // The down arrow shows while rows remain below the selection. Drawing the image one half
        // higher under the clip shows its lower, downward half.
        if (needsScroll && selectedItem < itemLines.length - 1) {
            g.setClip(120 - arrowWidth / 2, 320 - 9 * arrowHalfHeight / 8 - blinkOffset, arrowWidth, arrowHalfHeight);
            g.drawImage(arrowImage, 120 - arrowWidth / 2, 320 - 9 * arrowHalfHeight / 8 - blinkOffset - arrowHalfHeight, 0);
        }
        if (needsScroll && selectedItem > 0) {
            // The up arrow sits above itemsTop and shows the upper half of arrowImage.
            g.setClip(120 - arrowWidth / 2, itemsTop - 9 * arrowHalfHeight / 8 - lineHeight / 2 + blinkOffset, arrowWidth, arrowHalfHeight);
            g.drawImage(arrowImage, 120 - arrowWidth / 2, itemsTop - 9 * arrowHalfHeight / 8 - lineHeight / 2 + blinkOffset, 0);
        }

        g.setClip(0, 0, 240, 320);
        // title frame and text
        drawFrame(g, listInsetX - padding * 2, titleY - padding, 240 - listInsetX * 2 + 4 * padding, titleHeight + 2 * padding, 11150353, 16474624, 13581568, 14432768, 12527104, 5637638, frameImage);

        g.setColor(16579836);
        int textY = titleY;
        for (int i = 0; i < textLines.length; i++) {
            GameController.menuManager.drawText(g, largeFontSlot, (byte) 1, textLines[i], lineXs[i], textY, Graphics.TOP, 0, 0, 240, 320);
            textY += lineHeight + lineSpacing;
        }
        int yc = itemsTop;
        for (int i = firstVisibleItem; i < itemHeights.length; i++) {
            // Drawing stops at the first row that does not fit completely, so a row is never shown
            // cut off at the bottom.
            if (yc + itemHeights[i] > visibleBottom) {
                return;
            }

            // Centres the text block inside the row. For example, a row 40 high with 2 lines of 16
            // and spacing 4 has a 36-pixel block, so text starts at yc + 2.
            lineY = yc + itemHeights[i] / 2 - (itemLines[i].length * (lineHeight + lineSpacing) - lineSpacing) / 2;
            g.setClip(0, 0, 240, 320);

            int style;

            if (i == selectedItem) {
                drawFrame(g, listInsetX - padding * 2, yc - padding, 240 - listInsetX * 2 + 4 * padding, itemHeights[i] + 2 * padding, 7997960, 11408136, 11947842, 10957850, 12527104, 7081229, selectedImage);
                g.setColor(16579836);
                style = 1;
            } else {
                g.setColor(0);
                style = 0;
            }

            for (int j = 0; j < itemLines[i].length; j++) {
                // Row text is clipped to the list area between itemsTop and visibleBottom.
                GameController.menuManager.drawText(g, largeFontSlot, (byte) style, itemLines[i][j], itemTextX[i], lineY, 0, 0, itemsTop, 240, visibleBottom - itemsTop);
                lineY += lineHeight + lineSpacing;
            }

            if (itemIcons != null && itemIcons[i] != null) {
                g.setClip(iconX, yc, iconWidth, itemHeights[i]);
                g.drawImage(itemIcons[i], iconX + iconHeight / 2, yc + itemHeights[i] / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            // The next row starts after this row's height plus itemGap. scrollDown uses the same
            // sum.
            yc += itemHeights[i] + itemGap;
        }
    }

    /**
     * Draws a bar of progress tiles. Tiles 0, 1 and 2 are the left end, middle and right end of
     * the empty track. Tiles 3 and 4 are the left end and middle of the fill, and tiles 5 and 6
     * are its right end when partial and when full. Each tile is selected by clipping and shifting
     * the strip.
     */
    private void drawTiledRow(Graphics g, int x, int y, int totalWidth, boolean showProgress, int progressTotal, int progressDone) {
        g.setClip(x, y, tileWidth, tileHeight);
        g.drawImage(tileStrip, x, y, 0);

        // Middle track tiles fill from the second tile up to two tiles before the end. One more
        // middle tile and the right end cap are then placed at fixed positions, so any shortfall
        // is covered.
        for (int i = x + tileWidth; i < x + totalWidth - tileWidth * 2; i += tileWidth) {
            g.setClip(i, y, tileWidth, tileHeight);
            g.drawImage(tileStrip, i - tileWidth, y, 0);
        }

        int endX = x + totalWidth - tileWidth * 2;
        g.setClip(endX, y, tileWidth, tileHeight);
        g.drawImage(tileStrip, endX - tileWidth, y, 0);
        endX += tileWidth;
        g.setClip(endX, y, tileWidth, tileHeight);
        g.drawImage(tileStrip, endX - 2 * tileWidth, y, 0);

        // Filled width is proportional. For example, totalWidth 180 with 13 steps and 6 done
        // gives 83 px. A remainder smaller than one tile snaps to full; less than two tiles draws
        // no fill.
        if (showProgress && progressTotal > 0 && progressDone > 0) {
            int progressWidth = totalWidth * progressDone / progressTotal;
            if (totalWidth - progressWidth < tileWidth) {
                progressWidth = totalWidth;
            } else if (progressWidth < tileWidth * 2) {
                return;
            }

            g.setClip(x, y, tileWidth, tileHeight);
            // The fill starts with tile 3 and continues with tile 4 up to one tile before
            // progressWidth.
            g.drawImage(tileStrip, x - 3 * tileWidth, y, 0);
            for (int i = x + tileWidth; i < x + progressWidth - tileWidth; i += tileWidth) {
                g.setClip(i, y, tileWidth, tileHeight);
                g.drawImage(tileStrip, i - tileWidth * 4, y, 0);
            }

            int rightX = x + progressWidth - tileWidth;
            g.setClip(rightX, y, tileWidth, tileHeight);

            // Tile 6 closes a completely full bar, and tile 5 ends a partial one.
            if (totalWidth == progressWidth) {
                g.drawImage(tileStrip, rightX - 6 * tileWidth, y, 0);
            } else {
                g.drawImage(tileStrip, rightX - 5 * tileWidth, y, 0);
            }
        }
    }

    /**
     * Paints the current state over the fixed area. States 1 and 2 go to paintList. State 3 draws
     * image, link panel, SMS label and text box. Progress states draw tile bars, and message
     * states draw scrolling text. Softkeys and group arrows are added afterwards according to the
     * state.
     */
    public final void paintContent(Graphics g) {
        // While the number box owns the display, the canvas draws nothing.
        if (smsEnabled && state == 10) {
            return;
        }

        g.setColor(16777215);
        // The rotate message covers the whole device screen; every other state clears only the 240
        // by 320 area.
        if (state == 6) {
            g.setClip(0, 0, GameController.menuManager.screenWidth, GameController.menuManager.screenHeight);
            g.fillRect(0, 0, GameController.menuManager.screenWidth, GameController.menuManager.screenHeight);
        } else {
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
        }
        // After unloadAll only the blank background is drawn, because images and text have been
        // released.
        if (state == 15) {
            return;
        }

        if (state == 2 || state == 1) {
            paintList(g);
        } else if (state == 3) {
            // Half the small font height. The link panel and the text box grow by this margin
            // around their contents.
            int blinkOffset = charHeight / 2;
            // The empty image box is drawn only when there is no image, and is then covered by the
            // placeholder or the download bar.
            if (detailImage == null) {
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.fillRect(detailBoxX + 2, detailBoxY + 2, detailBoxWidth - 4, detailBoxHeight - 4);
                g.setColor(15592941);
                g.drawRect(detailBoxX + 1, detailBoxY + 1, detailBoxWidth - 1, detailBoxHeight - 1);
                g.setColor(14540253);
                g.drawLine(detailBoxX, detailBoxY, detailBoxX, detailBoxY + detailBoxHeight);
                g.drawLine(detailBoxX, detailBoxY, detailBoxX + detailBoxWidth, detailBoxY);
            }
            if (detailImage != null) {
                g.drawImage(detailImage, detailX, detailY, 0);
            } else if (detailPending) {
                int rowWidth = 4 * detailBoxWidth / 5;
                // The download bar is four fifths of the box wide and shows the thread's byte
                // counts. Progress is filled only when the request belongs to the shown entry.
                drawTiledRow(g, 120 - rowWidth / 2, detailBoxY + detailBoxHeight / 2 - tileHeight, rowWidth, selectionMatches, requestThread.expectedSize, requestThread.bytesRead);
            } else {
                // detail image placeholder
                g.drawImage(placeholderImage, detailX, detailY, 0);
            }

            g.setClip(0, 0, 240, 320);
            // The link notice is drawn only in the on half of the blink, so it flashes.
            if (hasLink && blinkState) {
                g.setColor(16711680);
                g.fillRect(120 - panelWidth / 2 - blinkOffset / 2, panelY - blinkOffset / 2, panelWidth + blinkOffset, panelHeight + blinkOffset);

                int textY = panelY;
                g.setColor(16579836);
                for (int i = 0; i < detailLines.length; i++) {
                    GameController.menuManager.drawText(g, smallFontSlot, (byte) 1, detailLines[i], detailXs[i], textY, 0, 0, panelY, 240, panelHeight);
                    textY += charHeight + lineSpacing;
                }
            }
            // The SMS label is drawn in an orange frame that grows by half a font height on every
            // side.
            if (smsEnabled) {
                g.setClip(0, 0, 240, 320);
                drawFrame(g, 120 - boxWidth / 2 - charHeight / 2, boxY - charHeight / 2, boxWidth + charHeight, labelHeight + charHeight, 11150353, 16474624, 13581568, 14432768, 12527104, 5637638, frameImage);

                g.setColor(16579836);
                int yc = boxY;
                for (int i = 0; i < labelLines.length; i++) {
                    GameController.menuManager.drawText(g, smallFontSlot, (byte) 1, labelLines[i], labelXs[i], yc, 0, 0, 0, 240, 320);
                    yc += charHeight + lineSpacing;
                }
            }

            // top left corner
            g.setClip(boxLeft - blinkOffset, contentTop - blinkOffset, cornerHalf, cornerHalf);
            g.drawImage(cornerImage, boxLeft - blinkOffset, contentTop - blinkOffset, 0);

            // bottom left corner
            g.setClip(boxLeft - blinkOffset, contentBottom + blinkOffset - cornerHalf, cornerHalf, cornerHalf);
            g.drawImage(cornerImage, boxLeft - blinkOffset, contentBottom + blinkOffset - 2 * cornerHalf, 0);

            // top right corner
            g.setClip(boxLeft - blinkOffset + textAreaWidth - cornerHalf, contentTop - blinkOffset, cornerHalf, cornerHalf);
            g.drawImage(cornerImage, boxLeft - blinkOffset + textAreaWidth - 2 * cornerHalf, contentTop - blinkOffset, 0);

            // bottom right corner
            g.setClip(boxLeft - blinkOffset + textAreaWidth - cornerHalf, contentBottom + blinkOffset - cornerHalf, cornerHalf, cornerHalf);
            g.drawImage(cornerImage, boxLeft - blinkOffset + textAreaWidth - 2 * cornerHalf, contentBottom + blinkOffset - 2 * cornerHalf, 0);

            // fill the text box background
            g.setClip(0, 0, 240, 320);

            g.setColor(15000804);
            // Two overlapping rectangles fill the cross shape between the four corners, giving the
            // box its rounded outline.
            g.fillRect(boxLeft - blinkOffset + cornerHalf, contentTop - blinkOffset,
                    textAreaWidth - 2 * cornerHalf, contentBottom - contentTop + 2 * blinkOffset);
            g.fillRect(boxLeft - blinkOffset, contentTop - blinkOffset + cornerHalf,
                    textAreaWidth, contentBottom - contentTop + 2 * blinkOffset - 2 * cornerHalf);

            g.setColor(0);

            int y = lineStartY;
            // At most visibleLineCount lines are drawn, starting at firstLine.
            int lastLine = firstLine + visibleLineCount - 1;
            for (int i = firstLine; i < textLines.length && i <= lastLine; i++) {
                // Title lines have centred positions in lineXs. Body lines beyond them are drawn
                // left-aligned at boxLeft.
                if (i < lineXs.length) {
                    GameController.menuManager.drawText(g, smallFontSlot, (byte) 0, textLines[i], lineXs[i], y, Graphics.TOP, boxLeft, contentTop, textWidth, contentBottom - contentTop);
                } else {
                    GameController.menuManager.drawText(g, smallFontSlot, (byte) 0, textLines[i], boxLeft, y, 0, 0, 0, 240, 320);
                }
                y += charHeight + lineSpacing;
            }

            // scroll triangles
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            // The scroll triangles move by a third of their size while blinkPhase is set.
            int arrowOffset = triangleHalf / 3;
            if (!blinkPhase) {
                arrowOffset = 0;
            }

            if (canScrollDown) {
                y = contentBottom - triangleHalf - arrowOffset;
                // In a very short text box the down triangle is moved lower by half its size.
                if (contentBottom - contentTop <= 3 * triangleHalf) {
                    y += triangleHalf / 2;
                }

                for (int i = 0; i <= triangleHalf; i++) {
                    g.drawLine(scrollArrowX - i, y - i - arrowOffset,
                            scrollArrowX + i, y - i - arrowOffset);
                }
                g.drawLine(scrollArrowX, y - arrowOffset, scrollArrowX - triangleHalf / 2 - 1,
                        y - triangleHalf - arrowOffset);
                g.drawLine(scrollArrowX, y - arrowOffset, scrollArrowX + triangleHalf / 2 + 1,
                        y - triangleHalf - arrowOffset);
            }

            if (canScrollUp) {
                // The up triangle mirrors the down one, with its tip at the top near contentTop.
                y = contentTop + triangleHalf / 2 + arrowOffset;
                for (int i = 0; i <= triangleHalf; i++) {
                    g.drawLine(scrollArrowX - i, y + i + arrowOffset,
                            scrollArrowX + i, y + i + arrowOffset);
                }
                g.drawLine(scrollArrowX, y + arrowOffset, scrollArrowX - triangleHalf / 2 - 1,
                        y + triangleHalf + arrowOffset);
                g.drawLine(scrollArrowX, y + arrowOffset, scrollArrowX + triangleHalf / 2 + 1,
                        y + triangleHalf + arrowOffset);
            }
        } else if (state != 4 && state != 5 && state != 6 && state != 9 && (state != 14) && ((!smsEnabled || state != 12) && (!smsEnabled || state != 13) && (!smsEnabled || state != 11))) {
            if (state != 7 && state != 8) {
                if (state == 0) {
                    // The loading bar shows how many of the 13 setup steps of initLayout are done.
                    drawTiledRow(g, 30, 160 - tileHeight / 2, 180, true, loadingStepCount, loadingStep);
                } else if (smsEnabled && state == 11) {
                    g.setColor(0);
                    // Only one line of the prompt, promptWidth wide, is visible, and it slides
                    // left by textScrollOffset as the dots animate.
                    GameController.menuManager.drawText(g, largeFontSlot, (byte) 0, promptText, 120 + 3 * dotWidth - textScrollOffset, bottomY / 2 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER, 120 - promptWidth / 2, bottomY / 2 - lineHeight / 2, promptWidth, lineHeight);
                }
            } else {
                // The list and entry progress screens show the request thread's byte counts.
                drawTiledRow(g, 30, bottomY / 2 - tileHeight / 2, 180, true, requestThread.expectedSize, requestThread.bytesRead);
            }
        } else {
            g.setClip(0, 0, GameController.menuManager.screenWidth, GameController.menuManager.screenHeight);
            g.setColor(0);
            int startY = lineStartY;
            if (state == 6) {
                // The rotate message is centred vertically on the device height. For example, a
                // height of 240 with 3 lines of 16 and spacing 5 gives (240 - 48 - 15) >> 1 = 88.
                startY = GameController.menuManager.screenHeight - textLines.length * lineHeight - textLines.length * lineSpacing >> 1;
            }
            for (int i = firstLine; i < textLines.length && i < firstLine + visibleLineCount; i++) {
                // On the SMS sending screen the last line moves with the dot animation. Every line
                // is indented by two dot widths.
                if (state == 11 && i == textLines.length - 1) {
                    GameController.menuManager.drawText(g, largeFontSlot, (byte) 0, textLines[i], lineXs[i] + 2 * dotWidth - textScrollOffset, startY, Graphics.TOP,
                            0, contentTop, 240, contentBottom - contentTop);
                } else {
                    GameController.menuManager.drawText(g, largeFontSlot, (byte) 0, textLines[i], lineXs[i] + 2 * dotWidth, startY, Graphics.TOP,
                            0, contentTop, 240, contentBottom - contentTop);
                }
                startY += lineHeight + lineSpacing;
            }

            g.setClip(0, 0, GameController.menuManager.screenWidth, GameController.menuManager.screenHeight);

            // The message scroll arrows move by one eighth of their height while blinkPhase is
            // set.
            int scrollY = arrowHalfHeight / 8;
            if (!blinkPhase) {
                scrollY = 0;
            }

            if (canScrollUp) {
                g.setClip(120 - arrowWidth / 2, contentTop - 5 * arrowHalfHeight / 4 - lineHeight / 2 + scrollY,
                        arrowWidth, arrowHalfHeight);
                g.drawImage(arrowImage, 120 - arrowWidth / 2,
                        contentTop - 5 * arrowHalfHeight / 4 - lineHeight / 2 + scrollY, 0);
            }

            if (canScrollDown) {
                g.setClip(120 - arrowWidth / 2, 320 - 5 * arrowHalfHeight / 4 - scrollY,
                        arrowWidth, arrowHalfHeight);
                g.drawImage(arrowImage, 120 - arrowWidth / 2,
                        320 - 5 * arrowHalfHeight / 4 - scrollY - arrowHalfHeight, 0);
            }
        }

        if (state != 6) {
            g.setClip(0, 0, 240, 320);
            // left softkey is hidden on progress and message-only screens
            if (state != 7 && state != 8 && state != 5 && state != 11 && state != 12 && (state != 14)
                    && state != 0) {
                g.drawImage(leftSoftkeyImage, leftSoftkeyX, 320, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The right softkey is hidden only during the initial loading bar.
            if (state != 0) {
                g.drawImage(rightSoftkeyImage, rightSoftkeyX, 320, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // The group arrows show when there is another group to switch to, from a list or a
        // single-entry detail. In a member detail they need at least two members, that is a row
        // length above 2.
        if (state == 2 && itemGroups.length > 1
                || state == 3 && itemIndex == 0 && itemGroups.length > 1
                || state == 3 && itemIndex > 0 && itemGroups[groupIndex].length > 2) {

            int hOffset = arrowHalfWidth / 8;
            int rightArrowX = 240 - 9 * arrowHalfWidth / 8;
            // While blinkPhase is set, both arrows move toward the centre by one eighth of their
            // width.
            int blinkShift = arrowHalfWidth / 8;
            if (!blinkPhase) {
                blinkShift = 0;
            }

            // groupArrowImage holds both arrows side by side, each arrowHalfWidth wide. The right
            // arrow is drawn shifted left by one half so that only its second frame shows.
            g.setClip(hOffset + blinkShift, arrowY, arrowHalfWidth, arrowHeight);
            g.drawImage(groupArrowImage, hOffset + blinkShift, arrowY, 0);

            g.setClip(rightArrowX - blinkShift, arrowY, arrowHalfWidth, arrowHeight);
            g.drawImage(groupArrowImage, rightArrowX - blinkShift - arrowHalfWidth, arrowY, 0);
        }
    }

    public final void handleKey(int key) {
        // Codes 1 and 2 are not forwarded here. Accept and back reach handleAction through
        // handleCommand or other callers.
        if (key != 1 && key != 2) {
            handleAction(key);
        }
    }

    /**
     * Moves the list selection one row down. If the new row's bottom passes visibleBottom, rows
     * are removed from the top until their heights add up to at least the new row's height. For
     * example, with rows of 30, 30 and 50, moving to the 50-pixel row removes two rows (60 is at
     * least 50).
     */
    private void scrollDown() {
        if (selectedItem == itemHeights.length - 1) {
            return;
        }
        selectedItem++;
        int offset = itemsTop;
        // Finds the Y of the new selection by adding the heights and gaps of the visible rows
        // above it.
        for (int i = firstVisibleItem; i < selectedItem; i++) {
            offset += itemHeights[i] + itemGap;
        }

        if (offset + itemHeights[selectedItem] > visibleBottom
                && firstVisibleItem >= 0) {
            int totalHeight = 0;
            while (totalHeight < itemHeights[selectedItem]) {
                totalHeight += itemHeights[firstVisibleItem];
                firstVisibleItem++;
            }
        }
        canScrollUp = needsScroll && selectedItem > 0;
        canScrollDown = needsScroll && selectedItem < itemHeights.length - 1;
    }

    public final void selectNextGroup() {
        movingNext = true;
        movingPrev = false;

        // With a single group, moving is ignored on a list or detail. During loading it still
        // runs, which lets initLayout open the first group.
        if (itemGroups.length == 1 && (state == 2 || state == 3)) {
            return;
        }

        selectedItem = 0;
        if (groupIndex < itemGroups.length - 1) {
            groupIndex++;
        } else {
            groupIndex = 0;
        }
        // A single-entry group goes straight to its detail view with itemIndex 0. Any other group
        // opens its list.
        if ("1".equals((((Object[]) entriesById.get(itemGroups[groupIndex][0]))[6]))) {
            itemIndex = 0;
            changeState((byte) 3);
            return;
        }
        // An itemIndex of 1 or less makes the list layout start at its first row.
        itemIndex = 1;
        changeState((byte) 2);
    }

    public final void selectPreviousGroup() {
        movingPrev = true;
        movingNext = false;

        if (itemGroups.length == 1 && (state == 2 || state == 3)) {
            return;
        }

        selectedItem = 0;
        // Wraps from the first group to the last.
        if (groupIndex > 0) {
            groupIndex--;
        } else {
            groupIndex = itemGroups.length - 1;
        }
        if ("1".equals((((Object[]) entriesById.get(itemGroups[groupIndex][0]))[6]))) {
            itemIndex = 0;
            changeState((byte) 3);
            return;
        }
        itemIndex = 1;
        changeState((byte) 2);
    }

    /**
     * Switches the screen to GameController.localeCode. Both font slots are reloaded, then titles
     * and descriptions of known entries are copied from the locale's records. Entries missing from
     * entriesById are skipped.
     */
    private void applyLocale() {
        GameController.menuManager.reloadFont(new int[]{
            11, 4
        }, 6, smallFontSlot);
        GameController.menuManager.reloadFont(new int[]{
            19, 13
        }, 9, largeFontSlot);
        Object[] apps = (Object[]) GameController.findRecord(1, "/gs_moregames.bin", GameController.localeCode);
        for (int i = 0; i < apps.length; i++) {
            Object[] item = (Object[]) apps[i];
            Object[] headerItem;
            if ((headerItem = (Object[]) entriesById.get(item[0])) != null) {
                headerItem[1] = item[1];
                headerItem[2] = item[2];
            }
        }
        Object[] links = (Object[]) GameController.findRecord(2, "/gs_moregames.bin", GameController.localeCode);
        for (int i = 0; i < links.length; i++) {
            Object[] item = (Object[]) links[i];
            Object[] headerItem;
            if ((headerItem = (Object[]) entriesById.get(item[0])) != null) {
                String linkKey = (String) item[3];
                String description = (String) item[2];
                // A localized link is looked up only when both its key and its description are
                // non-empty. Otherwise the link is cleared, and an empty setting value also counts
                // as no link.
                if (linkKey != null && linkKey.length() > 0 && description != null && description.length() > 0) {
                    item[3] = GameController.menuManager.settings.get(linkKey);
                    if ("".equals(item[3])) {
                        item[3] = null;
                    }
                } else {
                    item[3] = null;
                }
                headerItem[1] = item[1];
                headerItem[2] = item[2];
                headerItem[3] = item[3];
            }
        }
    }

    /**
     * Merges fetched entries into entriesById and rebuilds itemGroups from the comma list groupOrder.
     * Entries flagged "1" at index 7 are never replaced by source data. Missing links and images
     * are kept from the cached copies.
     */
    public final void mergeEntries(Object[] source, Object[] updates, String groupOrder, Object[] groupMembers) {
        String currentGroup = null;
        // The current group id is remembered so the same group can be found again in the rebuilt
        // table.
        if (groupIndex >= 0) {
            try {
                currentGroup = itemGroups[groupIndex][0];
            } catch (Exception ex) {
            }
        }

        if (source != null) {
            for (int i = 0; i < source.length; i++) {
                Object[] sourceItem = (Object[]) source[i];
                Object[] cachedItem = (Object[]) entriesById.get(sourceItem[0]);
                // Entries flagged "1" at index 7, either in the source or in the table, keep their
                // local data.
                if ("1".equals(sourceItem[7]) || cachedItem != null && "1".equals(cachedItem[7])) {
                    continue;
                }
                // A source entry with an empty link keeps the link of the cached copy.
                if (cachedItem != null && ((String) sourceItem[3]).length() == 0) {
                    sourceItem[3] = cachedItem[3];
                }
                // An empty image field means the image is not fetched yet, so downloaded image
                // bytes from the cached copy are kept.
                if (cachedItem != null && cachedItem[5] instanceof byte[] && "".equals(sourceItem[5])) {
                    sourceItem[5] = cachedItem[5];
                }
                if ("".equals(sourceItem[3])) {
                    sourceItem[3] = null;
                }
                entriesById.put(sourceItem[0], sourceItem);
            }
        }

        if (updates != null) {
            for (int i = 0; i < updates.length; i++) {
                Object[] updateItem = (Object[]) updates[i];
                Object[] cachedItem;
                if ((cachedItem = (Object[]) entriesById.get(updateItem[0])) == null || !"1".equals(cachedItem[7])) {
                    if (cachedItem != null && ((String) updateItem[3]).length() == 0) {
                        updateItem[3] = cachedItem[3];
                    }
                    entriesById.put(updateItem[0], updateItem);
                }
            }
        }

        Vector membership = GameController.splitList(groupOrder, ',');
        int index = 0;
        // Ids missing from the table are removed without advancing, so adjacent missing ids are
        // all dropped.
        while (index < membership.size()) {
            if (!entriesById.containsKey(membership.elementAt(index))) {
                membership.removeElementAt(index);
                continue;
            }
            index++;
        }

        String[][] merged = new String[membership.size()][];
        for (int i = 0; i < membership.size(); i++) {
            String groupId = (String) membership.elementAt(i);
            Object[] groupEntry = (Object[]) entriesById.get(groupId);
            if ("1".equals(groupEntry[6])) {
                merged[i] = new String[1];
                merged[i][0] = groupId;
            } else {
                Vector entries = new Vector();
                for (int j = 0; j < groupMembers.length; j++) {
                    String entry = (String) groupMembers[j];
                    // groupMembers lines are "groupId,member,member,…", split at the first comma.
                    if (groupId.equals(entry.substring(0, entry.indexOf(',')))) {
                        String entryData = entry.substring(entry.indexOf(',') + 1, entry.length());
                        Vector entryVector = GameController.splitList(entryData, ',');
                        for (int k = 0; k < entryVector.size(); k++) {
                            if (entriesById.containsKey(entryVector.elementAt(k))) {
                                entries.addElement(entryVector.elementAt(k));
                            }
                        }
                    }
                }

                // Members flagged "1" at index 7 from the old row of the same group are appended
                // when the new list omits them, so bundled entries stay visible.
                for (int j = 0; j < itemGroups.length; j++) {
                    if (groupId.equals(itemGroups[j][0])) {
                        for (int k = 1; k < itemGroups[j].length; k++) {
                            if (!entries.contains(itemGroups[j][k])) {
                                Object[] extraEntry = (Object[]) entriesById.get(itemGroups[j][k]);
                                if (extraEntry != null && "1".equals(extraEntry[7])) {
                                    entries.addElement(itemGroups[j][k]);
                                }
                            }
                        }
                    }
                }

                merged[i] = new String[entries.size() + 1];
                merged[i][0] = groupId;
                for (int j = 0; j < entries.size(); j++) {
                    merged[i][j + 1] = (String) entries.elementAt(j);
                }
            }
        }

        // itemGroups is replaced whole, so earlier rows and indexes into them are no longer valid.
        itemGroups = merged;
        if (currentGroup != null) {
            for (int i = 0; i < merged.length; i++) {
                // When the current group still exists, groupIndex follows it to its new position,
                // and the saved state becomes that group's list.
                if (currentGroup.equals(merged[i][0])) {
                    groupIndex = i;
                    savedState = 2;
                    return;
                }
            }

            // When the current group is gone, the first group is used, and the saved state is its
            // detail or its list depending on its index 6 flag.
            groupIndex = 0;
            if ("1".equals(((Object[]) entriesById.get(itemGroups[groupIndex][0]))[6])) {
                savedState = (byte) 3;
                return;
            }
            savedState = 2;
        }
    }

    /**
     * Records whether an entry or image request, as it is taken from the queue, belongs to the
     * selected item.
     */
    public final void checkSelection(byte requestType, Object[] entry) {
        if (requestType == 1 || requestType == 2) {
            selectionMatches = entry.equals(entriesById.get(itemGroups[groupIndex][itemIndex]));
        }
    }

    /**
     * Drops images held as bytes or decoded objects (anything but a path string at index 5) from
     * every entry except the one shown, then collects garbage. It also blocks the calling thread
     * for 500 ms.
     */
    public final void clearImageCache() {
        Object selectedEntry = entriesById.get(itemGroups[groupIndex][itemIndex]);
        Enumeration entryEnum = entriesById.elements();
        while (entryEnum.hasMoreElements()) {
            Object[] entry;
            if (!(entry = (Object[]) entryEnum.nextElement()).equals(selectedEntry) && !(entry[5] instanceof String)) {
                entry[5] = null;
            }
        }
        System.gc();
        try {
            Thread.sleep(500L);
        } catch (Exception error) {
        }
    }

    /**
     * Lays out the target state and switches to it. The scroll flags are cleared first. Any
     * exception is swallowed, so a failed layout leaves the previous state in place. The detail
     * state may call back into changeState or into group navigation to go somewhere else.
     */
    public final void changeState(byte state) {
        try {
            canScrollDown = false;
            canScrollUp = false;

            if (state != 1 && state != 2) {
                if (state == 7) {
                    // The progress screen is set and painted before the request is queued, so it
                    // shows even if the thread picks up the job at once.
                    this.state = state;
                    GameController.menuManager.repaint();
                    GameController.menuManager.serviceRepaints();
                    requestThread.enqueue((byte) 0, null);
                } else if (state == 8) {
                    Object[] app = (Object[]) entriesById.get(itemGroups[groupIndex][itemIndex]);
                    this.state = state;
                    GameController.menuManager.repaint();
                    GameController.menuManager.serviceRepaints();
                    requestThread.enqueue((byte) 1, app);
                } else if (state == 3) {
                    lineSpacing = 2;

                    detailPending = false;
                    selectionMatches = false;
                    detailImage = null;
                    System.gc();
                    detailY = 10;
                    detailBoxY = 10;
                    // The image box is centred horizontally, 10 pixels from the top, with the size
                    // read in initLayout.
                    detailBoxX = detailX = 120 - detailBoxWidth / 2;
                    Object[] app = (Object[]) entriesById.get(itemGroups[groupIndex][itemIndex]);
                    boolean bundled = "1".equals(app[7]);

                    // A link counts only when the entry has one, and in static mode only when
                    // there is also a base address to display.
                    if (app[3] != null && (!linkMode.toLowerCase().equals("static") || baseUrl != null && baseUrl.length() != 0)) {
                        hasLink = true;
                    } else {
                        hasLink = false;
                    }
                    detailImage = null;
                    // A non-empty path is loaded now. On failure it becomes "" (fetch from server)
                    // for non-bundled entries in partner mode, or null otherwise. Bytes are
                    // decoded, and an empty string stays only when it can be fetched.
                    if (app[5] != null) {
                        if (app[5] instanceof String) {
                            String imagePath;
                            if ((imagePath = (String) app[5]).length() > 0) {
                                try {
                                    detailImage = Image.createImage("/" + app[5]);
                                } catch (Exception e) {
                                    if (!bundled && partnerEnabled) {
                                        app[5] = "";
                                    } else {
                                        app[5] = null;
                                    }
                                }
                            } else if (bundled || !partnerEnabled) {
                                app[5] = null;
                            }
                        } else if (app[5] instanceof byte[]) {
                            byte[] data = (byte[]) app[5];
                            try {
                                detailImage = Image.createImage(data, 0, data.length);
                            } catch (Exception e) {
                                app[5] = null;
                            }
                        }
                    }

                    if ("".equals(app[2]) && (bundled || !partnerEnabled)) {
                        app[2] = null;
                    }

                    boolean showDetail = false;
                    // With neither text nor image: an entry with a link goes straight to the link
                    // confirmation, unless it was reached by group navigation. Without a link,
                    // navigation skips to the next or previous group, or returns to the list.
                    if (app[2] == null && detailImage == null) {
                        if (app[3] != null) {
                            if (!movingNext && !movingPrev) {
                                changeState((byte) 4);
                            } else {
                                showDetail = true;
                            }
                        } else if (movingNext) {
                            selectNextGroup();
                        } else if (movingPrev) {
                            selectPreviousGroup();
                        } else {
                            changeState((byte) 2);
                        }
                    } else if (!bundled && "".equals(app[2])) {
                        if (!dialogShown) {
                            nextState = (byte) 8;
                            changeState((byte) 9);
                        } else {
                            changeState((byte) 8);
                        }
                    } else {
                        showDetail = true;
                    }

                    if (!showDetail) {
                        return;
                    }

                    if (placeholderImage == null) {
                        placeholderImage = (Image) GameController.loadBundleRecord(26, true);
                    }
                    if (detailImage == null) {
                        // null uses the placeholder, "" queues an image request and shows the
                        // download bar, and any other value is used as an already decoded Image.
                        if (app[5] == null) {
                            detailImage = placeholderImage;
                        } else if ("".equals(app[5])) {
                            requestThread.enqueue((byte) 2, app);
                            detailPending = true;
                        } else {
                            detailImage = (Image) app[5];
                        }
                    }

                    // The image, or the placeholder while loading, is centred inside the image
                    // box.
                    if (detailImage != null) {
                        detailX = 120 - detailImage.getWidth() / 2;
                        detailY = detailBoxY + detailBoxHeight / 2 - detailImage.getHeight() / 2;
                    } else {
                        detailX = 120 - placeholderImage.getWidth() / 2;
                        detailY = detailBoxY + detailBoxHeight / 2 - placeholderImage.getHeight() / 2;
                    }

                    // layout components
                    int widthBetweenArrows = 3 * arrowHalfWidth / 2;
                    int lineSpacingAdjust = charHeight / 2;

                    textWidth = 240 - 2 * widthBetweenArrows - 2 * lineSpacingAdjust;
                    textAreaWidth = textWidth + 2 * lineSpacingAdjust;

                    // The link notice is wrapped only once. panelWidth becomes its widest line.
                    if (hasLink && detailLines == null) {
                        String detailText = (String) GameController.loadBundleRecord(15, false);
                        detailLines = GameController.menuManager.wrapText(detailText, textWidth, smallFontSlot);
                        detailXs = new int[detailLines.length];
                        int currentWidth = 0;
                        for (int i = 0; i < detailLines.length; i++) {
                            int lineWidth = GameController.menuManager.stringWidth(detailLines[i], smallFontSlot);
                            detailXs[i] = 120 - lineWidth / 2;
                            currentWidth = currentWidth > lineWidth ? currentWidth : lineWidth;
                        }
                        panelWidth = currentWidth;
                    }

                    if (hasLink) {
                        panelHeight = detailLines.length * (charHeight + lineSpacing) - lineSpacing;
                    } else {
                        panelHeight = 0;
                    }

                    if (smsEnabled) {
                        if (labelLines == null) {
                            String labelText = (String) GameController.loadBundleRecord(8, false);
                            labelLines = GameController.menuManager.wrapText(labelText, 240 - 2 * charHeight, smallFontSlot);
                            labelXs = new int[labelLines.length];
                            int currentWidth = 0;
                            for (int i = 0; i < labelLines.length; i++) {
                                int lineWidth = GameController.menuManager.stringWidth(labelLines[i], smallFontSlot);
                                labelXs[i] = 120 - lineWidth / 2;
                                currentWidth = currentWidth > lineWidth ? currentWidth : lineWidth;
                            }
                            // The SMS frame is at least as wide as the text box.
                            boxWidth = currentWidth < textWidth ? textWidth : currentWidth;
                        }
                        labelHeight = labelLines.length * (charHeight + lineSpacing) - lineSpacing;
                    }

                    // The link panel sits near the bottom of the image box, one and a half panel
                    // heights above its lower edge, but never above the box top.
                    panelY = detailBoxY + detailBoxHeight - 3 * panelHeight / 2;
                    if (panelY < detailBoxY) {
                        panelY = detailBoxY;
                    }

                    // The text box starts below the image box and, when SMS is on, also below the
                    // label frame.
                    contentTop = detailBoxY + detailBoxHeight + 3 * lineSpacingAdjust;
                    arrowY = bottomY - arrowHeight;
                    if (smsEnabled) {
                        boxY = detailBoxY + detailBoxHeight + 2 * lineSpacingAdjust;
                        contentTop += labelHeight + 2 * lineSpacingAdjust;
                        // When the group arrows would touch the SMS frame and there is not enough
                        // room beside it, they move above the frame.
                        if (arrowY <= boxY + labelHeight + charHeight / 2
                                && 240 - (boxWidth + charHeight) < 5 * arrowHalfWidth / 2) {
                            arrowY = boxY - arrowHeight - charHeight / 2;
                        }
                    }

                    // Small fonts leave a 10-pixel bottom margin, and larger ones half their
                    // height.
                    if (10 < lineSpacingAdjust) {
                        contentBottom = 320 - lineSpacingAdjust;
                    } else {
                        contentBottom = 310;
                    }

                    String text = (String) app[1];
                    if (app[2] != null) {
                        text += "\n" + app[2];
                    }

                    boxLeft = widthBetweenArrows + lineSpacingAdjust;
                    textLines = GameController.menuManager.wrapText(text, textWidth, smallFontSlot);
                    // For example, 100 pixels of space, charHeight 12 and spacing 2 give (100 + 2)
                    // / 14 = 7 lines.
                    visibleLineCount = (contentBottom - contentTop + lineSpacing) / (charHeight + lineSpacing);
                    canScrollUp = false;
                    // When the text overflows, its width is narrowed to make a column for the
                    // triangles, and the text is wrapped again at the new width.
                    if (visibleLineCount < textLines.length) {
                        canScrollDown = true;
                        textWidth -= 2 * triangleHalf + 1;
                        textLines = GameController.menuManager.wrapText(text, textWidth, smallFontSlot);
                        scrollArrowX = boxLeft + textWidth + triangleHalf + 1;
                    } else {
                        canScrollDown = false;
                    }

                    // The title is wrapped at the final width so its line count matches the start
                    // of textLines.
                    String[] titleLines = GameController.menuManager.wrapText((String) app[1], textWidth, smallFontSlot);
                    lineXs = new int[titleLines.length];
                    for (int i = 0; i < titleLines.length; i++) {
                        lineXs[i] = boxLeft + textWidth / 2 - GameController.menuManager.stringWidth(titleLines[i], smallFontSlot) / 2;
                    }

                    // Centres the visible line block vertically inside the text box.
                    lineStartY = contentTop
                            + (contentBottom - contentTop - charHeight * visibleLineCount - lineSpacing * (visibleLineCount - 1))
                            / 2;

                    firstLine = 0;
                    canScrollUp = false;

                    // The blink restarts in its visible half whenever a detail is shown.
                    blinkCounter = 0;
                    blinkState = true;
                    this.state = 3;
                } else if (state == 5) {
                    int urlIndex;
                    // Since baseUrl is overwritten, the prefix is stripped only once.
                    if ((urlIndex = baseUrl.indexOf("http://")) != -1) {
                        baseUrl = baseUrl.substring(urlIndex + "http://".length(), baseUrl.length());
                    }

                    layoutMessage(GameController.loadBundleRecord(2, false) + baseUrl
                            + GameController.loadBundleRecord(12, false), lineHeight / 3, 220);
                } else if (state == 6) {
                    // The rotate message is wrapped to the device width, because it is drawn over
                    // the whole screen.
                    layoutMessage((String) GameController.loadBundleRecord(17, false), lineHeight / 3,
                            GameController.menuManager.screenWidth - 20);
                } else if (state == 4) {
                    layoutMessage((String) GameController.loadBundleRecord(3, false), lineHeight / 3, 220);
                } else if (state == 13) {
                    Object[] app = (Object[]) entriesById.get(itemGroups[groupIndex][itemIndex]);
                    String header = (String) GameController.loadBundleRecord(7, false);
                    String footer = (String) GameController.loadBundleRecord(1, false);
                    String label = (String) GameController.loadBundleRecord(16, false);
                    String link = (String) app[3];

                    // The confirmation text contains the entry's link.
                    layoutMessage(header + label + link + footer, lineHeight / 3, 220);
                } else if (state == 14) {
                    layoutMessage((String) GameController.loadBundleRecord(10, false), lineHeight / 3, 220);
                } else if (state == 9) {
                    layoutMessage((String) GameController.loadBundleRecord(21, false), lineHeight / 3, 220);
                } else if (smsEnabled && state == 10) {
                    if (numberBox == null) {
                        // number entry box
                        numberBox = new TextBox("Enter number", "", 13, TextField.PHONENUMBER);
                        numberBox.addCommand(okCommand);
                        numberBox.addCommand(backCommand);
                        numberBox.setCommandListener(GameController.menuManager);
                    }

                    GameController.menuManager.show(numberBox);
                } else if (smsEnabled && state == 11) {
                    if (promptText == null) {
                        promptText = (String) GameController.loadBundleRecord(14, false);
                        promptWidth = GameController.menuManager.stringWidth(promptText, largeFontSlot);
                    }
                    // The send uses the typed number, with ":" and the port added when the port
                    // record is non-empty. smsResult stays 0 until setResult reports a result. If
                    // the operation cannot start, the saved state comes back.
                    layoutMessage(promptText, lineHeight / 3, 220);
                    Object[] app = (Object[]) entriesById.get(itemGroups[groupIndex][itemIndex]);
                    String link = (String) app[3];
                    String invitation = (String) GameController.loadBundleRecord(16, false);
                    String message = invitation + " " + link;
                    String number = numberBox.getString();
                    String port;
                    if ((port = (String) GameController.loadBundleRecord(35, true)) != null && !"".equals(port)) {
                        number += ":" + port;
                    }
                    smsResult = 0;
                    if (!GameController.menuManager.startOperation(2, new Object[]{
                                new Integer(GameController.menuManager.instanceId), number, message}, false)) {
                        changeState(savedState);
                    }
                } else if (smsEnabled && state == 12) {
                    String resultText = null;
                    // Results 1 and 2 select a result text. Any other value returns to the saved
                    // state without a message.
                    switch (smsResult) {
                        case 1:
                            resultText = (String) GameController.loadBundleRecord(18, false);
                            break;
                        case 2:
                            resultText = (String) GameController.loadBundleRecord(20, false);
                            break;
                        default:
                            break;
                    }
                    if (resultText != null) {
                        layoutMessage(resultText, lineHeight / 3, 220);
                    } else {
                        scheduleState(savedState);
                    }
                }
            } else {
                // Shared layout for the language list (state 1) and a group list (state 2): title,
                // wrapped rows with optional icons, vertical placement and scrolling.
                arrowY = bottomY - arrowHeight;
                blinkState = true;
                blinkCounter = 0;
                titleY = 10 + lineHeight / 2;
                lineSpacing = lineHeight / 4;
                itemGap = 3 * lineHeight / 4;

                String title;
                if (state == 1) {
                    // The language list uses a narrower side inset, and its title comes from a
                    // bundle record. Group lists use the group title.
                    listInsetX = 3 * arrowHalfWidth / 4 + itemGap;
                    title = (String) GameController.loadBundleRecord(33, true);
                } else {
                    listInsetX = arrowHalfWidth;
                    Object[] header = (Object[]) entriesById.get(itemGroups[groupIndex][0]);
                    title = (String) header[1];
                }
                if (textLines != null) {
                    for (int i = 0; i < textLines.length; i++) {
                        textLines[i] = null;
                    }
                    textLines = null;
                }
                textLines = GameController.menuManager.wrapText(title, 240 - 2 * listInsetX, largeFontSlot);
                lineXs = new int[textLines.length];
                for (int i = 0; i < textLines.length; i++) {
                    lineXs[i] = 120 - GameController.menuManager.stringWidth(textLines[i], largeFontSlot) / 2;
                }
                titleHeight = textLines.length * (lineHeight + lineSpacing) - lineSpacing;

                if (itemLines != null) {
                    for (int i = 0; i < itemLines.length; i++) {
                        itemLines[i] = null;
                    }
                    itemLines = null;
                }
                itemTextX = null;
                itemHeights = null;
                itemIcons = null;

                int maxLineWidth = 0;
                int count;
                String[] items;

                if (state == 1) {
                    // The locales record alternates codes and display names, so the name comes
                    // right after its code. A code without a following name is shown as the code
                    // itself.
                    Object[] locales = (Object[]) GameController.loadBundleRecord(36, true);
                    String[] codes = GameController.toStringArray(GameController.splitList("en,fr,it,de,es,pt,nl", ','));
                    count = codes.length;
                    items = new String[count];
                    for (int i = 0; i < count; i++) {
                        int foundIndex = -1;
                        for (int j = 0; j < locales.length; j++) {
                            if (((String) locales[j]).trim().equals(codes[i].trim())) {
                                foundIndex = j;
                                j = locales.length;
                            }
                        }
                        if (foundIndex != -1 && foundIndex != locales.length - 1) {
                            items[i] = (String) locales[foundIndex + 1];
                        } else {
                            items[i] = codes[i];
                        }
                    }
                } else {
                    // Rows in a group list are its members, then an optional catalogue row, then an
                    // optional group link row whose label is the group's index 2. handleAction
                    // relies on this order when it decodes selectedItem.
                    count = itemGroups[groupIndex].length - 1;
                    Object[] header = (Object[]) entriesById.get(itemGroups[groupIndex][0]);
                    if (GameController.matchesList(ownIds, (String) header[0])) {
                        hasCatalogueRow = true;
                        count++;
                    } else {
                        hasCatalogueRow = false;
                    }
                    if (header[3] != null) {
                        count++;
                        hasGroupLinkRow = true;
                    } else {
                        hasGroupLinkRow = false;
                    }
                    items = new String[count];
                    int filled = 0;
                    for (int i = 0; i < itemGroups[groupIndex].length - 1; i++) {
                        items[i] = (String) ((Object[]) entriesById.get(itemGroups[groupIndex][i + 1]))[1];
                        filled++;
                    }
                    if (hasCatalogueRow) {
                        items[filled] = (String) GameController.loadBundleRecord(5, false);
                        filled++;
                    }
                    if (hasGroupLinkRow) {
                        items[filled] = (String) header[2];
                    }
                }

                itemHeights = new int[count];
                itemTextX = new int[count];
                itemLines = new String[count][];
                itemIcons = new Image[count];

                iconHeight = 0;
                iconWidth = 0;
                boolean hasIcons = false;

                int rowTextWidth = 240 - 2 * listInsetX;

                // group list - load icons
                if (state == 2) {
                    int index = 0;
                    Object[] linkObject;
                    for (int i = 0; i < itemGroups[groupIndex].length - 1; i++) {
                        linkObject = (Object[]) entriesById.get(itemGroups[groupIndex][i + 1]);
                        // An icon path is loaded once and the Image is stored back in the entry. A
                        // failed load clears the icon.
                        if (linkObject[4] instanceof String) {
                            try {
                                linkObject[4] = Image.createImage("/" + linkObject[4]);
                            } catch (Exception e) {
                                linkObject[4] = null;
                            }
                        }
                        if (linkObject[4] != null) {
                            itemIcons[i] = (Image) linkObject[4];
                            iconWidth = itemIcons[i].getWidth() > iconWidth ? itemIcons[i].getWidth() : iconWidth;
                            iconHeight = itemIcons[i].getHeight() > iconHeight ? itemIcons[i].getWidth() : iconHeight;
                            hasIcons = true;
                        } else {
                            itemIcons[i] = null;
                        }
                        index++;
                    }
                    if (hasCatalogueRow) {
                        itemIcons[index] = null;
                        index++;
                    }
                    linkObject = (Object[]) entriesById.get(itemGroups[groupIndex][0]);
                    if (hasGroupLinkRow && linkObject[4] != null && linkObject[4] instanceof String) {
                        try {
                            linkObject[4] = Image.createImage("/" + linkObject[4]);
                        } catch (Exception e) {
                            linkObject[4] = null;
                        }
                    }
                    if (hasGroupLinkRow && linkObject[4] != null) {
                        itemIcons[index] = (Image) linkObject[4];
                        iconWidth = itemIcons[index].getWidth() > iconWidth ? itemIcons[index].getWidth() : iconWidth;
                        iconHeight = itemIcons[index].getHeight() > iconHeight ? itemIcons[index].getWidth() : iconHeight;
                        hasIcons = true;
                    }
                }

                // Row text leaves room for the icon column plus one line height of gap.
                if (hasIcons) {
                    rowTextWidth -= lineHeight + iconWidth;
                }

                int totalListHeight = 0;
                for (int i = 0; i < items.length; i++) {
                    // wrap text item
                    itemLines[i] = GameController.menuManager.wrapText(items[i], rowTextWidth, largeFontSlot);
                    int lineHeightTotal = itemLines[i].length * (lineHeight + lineSpacing) - lineSpacing;
                    // Each row is at least as tall as the tallest icon.
                    itemHeights[i] = lineHeightTotal > iconHeight ? lineHeightTotal : iconHeight;
                    totalListHeight += itemHeights[i] + itemGap;
                    if (state == 1) {
                        for (int j = 0; j < itemLines[i].length; j++) {
                            int lineWidth;
                            maxLineWidth = (lineWidth = GameController.menuManager.stringWidth(itemLines[i][j], largeFontSlot)) > maxLineWidth ? lineWidth : maxLineWidth;
                        }
                    }
                }
                // remove spacing after last item
                totalListHeight -= itemGap;

                int itemsLeft;
                itemsLeft = iconX = listInsetX;
                if (hasIcons) {
                    itemsLeft += iconWidth + lineHeight;
                }
                for (int i = 0; i < itemTextX.length; i++) {
                    // All language rows share one left edge, so the column is centred on its
                    // widest line.
                    if (state == 1) {
                        itemTextX[i] = 120 - maxLineWidth / 2;
                    } else {
                        itemTextX[i] = itemsLeft;
                    }
                }

                // Rows start one line height below the title.
                itemsTop = titleY + titleHeight + lineHeight;
                // When group arrows are shown, the list has to end above them; otherwise it ends
                // above the softkeys.
                if (state == 2 && itemGroups.length > 1) {
                    visibleBottom = arrowY - lineHeight / 2;
                } else {
                    visibleBottom = bottomY - lineHeight / 2;
                }
                canScrollUp = false;
                canScrollDown = needsScroll = totalListHeight > visibleBottom - itemsTop;

                if (needsScroll) {
                    // Scrolling lists move down to make room for the up arrow, and end where the
                    // down arrow still fits.
                    itemsTop += 3 * arrowHalfHeight / 2 - lineHeight / 2;
                    if (state == 2 && itemGroups.length > 1) {
                        visibleBottom = arrowY < 320 - 3 * arrowHalfHeight / 2
                                ? arrowY - lineHeight / 2
                                : 320 - 3 * arrowHalfHeight / 2 - lineHeight / 2;
                    } else {
                        visibleBottom = 320 - bottomY > 3 * arrowHalfHeight / 2
                                ? bottomY - lineHeight / 2
                                : 320 - 3 * arrowHalfHeight / 2 - lineHeight;
                    }
                } else {
                    // Lists that fit are centred vertically. For example, 200 pixels of space with
                    // a 120-pixel list moves itemsTop down by 40.
                    itemsTop += (visibleBottom - itemsTop - totalListHeight) / 2;
                    visibleBottom = itemsTop + totalListHeight;
                }

                // A previous selection is restored by replaying scrollDown, so firstVisibleItem is
                // consistent. For example, itemIndex 4 replays three moves and selects row 3.
                if (itemIndex > 1) {
                    int downKeys = itemIndex - 1;
                    selectedItem = 0;
                    firstVisibleItem = 0;
                    itemIndex = 1;
                    for (int i = 0; i < downKeys; i++) {
                        scrollDown();
                    }
                } else {
                    selectedItem = 0;
                    firstVisibleItem = 0;
                    itemIndex = 0;
                }
            }
            // State 3 sets the state itself only after its layout succeeds, because its branch can
            // redirect to another state.
            if (state != 3) {
                this.state = state;
            }
        } catch (Exception error) {
        }
    }

    /**
     * Wraps a message in the large font to width - 20 and centres each line on width / 2. The
     * content area runs from 10 to bottomY. For example, with line height 16 and spacing 5, a
     * bottomY of 296 fits (286 + 5) / 21 = 13 lines.
     */
    private void layoutMessage(String string, int spacing, int width) {
        contentTop = 10;
        contentBottom = bottomY;
        lineSpacing = spacing;
        if (textLines != null) {
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = null;
            }
            textLines = null;
        }
        textLines = GameController.menuManager.wrapText(string, width - 20, largeFontSlot);
        lineXs = new int[textLines.length];
        textWidth = 0;
        for (int i = 0; i < lineXs.length; i++) {
            lineXs[i] = width / 2 - GameController.menuManager.stringWidth(textLines[i], largeFontSlot) / 2;
        }
        canScrollUp = false;
        visibleLineCount = (contentBottom - contentTop + spacing)
                / (lineHeight + spacing);
        if (visibleLineCount > textLines.length) {
            visibleLineCount = textLines.length;
        }
        canScrollDown = visibleLineCount < textLines.length;
        // Overflowing text moves its top down for the up arrow, keeps its bottom above the down
        // arrow, recounts the lines and starts at the top.
        if (canScrollDown) {
            contentTop += 3 * arrowHalfHeight / 2;
            contentBottom = 320 - bottomY > 3 * arrowHalfHeight / 2
                    ? bottomY : 320 - 3 * arrowHalfHeight / 2;
            visibleLineCount = (contentBottom - contentTop + spacing)
                    / (lineHeight + spacing);
            if (visibleLineCount > textLines.length) {
                visibleLineCount = textLines.length;
            }
            lineStartY = contentTop;
        } else {
            // Text that fits is centred vertically inside the content area.
            lineStartY = contentTop + (contentBottom - contentTop - lineHeight
                    * visibleLineCount - spacing
                    * (visibleLineCount - 1)) / 2;
        }
        firstLine = 0;
        canScrollUp = false;
    }

    /**
     * TextBox commands are handled only when SMS sending is enabled. They map to the accept and
     * back actions.
     */
    public final void handleCommand(Command command) {
        if (!smsEnabled) {
            return;
        }

        if (command == okCommand) {
            handleAction(1);
            return;
        }
        if (command == backCommand) {
            handleAction(2);
        }
    }

    public final boolean isReady() {
        // The screen never asks the caller to wait before showing it.
        return true;
    }

    /**
     * Stores the result of the SMS operation. tick acts on positive values while the sending
     * screen is shown.
     */
    public final void setResult(int result) {
        smsResult = result;
    }
}
