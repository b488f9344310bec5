/*
 * Entry point: keeps itself and the game canvas in static fields, creating the canvas on the first
 * startApp and showing it on each later call.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The start: creates the one GameCanvas and shows it.
 */
public class CMIDlet extends MIDlet {

	public static CMIDlet instance;
	public static GameCanvas canvas;

	public CMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// The null check keeps a single canvas, so a restart after pauseApp shows the same canvas
		// and its state.
		if (canvas == null)
			canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
