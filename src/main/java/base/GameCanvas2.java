/*
 * A GameCanvas with key-event suppression off, so key callbacks still arrive.
 */
package base;

import javax.microedition.lcdui.game.GameCanvas;

public class GameCanvas2 extends GameCanvas {

	public GameCanvas2() {
		super(false);
	}
}
