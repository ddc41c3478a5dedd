/*
 * Checks two SpriteRenderer operations against hand-worked pixels, after MidpTestSupport.init runs
 * once for the class. The timer test builds an 11-frame strip where each frame has its own colour,
 * then reads one pixel inside each drawn character to tell which frame was drawn there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteRendererTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        MidpTestSupport.init();
    }

    @Test
    public void rotateTurnsAQuarterClockwise()
    {
        // 3 wide, 2 tall: 1 2 3 / 4 5 6 becomes 2 wide, 3 tall: 4 1 / 5 2 / 6 3.
        int[] dst = new int[6];
        new SpriteRenderer().rotate(new int[] {1, 2, 3, 4, 5, 6}, 240, 120, dst, 2, 3);
        assertArrayEquals(new int[] {4, 1, 5, 2, 6, 3}, dst);
    }

    @Test
    public void drawTimerDrawsMinutesColonSeconds()
    {
        // 11 frames of 4x4, frame f filled with colour(f).
        int[] strip = new int[44 * 4];
        // Pixel i sits in column i % 44 of the 44-wide strip, so i % 44 / 4 is its frame, 0 to 10;
        // column 41, for example, is frame 10.
        for(int i = 0; i < strip.length; i++)
            strip[i] = colour(i % 44 / 4);
        Sprite sprite = new Sprite(Image.createRGBImage(strip, 44, 4, false), 4, 4);
        Image image = Image.createImage(24, 24);
        SpriteRenderer renderer = new SpriteRenderer();
        // The assertions expect 75 seconds as 1:15 and 128 as 2:08, with frame 10 as the colon;
        // last argument 0 lays characters across from x = 2, and 1 lays them down from y = 3, 4
        // pixels apart.
        renderer.drawTimer(image.getGraphics(), 2, 3, 75, sprite, 0);
        renderer.drawTimer(image.getGraphics(), 19, 3, 128, sprite, 1);
        int[] across = {1, 10, 1, 5};
        int[] down = {2, 10, 0, 8};
        int[] pixel = new int[1];
        for(int i = 0; i < 4; i++)
        {
            image.getRGB(pixel, 0, 1, 2 + 4 * i + 1, 4, 1, 1);
            assertEquals(colour(across[i]), pixel[0]);
            image.getRGB(pixel, 0, 1, 20, 3 + 4 * i + 2, 1, 1);
            assertEquals(colour(down[i]), pixel[0]);
        }
    }

    private static int colour(int frame)
    {
        // Green is frame * 20 + 10, so frames 0 to 10 give 10 to 210, all distinct within one
        // byte; alpha is full, as getRGB reports for an opaque pixel.
        return 0xFF000000 | (frame * 20 + 10) << 8;
    }
}
