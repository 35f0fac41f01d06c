/*
 * Single-line text entry field for keypad phones, drawn with a BitmapFont slot. Number keys enter
 * characters by multi-tap: pressing the same key again within a second cycles the last character
 * through that key's letters. Game actions edit the last character by stepping it through the
 * font's character set, delete it, or append a default one. The text lives in a fixed buffer of
 * maxSize chars, and paint shows only the tail that fits. Bits of flags select the mode: 2 digits
 * only, 8 right alignment, 16 centre alignment, 256 no background fill.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MultiTapField {
    protected char[] text;
    protected int textLength;
    protected int flags;
    protected int color;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected int maxSize;
    protected int fontIndex;
    protected int borderColor;
    protected boolean showBorder;
    /**
     * Key of the character being cycled, or -1 when the next digit press starts a new character.
     */
    private int lastKey = -1;
    private int cycleIndex;
    private long lastKeyTime = 0;
    /**
     * Row d lists the characters that key d cycles through, the digit itself among them.
     */
    private static final char[][] multiTapChars = new char[][]{
            {' ', '0'},
            {'.', '-', ',', '1', '@', '_'},
            {'a', 'b', 'c', '2'},
            {'d', 'e', 'f', '3'},
            {'g', 'h', 'i', '4'},
            {'j', 'k', 'l', '5'},
            {'m', 'n', 'o', '6'},
            {'p', 'q', 'r', 's', '7'},
            {'t', 'u', 'v', '8'},
            {'w', 'x', 'y', 'z', '9'}
    };
    /**
     * In digit mode, each key yields only its own digit.
     */
    private static final char[][] digitChars = new char[][]{
            {'0'}, {'1'}, {'2'}, {'3'}, {'4'},
            {'5'}, {'6'}, {'7'}, {'8'}, {'9'}
    };
    private char[][] charTable; // CurrentCharTable

    /**
     * Flag bit 2 selects digit entry. initialText must fit in maxLength, or setText throws.
     */
    public MultiTapField(String initialText, int maxLength, int x, int y, int width, int height, int fontIndex, int flags) {
        charTable = multiTapChars;
        this.maxSize = maxLength;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fontIndex = fontIndex;
        this.flags = flags;

        if ((flags & 2) != 0) {
            charTable = digitChars;
        }

        setText(initialText);
    }

    public final String getText() {
        return new String(text, 0, textLength);
    }

    /**
     * Both branches allocate a fresh buffer of maxSize chars; null gives empty text.
     */
    public final void setText(String newText) {
        if (newText == null) {
            text = new char[maxSize];
            textLength = 0;
        } else {
            text = new char[maxSize];
            if (newText.length() > maxSize) {
                throw new IllegalArgumentException("String is larger than maxSize");
            }

            newText.getChars(0, newText.length(), text, 0);
            textLength = newText.length();
        }
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setBorderColor(int color) {
        borderColor = color;
    }

    public final void setShowBorder(boolean show) {
        showBorder = show;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getHeight() {
        return height;
    }

    public final void paint(Graphics g) {
        // Flag bit 256 leaves the background unfilled.
        if ((flags & 256) == 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }

        if (showBorder) {
            g.setColor(borderColor);
            // drawRect covers width+1 by height+1 pixels. The border therefore starts one pixel
            // outside the fill on the left and top, and overlaps the fill's last column and row.
            g.drawRect(x - 1, y - 1, width, height);
        }

        int anchor = Graphics.LEFT;
        int textX = x;
        if ((flags & 8) != 0) {
            anchor = Graphics.RIGHT;
            textX = x + width;
        } else if ((flags & 16) != 0) {
            anchor = Graphics.HCENTER;
            textX = x + (width >> 1);
        }

        anchor |= Graphics.TOP;
        // Number of visible cells, less one. With width 60 and a 9-pixel advance, that is
        // 60/9-1=5.
        int maxVisibleChars = width / BitmapFont.getCharWidth(fontIndex, 'A') - 1;
        // Shows the last chars so the end being typed stays visible: 8 chars with room for 5 start
        // at index 3.
        int start = textLength - maxVisibleChars;
        if (start < 0) {
            start = 0;
        }

        int charCount = textLength < maxVisibleChars ? textLength : maxVisibleChars;
        // Limits the draw to the end of the buffer.
        if (charCount + start >= text.length) {
            charCount = text.length - start;
        }

        // The text starts 2 pixels in and is centred vertically using half the spare height.
        BitmapFont.drawChars(g, fontIndex, text, start, charCount, textX + 2, y + (height - BitmapFont.getCharHeight(fontIndex) >> 1), anchor);
    }

    /**
     * key is checked against the number keys first; for any other key, command is treated as a
     * game action.
     */
    public final void handleKey(int command, int key) {
        int digit = digitValue(key);

        if (digit != -1) {
            // Keep cycling the same key only within 1 second of the last keystroke, and never in digit mode
            if ((System.currentTimeMillis() - lastKeyTime < 1000) && (flags & 2) == 0) {
                ; // No change in position
            } else {
                lastKey = -1; // Move to next character
            }

            // A new key, or a press after the timeout, appends the first char of the cycle. When
            // the buffer is full, that char is silently dropped. Pressing 2 five times quickly
            // gives 'a', then 'b', 'c' and '2', each replacing the last char, and the fifth press
            // wraps back to 'a'.
            if (lastKey == -1 || lastKey != digit) {
                lastKey = digit; // Set lastKey
                cycleIndex = 0; // First char in cycle
                lastKeyTime = System.currentTimeMillis();
                if (textLength < maxSize) {
                    text[textLength++] = charTable[lastKey][cycleIndex];
                }
            } else if (lastKey == digit) {
                cycleIndex++; // Move in cycle.

                if (cycleIndex >= charTable[lastKey].length) {
                    cycleIndex = 0;
                }

                // Keeps the index of the char being replaced valid when the text is empty.
                if (textLength == 0) {
                    textLength++;
                }

                lastKeyTime = System.currentTimeMillis();

                if (textLength <= maxSize) {
                    text[textLength - 1] = charTable[lastKey][cycleIndex];
                }
            }
        } else {
            // Any non-digit ends the current cycle, so the next digit press appends a new char.
            lastKey = -1;

            // On empty text, every action except LEFT inserts the default char ('A', or '0' in
            // digit mode) and does nothing else.
            if (textLength == 0 && command != Canvas.LEFT) {
                text[0] = (flags & 2) == 0 ? 'A' : '0';
                ++textLength;
            } else {
                // The command is a game action: UP steps the last char forward through the font
                // charset, DOWN steps it back, LEFT deletes, RIGHT appends the default char.
                switch (command) {
                    case Canvas.UP:
                        char cursorChar = text[textLength - 1];
                        if ((flags & 2) != 0) {
                            // Digits wrap from 9 back to 0.
                            int nextDigit = cursorChar - '0' + 1;
                            if (nextDigit > 9) {
                                nextDigit = 0;
                            }

                            text[textLength - 1] = (char) (nextDigit + '0');
                        } else {
                            // Lowercase letters map to their uppercase index, so UP on 'a' gives
                            // 'B'. A char outside the set maps to -1, so UP turns it into '0'.
                            int nextChar = BitmapFont.charIndex[cursorChar] + 1;
                            if (nextChar >= "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_".length()) {
                                nextChar = 0;
                            }

                            text[textLength - 1] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_".charAt(nextChar);
                        }
                        break;
                    case Canvas.LEFT:
                        if (textLength > 0) {
                            --textLength;
                        }
                        break;
                    case Canvas.DOWN:
                        char backChar = text[textLength - 1];
                        if ((flags & 2) != 0) {
                            // Digits wrap from 0 back to 9.
                            int prevDigit = backChar - '0' - 1;
                            if (prevDigit < 0) {
                                prevDigit = 9;
                            }

                            text[textLength - 1] = (char) (prevDigit + '0');
                        } else {
                            // A char outside the set gives -2 here, which wraps to the last char
                            // of the set.
                            int prevChar = BitmapFont.charIndex[backChar] - 1;
                            if (prevChar < 0) {
                                prevChar = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_".length() - 1;
                            }

                            text[textLength - 1] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_".charAt(prevChar);
                        }
                        break;
                    case Canvas.RIGHT:
                        if (textLength < maxSize) {
                            text[textLength++] = (flags & 2) == 0 ? 'A' : '0';
                        }
                }
            }
        }

    }

    /**
     * The digit of a key from Canvas.KEY_NUM0 to KEY_NUM9; anything else gives -1.
     */
    private static final int digitValue(int key) {
        switch (key) {
            case Canvas.KEY_NUM1:
                return 1;
            case Canvas.KEY_NUM2:
                return 2;
            case Canvas.KEY_NUM3:
                return 3;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_NUM6:
                return 6;
            case Canvas.KEY_NUM7:
                return 7;
            case Canvas.KEY_NUM8:
                return 8;
            case Canvas.KEY_NUM9:
                return 9;
            case Canvas.KEY_NUM0:
                return 0;
            default:
                return -1;
        }
    }
}
