/*
 * Draws a dollar amount that steps up or down on a background thread while a direction is held,
 * and redraws the canvas after each step. startAnimation sets the direction and starts or wakes
 * the thread; stopAnimation clears both flags and wakes it so it goes idle. text holds the label
 * prefix followed by the formatted amount, and labelLength marks where the amount begins.
 */
package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import base.GameCanvas2;
import app.ui.BitmapFont;

public class AnimatedCounter implements Runnable {

	public int minValue;
	public int maxValue;
	public int step;
	public int currentValue;
	private boolean decreasing;
	private boolean increasing;
	private boolean adaptive;
	private StringBuffer text;
	private int font, labelLength;
	Thread thread;
	private GameCanvas2 canvas;

	public AnimatedCounter(GameCanvas2 canvas, int font) {
		minValue = Integer.MIN_VALUE;
		maxValue = Integer.MAX_VALUE;
		step = 1;
		currentValue = 0;
		increasing = decreasing = false;
		adaptive = false;

		text = new StringBuffer();

		this.canvas = canvas;
		this.font = font;
	}

	public final int getValue() {
		return currentValue;
	}

	public final void setValue(int value) {
		currentValue = value;

		// Cutting text back to labelLength and appending replaces only the amount and keeps the
		// prefix.
		text.setLength(labelLength);
		Assets.appendAmount(text, currentValue);
	}

	public final void configure(int min, int max, int stepValue, int value) {
		minValue = min;
		maxValue = max;
		step = stepValue;
		// A step of -1 selects adaptive mode, in which run recomputes the step from the value's
		// digit count.
		adaptive = step == -1;
		currentValue = value;

		if (adaptive) {
			// Pick an initial step value:
			step = 5;
		}

		text.setLength(labelLength);
		Assets.appendAmount(text, currentValue);
	}

	public final void setLabel(String prefix) {
		text.setLength(0);
		if (prefix != null) {
			text.append(prefix);
		}

		labelLength = text.length();
		Assets.appendAmount(text, currentValue);
	}

	// ****** Animation *******
	public final int measureLabel() {
		return BitmapFont.getStringWidth(font, text.toString());
	}

	public final int getLabelHeight() {
		return BitmapFont.getCharHeight(font);
	}

	public final void startAnimation(int direction) {

		// DIRECTIONS (game actions)
		// UP - ->> up
		// DOWN - <<- down
		// LEFT - <<- down starting at the minimum
		// RIGHT - ->> up starting at the maximum
		
		switch (direction) {
		case Canvas.UP:
			increasing = true;
			decreasing = false;
			break;
		case Canvas.DOWN:
			decreasing = true;
			increasing = false;
			break;
		case Canvas.RIGHT:
			increasing = true;
			decreasing = false;
			currentValue = maxValue;
			break;
		case Canvas.LEFT:
			decreasing = true;
			increasing = false;
			currentValue = minValue;
			break;
		}

		// Only one worker thread is created; later starts just wake it.
		if (decreasing || increasing) {
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			} else {
				synchronized (this) {
					notifyAll();
				}
			}
		}
	}

	public final void stopAnimation(int direction) {
		increasing = decreasing = false;

		synchronized (this) {
			notifyAll();
		}
	}

	public final void run() {
		for (;;) {
			// The first repeat waits 500 ms and later ones 50 ms, so a short press moves the value
			// one step.
			int delay = 500;

			while (increasing || decreasing) {
				if (adaptive) {
					// Find the number of digits:
					int d = 0;
					for (int n = currentValue;;) {
						n /= 10;
						d++;
						if (n <= 0) {
							break;
						}
					}

					// Example: 12345 has five digits, giving step 50 * 3 = 150. Values below 100
					// give 0 or less and are raised to 5.
					step = 5 * ((d - 2) * 10);

					if (step < 5) {
						step = 5;
					}
				}

				if (increasing && currentValue < maxValue) {
					currentValue += step;

					if (currentValue > maxValue) {
						currentValue = maxValue;
						increasing = false;
					}
				} else if (decreasing && currentValue > minValue) {
					// When adaptive, a decrease first snaps down to a multiple of the step: 12345
					// with step 150 becomes 12300, then drops by 150 each time.
					if (adaptive && (currentValue % step) != 0) {
						currentValue = currentValue - (currentValue % step);
					} else {
						currentValue -= step;
					}

					if (currentValue < minValue) {
						currentValue = minValue;
						decreasing = false;
					}
				}


				text.setLength(labelLength);
				Assets.appendAmount(text, currentValue);

				canvas.flushGraphics();

				// Wait for the next update:
				try {
					synchronized (this) {
						wait(delay);
					}
				} catch (InterruptedException ie) {
				}

				delay = 50;
			}

			// Going to be idle:
			synchronized (this) {
				try {
					// Checking the flags again under the lock means a start made after the loop
					// ended is not missed.
					if (!increasing && !decreasing) {
						wait();
					}
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	public final void draw(Graphics g, int tx, int ty, int anchor) {
		BitmapFont.drawString(g, font, text.toString(), tx, ty, anchor);
	}
}
