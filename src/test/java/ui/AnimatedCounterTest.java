/*
 * Runs AnimatedCounter in the emulator and checks its label width, its held-key animation between
 * the configured limits, and the first step it takes when the step is adaptive.
 */
package ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.BitmapFont;
import base.GameCanvas2;

public class AnimatedCounterTest {

	private AnimatedCounter counter;

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	// A new counter, so that no animation thread is still running.
	@Before
	public void newCounter() {
		counter = new AnimatedCounter(new GameCanvas2(), 0);
	}

	/**
	 * Polls up to 200 times, 20 ms apart, because the value changes on the animation thread.
	 */
	private void await(int value) throws InterruptedException {
		for (int i = 0; i < 200 && counter.getValue() != value; i++) {
			Thread.sleep(20);
		}
		assertEquals(value, counter.getValue());
	}

	@Test
	public void labelAndAmountMakeTheText() {
		counter.setLabel("Bet ");
		counter.configure(0, 1000, 100, 250000);
		assertEquals(BitmapFont.getStringWidth(0, "Bet $250K"), counter.measureLabel());
	}

	@Test
	public void animatesBetweenTheLimits() throws Exception {
		// Stepping by 300 from 0 passes 900, and the test expects the value to stop at 1000 rather
		// than reach 1200, then still be 1000 after another 200 ms.
		counter.configure(0, 1000, 300, 0);
		counter.startAnimation(Canvas.UP);
		await(1000);
		Thread.sleep(200);
		assertEquals(1000, counter.getValue());
		counter.startAnimation(Canvas.DOWN);
		await(0);
		counter.stopAnimation(Canvas.DOWN);
		// There is no waiting here, because RIGHT and LEFT are expected to jump straight to the
		// maximum and the minimum.
		counter.startAnimation(Canvas.RIGHT);
		assertEquals(1000, counter.getValue());
		counter.stopAnimation(Canvas.RIGHT);
		counter.startAnimation(Canvas.LEFT);
		assertEquals(0, counter.getValue());
		counter.stopAnimation(Canvas.LEFT);
	}

	// The first step comes at once, the next one 500 ms later.
	private int firstStep(int direction) throws InterruptedException {
		int start = counter.getValue();
		counter.startAnimation(direction);
		for (int i = 0; i < 200 && counter.getValue() == start; i++) {
			Thread.sleep(10);
		}
		counter.stopAnimation(direction);
		return counter.getValue();
	}

	@Test
	public void adaptiveStepGrowsWithTheDigits() throws Exception {
		// A step of -1 is expected to adapt to the digits: 1000 goes up by 100 to 1100, and 1234
		// goes down to 1200, the lower multiple of 100, not to 1134.
		counter.configure(0, 100000, -1, 1000);
		assertEquals(1100, firstStep(Canvas.UP));
		newCounter();
		counter.configure(0, 100000, -1, 1234);
		assertEquals(1200, firstStep(Canvas.DOWN));
	}
}
