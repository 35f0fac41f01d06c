package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;

import com.magmic.poker.PlayerState;

import app.ui.GameScreen;
import app.ui.LogoRevealCanvas;
import app.ui.SplashCanvas;
import server.StandInServer;
import ui.TableState;

public class PokerMIDletTest {

	private final List<Class<?>> shown = new ArrayList<Class<?>>();

	/**
	 * Polls the record every 100 ms until the class shows up, then returns whatever screen is
	 * current.
	 */
	private Displayable await(Class<?> screen) throws InterruptedException {
		while (true) {
			synchronized (shown) {
				if (shown.contains(screen)) {
					return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				}
				shown.wait(100);
			}
		}
	}

	@Test(timeout = 60000)
	public void showsTheIntroAndSplashThenLogsInSitsAndBets() throws Exception {
		StandInServer server = StandInServer.start(0);
		String jad = new String(Files.readAllBytes(Paths.get("poker.jad")), "UTF-8");
		File properties = new File("target/test-poker.jad");
		FileOutputStream out = new FileOutputStream(properties);
		out.write(jad.replace("127.0.0.1:8080", "127.0.0.1:" + server.port()).getBytes("UTF-8"));
		out.close();
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", properties.getPath(), PokerMIDlet.class.getName() });
		DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
			synchronized (shown) {
				Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				// A class is recorded only when it differs from the last one, so repeated repaints
				// of one screen count once and the first three entries give the order.
				if (current != null && (shown.isEmpty() || shown.get(shown.size() - 1) != current.getClass())) {
					shown.add(current.getClass());
					shown.notifyAll();
				}
			}
		});

		Canvas screen = (Canvas) await(GameScreen.class);
		assertEquals(LogoRevealCanvas.class, shown.get(0));
		assertEquals(SplashCanvas.class, shown.get(1));
		assertEquals(GameScreen.class, shown.get(2));

		DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
		int fire = screen.getKeyCode(Canvas.FIRE);
		// Key 2 tapped once types "a" as the name, FIRE moves to the password, key 3 types "d" and
		// FIRE logs in.
		for (int key : new int[] { Canvas.KEY_NUM2, fire, Canvas.KEY_NUM3, fire }) {
			keys.keyPressed(key);
			keys.keyReleased(key);
		}
		PlayerState player = PlayerState.getInstance();
		while (!player.actionPending) {
			Thread.sleep(50);
		}
		assertEquals("a", player.names[0]);
		keys.keyPressed(fire);
		// The FIRE press releases the game thread's bet; the loop then waits for TableState to
		// record the action result 0.
		while (TableState.getInstance().actionResult != 0) {
			Thread.sleep(50);
		}
		assertTrue(player.chips[0] > 0);
	}
}
