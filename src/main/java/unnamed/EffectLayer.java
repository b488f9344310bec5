package unnamed;

import javax.microedition.lcdui.Graphics;

/** Floating texts that combat spawns, such as damage numbers, rising over about a second. */
public final class EffectLayer {

	private static final int MAX = 8;
	private static final int TICKS = 16;
	private static final int[][] effects = new int[MAX][];
	private static final String[] texts = new String[MAX];

	/** At world position x, y; the oldest gives way when all are in use. */
	public static void add(int x, int y, String text, int color) {
		int slot = 0;
		for (int i = 0; i < MAX; i++) {
			if (effects[i] == null) {
				slot = i;
				break;
			}
			// Takes the first free slot. When all are in use, it takes the one with the fewest
			// ticks left.
			if (effects[i][3] < effects[slot][3])
				slot = i;
		}
		effects[slot] = new int[] { x, y, color, TICKS };
		texts[slot] = text;
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, 360, 360);
		g.setFont(Fonts.second);
		for (int i = 0; i < MAX; i++) {
			int[] e = effects[i];
			if (e == null)
				continue;
			// Rises 2 px per frame, 32 px over 16 frames. Ticks are counted here, so texts age
			// only while painted.
			DrawHelper.drawText(g, texts[i], e[0] - Camera.offsetX, e[1] - Camera.offsetY - (TICKS - e[3]) * 2,
					Graphics.BOTTOM | Graphics.HCENTER, e[2], 0);
			if (--e[3] <= 0)
				effects[i] = null;
		}
	}
}
