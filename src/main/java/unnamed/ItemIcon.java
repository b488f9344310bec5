/*
 * Picks a SIZE-square cell from a sheet by id and draws it centred; setId changes the cell, and
 * after release paint draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One icon of an icon sheet of square cells, drawn centred at x, y. */
public final class ItemIcon {

	public static final int SIZE = 24;
	private Image sheet;
	public int x;
	public int y;
	private int id;

	public ItemIcon(Image sheet, int x, int y, int id) {
		this.sheet = sheet;
		this.x = x;
		this.y = y;
		this.id = id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void paint(Graphics g) {
		if (sheet == null || id < 0)
			return;
		int cols = Math.max(1, sheet.getWidth() / SIZE);
		// Skips ids past the sheet's last row: on a 48-pixel-wide sheet there are 2 columns, so id
		// 5 needs rows down to 2*24+24 = 72 pixels.
		if (id / cols * SIZE + SIZE > sheet.getHeight())
			return;
		g.drawRegion(sheet, id % cols * SIZE, id / cols * SIZE, SIZE, SIZE, 0, x, y, Graphics.VCENTER | Graphics.HCENTER);
	}

	public void release() {
		sheet = null;
	}
}
