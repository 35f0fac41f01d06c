/*
 * A lazily created single instance. Each setter stores the server's data and calls signal, so the
 * repaint of the registered canvas runs on the signal thread rather than the caller's. Nothing is
 * repainted until a canvas is set.
 */
package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// What the table screen shows beside the seats; each change repaints the screen on the signal thread.
public class TableState extends SignalTarget {

	private static TableState instance;

	public Canvas canvas;
	public int actionResult = -1;
	public int chatSeat = -1;
	public String chatText;
	public Image[] avatars = new Image[6];

	public static final TableState getInstance() {
		if (instance == null) {
			instance = new TableState();
		}
		return instance;
	}

	public final void onActionResult(int result) {
		actionResult = result;
		signal();
	}

	public final void onChatMessage(int seat, String text) {
		chatSeat = seat;
		chatText = text;
		signal();
	}

	public final void onAvatarData(int seat, int size, byte[] data) {
		// Decodes the first size bytes of data as an image.
		avatars[seat] = Image.createImage(data, 0, size);
		signal();
	}

	protected final void onSignal() {
		if (canvas != null) {
			canvas.repaint();
		}
	}
}
