/*
 * Checks that a two-glyph BitmapFont measures strings by glyph advance and draws its glyph bitmaps
 * in the font colour onto an emulated MIDP image.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontTest {
    @Test
    public void drawnStringSetsGlyphPixels() throws Exception {
        MidpTestSupport.init();
        // Glyph 'A': 2x3 at y offset 1, advance 3 (as readFont leaves it); glyph 'B': 1x1, advance 2.
        byte[] metrics = {2, 3, 1, 0, 3, 1, 1, 0, 0, 2};
        byte[] bitmap = {-1, 0, 0, -1, -1, -1, -1};
        BitmapFont font = new BitmapFont(8, new char[]{'A', 'B'}, metrics, new int[]{0, 6}, bitmap, 0, true, 0, 0xFF0000);
        // The advances 3 + 2 give 5, so the '?' that is not in the character table adds no width.
        assertEquals(5, font.stringWidth("AB?"));
        Image image = Image.createImage(8, 6);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 8, 6);
        font.drawString(g, "AB", 1, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[48];
        image.getRGB(rgb, 0, 8, 0, 0, 8, 6);
        // Each pixel of the top 6x5 corner becomes '#' if it has the font colour and '.'
        // otherwise, and each row ends in '/'.
        String rows = "";
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 6; x++) {
                rows += (rgb[y * 8 + x] & 0xFFFFFF) == 0xFF0000 ? '#' : '.';
            }
            rows += "/";
        }
        assertEquals("....#./.#..../..#.../.##.../....../", rows);
        assertEquals(5, font.measure("AB"));
        assertEquals(4, font.height);
    }
}
