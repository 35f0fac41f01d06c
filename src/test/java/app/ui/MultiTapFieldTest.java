/*
 * Checks the multi-tap text field: letter cycling on repeated keys, the size limit, stepping
 * characters with UP and DOWN, deleting with LEFT and appending with RIGHT, digit-only mode, and
 * painting.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.Assets;
import ui.Emulator;

public class MultiTapFieldTest {

	private static int font;

	@BeforeClass
	public static void loadFont() throws Exception {
		Emulator.start();
		font = Assets.getFont(1, 0, 0);
	}

	/**
	 * An empty field, 100 by 20 pixels at the origin, with the given size limit and flags.
	 */
	private static MultiTapField field(int maxSize, int flags) {
		return new MultiTapField("", maxSize, 0, 0, 100, 20, font, flags);
	}

	@Test
	public void tapsCycleLettersAndOtherKeysAppend() {
		MultiTapField f = field(4, 0);
		f.handleKey(0, '2');
		f.handleKey(0, '2');
		assertEquals("b", f.getText());
		f.handleKey(0, '3');
		f.handleKey(0, '4');
		f.handleKey(0, '5');
		assertEquals("bdgj", f.getText());
		// Full: the same key still cycles the last letter, a new one is dropped.
		f.handleKey(0, '5');
		assertEquals("bdgk", f.getText());
		f.handleKey(0, '6');
		assertEquals("bdgk", f.getText());
	}

	@Test
	public void commandsStepDeleteAndAppend() {
		MultiTapField f = field(8, 0);
		f.handleKey(Canvas.LEFT, 0);
		assertEquals("", f.getText());
		f.handleKey(Canvas.UP, 0);
		assertEquals("A", f.getText());
		f.handleKey(Canvas.UP, 0);
		assertEquals("B", f.getText());
		f.handleKey(Canvas.DOWN, 0);
		f.handleKey(Canvas.DOWN, 0);
		// Two DOWNs from B give 9, and DOWN from 0 gives _, which UP then undoes.
		assertEquals("9", f.getText());
		f.setText("0");
		f.handleKey(Canvas.DOWN, 0);
		assertEquals("_", f.getText());
		f.handleKey(Canvas.UP, 0);
		assertEquals("0", f.getText());
		f.handleKey(Canvas.DOWN, 0);
		f.handleKey(Canvas.RIGHT, 0);
		// RIGHT appends an A after the current text, and LEFT then deletes it.
		assertEquals("_A", f.getText());
		f.handleKey(Canvas.LEFT, 0);
		assertEquals("_", f.getText());
		f.setText(null);
		assertEquals("", f.getText());
	}

	@Test
	public void digitModeTakesOnlyDigits() {
		// Flags 2 limits the field to digits: DOWN from empty gives 0 and then 9, and repeated 7
		// taps append instead of cycling.
		MultiTapField f = field(8, 2);
		f.handleKey(Canvas.DOWN, 0);
		assertEquals("0", f.getText());
		f.handleKey(Canvas.DOWN, 0);
		assertEquals("9", f.getText());
		f.handleKey(Canvas.UP, 0);
		assertEquals("0", f.getText());
		f.handleKey(0, '7');
		f.handleKey(0, '7');
		assertEquals("077", f.getText());
	}

	@Test
	public void paintsBackgroundAndText() {
		MultiTapField f = new MultiTapField("AB", 8, 0, 0, 100, 20, font, 0);
		f.setColor(0x0000FF);
		Image img = Image.createImage(100, 20);
		f.paint(img.getGraphics());
		assertEquals(0x0000FF, BitmapFontTest.pixel(img, 0, 0));
		// The samples at 2,4 and 21,15 fall on white text, and the one at 22,4 falls on the
		// background again.
		assertEquals(0xFFFFFF, BitmapFontTest.pixel(img, 2, 4));
		assertEquals(0xFFFFFF, BitmapFontTest.pixel(img, 21, 15));
		assertEquals(0x0000FF, BitmapFontTest.pixel(img, 22, 4));
	}
}
