package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The layout of ShopScreen's layers, from /bin/ui.bin: the image names, then per layer its cells,
 * each {x, y, w, h, style, image, hidden} in screen coordinates and a caption. originX/originY
 * turn screen coordinates into the game view's. Styles: 0 a place for text or an icon only,
 * 1 a panel, 2 an image, 3 a highlight. A cell is drawn at its drawn position (cellX/cellY), which
 * starts at its home position, or -1 for hidden cells, which are shown only where the screen sets
 * them for one draw.
 */
public final class UiHelper {

	/**
	 * Left panel width: a cell at screen x 200 is drawn at view x 60.
	 */
	public static final int originX = 140;
	public static final int originY = 0;
	public static short[][][] listCells;
	public static int selectedRow = -1;
	/** The scroll of the selected row's text when it is wider than its cell; 0 on any key. */
	public static int focusIndex;
	private static String[][] captions;
	/**
	 * Drawn positions, where -1 hides the cell. getCellX/getCellY return home positions instead.
	 */
	private static short[][] cellX;
	private static short[][] cellY;
	private static Image[] images;

	static {
		try {
			DataInputStream in = Resources.open("/bin/ui.bin");
			images = new Image[in.readShort()];
			for (int i = 0; i < images.length; i++)
				images[i] = DrawHelper.loadImage(in.readUTF());
			int layers = in.readShort();
			listCells = new short[layers][][];
			captions = new String[layers][];
			cellX = new short[layers][];
			cellY = new short[layers][];
			for (int l = 0; l < layers; l++) {
				int n = in.readShort();
				listCells[l] = new short[n][];
				captions[l] = new String[n];
				cellX[l] = new short[n];
				cellY[l] = new short[n];
				for (int c = 0; c < n; c++) {
					listCells[l][c] = Resources.readShorts(in);
					captions[l][c] = in.readUTF();
					// Column 6 non-zero: the cell is hidden until a screen sets a position.
					boolean hidden = listCells[l][c][6] != 0;
					cellX[l][c] = hidden ? -1 : listCells[l][c][0];
					cellY[l][c] = hidden ? -1 : listCells[l][c][1];
				}
			}
			in.close();
		} catch (IOException e) {
			System.out.println(new StringBuffer("UiHelper ").append(e).toString());
			// On a read failure, there are 16 empty layers.
			listCells = new short[16][0][];
		}
	}

	/** {x, y, w, h} of the cell in screen coordinates. */
	public static short[] getCellRect(int layer, int cell) {
		// The stored array, not a copy: writing into it changes the layout.
		return listCells[layer][cell];
	}

	public static short getCellX(int layer, int cell) {
		return listCells[layer][cell][0];
	}

	public static short getCellY(int layer, int cell) {
		return listCells[layer][cell][1];
	}

	public static void setCellX(int layer, int cell, short x) {
		cellX[layer][cell] = x;
	}

	public static void setCellY(int layer, int cell, short y) {
		cellY[layer][cell] = y;
	}

	public static int measureWidth(int layer, int cell) {
		return listCells[layer][cell][2];
	}

	public static void selectRow(int row) {
		selectedRow = row;
		// A new selection starts its text unscrolled.
		focusIndex = 0;
	}

	public static void drawCell(Graphics g, int layer, int cell) {
		if (cellX[layer][cell] == -1)
			return;
		short[] c = listCells[layer][cell];
		int x = cellX[layer][cell] - originX;
		int y = cellY[layer][cell] - originY;
		// 360 by 360 is the game view; every draw here ends with this clip again.
		g.setClip(0, 0, 360, 360);
		switch (c[4]) {
		case 1:
			DrawHelper.fillAlphaRect(g, x, y, c[2], c[3], 0xD0182838);
			g.setColor(0x6080A0);
			g.drawRect(x, y, c[2] - 1, c[3] - 1);
			break;
		case 2:
			if (images[c[5]] != null) {
				// Images larger than the cell are cut to it.
				g.setClip(x, y, c[2], c[3]);
				g.drawImage(images[c[5]], x, y, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 360, 360);
			}
			break;
		case 3:
			DrawHelper.fillAlphaRect(g, x, y, c[2], c[3], 0x80FFC000);
			break;
		default:
			break;
		}
		if (captions[layer][cell].length() > 0) {
			g.setFont(Fonts.third);
			// The caption is centred across and down the cell.
			DrawHelper.drawText(g, captions[layer][cell], x + c[2] / 2, y + (c[3] - Fonts.third.getHeight()) / 2,
					Graphics.TOP | Graphics.HCENTER, 0xE0E0E0, -1);
		}
	}

	public static void drawCursor(Graphics g, int layer, int cell, short[] offset) {
		short[] c = listCells[layer][cell];
		int x = c[0] - originX + (offset == null ? 0 : offset[0]);
		int y = c[1] - originY + (offset == null ? 0 : offset[1]);
		g.setClip(0, 0, 360, 360);
		g.setColor(0xFFD000);
		// Two rings, 1 and 2 px outside the cell.
		g.drawRect(x - 1, y - 1, c[2] + 1, c[3] + 1);
		g.drawRect(x - 2, y - 2, c[2] + 3, c[3] + 3);
	}

	/**
	 * Text in a cell. A cell of two lines or more wraps the text ('&' breaks a line); a one-line
	 * cell clips it. An anchor with HCENTER centres it. row is the entry the text belongs to: the
	 * selected row is drawn in white.
	 */
	public static void drawText(Graphics g, String text, int layer, int cell, int anchor, int color, int bg,
			int row) {
		short[] c = listCells[layer][cell];
		Rect r = new Rect(c[0] - originX, c[1] - originY, c[2], c[3]);
		g.setFont(Fonts.third);
		// Cells two font heights or taller wrap; a 1.5-line cell takes the one-line path.
		if (c[3] >= 2 * Fonts.third.getHeight()) {
			g.setClip(r.x, r.y, r.width, r.height);
			TextBox.drawText(g, text, 0, r.x, r.y, r.width, r.height, anchor, row == selectedRow ? 0xFFFFFF : color,
					bg);
			g.setClip(0, 0, 360, 360);
		} else {
			drawLine(g, text, r, (anchor & Graphics.HCENTER) != 0, color, bg, row);
		}
	}

	public static void drawTextInRect(Graphics g, String text, Rect r, int color, int bg, int row) {
		g.setFont(Fonts.third);
		drawLine(g, text, r, false, color, bg, row);
	}

	/** One line, clipped to r; the selected row's text scrolls through when it is too wide. */
	private static void drawLine(Graphics g, String text, Rect r, boolean center, int color, int bg, int row) {
		if (text == null)
			return;
		int w = g.getFont().stringWidth(text);
		// Text wider than the cell is left-aligned even when centring is asked.
		boolean mid = center && w <= r.width;
		int x = mid ? r.x + r.width / 2 : r.x;
		if (row == selectedRow && w > r.width) {
			// Slides left a pixel per draw and starts over after w + 20: a 100 px text repeats
			// every 120 draws.
			x -= focusIndex % (w + 20);
			focusIndex++;
		}
		g.setClip(r.x, r.y, r.width, r.height);
		DrawHelper.drawText(g, text, x, r.y + (r.height - g.getFont().getHeight()) / 2,
				Graphics.TOP | (mid ? Graphics.HCENTER : Graphics.LEFT), row == selectedRow ? 0xFFFFFF : color, bg);
		g.setClip(0, 0, 360, 360);
	}
}
