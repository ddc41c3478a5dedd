/*
 * Draws a field of byte samples as translucent black over a coloured background on a 240 by 320
 * screen. init or initRotated sizes an int ARGB buffer and builds the per-row shift patterns, two
 * threshold curves and a 360-entry dark and bright palette. setPattern must then pick a pattern
 * before any flowing paint, because that paint reads pattern.length. Each frame, paintBackground
 * or paintFlat fills the screen from the palette and band flags. Then paint, which lays each
 * sample row across the screen, or paintRotated, which lays it down a column, clears the buffer,
 * writes one pixel per sample above a threshold and draws the buffer as an alpha image.
 * startScroll and triggerScroll arm a sweep that each flowing paint advances one step, until
 * visibleStart reaches scrollTarget.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance owns one pixel buffer that each flowing paint clears and refills. The scroll
 * window, band bounds and pattern phase live in public fields that both paint methods read and
 * advance, so every flowing paint moves them on by one frame.
 */
public final class WaveformRenderer {
    public int width = 0;
    public int height = 0;
    /**
     * Width of a buffer row, the view width plus the border. Buffer index y * rowStride + x
     * addresses pixel (x, y), and this is also the width of the image that gets drawn.
     */
    public int rowStride = 0;
    /**
     * Buffer height, the view height plus the border. Together with rowStride it fixes bufferSize
     * and the height of the drawn image.
     */
    public int bufferRows = 0;
    public int bufferSize = 0;
    /**
     * Added to pos after each row that paint draws. Once a row has written width columns, this
     * brings pos to the start of the next buffer row.
     */
    public int margin = 0;
    /**
     * Buffer distance from each sample pixel to its second, darker copy. init makes it a
     * down-right diagonal and initRotated a down-left one.
     */
    public int pixelOffset = 0;
    /**
     * ARGB pixels. Each init call reallocates the array, and every flowing paint clears it to
     * opaque black first.
     */
    public int[] pixels;
    /**
     * leftEdge and rightEdge are the sweep start points that startScroll reads and the band bounds
     * that setBands copies. Both are set through setEdges.
     */
    public int leftEdge = 0;
    public int rightEdge = 0;
    /**
     * Scroll limits computed by startScroll. One of them becomes scrollTarget.
     */
    public int minBound = 0;
    public int maxBound = 0;
    /**
     * Ring position of the middle of the window that paint shows.
     */
    public int centerX = 0;
    /**
     * Position in curve for the column being drawn. paint and paintRotated reset it before each
     * run and raise it once per column inside the scroll window.
     */
    public int curveIndex = 0;
    /**
     * Palette column used for the background and, offset by 120, as the start of the scroll
     * gradient. setHue keeps it within 0..359, which the 360-wide colors rows require.
     */
    public int hue = 100;
    /**
     * Threshold curve for the scroll window. startScroll points it at risingCurve or fallingCurve
     * itself, so a later init that rebuilds those arrays in place also changes what curve reads.
     */
    public int[] curve = new int[120];
    /**
     * risingCurve[i] is i + 1 up to peakLimit and peakLimit + 1 beyond it. With peakLimit 70 it
     * runs 1, 2, ..., 71 and then stays at 71.
     */
    public int[] risingCurve = new int[120];
    /**
     * Mirror of risingCurve: fallingCurve[119 - i] equals risingCurve[i], so it starts on the
     * plateau and falls to 1 at index 119.
     */
    public int[] fallingCurve = new int[120];
    /**
     * Rows between pattern steps, indexed by patternMode. Modes 0 to 2 move the shift every row
     * and mode 3 every 300 rows, so with fewer than 300 rows, mode 3 keeps the shift at 0 for the
     * whole frame.
     */
    public int[] speedSteps = new int[] { 1, 1, 1, 300 };
    /**
     * Index into speedSteps. setPattern resets it to 0 when it is past the last entry.
     */
    public int patternMode = 0;
    /**
     * Per-frame flag. It stays false until the first pattern step of the frame, which then starts
     * from patternStart instead of advancing.
     */
    public boolean started = false;
    /**
     * Current entry of pattern within a frame; it wraps to 0 after the last entry.
     */
    public int patternIndex = 0;
    /**
     * Entry the first pattern step of a frame starts from. Each flowing paint moves it on by 4, so
     * the wave drifts from frame to frame.
     */
    public int patternStart = 0;
    /**
     * Chosen by setPattern from the three working tables, and null until then.
     */
    public int[] pattern;
    /**
     * Working copy of its base table. init copies the base values, giving horizontal shifts of
     * -3..3 pixels, while initRotated stores base times rowStride, giving shifts of whole rows.
     */
    public int[] sinPattern = new int[] {
        0, 1, 2, 2, 3, 3, 3, 3,
        2, 2, 1, 0, -1, -2, -2, -3,
        -3, -3, -3, -2, -2, -1, 0
    };
    /**
     * Starts with values that differ from cosPatternBase, but init and initRotated replace every
     * entry from that table.
     */
    public int[] cosPattern = new int[] {
        0, 0, 1, 2, 2, 2, 2, 2,
        2, 1, 0, 0, 0, -1, -2, -2,
        -2, -2, -2, -2, -1, 0, 0
    };
    public int[] slowPattern = new int[] {
        0, 0, 0, 0, 1, 1, 1, 1,
        0, 0, 0, 0, 0, 0, 0, -1,
        -1, -1, -1, 0, 0, 0, 0
    };
    /**
     * The three base tables are only read in this class. They hold the unscaled values that each
     * init call copies or scales into the working tables.
     */
    public int[] sinPatternBase = new int[] {
        0, 1, 2, 2, 3, 3, 3, 3,
        2, 2, 1, 0, -1, -2, -2, -3,
        -3, -3, -3, -2, -2, -1, 0
    };
    public int[] cosPatternBase = new int[] {
        0, 0, 1, 1, 2, 2, 2, 2,
        1, 1, 0, 0, 0, -1, -1, -2,
        -2, -2, -2, -1, -1, 0, 0
    };
    public int[] slowPatternBase = new int[] {
        0, 0, 0, 0, 1, 1, 1, 1,
        0, 0, 0, 0, 0, 0, 0, -1,
        -1, -1, -1, 0, 0, 0, 0
    };
    /**
     * True from the flowing paint that finds scrollTrigger at frameThreshold until visibleStart
     * reaches scrollTarget. While it is set, both paint methods draw the gradient and apply curve
     * inside the window.
     */
    public boolean scrolling = false;
    /**
     * The sweep stops only when visibleStart equals this value exactly, because the test is an
     * equality.
     */
    public int scrollTarget = 0;
    /**
     * Signed step per frame: +step toward maxBound and -step toward minBound. Its sign picks the
     * branch taken in the paint methods.
     */
    public int scrollStep = 0;
    /**
     * Scroll window in ring positions (sample rows in paintRotated). Only positions strictly
     * between visibleStart and visibleEnd use curve.
     */
    public int visibleStart = 0;
    public int visibleEnd = 0;
    /**
     * Window edges restored when a sweep finishes. startScroll sets both to the same edge, so the
     * restored window is empty.
     */
    public int savedStart = 0;
    public int savedEnd = 0;
    /**
     * Compared with frameThreshold after each flowing paint, and reset to 0 when a sweep finishes.
     */
    public int scrollTrigger = 0;
    public int frameThreshold = 1;
    /**
     * Counts the first 10 frames of a sweep. During those frames only the leading window edge
     * moves, so the window widens by one step per frame.
     */
    public int settleCount = 0;
    /**
     * Added to curveIndex while scrolling, so the window reads a later slice of curve. It stays 0
     * for sweeps toward minBound.
     */
    public int lagOffset = 0;
    /**
     * When true, the darker second copy is written only between leftBound and rightBound. When
     * false, it is written for every drawn sample.
     */
    public boolean isActive = false;
    /**
     * Band flags that paintBackground and paintFlat read to draw dark bands. setBands sets and
     * clears them.
     */
    public boolean hasLeftBand = false;
    public boolean hasRightBand = false;
    /**
     * Band limits. Samples strictly between them take bufC and, when isActive, also get the second
     * copy. During a sweep, the paint methods push these limits outward to the window edge.
     */
    public int leftBound = 0;
    public int rightBound = 464;
    /**
     * colors[0] holds the dark and colors[1] the bright packed RGB for each hue 0..359. init or
     * initRotated fills both rows.
     */
    public int[][] colors = new int[2][360];
    /**
     * Plateau index for the threshold curves, which hold the values 1..peakLimit + 1.
     */
    public short peakLimit = 0;
    public boolean highlightMode = false;

    /**
     * Mode 1 opens the left band at leftEdge, and mode 2 opens the right band at rightEdge. Modes 3
     * and 4 close a single band but leave isActive unchanged. Mode 0 clears isActive but keeps the
     * band flags.
     */
    public final void setBands(int mode) {
        switch(mode) {
        case 0:
            isActive = false;
            break;
        case 1:
            isActive = true;
            hasLeftBand = true;
            // The edge value is copied at this point, so later setEdges calls leave an open band
            // where it is.
            leftBound = leftEdge;
            break;
        case 2:
            isActive = true;
            hasRightBand = true;
            rightBound = rightEdge;
            break;
        case 3:
            hasLeftBand = false;
            break;
        case 4:
            hasRightBand = false;
        }

    }

    /**
     * Only stores the values. startScroll and setBands read them when they are called, so set the
     * edges before those calls.
     */
    public final void setEdges(int left, int right) {
        this.leftEdge = left;
        this.rightEdge = right;
    }

    /**
     * Calling this during a sweep changes nothing, because scrolling is already true and the
     * trigger is cleared only when the sweep ends.
     */
    public final void triggerScroll() {
        this.scrollTrigger = this.frameThreshold;
    }

    /**
     * Becomes true again on the flowing paint in which visibleStart reaches scrollTarget.
     */
    public final boolean isIdle() {
        return !this.scrolling;
    }

    // Fixed-point HSV to packed RGB conversion (hue 0..359, sat and val 0..255).
    public final int hsvToRgb(int hue, int sat, int val) {
        int rgb = 0;
        // With no saturation, all three channels equal val, which gives a grey.
        if(sat == 0) {
            rgb = (val << 16) + (val << 8) + val;
        } else {
            // sector is hue / 60 in 8.8 fixed point. The shift and multiply that follow drop its
            // fraction, leaving the sector number times 256.
            int sector = hue << 8;
            sector /= 60;
            sector = (sector >> 8) * 256;
            // frac is the position inside the sector, 0..255. For hue 90, (90 << 8) / 60 is 384,
            // sector is 256 and frac is 128.
            int frac = (hue << 8) / 60 - sector;
            // p is the lowest channel: val scaled by 1 - sat / 255.
            int p = val * (255 - sat) / 255;
            // q falls and t rises across the sector, and (sat << 8) * frac >> 16 equals sat * frac
            // / 256. For hue 90, sat 255 and val 247, that term is 127 and q is 123.
            int q = val * (255 - ((sat << 8) * frac >> 16)) / 255;
            int t = val * (255 - ((sat << 8) * (256 - frac) >> 16)) / 255;
            // sector >> 8 is hue / 60. Hue 90 lands in case 1 and gives red 123, green 247 and
            // blue 0. For hue 360 the sector is 6, no case matches and black is returned.
            switch(sector >> 8) {
            case 0:
                rgb = (val << 16) + (t << 8) + p;
                break;
            case 1:
                rgb = (q << 16) + (val << 8) + p;
                break;
            case 2:
                rgb = (p << 16) + (val << 8) + t;
                break;
            case 3:
                rgb = (p << 16) + (q << 8) + val;
                break;
            case 4:
                rgb = (t << 16) + (p << 8) + val;
                break;
            case 5:
                rgb = (val << 16) + (p << 8) + q;
            }
        }

        return rgb;
    }

    /**
     * Sets up the layout for paint. It sizes and reallocates the buffer, restores the unscaled
     * patterns, builds curves with their plateau at 70 and fills the palette. It must run before
     * paint.
     */
    public final void init(int viewWidth, int viewHeight, int offset, int border, int extra) {
        this.width = viewWidth;
        this.height = viewHeight;
        this.rowStride = viewWidth + border;
        this.bufferRows = viewHeight + border;
        this.bufferSize = this.rowStride * this.bufferRows;
        this.margin = border;
        this.pixels = new int[this.bufferSize];
        // The second copy sits offset rows down and offset columns right; with rowStride 250 and
        // offset 2 that is 502. The border rows and columns must leave room in the buffer for this
        // copy and for the pattern shift.
        this.pixelOffset = offset * this.rowStride + offset;

        // Restores the patterns from their base tables, because initRotated overwrites them with
        // values scaled by rowStride.
        for(int index = 0; index < this.sinPattern.length; ++index) {
            this.sinPattern[index] = this.sinPatternBase[index];
            this.cosPattern[index] = this.cosPatternBase[index];
            this.slowPattern[index] = this.slowPatternBase[index];
        }

        this.peakLimit = (short)70;

        // offset is reused as the loop counter here, since its value is no longer needed once
        // pixelOffset is set.
        for(offset = 0; offset < 120; ++offset) {
            if(offset > this.peakLimit) {
                // Every index past the plateau repeats peakLimit + 1, which is 71 here. Index 70
                // itself also gets 71, through the other branch.
                this.risingCurve[offset] = this.peakLimit + 1;
            } else {
                this.risingCurve[offset] = offset + 1;
            }

            // Written in the same pass, so i = 0 sets fallingCurve[119] to 1.
            this.fallingCurve[119 - offset] = this.risingCurve[offset];
        }

        // Row 0 holds a dark colour (value 121) and row 1 a bright colour (value 247) for every
        // hue. highlightMode is read only here and in initRotated, so it must be set before either.
        // When set, hues 181..239 fade toward a desaturated cyan, and hues 240..299 fill in from
        // grey to magenta.
        for(offset = 0; offset < 360; ++offset) {
            if(this.highlightMode) {
                if(offset > 180 && offset < 240) {
                    // Saturation 255 - 4 * (hue - 180) runs from 251 at hue 181 down to 19 at hue
                    // 239.
                    this.colors[0][offset] = this.hsvToRgb(180, 255 - 4 * (offset - 180), 121);
                    this.colors[1][offset] = this.hsvToRgb(180, 255 - 4 * (offset - 180), 247);
                } else if(offset >= 240 && offset < 300) {
                    // Saturation 4 * (hue - 240) runs from 0 at hue 240, a grey, up to 236 at hue
                    // 299.
                    this.colors[0][offset] = this.hsvToRgb(300, 4 * (offset - 240), 121);
                    this.colors[1][offset] = this.hsvToRgb(300, 4 * (offset - 240), 247);
                } else {
                    this.colors[0][offset] = this.hsvToRgb(offset, 255, 121);
                    this.colors[1][offset] = this.hsvToRgb(offset, 255, 247);
                }
            } else {
                this.colors[0][offset] = this.hsvToRgb(offset, 255, 121);
                this.colors[1][offset] = this.hsvToRgb(offset, 255, 247);
            }
        }

    }

    /**
     * Sets up the layout for paintRotated. Buffer sizing is the same as in init, but the second
     * copy goes down-left, the patterns are scaled by rowStride and the curve plateau is at 50.
     */
    public final void initRotated(int viewWidth, int viewHeight, int offset, int border, int extra) {
        this.width = viewWidth;
        this.height = viewHeight;
        this.rowStride = viewWidth + border;
        this.bufferRows = viewHeight + border;
        this.bufferSize = this.rowStride * this.bufferRows;
        this.margin = border;
        this.pixels = new int[this.bufferSize];
        // The second copy sits offset rows down and offset columns left; with rowStride 250 and
        // offset 2 that is 498.
        this.pixelOffset = offset * this.rowStride - offset;

        for(int index = 0; index < this.sinPattern.length; ++index) {
            // A base entry of 3 becomes 3 * rowStride, which moves a pixel down three rows when
            // added to a buffer index.
            this.sinPattern[index] = this.sinPatternBase[index] * this.rowStride;
            this.cosPattern[index] = this.cosPatternBase[index] * this.rowStride;
            this.slowPattern[index] = this.slowPatternBase[index] * this.rowStride;
        }

        // A lower peak than init, which paintRotated's threshold of risingCurve[50] relies on.
        this.peakLimit = (short)50;

        // With peakLimit 50 the curves run 1..51 and stay at 51 from index 50 onward.
        for(offset = 0; offset < 120; ++offset) {
            if(offset > this.peakLimit) {
                this.risingCurve[offset] = this.peakLimit + 1;
            } else {
                this.risingCurve[offset] = offset + 1;
            }

            this.fallingCurve[119 - offset] = this.risingCurve[offset];
        }

        // The palette is built exactly as in init.
        for(offset = 0; offset < 360; ++offset) {
            if(this.highlightMode) {
                if(offset > 180 && offset < 240) {
                    this.colors[0][offset] = this.hsvToRgb(180, 255 - 4 * (offset - 180), 121);
                    this.colors[1][offset] = this.hsvToRgb(180, 255 - 4 * (offset - 180), 247);
                } else if(offset >= 240 && offset < 300) {
                    this.colors[0][offset] = this.hsvToRgb(300, 4 * (offset - 240), 121);
                    this.colors[1][offset] = this.hsvToRgb(300, 4 * (offset - 240), 247);
                } else {
                    this.colors[0][offset] = this.hsvToRgb(offset, 255, 121);
                    this.colors[1][offset] = this.hsvToRgb(offset, 255, 247);
                }
            } else {
                this.colors[0][offset] = this.hsvToRgb(offset, 255, 121);
                this.colors[1][offset] = this.hsvToRgb(offset, 255, 247);
            }
        }

    }

    /**
     * Computes the scroll limits from leftEdge and rightEdge with the modulo arithmetic. For example,
     * with step 8 and rightEdge 20, minBound is 8 - 4 - 120 = -116. direction true scrolls toward
     * maxBound using the falling curve. Otherwise the scroll runs toward minBound with the rising
     * curve and a negative step. step must be non-zero.
     */
    public final void startScroll(boolean direction, int step, int ringWidth) {
        this.minBound = step - this.rightEdge % step - 120;
        // With step 8, ringWidth 464 and leftEdge 100, (464 - 100) % 8 is 4 and maxBound is 468.
        // While leftEdge is at most ringWidth, the distance from leftEdge to maxBound (368 here)
        // is a whole number of steps, so a sweep from leftEdge lands on it exactly.
        this.maxBound = step - (ringWidth - this.leftEdge) % step + ringWidth;
        if(direction) {
            // The band bound can only be raised here, never lowered.
            this.leftBound = this.leftBound < this.minBound? this.minBound : this.leftBound;
            // The falling curve, read with lagOffset, gives the leading visibleEnd side the lowest
            // thresholds.
            this.curve = this.fallingCurve;
            this.scrollTarget = this.maxBound;
            this.scrollStep = step;
            // Both window edges start at leftEdge, an empty window that the paint methods widen
            // over the next frames.
            this.savedStart = this.leftEdge;
            this.savedEnd = this.leftEdge;
            this.visibleStart = this.savedStart;
            this.visibleEnd = this.savedEnd;
            // Clears any settle and lag state left over from an earlier sweep.
            this.settleCount = 0;
            this.lagOffset = 0;
        } else {
            this.rightBound = this.rightBound < this.maxBound? this.maxBound : this.rightBound;
            // The rising curve, with lagOffset 0, gives the lowest thresholds just right of
            // visibleStart, the edge that moves toward minBound.
            this.curve = this.risingCurve;
            this.scrollTarget = this.minBound;
            this.scrollStep = -step;
            // The window starts empty at rightEdge.
            this.savedStart = this.rightEdge;
            this.savedEnd = this.rightEdge;
            this.visibleStart = this.savedStart;
            this.visibleEnd = this.savedEnd;
            this.settleCount = 0;
            this.lagOffset = 0;
        }

    }

    /**
     * Only the first argument is stored. paint shows the width positions centred on it, in a
     * sample ring of 2 * sampleCount positions.
     */
    public final void setCenter(int target, int step) {
        this.centerX = target;
    }

    /**
     * Mode 0 picks the sine table, mode 1 the cosine table and any other value the slow table.
     */
    public final void setPattern(int mode) {
        this.pattern = this.slowPattern;
        if(mode == 0) {
            this.pattern = this.sinPattern;
        }

        if(mode == 1) {
            this.pattern = this.cosPattern;
        }

        this.patternMode = mode;
        // Modes above 3 keep the slow table but fall back to step index 0, so mode 5 shifts every
        // row. mode must not be negative, because a negative value is kept as it is and then
        // indexes speedSteps.
        this.patternMode = this.patternMode <= this.speedSteps.length - 1? this.patternMode : 0;
    }

    /**
     * Fills the screen with the bright colour, then overlays the dark band rectangles. A band is
     * drawn only when its edge, shifted by leftShift (or rightShift), falls strictly inside the
     * clipLeft..clipRight range.
     */
    public final void paintBackground(Graphics g, boolean flowing, int leftShift, int rightShift, int clipLeft, int clipRight, int ringWidth, int originX) {
        // When not flowing, only black is drawn, with no bands.
        if(!flowing) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        } else {
            // Fills the whole screen with the bright colour for the current hue; the dark bands
            // are drawn over it.
            g.setColor(this.colors[1][this.hue]);
            g.fillRect(0, 0, 240, 320);
            if(this.hasLeftBand) {
                if(this.leftBound - leftShift > clipLeft && this.leftBound - leftShift < clipRight) {
                    g.setColor(this.colors[0][this.hue]);
                    // The left band covers leftBound pixels, starting at originX - leftShift.
                    g.fillRect(-leftShift + originX, 0, this.leftBound, 320);
                }

                if(rightShift > clipLeft && rightShift < clipRight) {
                    g.setColor(this.colors[0][this.hue]);
                    g.fillRect(rightShift + originX, 0, this.leftBound, 320);
                }
            }

            if(this.hasRightBand) {
                if(ringWidth - leftShift > clipLeft && ringWidth - leftShift < clipRight) {
                    g.setColor(this.colors[0][this.hue]);
                    // The right band is ringWidth - rightBound wide and starts at rightBound
                    // shifted by originX - leftShift.
                    g.fillRect(this.rightBound + originX - leftShift, 0, ringWidth - this.rightBound, 320);
                }

                if(this.rightBound - leftShift > clipLeft && this.rightBound - leftShift < clipRight) {
                    g.setColor(this.colors[0][this.hue]);
                    g.fillRect(this.rightBound - leftShift + originX, 0, ringWidth - this.rightBound, 320);
                }
            }

        }
    }

    /**
     * Lays each of depth rows of samples across the screen. A window of width positions centred on
     * centerX is cut from a ring of 2 * sampleCount positions, whose first half comes from bufA
     * and second half from bufB, and split into up to three runs A, B and C, each with its own
     * buffer index. While scrolling, bufC replaces one half between leftBound and rightBound.
     * Samples above the threshold, or above curve inside the scroll window, become translucent
     * black pixels, and afterwards the pattern phase and scroll window advance one frame.
     */
    public final void paint(Graphics g, byte[] bufA, byte[] bufB, byte[] bufC, boolean useRightBuffer, int sampleCount, int depth, boolean flowing) {
        // Centres the rows vertically: with height 320 and depth 100, drawing starts at buffer row
        // 110.
        int rowStart = (this.height - depth) / 2;
        // Ring length: positions 0..sampleCount - 1 are the first half and sampleCount..wrapped -
        // 1 the second.
        int wrapped = sampleCount * 2;
        // Set when run A starts in the second half. Then run A reads bufB and run B reads bufA.
        int reverse = 0;
        int countA = 0;
        int countB = 0;
        int countC = 0;
        boolean startInSecond = true;
        boolean endInSecond = true;
        // Window ends. Both are wrapped into the ring below, so segA may end up after segB.
        int segA = this.centerX - this.width / 2;
        int segB = this.centerX + this.width / 2;
        int segC = 0;
        int srcA = 0;
        int srcB = 0;
        int srcC = 0;
        if(segA < 0) {
            segA += wrapped;
        }

        if(segB > wrapped) {
            segB -= wrapped;
        }

        // Which half each end falls in decides how the window splits into runs. The seg values
        // then become buffer indexes and the src values ring positions.
        if(segA < sampleCount) {
            startInSecond = false;
        }

        if(segB < sampleCount) {
            endInSecond = false;
        }

        if(!startInSecond && !endInSecond) {
            if(segA < segB) {
                countB = 0;
                // Both ends are in the first half and in order, which gives one run of segB - segA
                // columns. With sampleCount 300, width 240 and centerX 150, segA is 30, segB is
                // 270 and the run is 240 wide.
                countA = segB - segA;
                srcA = segA;
                srcB = segB;
            } else {
                // The window wraps within the first half. Run A is the rest of the first half, run
                // B the whole second half, and run C the start of the first half up to segB.
                countC = segB;
                segC = 0;
                countA = sampleCount - segA;
                countB = sampleCount;
                segB = 0;
                srcA = segA;
                srcB = 0 + sampleCount;
                srcC = 0;
            }
        } else if(startInSecond && endInSecond) {
            // Both ends are in the second half and in order. Run A is empty and run B reads bufB
            // from segA - sampleCount.
            if(segA < segB) {
                countA = 0;
                countB = segB - segA;
                segB = segA - sampleCount;
                srcA = segA + sampleCount;
                srcB = segB + sampleCount;
            } else {
                // The window wraps with both ends in the second half. Run A is the rest of the
                // second half, run B the whole first half and run C the second half from index 0;
                // reverse makes runs A and C read bufB.
                reverse = 1;
                countC = segB - sampleCount;
                segC = 0;
                segA -= sampleCount;
                countA = sampleCount - segA;
                countB = sampleCount;
                segB = 0;
                srcA = segA + sampleCount;
                srcB = 0;
                srcC = sampleCount;
            }
        } else if(!startInSecond && endInSecond) {
            // The window spans the middle of the ring: run A finishes the first half and run B
            // starts the second half at index 0. With sampleCount 200, width 240 and centerX 200,
            // segA is 80 and segB is 320, giving two runs of 120.
            countA = sampleCount - segA;
            countB = segB - sampleCount;
            segB = 0;
            srcA = segA;
            srcB = 0 + sampleCount;
        } else if(startInSecond && !endInSecond) {
            // The window spans the ring's wrap point: run A finishes the second half from bufB and
            // run B starts the first half from bufA.
            reverse = 1;
            segA -= sampleCount;
            countA = sampleCount - segA;
            countB = segB;
            segB = 0;
            srcA = segA + sampleCount;
            srcB = 0;
        }

        // Each run adds its count to its index per row, then its skip, so every index moves on
        // exactly sampleCount per row. The buffers are therefore read as rows of sampleCount
        // samples and must hold depth such rows.
        int skipA = sampleCount - countA;
        int skipB = sampleCount - countB;
        int skipC = sampleCount - countC;
        // Draws the gradient behind the sweep: one bright palette line per window position, with
        // the hue rising by one per line from 120 below hue.
        if(this.scrolling) {
            int hueIndex;
            if(this.scrollStep < 0) {
                // For hue 50, the gradient starts at palette column 290.
                hueIndex = this.hue - 120 < 0?360 + (this.hue - 120):this.hue - 120;

                for(int x = this.visibleStart < 0?0:this.visibleStart; x < this.visibleEnd; ++x) {
                    g.setColor(this.colors[1][hueIndex]);
                    // x - srcA is the screen column of ring position x within run A.
                    g.drawLine(x - srcA, 0, x - srcA, 320);
                    // When run B starts at ring position 0 the window has wrapped. The line is
                    // then repeated at run B's screen offset countA, and at countA + countB when
                    // run C exists.
                    if(srcB == 0) {
                        g.drawLine(x + countA, 0, x + countA, 320);
                    }

                    if(countC > 0) {
                        g.drawLine(x + countA + countB, 0, x + countA + countB, 320);
                    }

                    // Wraps 359 back to 0, which keeps the index inside a palette row.
                    hueIndex = hueIndex + 1 > 359?0:hueIndex + 1;
                }
            } else {
                hueIndex = this.hue - 120 < 0?360 + (this.hue - 120):this.hue - 120;

                // Toward maxBound the window is walked from its right end, capped at wrapped, so
                // the gradient starts at the leading edge.
                for(int x = this.visibleEnd > wrapped?wrapped:this.visibleEnd; x > this.visibleStart; --x) {
                    g.setColor(this.colors[1][hueIndex]);
                    g.drawLine(x - srcA, 0, x - srcA, 320);
                    if(countC > 0) {
                        g.drawLine(x + countA, 0, x + countA, 320);
                    }

                    hueIndex = hueIndex + 1 > 359?0:hueIndex + 1;
                }
            }
        }

        if(flowing) {
            // Clear the buffer to opaque black by repeatedly doubling the copied range.
            int length = this.pixels.length;
            if(length > 0) {
                this.pixels[0] = -16777216;
            }

            for(int filled = 1; filled < length; filled += filled) {
                System.arraycopy(this.pixels, 0, this.pixels, filled, length - filled < filled?length - filled:filled);
            }

            // Start of the first drawn row, at column 0.
            int pos = this.rowStride * rowStart;
            // Every frame restarts the pattern from patternStart.
            this.patternIndex = 0;
            this.started = false;
            // This depends on the curve built by init: with peakLimit 70, risingCurve[70] is 71.
            // After initRotated, the same index gives 51.
            int threshold = this.risingCurve[70];
            // The loop runs rows 1..depth, so row % speedSteps[patternMode] counts from 1.
            ++depth;
            // Band state is read into locals for the frame and written back after the last row.
            boolean active = this.isActive;
            int bandOffset = this.pixelOffset;
            // The first row is drawn unshifted, because shift changes only after a row completes.
            int shift = 0;

            for(int row = 1; row < depth; ++row) {
                // curveIndex walks curve in step with the columns inside the visible window. It
                // is pre-offset so that the first column past visibleStart reads the right entry.
                // Any value added here plus the window width must stay below the curve length of
                // 120.
                this.curveIndex = this.visibleStart < srcA?srcA - this.visibleStart - 1:0;
                // Inside the window, curveIndex therefore equals x - visibleStart + lagOffset. For
                // visibleStart 100 and srcA 130, it starts at 29 and column 130 reads index 30.
                if(this.scrolling) {
                    this.curveIndex += this.lagOffset;
                }

                // end is one past the last ring position of run A.
                int end = srcA + countA;
                if(this.scrolling) {
                    // Run A lies in the second half here, so it reads bufB, or bufC between the
                    // bounds when useRightBuffer is set.
                    if(reverse != 0) {
                        for(int x = srcA; x < end; ++x) {
                            byte sample;
                            if(useRightBuffer) {
                                if(x > this.leftBound && x < this.rightBound) {
                                    sample = bufC[segA];
                                } else {
                                    sample = bufB[segA];
                                }
                            } else {
                                sample = bufB[segA];
                            }

                            if(x > this.visibleStart && x < this.visibleEnd) {
                                ++this.curveIndex;
                                // Inside the window the curve replaces the fixed threshold. Where
                                // curve gives 6, a sample of 10 is drawn even though it is below
                                // 71.
                                if(sample > this.curve[this.curveIndex]) {
                                    // Alpha is 200 - sample over black, so stronger samples are
                                    // more see-through: a sample of 80 gives alpha 120. This write
                                    // skips both the shift and the second copy.
                                    this.pixels[pos] = 200 - sample << 24;
                                }
                            } else if(sample > threshold) {
                                if(active) {
                                    if(x > this.leftBound && x < this.rightBound) {
                                        this.pixels[pos + shift] = 200 - sample << 24;
                                        // When the bands are active, a second, darker copy is
                                        // written at pixelOffset, which init sets to a diagonal
                                        // offset. The second copy uses 300 - sample; for a sample
                                        // of 100, the low byte is 200.
                                        this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                    } else {
                                        this.pixels[pos + shift] = 200 - sample << 24;
                                    }
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                }
                            }

                            ++segA;
                            ++pos;
                        }
                    } else {
                        // First-half run: reads bufA, or bufC between the bounds when
                        // useRightBuffer is clear.
                        for(int x = srcA; x < end; ++x) {
                            byte sample;
                            if(useRightBuffer) {
                                sample = bufA[segA];
                            } else if(x > this.leftBound && x < this.rightBound) {
                                sample = bufC[segA];
                            } else {
                                sample = bufA[segA];
                            }

                            if(x > this.visibleStart && x < this.visibleEnd) {
                                ++this.curveIndex;
                                if(sample > this.curve[this.curveIndex]) {
                                    this.pixels[pos] = 200 - sample << 24;
                                }
                            } else if(sample > threshold) {
                                if(active) {
                                    if(x > this.leftBound && x < this.rightBound) {
                                        this.pixels[pos + shift] = 200 - sample << 24;
                                        this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                    } else {
                                        this.pixels[pos + shift] = 200 - sample << 24;
                                    }
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                }
                            }

                            ++segA;
                            ++pos;
                        }
                    }
                } else {
                    // Without a sweep bufC is never read, and reverse alone picks the half.
                    for(int x = srcA; x < end; ++x) {
                        byte sample = reverse != 0?bufB[segA]:bufA[segA];
                        if(sample > threshold) {
                            if(active) {
                                if(x > this.leftBound && x < this.rightBound) {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                }
                            } else {
                                this.pixels[pos + shift] = 200 - sample << 24;
                                this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                            }
                        }

                        ++segA;
                        ++pos;
                    }
                }

                // Same pre-offset as for run A, computed from run B's own ring start.
                this.curveIndex = this.visibleStart < srcB?srcB - this.visibleStart - 1:0;
                if(this.scrolling) {
                    this.curveIndex += this.lagOffset;
                }

                end = srcB + countB;
                if(this.scrolling) {
                    if(reverse != 0) {
                        // Reverse run B lies in the first half and reads its buffers like the
                        // forward run A.
                        for(int x = srcB; x < end; ++x) {
                            byte sample;
                            if(useRightBuffer) {
                                sample = bufA[segB];
                            } else if(x > this.leftBound && x < this.rightBound) {
                                sample = bufC[segB];
                            } else {
                                sample = bufA[segB];
                            }

                            if(x > this.visibleStart && x < this.visibleEnd) {
                                ++this.curveIndex;
                                if(sample > this.curve[this.curveIndex]) {
                                    this.pixels[pos] = 200 - sample << 24;
                                }
                            } else if(sample > threshold) {
                                if(active) {
                                    if(x > this.leftBound && x < this.rightBound) {
                                        this.pixels[pos + shift] = 200 - sample << 24;
                                        this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                    } else {
                                        this.pixels[pos + shift] = 200 - sample << 24;
                                    }
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                }
                            }

                            ++segB;
                            ++pos;
                        }
                    } else {
                        // Forward run B lies in the second half and reads its buffers like the
                        // reverse run A.
                        for(int x = srcB; x < end; ++x) {
                            byte sample;
                            if(useRightBuffer) {
                                if(x > this.leftBound && x < this.rightBound) {
                                    sample = bufC[segB];
                                } else {
                                    sample = bufB[segB];
                                }
                            } else {
                                sample = bufB[segB];
                            }

                            if(x > this.visibleStart && x < this.visibleEnd) {
                                ++this.curveIndex;
                                if(sample > this.curve[this.curveIndex]) {
                                    this.pixels[pos] = 200 - sample << 24;
                                }
                            } else if(sample > threshold) {
                                if(active) {
                                    if(x > this.leftBound && x < this.rightBound) {
                                        this.pixels[pos + shift] = 200 - sample << 24;
                                        this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                    } else {
                                        this.pixels[pos + shift] = 200 - sample << 24;
                                    }
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                }
                            }

                            ++segB;
                            ++pos;
                        }
                    }
                } else {
                    for(int x = srcB; x < end; ++x) {
                        byte sample = reverse != 0?bufA[segB]:bufB[segB];
                        if(sample > threshold) {
                            if(active) {
                                if(x > this.leftBound && x < this.rightBound) {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                }
                            } else {
                                this.pixels[pos + shift] = 200 - sample << 24;
                                this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                            }
                        }

                        ++segB;
                        ++pos;
                    }
                }

                // Run C exists only when the window wraps; with countC 0 its loops do nothing.
                this.curveIndex = this.visibleStart < srcC?srcC - this.visibleStart - 1:0;
                if(this.scrolling) {
                    this.curveIndex += this.lagOffset;
                }

                end = srcC + countC;
                if(this.scrolling) {
                    if(reverse != 0) {
                        for(int x = srcC; x < end; ++x) {
                            byte sample;
                            if(useRightBuffer) {
                                if(x > this.leftBound && x < this.rightBound) {
                                    sample = bufC[segC];
                                } else {
                                    sample = bufB[segC];
                                }
                            } else {
                                sample = bufB[segC];
                            }

                            if(x > this.visibleStart && x < this.visibleEnd) {
                                ++this.curveIndex;
                                if(sample > this.curve[this.curveIndex]) {
                                    this.pixels[pos] = 200 - sample << 24;
                                }
                            } else if(sample > threshold) {
                                if(active) {
                                    if(x > this.leftBound && x < this.rightBound) {
                                        this.pixels[pos + shift] = 200 - sample << 24;
                                        this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                    } else {
                                        this.pixels[pos + shift] = 200 - sample << 24;
                                    }
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                }
                            }

                            ++segC;
                            ++pos;
                        }
                    } else {
                        for(int x = srcC; x < end; ++x) {
                            // In this branch run C writes nothing when useRightBuffer is set, but
                            // segC and pos still advance so later rows stay aligned.
                            if(!useRightBuffer) {
                                byte sample;
                                if(x > this.leftBound && x < this.rightBound) {
                                    sample = bufC[segC];
                                } else {
                                    sample = bufA[segC];
                                }

                                if(x > this.visibleStart && x < this.visibleEnd) {
                                    ++this.curveIndex;
                                    if(sample > this.curve[this.curveIndex]) {
                                        this.pixels[pos] = 200 - sample << 24;
                                    }
                                } else if(sample > threshold) {
                                    if(active) {
                                        if(x > this.leftBound && x < this.rightBound) {
                                            this.pixels[pos + shift] = 200 - sample << 24;
                                            this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                        } else {
                                            this.pixels[pos + shift] = 200 - sample << 24;
                                        }
                                    } else {
                                        this.pixels[pos + shift] = 200 - sample << 24;
                                        this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                    }
                                }
                            }

                            ++segC;
                            ++pos;
                        }
                    }
                } else {
                    for(int x = srcC; x < end; ++x) {
                        byte sample = reverse != 0?bufB[segC]:bufA[segC];
                        if(sample > threshold) {
                            if(active) {
                                if(x > this.leftBound && x < this.rightBound) {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                }
                            } else {
                                this.pixels[pos + shift] = 200 - sample << 24;
                                this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                            }
                        }

                        ++segC;
                        ++pos;
                    }
                }

                // The pattern steps after the row, so a new shift applies from the next row. With
                // a step of 1 and patternStart 5, row 1 is unshifted, row 2 uses entry 5 and row 3
                // entry 6, wrapping to 0 after entry 22.
                if(row % this.speedSteps[this.patternMode] == 0) {
                    if(!this.started) {
                        this.patternIndex = this.patternStart;
                        this.started = true;
                    } else {
                        this.patternIndex = this.patternIndex < this.pattern.length - 1? this.patternIndex + 1 : 0;
                    }

                    shift = this.pattern[this.patternIndex];
                }

                // Moves each index from the end of this row's run to the same column in the next
                // sample row.
                segA += skipA;
                segB += skipB;
                segC += skipC;
                pos += this.margin;
            }

            this.isActive = active;
            this.pixelOffset = bandOffset;
            // Scrolling begins only once scrollTrigger has reached frameThreshold.
            // triggerScroll forces this on the next flowing paint.
            if(this.scrollTrigger >= this.frameThreshold) {
                this.scrolling = true;
                // One step of the sweep per flowing paint; the equality test ends it.
                if(this.visibleStart != this.scrollTarget) {
                    if(this.scrollStep < 0) {
                        // Toward minBound the left edge moves every frame, while the right edge
                        // follows only after 10 frames. With step 8, the window grows to 80 and
                        // then slides.
                        this.visibleStart += this.scrollStep;
                        if(this.settleCount < 10) {
                            ++this.settleCount;
                        } else {
                            this.visibleEnd += this.scrollStep;
                        }

                        // While the bands are active, leftBound follows the window, so the band
                        // opens along with it.
                        if(active && this.leftBound > this.visibleStart) {
                            this.leftBound = this.visibleStart;
                        }
                    } else {
                        this.visibleEnd += this.scrollStep;
                        if(this.settleCount < 10) {
                            ++this.settleCount;
                            // With step 8, widths 8..80 give lagOffset 111..39. The rightmost
                            // window column then reads curve[118], which is 2, so the leading edge
                            // admits almost every sample.
                            this.lagOffset = 119 - (this.visibleEnd - this.visibleStart);
                        } else {
                            // After settling the window keeps its width (80 for step 8), and
                            // lagOffset 10 puts its rightmost column at curve[89], which is 31
                            // after init.
                            this.lagOffset = 10;
                            this.visibleStart += this.scrollStep;
                        }

                        // While the bands are active, rightBound follows the leading window edge
                        // outward.
                        if(active && this.rightBound < this.visibleEnd) {
                            this.rightBound = this.visibleEnd;
                        }
                    }
                } else {
                    // The sweep has reached its target. The window shrinks back to its saved empty
                    // position and the trigger is cleared, so a new sweep needs the trigger raised
                    // again.
                    this.scrolling = false;
                    this.visibleStart = this.savedStart;
                    this.visibleEnd = this.savedEnd;
                    this.scrollTrigger = 0;
                    this.settleCount = 0;
                }
            }

            // patternStart cycles within 0..21: 18 goes to 0 and 20 to 2, because 22 is subtracted
            // once the sum reaches 22.
            this.patternStart = this.patternStart + 4 < this.pattern.length - 1? this.patternStart + 4 : this.patternStart + 4 - (this.pattern.length - 1);
        }

        // Drawn as an image: MicroEmulator's drawRGB copies pixels without blending the alpha that
        // lets the background show through the walls. The margin columns and rows fall off screen.
        g.drawImage(Image.createRGBImage(this.pixels, this.rowStride, this.bufferRows, true), 0, 0, 0);
    }

    /**
     * Counterpart of paintBackground with horizontal bands. When not flowing it draws plain black.
     * Otherwise it draws the bright colour, a dark band from the top down to leftBound + offsetY,
     * and another band of bandHeight rows starting at rightBound + offsetY.
     */
    public final void paintFlat(Graphics g, boolean flowing, int bandHeight, int offsetY) {
        if(!flowing) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        } else {
            g.setColor(this.colors[1][this.hue]);
            g.fillRect(0, 0, 240, 320);
            if(this.hasLeftBand) {
                g.setColor(this.colors[0][this.hue]);
                g.fillRect(0, 0, 240, this.leftBound + offsetY);
            }

            if(this.hasRightBand) {
                g.setColor(this.colors[0][this.hue]);
                g.fillRect(0, this.rightBound + offsetY, 240, bandHeight);
            }

        }
    }

    /**
     * Lays each of depth rows of samples down the screen as one buffer column of 2 * sampleCount
     * pixels, with bufA above bufB and, while scrolling, bufC replacing one half between the
     * bounds. Each row's column is one pixel left of the previous one, and pattern shifts move it
     * by whole rows. The threshold, curve use and scroll-state update follow paint.
     */
    public final void paintRotated(Graphics g, byte[] bufA, byte[] bufB, byte[] bufC, boolean useRightBuffer, int sampleCount, int depth, boolean flowing) {
        int doubled = sampleCount * 2;
        // Centres the sample columns: left is half the spare width, and top is half the spare
        // height below a 3-row gap.
        int left = (this.width - sampleCount) / 2;
        int top = (this.height - 3 - doubled) / 2;
        if(this.scrolling) {
            int hueIndex;
            if(this.scrollStep < 0) {
                hueIndex = this.hue - 120 < 0?360 + (this.hue - 120):this.hue - 120;

                for(int y = this.visibleStart; y < this.visibleEnd; ++y) {
                    g.setColor(this.colors[1][hueIndex]);
                    // y + top + 3 is the screen row on which sample y is drawn, so each line sits
                    // behind its sample row.
                    g.drawLine(0, y + top + 3, 240, y + top + 3);
                    hueIndex = hueIndex + 1 > 359?0:hueIndex + 1;
                }
            } else {
                hueIndex = this.hue - 120 < 0?360 + (this.hue - 120):this.hue - 120;

                for(int y = this.visibleEnd; y > this.visibleStart; --y) {
                    g.setColor(this.colors[1][hueIndex]);
                    g.drawLine(0, y + top + 3, 240, y + top + 3);
                    hueIndex = hueIndex + 1 > 359?0:hueIndex + 1;
                }
            }
        }

        if(flowing) {
            // Clear the buffer to opaque black by repeatedly doubling the copied range.
            int length = this.pixels.length;
            if(length > 0) {
                this.pixels[0] = -16777216;
            }

            for(int filled = 1; filled < length; filled += filled) {
                System.arraycopy(this.pixels, 0, this.pixels, filled, length - filled < filled?length - filled:filled);
            }

            int indexA = 0;
            int indexB = 0;
            this.patternIndex = 0;
            this.started = false;
            // This matches the peakLimit of 50 set by initRotated, giving risingCurve[50] = 51.
            int threshold = this.risingCurve[50];
            // The first row starts depth columns right of left, and each later row one column
            // further left, down to 1 for the last row.
            int slant = depth;
            // Buffer index of sample 0 in column left, on row 3 + top.
            int base = (3 + top) * this.rowStride + left;
            ++depth;
            boolean active = this.isActive;
            int bandOffset = this.pixelOffset;
            int shift = 0;

            for(int row = 1; row < depth; ++row) {
                // Within a pass pos moves by rowStride per sample, so writes go down the column.
                // The pattern values that initRotated multiplied by rowStride therefore shift whole
                // rows.
                int pos = base + slant;
                // curveIndex is not pre-offset and carries on from the first half into the second,
                // so it counts window positions starting from lagOffset + 1.
                this.curveIndex = 0;
                if(this.scrolling) {
                    this.curveIndex += this.lagOffset;
                }

                if(this.scrolling) {
                    for(int y = 0; y < sampleCount; ++y) {
                        byte sample;
                        if(useRightBuffer) {
                            // First half: reads bufA, or bufC between the bounds when
                            // useRightBuffer is clear, as in paint.
                            sample = bufA[indexA];
                        } else if(y > this.leftBound && y < this.rightBound) {
                            sample = bufC[indexA];
                        } else {
                            sample = bufA[indexA];
                        }

                        if(y > this.visibleStart && y < this.visibleEnd) {
                            ++this.curveIndex;
                            if(sample > this.curve[this.curveIndex]) {
                                // Unlike in paint, this window write includes the pattern shift.
                                this.pixels[pos + shift] = 200 - sample << 24;
                            }
                        } else if(sample > threshold) {
                            if(active) {
                                if(y > this.leftBound && y < this.rightBound) {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                }
                            } else {
                                this.pixels[pos + shift] = 200 - sample << 24;
                                this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                            }
                        }

                        ++indexA;
                        pos += this.rowStride;
                    }
                } else {
                    for(int y = 0; y < sampleCount; ++y) {
                        byte sample = bufA[indexA];
                        if(sample > threshold) {
                            if(active) {
                                if(y > this.leftBound && y < this.rightBound) {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                }
                            } else {
                                this.pixels[pos + shift] = 200 - sample << 24;
                                this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                            }
                        }

                        ++indexA;
                        pos += this.rowStride;
                    }
                }

                // pos continues down the same column, so the bufB half sits directly below the
                // bufA half.
                if(this.scrolling) {
                    for(int y = sampleCount; y < doubled; ++y) {
                        byte sample;
                        if(useRightBuffer) {
                            if(y > this.leftBound && y < this.rightBound) {
                                sample = bufC[indexB];
                            } else {
                                sample = bufB[indexB];
                            }
                        } else {
                            sample = bufB[indexB];
                        }

                        if(y > this.visibleStart && y < this.visibleEnd) {
                            ++this.curveIndex;
                            if(sample > this.curve[this.curveIndex]) {
                                this.pixels[pos + shift] = 200 - sample << 24;
                            }
                        } else if(sample > threshold) {
                            if(active) {
                                if(y > this.leftBound && y < this.rightBound) {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                }
                            } else {
                                this.pixels[pos + shift] = 200 - sample << 24;
                                this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                            }
                        }

                        ++indexB;
                        pos += this.rowStride;
                    }
                } else {
                    for(int y = sampleCount; y < doubled; ++y) {
                        byte sample = bufB[indexB];
                        if(sample > threshold) {
                            if(active) {
                                if(y > this.leftBound && y < this.rightBound) {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                    this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                                } else {
                                    this.pixels[pos + shift] = 200 - sample << 24;
                                }
                            } else {
                                this.pixels[pos + shift] = 200 - sample << 24;
                                this.pixels[pos + bandOffset + shift] = 300 - sample << 24;
                            }
                        }

                        ++indexB;
                        pos += this.rowStride;
                    }
                }

                if(row % this.speedSteps[this.patternMode] == 0) {
                    if(!this.started) {
                        this.patternIndex = this.patternStart;
                        this.started = true;
                    } else {
                        this.patternIndex = this.patternIndex < this.pattern.length - 1? this.patternIndex + 1 : 0;
                    }

                    shift = this.pattern[this.patternIndex];
                }

                slant = slant > 0? slant - 1 : 0;
            }

            this.isActive = active;
            this.pixelOffset = bandOffset;
            // Same sweep step as in paint.
            if(this.scrollTrigger >= this.frameThreshold) {
                this.scrolling = true;
                if(this.visibleStart != this.scrollTarget) {
                    if(this.scrollStep < 0) {
                        this.visibleStart += this.scrollStep;
                        if(this.settleCount < 10) {
                            ++this.settleCount;
                        } else {
                            this.visibleEnd += this.scrollStep;
                        }

                        if(active && this.leftBound > this.visibleStart) {
                            this.leftBound = this.visibleStart;
                        }
                    } else {
                        this.visibleEnd += this.scrollStep;
                        if(this.settleCount < 10) {
                            ++this.settleCount;
                            this.lagOffset = 119 - (this.visibleEnd - this.visibleStart);
                        } else {
                            this.lagOffset = 10;
                            this.visibleStart += this.scrollStep;
                        }

                        if(active && this.rightBound < this.visibleEnd) {
                            this.rightBound = this.visibleEnd;
                        }
                    }
                } else {
                    this.scrolling = false;
                    this.visibleStart = this.savedStart;
                    this.visibleEnd = this.savedEnd;
                    this.scrollTrigger = 0;
                    this.settleCount = 0;
                }
            }

            this.patternStart = this.patternStart + 4 < this.pattern.length - 1? this.patternStart + 4 : this.patternStart + 4 - (this.pattern.length - 1);
        }

        g.drawImage(Image.createRGBImage(this.pixels, this.rowStride, this.bufferRows, true), 0, 0, 0);
    }

    public final boolean setHue(int hue) {
        // Out-of-range values leave hue unchanged and return false, so this method never lets
        // colors be indexed past 359.
        if(hue > -1 && hue < 360) {
            this.hue = hue;
            return true;
        } else {
            return false;
        }
    }

    // Builds a strip of 8 copies of the image side by side, each with a higher alpha level.
    public final Image buildStrip(Image source) {
        int imageWidth = source.getWidth();
        int imageHeight = source.getHeight();
        int[] sourcePixels = new int[imageWidth * imageHeight];
        int[] stripPixels = new int[8 * imageWidth * imageHeight];
        // getRGB fills sourcePixels with packed ARGB values, one source row after another.
        source.getRGB(sourcePixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        int dest = 0;
        int rowOffset = 0;

        for(int frame = 0; frame < 8; ++frame) {
            // Alpha replaces the source alpha instead of scaling it: frame 0 gets 0, which is
            // invisible, and frame 7 gets 224.
            int alpha = frame * 32;
            // Frame f occupies strip columns from f * imageWidth onward.
            dest = frame * imageWidth;

            for(int y = 0; y < imageHeight; ++y) {
                for(int x = 0; x < imageWidth; ++x) {
                    // Only source pixels with a non-zero alpha byte are copied. The rest stay 0,
                    // which is fully transparent.
                    if(sourcePixels[rowOffset + x] >> 24 != 0) {
                        stripPixels[dest] = (sourcePixels[rowOffset + x] & 16777215) + (alpha << 24);
                    }

                    ++dest;
                }

                // A strip row is 8 * imageWidth wide, so after one frame row, 7 * imageWidth
                // entries are skipped to reach the same frame in the next row.
                dest += 7 * imageWidth;
                rowOffset += imageWidth;
            }

            // Each frame reads the source again from its first row.
            rowOffset = 0;
        }

        return Image.createRGBImage(stripPixels, imageWidth * 8, imageHeight, true);
    }
}
