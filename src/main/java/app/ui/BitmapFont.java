/*
 * Draws text from bitmap font sheets. Each registered image is cut into a grid of equal cells, one
 * per character of a fixed 56-character set. A glyph is drawn by clipping to its cell and
 * offsetting the whole sheet so that glyph lands under the clip. loadFont must run first: it
 * returns the slot index that every other method takes, and all per-font metrics live in shared
 * static arrays indexed by that slot. Measuring gives every character the same width, and
 * getLineBreaks and splitLines use that width to wrap text into lines before drawing.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Maps a char code below 256 to its position in the character set, or to -1 when it has no
     * glyph. Lowercase letters share the uppercase entries, so 'a' and 'A' both give 10. The array
     * is package-visible so the text field can step through the set.
     */
    static final byte[] charIndex = new byte[256];
    /**
     * Up to 16 font slots; a null entry is a free slot.
     */
    private static Image[] fontImages = new Image[16];
    /**
     * Two bytes per slot: cell width at slot*2 and cell height at slot*2+1, so 32 entries cover 16
     * slots. Values are stored as bytes.
     */
    private static byte[] cellSize = new byte[32];
    /**
     * Extra horizontal and vertical gap per slot, laid out like cellSize; loadFont sets both to
     * zero.
     */
    private static byte[] cellSpacing = new byte[32];
    /**
     * For each slot, the sheet coordinates of each glyph's top-left pixel, as x,y pairs in
     * character-set order.
     */
    private static short[][] glyphOffsets = new short[16][];
    private static final Object lock = new Object();

    static {
        // Every code starts unmapped, so characters outside the set draw as blanks.
        for (int i = 0; i < charIndex.length; i++) {
            charIndex[i] = -1;
        }

        for (int i = 0; i < "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"\'&@_".length(); i++) {
            char ch = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"\'&@_".charAt(i);
            charIndex[ch] = (byte) i;
            // For 'A' to 'Z' (65-90), the lowercase letter 32 codes higher gets the same index.
            if (ch >= 65 && ch <= 90) {
                charIndex[ch + 32] = (byte) i;
            }
        }
    }

    private BitmapFont() {
    }

    /**
     * Takes the first free slot and derives the grid from the image size. For a 64x70 image, cells
     * are 64/8=8 wide, 8 fit per row, 56 characters need 7 rows, and cells are 70/7=10 high. 'A'
     * (index 10) then sits at x=(10%8)*8=16, y=(10/8)*10=10. IOException is thrown when all 16
     * slots are taken; that and any other exception leave through sneakyThrow without a declared
     * checked type.
     */
    public static final int loadFont(Image img) {
        try {
            // The lock stops two concurrent loads from claiming the same free slot.
            synchronized (lock) {

                int fontIndex = -1;

                for (int i = 0; i < fontImages.length; i++) {
                    if (fontImages[i] == null) {
                        fontIndex = i;
                        break;
                    }
                }

                if (fontIndex == -1) {
                    // No free font slot
                    throw new IOException();
                } else {
                    fontImages[fontIndex] = img;
                    int imageWidth = img.getWidth();
                    int imageHeight = img.getHeight();
                    int charWidth = imageWidth / 8;
                    int charsPerRow = imageWidth / charWidth;
                    // Ceiling division gives the rows needed to hold all 56 characters at
                    // charsPerRow per row.
                    int rows = ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"\'&@_".length() + (charsPerRow - 1)) / charsPerRow;
                    int charHeight = imageHeight / rows;
                    cellSize[fontIndex * 2] = (byte) charWidth;
                    cellSize[fontIndex * 2 + 1] = (byte) charHeight;
                    cellSpacing[fontIndex * 2] = 0;
                    cellSpacing[fontIndex * 2 + 1] = 0;
                    glyphOffsets[fontIndex] = new short["0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"\'&@_".length() * 2];

                    for (int i = 0; i < "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"\'&@_".length(); i++) {
                        // Glyph i sits at column i % charsPerRow and row i / charsPerRow of the
                        // grid.
                        glyphOffsets[fontIndex][i * 2] = (short) (i % (imageWidth / charWidth) * charWidth);
                        glyphOffsets[fontIndex][i * 2 + 1] = (short) (i / (imageWidth / charWidth) * charHeight);
                    }

                    return fontIndex;
                }
            }
        } catch (Throwable t) {
            throw BitmapFont.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * The new gaps apply to all later measuring and drawing with that slot. They are stored as
     * bytes.
     */
    public static final void setCellSpacing(int fontIndex, int spacingX, int spacingY) {
        cellSpacing[fontIndex * 2] = (byte) spacingX;
        cellSpacing[fontIndex * 2 + 1] = (byte) spacingY;
    }

    public static final int getStringWidth(int fontIndex, String text) {
        return measureString(fontIndex, text, 0, text.length());
    }

    /**
     * Every character counts as one cell, with a gap only between characters, so text and start
     * are never read. With cell width 8 and spacing 1, five characters give 5*8+4*1=44.
     */
    public static final int measureString(int fontIndex, String text, int start, int length) {
        return length * cellSize[fontIndex << 1] + (length - 1) * cellSpacing[fontIndex << 1];
    }

    /**
     * Every character gets the same advance: cell width plus horizontal spacing.
     */
    public static final int getCharWidth(int fontIndex, char ch) {
        return cellSize[fontIndex * 2] + cellSpacing[fontIndex * 2];
    }

    /**
     * Unlike measureString, this counts a gap after the last character too, so the same five
     * characters give (8+1)*5=45.
     */
    public static final int measureChars(int fontIndex, char[] chars, int start, int length) {
        return (cellSize[fontIndex * 2] + cellSpacing[fontIndex * 2]) * length;
    }

    /**
     * Line advance: cell height plus vertical spacing.
     */
    public static final int getCharHeight(int fontIndex) {
        return cellSize[fontIndex * 2 + 1] + cellSpacing[fontIndex * 2 + 1];
    }

    public static final void drawString(Graphics g, int fontIndex, String text, int x, int y, int anchor) {
        drawStringAt(g, fontIndex, text, 0, text.length(), x, y, anchor);
    }

    /**
     * Draws length chars starting at chars[start], one cell at a time. BOTTOM or VCENTER raise y
     * by the full or half line advance. RIGHT or HCENTER move x left by the full or half measured
     * width. Without these flags, x and y are the top-left corner.
     */
    public static final void drawChars(Graphics g, int fontIndex, char[] chars, int start, int length, int x, int y, int anchor) {
        Image fontImage = fontImages[fontIndex];
        short[] glyphData = glyphOffsets[fontIndex];
        int charSpacing = cellSize[fontIndex * 2] + cellSpacing[fontIndex * 2];
        int lineSpacing = cellSize[fontIndex * 2 + 1] + cellSpacing[fontIndex * 2 + 1];
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineSpacing;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineSpacing >> 1;
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureChars(fontIndex, chars, start, length);
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureChars(fontIndex, chars, start, length) >> 1;
        }

        // The caller's clip is saved so each glyph's narrower clip can be undone afterwards.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        byte cellWidth = cellSize[fontIndex * 2];
        byte cellHeight = cellSize[fontIndex * 2 + 1];

        for (int i = 0; i < length; i++) {
            char ch = chars[start + i];
            // Codes past the mapping table fall back to '*'. '*' has no entry in the set, so its
            // cell stays blank.
            if (ch >= charIndex.length) {
                ch = '*';
            }

            // An index the slot's offset table cannot hold is also drawn as a blank.
            if (charIndex[ch] << 1 >= glyphData.length) {
                ch = '*';
            }

            // Unmapped chars are not drawn but still advance x, so later glyphs stay in their
            // columns.
            if (charIndex[ch] != -1) {
                // clipRect intersects with the current clip, so a glyph never draws outside the
                // caller's area.
                g.clipRect(x, y, cellWidth, cellHeight);
                // Shifts the whole sheet so the glyph's top-left lands at (x, y).
                g.drawImage(fontImage, x - glyphData[charIndex[ch] << 1], y - glyphData[(charIndex[ch] << 1) + 1], Graphics.TOP | Graphics.LEFT);
                // The clip is restored before the next glyph because clipRect can only narrow it.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            x += charSpacing;
        }

    }

    /**
     * Works like drawChars but reads from a String. Its horizontal anchors use measureString,
     * which leaves out the trailing gap.
     */
    public static final void drawStringAt(Graphics g, int fontIndex, String text, int start, int length, int x, int y, int anchor) {
        Image fontImage = fontImages[fontIndex];
        short[] glyphData = glyphOffsets[fontIndex];
        int charSpacing = cellSize[fontIndex * 2] + cellSpacing[fontIndex * 2];
        int lineSpacing = cellSize[fontIndex * 2 + 1] + cellSpacing[fontIndex * 2 + 1];
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineSpacing;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineSpacing >> 1;
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureString(fontIndex, text, start, length);
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureString(fontIndex, text, start, length) >> 1;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        byte cellWidth = cellSize[fontIndex * 2];
        byte cellHeight = cellSize[fontIndex * 2 + 1];

        for (int i = 0; i < length; i++) {
            char ch = text.charAt(start + i);

            if (ch >= charIndex.length) {
                ch = '*';
            }

            if (charIndex[ch] << 1 >= glyphData.length) {
                ch = '*';
            }

            if (charIndex[ch] != -1) {
                g.clipRect(x, y, cellWidth, cellHeight);
                g.drawImage(fontImage, x - glyphData[charIndex[ch] << 1], y - glyphData[(charIndex[ch] << 1) + 1], Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            x += charSpacing;
        }

    }

    /**
     * Returns the start offset of each wrapped line; the first is always 0.
     */
    public static final int[] getLineBreaks(String text, int fontIndex, int maxWidth, boolean wordBreak) {
        return computeLineBreaks(text.toCharArray(), null, fontIndex, maxWidth, wordBreak);
    }

    /**
     * Scans once, adding widths until the line passes maxWidth or a newline appears, then records
     * where the next line starts and restarts the scan there. Codes of 256 or higher are
     * overwritten with '*' in text. Example with an 8-pixel advance and maxWidth 40 on "HELLO
     * WORLD": the space at 5 brings the width to 48, but spaces never trigger a break. 'W' at 6
     * brings it to 56, the break goes at 5+1=6, and the result is {0, 6}.
     */
    private static final int[] computeLineBreaks(char[] text, Font font, int fontIndex, int maxWidth, boolean wordBreak) {
        int textLength = text.length;
        int[] breaks = new int[10];
        int breakIndex = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        boolean newLine = false;
        boolean changed = false;
        // Width cache by char code, for this call only. Zero means not yet measured, so a
        // zero-width char is looked up again each time.
        byte[] widths = new byte[256];
        breaks[breakIndex++] = 0;

        for (int i = 0; i < textLength; i++) {
            char ch = text[i];
            if (ch >= widths.length) {
                ch = '*';
                text[i] = '*';
            }

            if (widths[ch] == 0) {
                widths[ch] = (byte) (font != null ? font.charWidth(ch) : getCharWidth(fontIndex, ch));
            }

            lineWidth += widths[ch];
            // Space, newline and other control codes are break points and never trigger a width
            // break. A newline forces a break unless it is the last char.
            if (ch <= 32) {
                lastSpace = i;
                if (ch == '\n' && i + 1 < textLength) {
                    newLine = true;
                }
            } else if (lineWidth > maxWidth) {
                newLine = true;
            }

            if (newLine) {
                changed = false;
                // The array grows by 10 slots when full; the final copy trims the unused tail.
                if (breakIndex >= breaks.length) {
                    int[] newBreaks = new int[breaks.length + 10];
                    System.arraycopy(breaks, 0, newBreaks, 0, breaks.length);
                    breaks = newBreaks;
                }

                // Prefers breaking after the last space on the current line. Otherwise, without
                // wordBreak, the overflowing char starts the next line unless it is the line's
                // first; with wordBreak the line keeps growing until a space appears.
                if (lastSpace >= breaks[breakIndex - 1]) {
                    breaks[breakIndex] = lastSpace + 1;
                    changed = true;
                } else if (!wordBreak && i > breaks[breakIndex - 1]) {
                    breaks[breakIndex] = i;
                    changed = true;
                }

                if (changed) {
                    // Rewinds so that the loop's i++ resumes at the new line's first char. Chars
                    // after the break are measured again for the new line.
                    i = breaks[breakIndex] - 1;
                    ++breakIndex;
                    lineWidth = 0;
                    newLine = false;
                }
            }
        }

        int[] result = new int[breakIndex];
        System.arraycopy(breaks, 0, result, 0, breakIndex);
        return result;
    }

    /**
     * Cuts text at the offsets from getLineBreaks and trims each line, so spaces left at a break
     * disappear; the last line runs to the end. With null or a single offset, the text comes back
     * whole and untrimmed. The offsets must come from this same text, or substring throws.
     */
    public static final String[] splitLines(String text, int[] breaks) {
        if (breaks != null && breaks.length >= 2) {
            String[] lines = new String[breaks.length];

            for (int i = 0; i < breaks.length - 1; i++) {
                lines[i] = text.substring(breaks[i], breaks[i + 1]).trim();
            }

            lines[lines.length - 1] = text.substring(breaks[breaks.length - 1]).trim();
            return lines;
        } else {
            return new String[]{text};
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
