/*
 * Checks the on-screen touch panel: a press at the centre of each GameCanvas.keyAreas rectangle
 * must set exactly its bit in InputState.keyState and the release must clear it, and painting the
 * overlay must light only the held key's area.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.CMIDlet;

public class TouchPanelTest {

	/** GameCanvas.keyAreas in order: #, *, fire, HP, MP, up, down, left, right, left soft, right soft. */
	private static final int[] MASKS = { 64, 32, 16384, 1024, 2048, 1, 2, 4, 8, 4096, 8192 };

	@BeforeClass
	public static void boot() {
		Game.boot();
	}

	/**
	 * Picks a point inside area i: half its width capped at 140, kept left of x 140 for areas
	 * starting there, and half its height capped at the 360 px bottom. An area at x 100 and width
	 * 200 gives 100 + 70 = 170, clamped to 139.
	 */
	private static int[] centre(int i) {
		short[] a = GameCanvas.keyAreas[i];
		int x = a[0] + Math.min(a[2], 140) / 2;
		return new int[] { a[0] < 140 ? Math.min(x, 139) : x, a[1] + Math.min(a[3], 360 - a[1]) / 2 };
	}

	@Test
	public void eachPanelAreaPressesItsKey() {
		for (int i = 0; i < MASKS.length; i++) {
			int[] p = centre(i);
			int[] held = new int[2];
			Game.run(() -> {
				CMIDlet.canvas.pointerPressed(p[0], p[1]);
				held[0] = InputState.keyState;
				CMIDlet.canvas.pointerReleased(p[0], p[1]);
				held[1] = InputState.keyState;
			});
			assertEquals("area " + i, MASKS[i], held[0]);
			assertEquals("released", 0, held[1]);
		}
	}

	@Test
	public void overlayLightsTheHeldKey() {
		int[] rgb = new int[2];
		Game.run(() -> {
			Image screen = Image.createImage(640, 360);
			int[] fire = { GameCanvas.keyAreas[2][0] + 8, GameCanvas.keyAreas[2][1] + 8 };
			int[] up = { GameCanvas.keyAreas[5][0] + 8, GameCanvas.keyAreas[5][1] + 8 };
			InputState.keyState = 16384;
			ScreenOverlay.reset();
			ScreenOverlay.paint(screen.getGraphics());
			InputState.clear();
			screen.getRGB(rgb, 0, 1, fire[0], fire[1], 1, 1);
			screen.getRGB(rgb, 1, 1, up[0], up[1], 1, 1);
		});
		// Fire's bit 16384 was held during the paint, so the pixel 8 px inside its area has the
		// lit colour while up's has the idle one.
		assertEquals("fire is lit", 0xE0A020, rgb[0] & 0xFFFFFF);
		assertEquals("up is not", 0x505860, rgb[1] & 0xFFFFFF);
	}
}
