package ui;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts MicroEmulator once, as org.microemu.app.Headless does, with this empty MIDlet, so that
// images, canvases and resources work in the tests.
public class Emulator extends MIDlet {

	public static synchronized void start() throws InterruptedException {
		if (MIDletBridge.getCurrentMIDlet() == null) {
			Headless.main(new String[] { "--appclassloader", "system", Emulator.class.getName() });
		}
		while (MIDletBridge.getCurrentMIDlet() == null) {
			Thread.sleep(20);
		}
	}

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
