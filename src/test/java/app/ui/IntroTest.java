/*
 * Paints the logo reveal into an image before and after its run and samples pixels, then checks
 * that the splash centres its image on white.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.Assets;
import ui.Emulator;

public class IntroTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	@Test(timeout = 10000)
	public void logoRevealShowsEveryTileAndStops() {
		LogoRevealCanvas canvas = LogoRevealCanvas.create();
		assertNotNull(canvas);
		int w = canvas.getWidth(), h = canvas.getHeight();
		Image screen = Image.createImage(w, h);
		canvas.prepareBuffer(Image.createImage(w, h));
		canvas.paint(screen.getGraphics());
		// The background tiles are centred on black; the logo is not shown yet.
		assertEquals(0x000000, BitmapFontTest.pixel(screen, 0, 0));
		assertEquals(0x002060, BitmapFontTest.pixel(screen, w / 2, h / 2));

		canvas.run();
		canvas.paint(screen.getGraphics());
		// After run, the logo covers 64 by 32 pixels around the centre, from w/2-32, h/2-16 to
		// w/2+31, h/2+15; the next column to the right shows the background again.
		assertEquals(0xFFFFFF, BitmapFontTest.pixel(screen, w / 2 - 32, h / 2 - 16));
		assertEquals(0xFFFFFF, BitmapFontTest.pixel(screen, w / 2 + 31, h / 2 + 15));
		assertEquals(0x002060, BitmapFontTest.pixel(screen, w / 2 + 32, h / 2));
	}

	@Test
	public void splashCentresItsImageOnWhite() {
		SplashCanvas splash = new SplashCanvas(Assets.loadImage(21));
		int w = splash.getWidth(), h = splash.getHeight();
		Image screen = Image.createImage(w, h);
		splash.paint(screen.getGraphics());
		assertEquals(0xFFFFFF, BitmapFontTest.pixel(screen, 0, 0));
		// The splash image starts at w/2-12, so the column just left of it stays white.
		assertEquals(0x808080, BitmapFontTest.pixel(screen, w / 2 - 12, h / 2 - 12));
		assertEquals(0xFFFFFF, BitmapFontTest.pixel(screen, w / 2 - 13, h / 2));
	}
}
