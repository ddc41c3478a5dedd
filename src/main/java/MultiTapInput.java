/*
 * Edits a fixed-length row of character cells with a phone keypad. Digit keys cycle letters and
 * digits in multi-tap style. Up and down step the cursor cell through a 37-symbol alphabet, and
 * left and right move the cursor with wrap-around. After init the buffer holds one char per cell,
 * and handleKey overwrites cells in place. The caller must poll checkTimeout, which advances the
 * cursor once an armed tap has gone unrepeated long enough. paint draws each cell with an
 * underline, shows the cursor char in red, and picks arrow sprite frames from
 * GameController.heldKeyCode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Text input widget supporting multi-tap and direct key entry.
 * Displays a cell grid with cursor, supporting letters A-Z, digits 0-9, and space.
 */
public final class MultiTapInput {
    /**
     * One char per cell from 0 to lastIndex; handleKey and paint index it directly, so it must be
     * at least lastIndex + 1 long.
     */
    public StringBuffer text = new StringBuffer();
    public int originX;
    public int originY;
    public int cellWidth;
    /**
     * Index of the final cell, one less than the length passed to init.
     */
    public int lastIndex = 0;
    public int color;
    public int cursor = 0;
    /**
     * An index into the 37-char alphabet after up, down, left or right, but a base index into the
     * multi-tap table after a digit key.
     */
    public int charIndex = 0;
    /**
     * How many further taps a digit key cycles through before wrapping; 0 means the key yields a
     * single char.
     */
    public int cycleLength = 0;
    /**
     * Offset from charIndex used by the next tap of the same digit.
     */
    public int tapIndex = 0;
    public int lastKey = 0;
    public long lastTime;
    /**
     * Milliseconds after an arming key press before checkTimeout moves to the next cell.
     */
    public int timeoutMs = 1000;
    public boolean timeoutArmed = false;

    /**
     * Empties the buffer, then pads it with spaces via setText, so each cell from 0 to lastIndex
     * holds a char. A length of 0 leaves lastIndex at -1 and charAt(cursor) in setText then throws.
     */
    public final void init(int cellWidth, int length, int color) {
        this.cellWidth = cellWidth;
        this.lastIndex = length - 1;
        this.color = color;
        this.text.setLength(0);
        setText("");
    }

    /**
     * Cells plus a quarter-cell gap between each pair, e.g. cellWidth 16 and 5 cells give 16*5 +
     * 4*4 = 96.
     */
    public final int totalWidth() {
        return this.cellWidth * (this.lastIndex + 1) + (this.cellWidth >> 2) * this.lastIndex;
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * originY is the underline row: chars are drawn one font height above it, and each cell
     * advances x by cellWidth plus the gap.
     */
    public final void paint(Graphics g) {
        if (this.text.length() <= 0) {
            return;
        }
        g.setColor(this.color);
        int gap = this.cellWidth >> 2;
        int x = originX;
        int i = 0;
        if (GameController.sideArrowSprite != null) {
            // Shift binds looser than minus, so this is (fontHeight - arrowHeight) / 2, centring
            // the arrow on the text row.
            i = GameController.whiteFont.fontHeight - GameController.sideArrowSprite.getHeight() >> 1;
            if (GameController.heldKeyCode == -3) {
                GameController.sideArrowSprite.setFrame(1);
            } else {
                GameController.sideArrowSprite.setFrame(3);
            }
            GameController.sideArrowSprite.setPosition(x - GameController.sideArrowSprite.getWidth() - (GameController.sideArrowSprite.getWidth() >> 1), this.originY - GameController.whiteFont.fontHeight + i);
            GameController.sideArrowSprite.paint(g);
        }
        for (i = 0; i <= this.lastIndex; i++) {
            if (isValid(this.text.charAt(i))) {
                // Centres the glyph in its cell, then adds 2 px; a cell whose char is outside the
                // alphabet gets only its underline.
                int offset = (this.cellWidth - GameController.whiteFont.stringWidth("" + this.text.charAt(i)) >> 1)
                        + 2;
                // The cursor cell uses redFont so the selected char stands out.
                if (i == this.cursor) {
                    GameController.redFont.drawString(g, "" + this.text.charAt(i), x + offset, this.originY - GameController.whiteFont.fontHeight, 0);
                } else {
                    GameController.whiteFont.drawString(g, "" + this.text.charAt(i), x + offset, this.originY - GameController.whiteFont.fontHeight, 0);
                }
            }
            // The cursor cell gets one marker above and one below; frames 0 and 2 show while
            // heldKeyCode is -1 or -2 respectively.
            if (GameController.cursorMarkerSprite != null && this.cursor == i) {
                int offset = this.cellWidth - GameController.cursorMarkerSprite.getWidth() >> 1;
                if (GameController.heldKeyCode == -1) {
                    GameController.cursorMarkerSprite.setFrame(0);
                } else {
                    GameController.cursorMarkerSprite.setFrame(1);
                }
                GameController.cursorMarkerSprite.setPosition(x + offset, this.originY - GameController.whiteFont.fontHeight - GameController.cursorMarkerSprite.getHeight() - (GameController.cursorMarkerSprite.getHeight() >> 1));
                GameController.cursorMarkerSprite.paint(g);
                if (GameController.heldKeyCode == -2) {
                    GameController.cursorMarkerSprite.setFrame(2);
                } else {
                    GameController.cursorMarkerSprite.setFrame(3);
                }
                GameController.cursorMarkerSprite.setPosition(x + offset, this.originY + (GameController.cursorMarkerSprite.getHeight() >> 1));
                GameController.cursorMarkerSprite.paint(g);
            }
            g.drawLine(x, this.originY, x + this.cellWidth, this.originY);
            x += this.cellWidth + gap;
        }
        if (GameController.sideArrowSprite != null) {
            i = GameController.whiteFont.fontHeight - GameController.sideArrowSprite.getHeight() >> 1;
            if (GameController.heldKeyCode == -4) {
                GameController.sideArrowSprite.setFrame(0);
            } else {
                GameController.sideArrowSprite.setFrame(2);
            }
            // x already includes the gap after the last cell, so the right arrow starts half its
            // width beyond that.
            GameController.sideArrowSprite.setPosition(x + (GameController.sideArrowSprite.getWidth() >> 1), this.originY - GameController.whiteFont.fontHeight + i);
            GameController.sideArrowSprite.paint(g);
        }
    }

    /**
     * Accepts only upper-case A to Z, 0 to 9 and space, the same 37 chars indexOfChar searches;
     * lower case is rejected.
     */
    public final boolean isValid(char c) {
        if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".indexOf(c) == -1) {
            return false;
        }
        return true;
    }

    public final int indexOfChar(char c) {
        return "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".indexOf(c);
    }

    public final void moveLeft() {
        // Wraps from cell 0 to lastIndex; moveRight wraps the other way.
        this.cursor = this.cursor > 0 ? this.cursor - 1 : this.lastIndex;
    }

    public final void moveRight() {
        this.cursor = this.cursor < this.lastIndex ? this.cursor + 1 : 0;
    }

    /**
     * Stops at the last cell instead of wrapping, so the timeout advance never jumps back to cell
     * 0.
     */
    public final void moveRightClamped() {
        this.cursor = this.cursor < this.lastIndex ? this.cursor + 1 : this.lastIndex;
    }

    public final void incrementChar() {
        // Wraps charIndex through 0..GameController.lastKeypadChar; charIndex indexes the 37-char
        // alphabet, so that bound must stay below 37.
        this.charIndex = this.charIndex < GameController.lastKeypadChar ? this.charIndex + 1 : 0;
    }

    /**
     * Below 0 it wraps to GameController.lastKeypadChar, the same bound incrementChar wraps from.
     */
    public final void decrementChar() {
        this.charIndex = this.charIndex > 0 ? this.charIndex - 1 : GameController.lastKeypadChar;
    }

    // Digit keys cycle through multi-tap characters; game actions move the cursor or step the character.
    public final void handleKey(int key, int gameAction) {
        boolean handled = false;
        switch (key) {
            // Each digit sets a base into the multi-tap table used below, plus its further taps:
            // '2' starts at 1 with 3 more, giving A, B, C, then 2, and '0' gives 0 then space.
            case '0':
                this.charIndex = 35;
                this.cycleLength = 1;
                handled = true;
                break;
            case '1':
                this.charIndex = 0;
                this.cycleLength = 0;
                handled = true;
                break;
            case '2':
                this.charIndex = 1;
                this.cycleLength = 3;
                handled = true;
                break;
            case '3':
                this.charIndex = 5;
                this.cycleLength = 3;
                handled = true;
                break;
            case '4':
                this.charIndex = 9;
                this.cycleLength = 3;
                handled = true;
                break;
            case '5':
                this.charIndex = 13;
                this.cycleLength = 3;
                handled = true;
                break;
            case '6':
                this.charIndex = 17;
                this.cycleLength = 3;
                handled = true;
                break;
            case '7':
                this.charIndex = 21;
                this.cycleLength = 4;
                handled = true;
                break;
            case '8':
                this.charIndex = 26;
                this.cycleLength = 3;
                handled = true;
                break;
            case '9':
                this.charIndex = 30;
                this.cycleLength = 4;
                handled = true;
                break;
        }
        if (!handled) {
            switch (gameAction) {
                case Canvas.UP:
                    // Up and down step from the char now under the cursor. An invalid char gives
                    // -1, and decrementChar then moves it to GameController.lastKeypadChar.
                    this.charIndex = indexOfChar(this.text.charAt(this.cursor));
                    this.tapIndex = 0;
                    this.cycleLength = 0;
                    decrementChar();
                    handled = true;
                    break;
                case Canvas.LEFT:
                    this.charIndex = 0;
                    this.tapIndex = 0;
                    this.cycleLength = 0;
                    moveLeft();
                    if (isValid(this.text.charAt(this.cursor))) {
                        this.charIndex = indexOfChar(this.text.charAt(this.cursor));
                    }
                    handled = true;
                    break;
                case Canvas.RIGHT:
                    this.charIndex = 0;
                    this.tapIndex = 0;
                    this.cycleLength = 0;
                    moveRight();
                    if (isValid(this.text.charAt(this.cursor))) {
                        this.charIndex = indexOfChar(this.text.charAt(this.cursor));
                    }
                    handled = true;
                    break;
                case Canvas.DOWN:
                    this.charIndex = indexOfChar(this.text.charAt(this.cursor));
                    this.tapIndex = 0;
                    this.cycleLength = 0;
                    incrementChar();
                    handled = true;
                    break;
            }
            if (handled) {
                // Writes the alphabet char into the cursor cell; moving onto a cell with an
                // invalid char leaves charIndex 0, so that cell becomes A.
                this.text.setCharAt(this.cursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(this.charIndex));
            }
        } else {
            // A different digit restarts at its first char, while the same digit advances. For
            // example, '2' pressed three times writes A, B, then C into one cell, and a fifth
            // press wraps back to A.
            if (this.lastKey != key) {
                this.tapIndex = 0;
            }
            this.text.setCharAt(this.cursor, "1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ90 ".charAt(this.charIndex + this.tapIndex));
            this.lastKey = key;
            this.tapIndex = this.tapIndex < this.cycleLength ? this.tapIndex + 1 : 0;
        }
        // Digits and up or down arm the timeout. '4' and '6' are listed again because
        // GameCanvas.mapKey gives them LEFT and RIGHT, which the first test excludes. Cursor moves
        // and unhandled keys disarm it.
        if (gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT && handled) {
            this.lastTime = System.currentTimeMillis();
            this.timeoutArmed = true;
        } else if (key == '4' || (key == '6' && handled)) {
            this.lastTime = System.currentTimeMillis();
            this.timeoutArmed = true;
        } else {
            this.timeoutArmed = false;
        }
    }

    /**
     * Inserts rather than overwrites, so it expects an empty buffer, as init provides; shorter
     * text is padded with spaces up to lastIndex. charIndex is taken from the old cursor cell
     * before the cursor resets to 0.
     */
    public final void setText(String text) {
        int length = text.length();
        int i = -1;
        while (++i < length) {
            this.text.insert(i, text.charAt(i));
        }
        for (i = length; i <= this.lastIndex; i++) {
            this.text.insert(i, ' ');
        }
        this.charIndex = indexOfChar(this.text.charAt(this.cursor));
        this.cursor = 0;
    }

    /**
     * Leaves no cells, so paint draws nothing and handleKey's charAt throws until init refills the
     * buffer.
     */
    public final void clearText() {
        this.text.delete(0, this.text.length());
    }

    /**
     * Trims the padding spaces at both ends, e.g. "AB   " gives "AB".
     */
    public final String getText() {
        return this.text.toString().trim();
    }

    /**
     * Once more than timeoutMs has passed since an arming press, this moves right without passing
     * the last cell and resets tapIndex. The next tap of the same digit then starts its cycle
     * afresh in the new cell.
     */
    public final void checkTimeout() {
        if (this.timeoutArmed && System.currentTimeMillis() - this.lastTime > this.timeoutMs) {
            moveRightClamped();
            this.tapIndex = 0;
            this.timeoutArmed = false;
        }
    }
}
