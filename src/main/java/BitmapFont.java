/*
 * Draws text from a fixed set of glyphs. The constructor builds one RGB image per glyph in a
 * single colour. Every lookup finds a character by binary search in chars, so chars must be sorted
 * in ascending order. Widths come from each glyph's advance plus spacing. drawString applies the
 * anchor, then places each image at its x and y offsets plus yShift. Characters missing from chars
 * draw nothing and take no width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font read by GameController.readFont: per glyph 5 metric bytes (width, height, y offset,
 * x offset, advance) and width * height bitmap bytes (alpha), drawn in one colour.
 */
public final class BitmapFont {
    public int fontHeight;
    public int height;
    private final char[] chars;
    private final byte[] metrics;
    private final int spacing;
    private final int yShift;
    private final Image[] glyphs;

    public BitmapFont(int lineHeight, char[] chars, byte[] metrics, int[] offsets, byte[] bitmap, int spacing,
            boolean alpha, int yShift, int color) {
        // height starts as the line height, and each measure call overwrites it.
        this.fontHeight = this.height = lineHeight;
        this.chars = chars;
        this.metrics = metrics;
        this.spacing = spacing;
        this.yShift = yShift;
        glyphs = new Image[chars.length];
        for (int i = 0; i < chars.length; i++) {
            int w = metrics[i * 5], h = metrics[i * 5 + 1];
            // A glyph of zero width or height gets no image but still keeps its advance when
            // drawn.
            if (w <= 0 || h <= 0) {
                continue;
            }
            int[] rgb = new int[w * h];
            for (int p = 0; p < rgb.length; p++) {
                int a = bitmap[offsets[i] + p] & 0xff;
                // Without alpha, any nonzero byte becomes fully opaque: 0x80 gives alpha 0xff,
                // while 0 stays transparent.
                rgb[p] = ((alpha ? a : (a != 0 ? 0xff : 0)) << 24) | (color & 0xffffff);
            }
            glyphs[i] = Image.createRGBImage(rgb, w, h, true);
        }
    }

    private int indexOf(char c) {
        int lo = 0, hi = chars.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            if (chars[mid] == c) {
                return mid;
            }
            if (chars[mid] < c) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return -1;
    }

    public int charWidth(char c) {
        int i = indexOf(c);
        return i < 0 ? 0 : metrics[i * 5 + 4] + spacing;
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /** Sets height to the lowest glyph edge of s and returns its width. */
    public int measure(String s) {
        height = 0;
        for (int k = 0; k < s.length(); k++) {
            int i = indexOf(s.charAt(k));
            // A glyph's lowest edge is its y offset plus its height; for example, offset 2 and
            // height 9 reach 11.
            if (i >= 0 && metrics[i * 5 + 2] + metrics[i * 5 + 1] > height) {
                height = metrics[i * 5 + 2] + metrics[i * 5 + 1];
            }
        }
        return stringWidth(s);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // stringWidth counts the spacing after the last glyph too, so a 30 px string moves x
            // left by 15.
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        for (int k = 0; k < s.length(); k++) {
            int i = indexOf(s.charAt(k));
            if (i < 0) {
                continue;
            }
            if (glyphs[i] != null) {
                g.drawImage(glyphs[i], x + metrics[i * 5 + 3], y + metrics[i * 5 + 2] + yShift, Graphics.TOP | Graphics.LEFT);
            }
            x += metrics[i * 5 + 4] + spacing;
        }
    }
}
