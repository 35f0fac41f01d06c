/*
 * Checks that TableState.onChatMessage keeps the seat and text and makes the table's canvas paint
 * within five seconds.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;

import base.GameCanvas2;

public class TableStateTest {

	@Test
	public void chatLineRepaintsTheTableScreen() throws Exception {
		Emulator.start();
		final Object painted = new Object();
		GameCanvas2 screen = new GameCanvas2() {
			public void paint(Graphics g) {
				synchronized (painted) {
					painted.notify();
				}
			}
		};
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(screen);
		TableState table = TableState.getInstance();
		table.canvas = screen;
		Thread.sleep(300);
		long start = System.currentTimeMillis();
		// Holding the lock across onChatMessage lets paint notify only after wait releases it, so
		// the signal cannot be lost.
		synchronized (painted) {
			table.onChatMessage(3, "hello");
			painted.wait(5000);
		}
		// wait does not report a timeout, so the elapsed time is what tells a repaint from the
		// limit.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(3, table.chatSeat);
		assertEquals("hello", table.chatText);
	}
}
