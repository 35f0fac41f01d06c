/*
 * startApp does its setup only the first time, since display stays set after a pause. It points
 * the shared GameConnection at the Server-URL application property and runs the screen sequence on
 * a new thread, so startApp returns at once. The Exit command on the game screen resets the shared
 * TableProtocol through destroyApp before notifyDestroyed.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.poker.network.GameConnection;
import app.poker.network.TableProtocol;
import app.ui.GameScreen;
import app.ui.LogoRevealCanvas;
import app.ui.SplashCanvas;
import ui.Assets;

// Starts the program: the intro, the splash while the game screen is made, then the game screen.
public class PokerMIDlet extends MIDlet implements Runnable, CommandListener {

	private Display display;
	private final Command exit = new Command("Exit", Command.EXIT, 1);

	protected void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
			GameConnection.getInstance().setUrl(getAppProperty("Server-URL"));
			new Thread(this).start();
		}
	}

	public void run() {
		LogoRevealCanvas intro = LogoRevealCanvas.create();
		// create can return null, and then the intro is skipped; intro.run is called on this
		// thread, so the splash follows only after it returns.
		if (intro != null) {
			intro.prepareBuffer(Image.createImage(intro.getWidth(), intro.getHeight()));
			display.setCurrent(intro);
			intro.run();
		}

		SplashCanvas splash = new SplashCanvas(Assets.loadImage(0));
		display.setCurrent(splash);
		// setCurrent only queues the change: paint the splash once it is shown.
		while (!splash.isShown()) {
			Thread.yield();
		}
		splash.repaint();
		splash.serviceRepaints();

		GameScreen screen = new GameScreen();
		screen.addCommand(exit);
		screen.setCommandListener(this);
		display.setCurrent(screen);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exit) {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		TableProtocol.getInstance().reset();
	}
}
