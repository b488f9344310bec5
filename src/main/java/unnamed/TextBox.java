package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-line text in a box: '&' starts a new line and long lines wrap to the box width.
 */
public final class TextBox {

	/** Draws from line firstLine on, as many lines as fit in h; anchor HCENTER centres each line. */
	public static void drawText(Graphics g, String s, int firstLine, int x, int y, int w, int h, int anchor,
			int color, int bg) {
		if (s == null)
			return;
		String[] lines = DrawHelper.wrapText(s.replace('&', '\n'), g.getFont(), w);
		int lh = g.getFont().getHeight();
		// Centred lines are anchored at the middle of the box.
		int lx = (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : x;
		int a = Graphics.TOP | ((anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT);
		// Only whole lines are drawn: with line height 20 and h 50, two lines.
		for (int i = firstLine; i < lines.length && (i - firstLine + 1) * lh <= h; i++)
			DrawHelper.drawText(g, lines[i], lx, y + (i - firstLine) * lh, a, color, bg);
	}
}
