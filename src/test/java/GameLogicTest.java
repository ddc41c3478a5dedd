/*
 * Drives GameLogic on a hand-built board, and the GameScreen that wraps it, checking turns, dot
 * and pellet scoring, ghost collisions, the fruit that refills a cleared half, and drawing in the
 * rotated layout. board fills the 29x15 wall and item maps from strings, resets and starts the
 * game, and parks every ghost. run advances the frame clock 20 ms per step and calls process with
 * no input, while press feeds a single value through an EffectState. The GameScreen tests rely on
 * the shared resource tables and on GameController's static settings, which screen sets first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The maze rules on a small board: one corridor on row 7 and one up from tile (10, 7). */
public class GameLogicTest
{
    static final String WALL = "#############################";
    static final String SHAFT = "##########.##################";

    static GameLogic board(String row7)
    {
        GameLogic logic = new GameLogic(1);
        for(int y = 0; y < 15; y++)
        {
            // Rows 3 to 6 use SHAFT, which is open only at column 10 above the corridor, and every
            // row other than 7 is wall.
            String row = y == 7 ? row7 : y >= 3 && y < 7 ? SHAFT : WALL;
            for(int x = 0; x < 29; x++)
            {
                char c = row.charAt(x);
                // '#' becomes map value 1; for items, '.' becomes 1, 'o' 2, 'P' 3 and anything
                // else 0.
                logic.mapData[y * 29 + x] = (byte)(c == '#' ? 1 : 0);
                logic.itemMapData[y * 29 + x] = (byte)(c == '.' ? 1 : c == 'o' ? 2 : c == 'P' ? 3 : 0);
            }
        }
        logic.setLives(5);
        logic.reset(true, true);
        logic.start(0);
        // Each ghost gets state 0 and a release time the 20 ms clock never reaches, so a test that
        // needs a ghost sets its state itself.
        for(int i = 0; i < 4; i++)
        {
            logic.ghosts[i].state = 0;
            logic.ghosts[i].releaseTime = Long.MAX_VALUE;
        }
        return logic;
    }

    static void run(GameLogic logic, int steps)
    {
        for(int i = 0; i < steps; i++)
        {
            // previousTime catches up with currentTime before each 20 ms advance, so every process
            // call sees exactly one 20 ms frame.
            logic.frame.previousTime = logic.frame.currentTime;
            logic.frame.currentTime += 20;
            logic.process(null);
        }
    }

    static void press(GameLogic logic, int value)
    {
        // Input reaches process as an EffectState that carries only value; run passes null to mean
        // no input.
        EffectState effect = new EffectState();
        effect.value = value;
        logic.process(effect);
    }

    @Test
    public void turnsAtTheFirstFreeJunction()
    {
        GameLogic logic = board("   ...........P              ");
        // Value 8 is sent before the player moves, and the move is expected to take effect at the
        // shaft.
        press(logic, 8);
        run(logic, 50);
        assertEquals(1, logic.player.direction);
        // Tiles are 16 px, so x 160 is column 10, and a y under 112 (row 7 x 16) means the player
        // has gone up the shaft.
        assertEquals(160, logic.playerPos.x);
        assertTrue(logic.playerPos.y < 112);
    }

    @Test
    public void eatingDotsScores()
    {
        GameLogic logic = board("          ....P              ");
        int before = logic.leftRemaining;
        run(logic, 20);
        // In 20 frames three of the four dots are eaten: 3 x 10 = 30 points, and leftRemaining
        // drops by 3.
        assertEquals(30L, logic.score);
        assertEquals(before - 3, logic.leftRemaining);
    }

    @Test
    public void powerPelletLetsTheGhostBeEaten()
    {
        GameLogic logic = board("          ...oP              ");
        // Ghost 0 is put in the corridor in state 1 at pixel (16, 112), which is tile (1, 7),
        // heading in direction 0.
        logic.ghosts[0].state = 1;
        logic.ghosts[0].direction = 0;
        logic.ghostPos[0].x = 16;
        logic.ghostPos[0].y = 112;
        run(logic, 12);
        assertTrue(logic.powerMode);
        assertEquals(2, logic.ghosts[0].state);
        // Single frames are stepped until state leaves 0, for at most 400 frames.
        for(int i = 0; i < 400 && logic.state == 0; i++)
            run(logic, 1);
        assertEquals(2, logic.state);
        assertEquals(3, logic.ghosts[0].state);
        assertEquals(400L, logic.ghostBonus);
    }

    @Test
    public void chasingGhostKills()
    {
        GameLogic logic = board("              P              ");
        logic.ghosts[0].state = 1;
        // Putting the ghost on the player's own pixel makes the first frame a collision.
        logic.ghostPos[0].x = logic.playerPos.x;
        logic.ghostPos[0].y = logic.playerPos.y;
        run(logic, 1);
        assertEquals(1, logic.state);
        assertEquals(4, logic.player.lives);
        // 97 updates run out the death sequence; x 224 is column 14 x 16 px, where the 'P' stood.
        for(int i = 0; i < 97; i++)
            logic.update();
        assertEquals(0, logic.state);
        assertEquals(224, logic.playerPos.x);
    }

    @Test
    public void clearedHalfShowsFruitThatRefillsIt()
    {
        GameLogic logic = board("..............P..............");
        // cells has 57 columns a row. Emptying columns 0 to 25 of row 14 and setting leftRemaining
        // to 1 means the next dot eaten finishes the left half.
        for(int col = 0; col < 26; col++)
            logic.cells[14 * 57 + col] = 0;
        logic.leftRemaining = 1;
        press(logic, 1);
        run(logic, 12);
        assertEquals(0, logic.leftRemaining);
        // Finishing it puts 0x40 | 3 into column 34 of that row.
        assertEquals(0x40 | 3, logic.cells[14 * 57 + 34]);
        press(logic, 4);
        run(logic, 50);
        assertEquals(1, logic.side);
        // After the fruit is eaten, side is 1, the award is 500, and leftPending is 1 until the
        // next update refills the left half.
        assertEquals(500L, logic.lastPoints);
        assertEquals(1, logic.leftPending);
        logic.update();
        assertEquals(0, logic.side);
        assertEquals(0, logic.leftPending);
        assertTrue(logic.leftRemaining > 0);
    }

    static GameScreen screen(int layout) throws Exception
    {
        MidpTestSupport.initResources();
        GameController.selectedLanguage = 0;
        GameController.layoutSetting = (byte)layout;
        GameController.level = 0;
        GameScreen screen = new GameScreen();
        // The hue values and start seeds are set straight into the fields, so the boards built are
        // the same on every run.
        screen.baseHue = 231;
        screen.hueStep = 5;
        screen.startSeeds = new int[] {63, 1000, 2000, 3000, 6000};
        return screen;
    }

    /** GameScreen as GameCanvas builds it: after the intro a key turns the player down at its start and a dot is eaten. */
    @Test
    public void gameScreenPlaysTheLogic() throws Exception
    {
        GameScreen screen = screen(0);
        screen.loadGraphics();
        Image image = Image.createImage(240, 320);
        // The direction is requested before loading ends. The asserts below expect it to apply
        // once play starts: direction 3, with y past 176 (row 11 at 16 px).
        screen.requestDirection(0, 6);
        // Frames are painted until loaded turns true, up to 300 of them; then 10 frames of play
        // follow.
        for(int i = 0; i < 300 && !screen.loaded; i++)
            screen.paint(image.getGraphics());
        for(int i = 0; i < 10; i++)
            screen.paint(image.getGraphics());
        assertEquals(3, screen.gameLogic.player.direction);
        assertTrue(screen.gameLogic.playerPos.y > 176);
        assertTrue(screen.gameLogic.score > 0);
        // the frame that ends the game releases the screen; a pause asked for on it is not drawn
        screen.gameLogic.state = screen.stateExit;
        screen.exitDelayTicks = screen.exitDelayLimit;
        screen.captureNext = true;
        GameController.pages = new java.util.Vector[23];    // the menu page exitToMenu goes back to
        GameController.pages[17] = new java.util.Vector();
        // finally clears the static GameController state that this paint leaves behind, so later
        // tests start without it.
        try {
            screen.paint(image.getGraphics());
        } finally {
            GameController.pages = null;
            GameController.pendingScene = null;
            GameController.iconSprite = GameController.selectorSprite = null;  // built with this test's texts
        }
        assertNull(screen.gameLogic);
    }

    /** The rotated layout draws the dots between the two halves (board column 29) too. */
    @Test
    public void rotatedBoardDrawsTheMiddleColumn() throws Exception
    {
        GameScreen screen = screen(1);
        screen.loadRotatedGraphics();
        Image image = Image.createImage(240, 320);
        for(int i = 0; i < 300 && !screen.loaded; i++)
            screen.paintRotated(image.getGraphics());
        // Column 29 of row 2 holds 0x40 | 1, so the middle column has a dot to draw.
        assertEquals(0x40 | 1, screen.gameLogic.cells[2 * 57 + 29]);
        int[] pixel = new int[1];
        // row 2, column 29: x = 213 - 22 - 2 * 5, y = 29 * 5 + 13 + 7 (offsets and 5 px cells of loadRotatedGraphics)
        image.getRGB(pixel, 0, 1, 182, 166, 1, 1);
        assertEquals(0xFFB080, pixel[0] & 0xFFFFFF);
    }
}
