/*
 * Checks the bitmap font routines on one font sheet: widths and heights with added spacing,
 * anchored drawing checked pixel by pixel, and line breaking at spaces, newlines and overlong
 * words.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.Assets;
import ui.Emulator;

public class BitmapFontTest {

	private static int font;

	@BeforeClass
	public static void loadFont() throws Exception {
		Emulator.start();
		// The black 80x84 sheet: 10x12 cells.
		font = Assets.getFont(0, 0, 0);
	}

	/**
	 * Reads one pixel and drops the alpha byte, so colours compare as 0xRRGGBB.
	 */
	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void measuresWithCellSpacing() {
		assertEquals(50, BitmapFont.getStringWidth(font, "Hello"));
		assertEquals(12, BitmapFont.getCharHeight(font));
		Assets.getFont(0, 2, 1);
		// getFont(0, 2, 1) changes the spacing of the same font. Five cells of 12 less the
		// trailing gap give 58, measureChars keeps the gap for 60, and the height grows by 1 to
		// 13. The spacing is set back to 0, 0 afterwards because the font is shared between tests.
		assertEquals(58, BitmapFont.getStringWidth(font, "Hello"));
		assertEquals(60, BitmapFont.measureChars(font, "Hello".toCharArray(), 0, 5));
		assertEquals(13, BitmapFont.getCharHeight(font));
		Assets.getFont(0, 0, 0);
	}

	@Test
	public void drawsAnchoredToTheRightAndBottom() {
		Image img = Image.createImage(100, 40);
		BitmapFont.drawString(img.getGraphics(), font, "AB", 50, 20, Graphics.RIGHT | Graphics.BOTTOM);
		// "AB" is 20 by 12 pixels, so anchored right at 50 and bottom at 20 it covers x 30 to 49
		// and y 8 to 19; the white checks sit just outside that box.
		assertEquals(0x000000, pixel(img, 30, 8));
		assertEquals(0x000000, pixel(img, 49, 19));
		assertEquals(0xFFFFFF, pixel(img, 29, 8));
		assertEquals(0xFFFFFF, pixel(img, 50, 19));
		assertEquals(0xFFFFFF, pixel(img, 30, 20));
	}

	@Test(timeout = 5000)
	public void breaksLinesAtSpacesNewlinesAndLongWords() {
		String text = "AB CD EF";
		int[] breaks = BitmapFont.getLineBreaks(text, font, 50, false);
		assertArrayEquals(new int[] { 0, 6 }, breaks);
		assertArrayEquals(new String[] { "AB CD", "EF" }, BitmapFont.splitLines(text, breaks));

		assertArrayEquals(new String[] { "AB", "CD" }, BitmapFont.splitLines("AB\nCD", BitmapFont.getLineBreaks("AB\nCD", font, 100, false)));

		assertArrayEquals(new int[] { 0, 5 }, BitmapFont.getLineBreaks("ABCDEFGH", font, 50, false));
		// Narrower than one char: a char to a line.
		assertArrayEquals(new int[] { 0, 1, 2 }, BitmapFont.getLineBreaks("ABC", font, 5, false));
		assertArrayEquals(new String[] { "ABCDEFGH" }, BitmapFont.splitLines("ABCDEFGH", BitmapFont.getLineBreaks("ABCDEFGH", font, 50, true)));
	}
}
