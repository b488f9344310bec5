package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Boxes behind dialogs and menus, and the screen effects over the world. A box opens from its
 * centre over `speed` frames; ready is true once every box is open, and text waits for it.
 * Mode 0 is an event (bars top and bottom, no hero input, enemies still); 3 is normal play.
 */
public final class UiManager {

	private static final int MAX_BOXES = 8;
	/** Each box: x, y, w, h, style, colour, speed, frames opened. */
	private static int[][] boxes = new int[MAX_BOXES][];
	public static boolean ready;
	public static int mainBox = -1;
	public static int secondBox = -1;
	public static int popupBox = -1;
	public static int boxColor = 0xC0102850;
	public static int flashTimer;
	public static int shakeTimer;
	public static boolean slowMotion;
	public static long frameTime;
	private static int mode = 3;

	/** Returns the box's handle, or -1 when all are taken. */
	public static int createBox(int x, int y, int w, int h, int style, int color, int speed) {
		for (int i = 0; i < MAX_BOXES; i++) {
			if (boxes[i] == null) {
				// speed is at least 1, so the division in paintBoxes never meets 0.
				boxes[i] = new int[] { x, y, w, h, style, color, Math.max(1, speed), 0 };
				// Text waits from now, not from the next update.
				ready = false;
				return i;
			}
		}
		// Callers must handle -1; closeBox ignores it.
		return -1;
	}

	public static void closeBox(int handle) {
		if (handle >= 0 && handle < MAX_BOXES)
			boxes[handle] = null;
	}

	/** Once a frame: boxes open a step and the effect timers run down. */
	public static void update() {
		boolean open = true;
		for (int i = 0; i < MAX_BOXES; i++) {
			int[] b = boxes[i];
			if (b != null && b[7] < b[6]) {
				b[7]++;
				open = false;
			}
		}
		// True only when every box has reached its speed; closing a box updates it only on the
		// next frame.
		ready = open;
		if (flashTimer > 0)
			flashTimer--;
		if (shakeTimer > 0)
			shakeTimer--;
	}

	public static void paintBoxes(Graphics g) {
		g.setClip(0, 0, 360, 360);
		for (int i = 0; i < MAX_BOXES; i++) {
			int[] b = boxes[i];
			if (b == null)
				continue;
			// Opened share of the size, centred: w 200, speed 4, frame 1 gives 50 wide at x + 75.
			int w = b[2] * b[7] / b[6];
			int h = b[3] * b[7] / b[6];
			int x = b[0] + (b[2] - w) / 2;
			int y = b[1] + (b[3] - h) / 2;
			DrawHelper.fillAlphaRect(g, x, y, w, h, b[5]);
			if (b[4] != 1 && w > 2 && h > 2) {
				g.setColor(0xE0C080);
				g.drawRect(x, y, w - 1, h - 1);
				g.drawRect(x + 2, y + 2, w - 5, h - 5);
			}
		}
	}

	/** Over the map and under the actors: the flash of a skill. */
	public static void paintBackground(Graphics g) {
		if (flashTimer > 0)
			DrawHelper.fillAlphaRect(g, 0, 0, 360, 360, 0x60FFFFFF);
	}

	/** Over everything in the world: the event bars. */
	public static void paintTop(Graphics g) {
		if (mode == 0)
			GameCanvas.drawFrame(g, 30);
	}

	/** The title's hint line. */
	public static void paintHint(Graphics g) {
		DrawHelper.drawText(g, "上下键选择  5键确定", 180, 356, Graphics.BOTTOM | Graphics.HCENTER, 16764672, 0);
	}

	public static void setMode(int m) {
		mode = m;
		// Only mode 0 blocks the hero's input.
		Hero.inputBlocked = m == 0;
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static void reset() {
		clear();
		mode = 3;
		flashTimer = 0;
		shakeTimer = 0;
		slowMotion = false;
	}

	public static void clear() {
		for (int i = 0; i < MAX_BOXES; i++)
			boxes[i] = null;
		// No boxes, so nothing to wait for.
		ready = true;
	}
}
