package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The two touch panels beside the game view (screen x 0..140 and 500..640), drawn on the real
 * screen after the view, with the areas of GameCanvas.keyAreas lit while their key is down. They
 * are drawn again only when the lit keys change, or after reset().
 */
public final class ScreenOverlay {

	/** The key codes GameCanvas.pressTouchKey sends for each of keyAreas. */
	private static final int[] CODES = { 35, 42, 53, 55, 57, 1, 2, 3, 4, 6, 7 };
	/**
	 * LABELS[i] names CODES[i] and keyAreas[i]; all three lists keep the same order.
	 */
	private static final String[] LABELS = { "#", "*", "攻击", "血", "魔", "上", "下", "左", "右", "确定", "返回" };
	private static int[] masks;
	private static int lit;

	public ScreenOverlay() {
		masks = new int[CODES.length];
		for (int i = 0; i < CODES.length; i++)
			masks[i] = InputState.toKeyMask(CODES[i]);
		reset();
	}

	/** The panels are drawn in full on the next frame. */
	public static void reset() {
		// -1 differs from every key state but one with all bits set, so the next paint draws in
		// full.
		lit = -1;
	}

	public static void paint(Graphics g) {
		int keys = InputState.keyState;
		if (keys == lit)
			return;
		lit = keys;
		g.setFont(Fonts.third);
		// Runs for panel 0 and then 500, so both panels are cleared before any key is drawn.
		for (int panel = 0; panel <= 500; panel += 500) {
			g.setClip(panel, 0, 140, 360);
			g.setColor(0x202020);
			g.fillRect(panel, 0, 140, 360);
		}
		for (int i = 0; i < CODES.length; i++) {
			short[] a = GameCanvas.keyAreas[i];
			g.setClip(a[0] < 140 ? 0 : 500, 0, 140, 360);
			// Cut at the screen bottom: a[1] 300 and a[3] 100 give h 60.
			int h = Math.min(a[3], 360 - a[1]);
			g.setColor((keys & masks[i]) != 0 ? 0xE0A020 : 0x505860);
			g.fillRoundRect(a[0] + 1, a[1] + 1, a[2] - 2, h - 2, 8, 8);
			g.setColor(0xFFFFFF);
			g.drawString(LABELS[i], a[0] + a[2] / 2, a[1] + h / 2 - g.getFont().getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
		}
	}
}
