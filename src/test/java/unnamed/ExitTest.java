/*
 * Picks title menu entry 5, confirms it, and checks that key -6 in scene 8 ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import game.CMIDlet;

public class ExitTest {

	@Test
	public void yesEndsTheMidlet() throws Exception {
		Game.boot();
		Game.run(() -> GameCanvas.menu_index = 5);
		Game.key(-5);
		Game.scene(8);
		Game.run(() -> {
			CMIDlet.canvas.keyPressed(-6);
			CMIDlet.canvas.keyReleased(-6);
		});
		// The test reads MIDlet's private destroyed flag, polling up to 200 times 20 ms.
		java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		for (int i = 0; i < 200 && !destroyed.getBoolean(CMIDlet.instance); i++)
			Thread.sleep(20);
		assertTrue("the MIDlet is destroyed", destroyed.getBoolean(CMIDlet.instance));
	}
}
