import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class GameController extends BaseCanvas implements Runnable {	
	private String label = "";
	
	private static String[] stringTable;
	private static int[] counters;
	private static byte[][] tableData;
	private static Object[] objectCache;
	private static int[] entryIndex;
	private static DataInputStream dataInput;
	private static byte[][] bufferTable;
	private static String title;

	public static String basePath;
	public static int lastChoice;
	public static byte difficulty;
	public static final int TRACK_BASE;
	public static final int TRACK_COUNT;
	public static final int arrowButtonId;
	public static final int choiceRowId;
	public static final int colorRowId;
	public static final int helpMenuId;
	public static final int TRACK_OFFSET;
	public static final int baseX;
	public static final int leaderboardId;
	public static final int errorColor;
	public static final int detailRowId;
	public static final int quitGameAskId;
	
	public static int[] indexTable;
	public static BitmapFont headerFont;
	public static BitmapFont normalFont;
	public static BitmapFont listFont;
	public static BitmapFont altFont;
	public static BitmapFont scoreFont;
	public static MultiTapInput inputField;
	public static String hiscoreText;
	public static int focusIndex;
	public static boolean hasHiscore;
	public static boolean musicEnabled;
	public static boolean firstRun;
	private static Player[] players;
	public static Vector[] screenLists;
	public static int frameCount;
	public static Image backgroundImage;
	public static Sprite cursorSprite;  
	public static Sprite arrowSprite2;  
	public static Sprite frightenedSprite;  
	
	public static byte[][] textData;
	public static byte iconDefault;
	public static byte detailScreenId;
	public static byte iconFocus;
	public static byte iconFirst;
	public static byte iconSecond;
	public static byte iconThird;
	public static byte iconFourth;
	public static byte iconAlt;
	public static byte creditsScreenId;
	public static byte iconQuitAsk;
	public static byte iconSeventh;
	public static byte iconNinth;
	public static byte helpScreenId;
	public static int itemCount;
	public static final int[] allowedIds;
	public static final int colorCount;
	public static final int menuStartY;

	public static final void initLayout() throws Exception {
		// frameCount is bumped between each stage of setup, so it grows by a fixed count per call;
		// adding or removing a stage changes the final value.
		GameController.frameCount++;
			
		// Resources are loaded as a group and released right after; the sprites below re-fetch
		// images 34, 20 and 21 by id, so they depend on loadImage still finding them after
		// releaseAll.
		GameController.loadResources(new int[]{2, 4, 0, 61, 62, 63, 66, 34, 20, 21}, 2);		
		GameController.releaseAll();
		GameController.cursorSprite = new Sprite(GameController.loadImage(34), 16, 16);
		GameController.arrowSprite2 = new Sprite(GameController.loadImage(20), 11, 13);
		GameController.frightenedSprite = new Sprite(GameController.loadImage(21), 9, 8);
		// Runs only after the sprites above are built from images 34 and 20, so those sprites hold
		// their images before the blocks are reloaded and released again.
		GameController.loadBlocks(new int[]{34, 20}, 2);
		GameController.releaseAll();
		GameController.loadSounds();

		GameController.frameCount++;
		
		GameController.loadBlocks(new int[]{138, 139}, 1);
		GameController.frameCount++;

		// The three list fonts share glyph data 139 and size and differ only in colour (0xCCCCCC,
		// 0xFF4747, 0xCE3A3C); scoreFont uses data 138, size 20, in white.
		GameController.normalFont = GameController.createFont(GameController.readBytes(139), 18, -2, 0, 13421772);
		GameController.listFont = GameController.createFont(GameController.readBytes(139), 18, -2, 0, 16729671);
		GameController.altFont = GameController.createFont(GameController.readBytes(139), 18, -2, 0, 13515068);
		GameController.scoreFont = GameController.createFont(GameController.readBytes(138), 20, -2, 0, 16777215);		
		
		GameController.frameCount++;		
		
		// -1 means no focus index is stored, and setIndex is skipped.
		if(GameController.focusIndex != -1) {
			GameController.setIndex(0, GameController.focusIndex);
		}
		// Must run before the screens below, which use icons and texts from the optional set; any
		// failure there is swallowed, so setup carries on.
		initOptionalData();
		
		GameController.frameCount++;
		GameController.inputField.configure(10, 10, 16777215);		
		// Subtraction binds tighter than >>, so this centres the field on a 240-pixel width: a
		// width of 100 gives x = 70.
		GameController.inputField.setPosition(240 - GameController.inputField.getWidth() >> 1, 199);
					
		Vector rowIcons1, rowIcons2, rowIcons3, rowIcons4, screen6Header, screen6Body, screen4Header, screen14Header, 
			screen1Header, screen15Content, screen5Header, screen5Content, screen19Header, screen11Header, screen9Header, 
			screen16Header, screen17Header, screen13Header, screen18Header, screen18Content, screen20Content;
				
		GameController.setIcon(GameController.baseX, GameController.loadImage(14));
		GameController.setIcon(GameController.baseX + 1, GameController.loadImage(15));
		GameController.setIcon(GameController.baseX + 2, GameController.loadImage(16));
		GameController.setIcon(GameController.baseX + 3, GameController.loadImage(17));
		GameController.setIcon(GameController.baseX + 4, GameController.loadImage(18));
		GameController.setIcon(GameController.baseX + 5, GameController.loadImage(19));
		GameController.frameCount++;

		// These four shared lists are attached to many screens below, so changing one changes
		// every screen that holds it.
		GameController.addIcon(rowIcons1 = GameController.createList(), GameController.iconSeventh, 5, 315, 40, 40, 36);
		GameController.addIcon(rowIcons2 = GameController.createList(), GameController.iconSeventh, 5, 315, 40, 40, 36);
		GameController.addIcon(rowIcons3 = GameController.createList(), GameController.iconNinth, 235, 315, 40, 40, 40);
		GameController.addIcon(rowIcons4 = GameController.createList(), GameController.iconDefault, 0, 0, 200, 20, 20);

		GameController.screenLists[2] = GameController.createMenu(120, 20, true);
		GameController.attachList(GameController.screenLists[2], rowIcons4);
		// itemCount must be set before the addMenuRow calls, because each row's second text id is
		// offset by it.
		GameController.itemCount = 8;
		
		// This loop form runs i from 0 to 7; the pre-increment in the condition makes the start
		// value -1 necessary.
		for(int i = -1; ++i < 8; ) {			
			GameController.addMenuRow(GameController.screenLists[2], i, 2, i, GameController.TRACK_BASE);
		}
		
		GameController.attachList(GameController.screenLists[2], rowIcons1);
		GameController.attachList(GameController.screenLists[2], rowIcons3);
		GameController.setCursor(GameController.screenLists[2], 0);
		
		// Rows 6 and 2 are enabled or disabled from saved state, after all rows exist.
		GameController.setToggle(GameController.screenLists[2], 6, GameController.hasHiscore);
		GameController.setToggle(GameController.screenLists[2], 2, GameController.musicEnabled);
		
		GameController.frameCount++;
		GameController.screenLists[0] = GameController.createEmptyList();
		
		GameController.screenLists[0] = GameController.createMenu(GameController.menuStartY, 20, true);
		GameController.attachList(GameController.screenLists[0], rowIcons4);
		// The row count here comes from colorCount, so the second text of each row is read
		// colorCount ids past the first.
		GameController.itemCount = GameController.colorCount;
		
		for(int i = -1; ++i < GameController.colorCount; ) {			
			GameController.addMenuRow(GameController.screenLists[0], i, 2, i, GameController.colorRowId);
		}
	
		GameController.attachList(GameController.screenLists[0], rowIcons1);
		GameController.attachList(GameController.screenLists[0], rowIcons3);
		GameController.attachList(GameController.screenLists[0], GameController.hiscoreText);
		GameController.selectFlagged(GameController.screenLists[0]);
		
		GameController.screenLists[3] = GameController.createEmptyList();
		GameController.screenLists[3] = GameController.createMenu(160, 20, true);
		GameController.attachList(GameController.screenLists[3], rowIcons4);
		
		GameController.itemCount = 5;		
		for(int i = -1; ++i < 5; ) {			
			GameController.addMenuRow(GameController.screenLists[3], i, 2, i, GameController.choiceRowId);
		}

		GameController.attachList(GameController.screenLists[3], rowIcons1);
		GameController.attachList(GameController.screenLists[3], rowIcons3);
		GameController.setToggle(GameController.screenLists[3], 2, true);
		// The null test comes first so length() is never called on a missing hiscore text; row 3
		// is enabled only with at least 4 characters.
		GameController.setToggle(GameController.screenLists[3], 3, GameController.hiscoreText != null && GameController.hiscoreText.length() >= 4);
		GameController.selectFlagged(GameController.screenLists[3]);

		GameController.frameCount++;
		GameController.screenLists[10] = GameController.createEmptyList();
		GameController.screenLists[10] = GameController.createMenu(140, 20, true);
		GameController.attachList(GameController.screenLists[10], rowIcons4);
		
		GameController.itemCount = 6;		
		for(int i = -1; ++i < 6; ) {			
			GameController.addMenuRow(GameController.screenLists[10], i, 2, i, GameController.helpMenuId);
		}

		GameController.attachList(GameController.screenLists[10], rowIcons1);
		GameController.attachList(GameController.screenLists[10], rowIcons3);
		GameController.setCursor(GameController.screenLists[10], 0);
		GameController.setToggle(GameController.screenLists[10], 4, GameController.musicEnabled);

		GameController.screenLists[6] = GameController.createEmptyList();
		GameController.screenLists[6] = GameController.createMenu(180, 20, true);
		GameController.addIcon(screen6Header = GameController.createList(), GameController.iconDefault, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[6], screen6Header);
		screen6Body = GameController.createList();
		GameController.attachList(GameController.screenLists[6], screen6Body);

		GameController.itemCount = 2;
		for(int i = -1; ++i < 2; ) {			
			GameController.addMenuRow(GameController.screenLists[6], i, 2, i, GameController.TRACK_OFFSET);
		}
		
		GameController.attachList(GameController.screenLists[6], rowIcons1);
		GameController.attachList(GameController.screenLists[6], rowIcons3);
		GameController.setCursor(GameController.screenLists[6], 0);

		GameController.frameCount++;
		
		GameController.screenLists[4] = GameController.createEmptyList();
		GameController.screenLists[4] = GameController.createMenu(140, 20, true);
		GameController.addIcon(screen4Header = GameController.createList(), GameController.iconDefault, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[4], screen4Header);
		
		GameController.itemCount = 6;		
		for(int i = -1; ++i < 6; ) {			
			GameController.addMenuRow(GameController.screenLists[4], i, 2, i, GameController.arrowButtonId);
		}

		GameController.attachList(GameController.screenLists[4], rowIcons1);
		GameController.attachList(GameController.screenLists[4], rowIcons3);
		GameController.setCursor(GameController.screenLists[4], 0);
		
		GameController.screenLists[14] = GameController.createEmptyList();
		GameController.screenLists[14] = GameController.createMenu(120, 20, true);
		GameController.addIcon(screen14Header = GameController.createList(), GameController.iconDefault, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[14], screen14Header);
		
		GameController.itemCount = 8;
		for(int i = -1; ++i < 8; ) {			
			GameController.addMenuRow(GameController.screenLists[14], i, 2, i, GameController.leaderboardId);
		}

		GameController.attachList(GameController.screenLists[14], rowIcons1);
		GameController.attachList(GameController.screenLists[14], rowIcons3);
		GameController.setCursor(GameController.screenLists[14], 0);
		// Row 2 is disabled on every run except the first; it keeps whatever state createMenu gave
		// it otherwise.
		if(!GameController.firstRun) {
			GameController.setToggle(GameController.screenLists[14], 2, false);
		}
		
		GameController.frameCount++;
		GameController.screenLists[1] = GameController.createEmptyList();
		GameController.screenLists[1] = GameController.createMenu(180, 20, true);
		GameController.addIcon(screen1Header = GameController.createList(), GameController.iconDefault, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[1], screen1Header);
		
		GameController.itemCount = 3;
		for(int i = -1; ++i < 3; ) {			
			GameController.addMenuRow(GameController.screenLists[1], i, 2, i, GameController.detailRowId);
		}

		// The cursor starts on the last of the three rows, and row 1 is disabled.
		GameController.setCursor(GameController.screenLists[1], 2);
		GameController.setToggle(GameController.screenLists[1], 1, false);
		GameController.attachList(GameController.screenLists[1], rowIcons2);

		GameController.screenLists[15] = GameController.createEmptyList();		
		GameController.addIcon(screen15Content = GameController.createList(), GameController.iconFirst, 0, 0, 0, 0, 20);
		GameController.attachList(GameController.screenLists[15], screen15Content);
		GameController.attachList(GameController.screenLists[15], rowIcons1);
		GameController.attachList(GameController.screenLists[15], rowIcons3);

		GameController.screenLists[5] = GameController.createEmptyList();		
		GameController.addIcon(screen5Header = GameController.createList(), GameController.iconDefault, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[5], screen5Header);		
		GameController.addIcon(screen5Content = GameController.createList(), GameController.iconFourth, 0, 0, 0, 0, 20);
		GameController.attachList(GameController.screenLists[5], screen5Content);
		GameController.attachList(GameController.screenLists[5], rowIcons1);
		GameController.attachList(GameController.screenLists[5], rowIcons3);
		
		GameController.frameCount++;
		
		GameController.screenLists[19] = GameController.createEmptyList();
		GameController.screenLists[19] = GameController.createMenu(180, 20, true);
		GameController.addIcon(screen19Header = GameController.createList(), GameController.iconQuitAsk, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[19], screen19Header);
		
		GameController.itemCount = 2;
		for(int i = -1; ++i < 2; ) {			
			GameController.addMenuRow(GameController.screenLists[19], i, 2, i, GameController.quitGameAskId);
		}

		GameController.setCursor(GameController.screenLists[19], 0);
		
		GameController.screenLists[11] = GameController.createEmptyList();		
		GameController.attachList(GameController.screenLists[11], 
			(screen11Header = GameController.createList()));
		GameController.addIcon(screen11Header, GameController.creditsScreenId, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[11], screen11Header);
		GameController.attachList(GameController.screenLists[11], rowIcons3);
		
		GameController.screenLists[9] = GameController.createEmptyList();		
		GameController.attachList(GameController.screenLists[9], 
			(screen9Header = GameController.createList()));
		GameController.addIcon(screen9Header, GameController.detailScreenId, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[9], screen9Header);
		
		GameController.frameCount++;
		
		GameController.screenLists[16] = GameController.createEmptyList();		
		GameController.addIcon(screen16Header = GameController.createList(), GameController.iconSecond, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[16], screen16Header);
		GameController.attachList(GameController.screenLists[16], rowIcons3);
		
		GameController.screenLists[17] = GameController.createEmptyList();		
		GameController.addIcon(screen17Header = GameController.createList(), GameController.iconThird, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[17], screen17Header);
		GameController.attachList(GameController.screenLists[17], rowIcons3);
		
		// Whether this menu gets the flag passed as true elsewhere depends on difficulty being 0.
		GameController.screenLists[13] = GameController.createMenu(140, 20, GameController.difficulty == 0);
		GameController.addIcon(screen13Header = GameController.createList(), GameController.iconFocus, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[13], screen13Header);
		
		GameController.itemCount = 6;
		for(int i = -1; ++i < 6; ) {			
			GameController.addMenuRow(GameController.screenLists[13], i, 2, i, GameController.TRACK_COUNT);
		}

		GameController.selectFlagged(GameController.screenLists[13]);

		GameController.frameCount++;
		
		GameController.screenLists[18] = GameController.createEmptyList();		
		GameController.addIcon(screen18Header = GameController.createList(), GameController.iconDefault, 0, 0, 200, 20, 20);
		GameController.attachList(GameController.screenLists[18], screen18Header);
		GameController.addIcon(screen18Content = GameController.createList(), GameController.iconAlt, 0, 0, 0, 0, 20);
		GameController.attachList(GameController.screenLists[18], screen18Content);
		GameController.attachList(GameController.screenLists[18], rowIcons2);
		GameController.attachList(GameController.screenLists[18], rowIcons3);
		GameController.attachList(GameController.screenLists[18], rowIcons2);
		GameController.attachList(GameController.screenLists[18], rowIcons3);
		
		GameController.frameCount++;
		
		final Vector screen21Header;		
		GameController.screenLists[20] = GameController.createEmptyList();		
		GameController.addIcon(screen20Content = GameController.createList(), GameController.helpScreenId, 0, 0, 0, 0, 20);
		GameController.attachList(GameController.screenLists[20], screen20Content);
		GameController.attachList(GameController.screenLists[20], rowIcons1);
		GameController.attachList(GameController.screenLists[20], rowIcons3);

		GameController.screenLists[21] = GameController.createMenu(180, 20, true);		
		GameController.addIcon(screen21Header = GameController.createList(), GameController.iconDefault, 0, 0, 0, 0, 20);
		GameController.attachList(GameController.screenLists[21], screen21Header);
		GameController.attachList(GameController.screenLists[21], rowIcons1);
		GameController.attachList(GameController.screenLists[21], rowIcons3);
		// Set to 3 so each of these rows pairs text errorColor + i with errorColor + 3 + i.
		GameController.itemCount = 3;
		GameController.addMenuRow(GameController.screenLists[21], 0, 2, 0, GameController.errorColor);
		GameController.addMenuRow(GameController.screenLists[21], 1, 2, 1, GameController.errorColor);
		GameController.addMenuRow(GameController.screenLists[21], 2, 2, 2, GameController.errorColor);
	}
	
	/**
	 * Loads the optional resource set; any exception is caught and ignored, so callers never see a
	 * failure here and the affected items are simply absent.
	 */
	public static final void initOptionalData() {
		try {
			GameController.loadResources(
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
			// Runs only when loadResources returned without throwing.
			GameController.releaseAll();
		} catch (Exception ex) {}		
	}
	
	// Adds a row with two cells: cell 1 shows text textBase + textIndex, cell 0 text textBase + itemCount + textIndex
	public static final void addMenuRow(final Vector menu, final int rowId, final int columns, final int textIndex, final int textBase) {
		// The row Vector is passed in empty; its content comes only from the two cells.
		final Vector row = GameController.createList();
		final Vector[] cells = new Vector[2];
		// Fills cells from index 1 down to 0. With itemCount 8, textBase T and textIndex 3, cell 1
		// shows T + 3 and cell 0 shows T + 11.
		for (int i = cells.length; --i >= 0; ) {
			final Vector cell = GameController.createList();
			if (i == 1) {
				GameController.addIcon(cell, textBase + textIndex, 120, 0, 200, 20, 3);
			}
			else {
				// Depends on the static itemCount at call time, not on a parameter, so callers
				// must set itemCount to the row count of the menu first.
				GameController.addIcon(cell, textBase + GameController.itemCount + textIndex, 120, 0, 200, 20, 3);
			}
			cells[i] = cell;
		}
		GameController.attachList(menu, GameController.createRow(rowId, row, cells));
	}

	/**
	 * Linear scan of allowedIds; returns false when the array is empty.
	 */
	public static final boolean isAllowed(final int value) {
		for(int i = 0; i < GameController.allowedIds.length; i++) {
			if(value == GameController.allowedIds[i]) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Draws one menu row: the background image 4, image 2 as well when selected, then the text for
	 * id textBase + index in a font chosen from selected and highlighted.
	 */
	public static final void drawRow(final Graphics graphics, final int index, final int x, final int y, final int width, final int height, final boolean selected, final int textBase, final boolean highlighted) {
		final int itemId = textBase + index;

		// Measure is called before height is read, so the height used below matches this text.
		GameController.headerFont.measure(GameController.getText(itemId));
		
		final int textHeight = GameController.headerFont.height;		
		final int anchor = 0;
		
		// Anchor 0 is the same as TOP|LEFT. The shift binds looser than the subtraction, so the
		// image is centred vertically: with height 20 and an image 12 high it sits 4 pixels down.
		graphics.drawImage(GameController.loadImage(4), x + (width >> 1) - (GameController.loadImage(4).getWidth() >> 1), y + (height - GameController.loadImage(4).getHeight() >> 1), anchor);
		
		if(selected) {			
			graphics.drawImage(GameController.loadImage(2), x + (width >> 1) - (GameController.loadImage(2).getWidth() >> 1), y + (height - GameController.loadImage(2).getHeight() >> 1), anchor);
		}
		
		// Same precedence as above: (height - textHeight) / 2, so height 20 and text 14 give an
		// offset of 3.
		final int textOffsetY = height - textHeight >> 1;
		switch (textBase) {
			// Rows based at text 173 show a label on the left and its value on the right
			case 173: {
				int newX = width;
				int itemOff = index == 0 || index == 3 ? 6 : 7;
				
				if (selected) {
					// Anchor 4 is LEFT, so the label starts at x; anchor 8 is RIGHT, so the value
					// ends at x + width.
					GameController.headerFont.drawString(graphics, GameController.getText(itemId), x, y + textOffsetY, 4);
					GameController.headerFont.drawString(graphics, GameController.getText(textBase + itemOff), x + newX, y + textOffsetY, 8);
					
					return;
				}
				
				GameController.normalFont.drawString(graphics, GameController.getText(itemId), x, y + textOffsetY, 4);
				GameController.normalFont.drawString(graphics, GameController.getText(textBase + itemOff), x + newX, y + textOffsetY, 8);
				
				return;
			}
			// Other rows are centred (anchor 1, HCENTER) at x = 120 no matter what x was passed
			// in, which is the middle of a 240-pixel width.
			default: {
				if (selected) {
					 
					// Selected rows use listFont when highlighted and headerFont otherwise;
					// unselected rows use altFont or normalFont in the same way.
					if(highlighted) {
						GameController.listFont.drawString(graphics, GameController.getText(itemId), 120, y + textOffsetY, 1);
					} else {
						GameController.headerFont.drawString(graphics, GameController.getText(itemId), 120, y + textOffsetY, 1);
					}	
					
					return;
				}
				if(highlighted) {
					GameController.altFont.drawString(graphics, GameController.getText(itemId), 120, y + textOffsetY, 1);
				} else {				
					GameController.normalFont.drawString(graphics, GameController.getText(itemId), 120, y + textOffsetY, 1);
				}
			}
		}
	}
}
