package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the map under the camera. The view's tiles are drawn into a buffer only when the camera
 * moves or the map is dirty, and the buffer is copied every frame.
 */
public final class GameMap {

	public static boolean dirty;
	public static MapData layout;
	private static Image buffer;
	/**
	 * -1 stands for "nothing drawn yet"; init and the constructor also set dirty, so the first
	 * paint always draws.
	 */
	private int drawnX = -1;
	private int drawnY = -1;

	public static void init() {
		buffer = Image.createImage(360, 360);
		dirty = true;
	}

	public GameMap(MapData data) {
		layout = data;
		dirty = true;
	}

	/**
	 * Redraws only when forced, dirty, or the camera moved. The sky fill comes first so tiles that
	 * scrolled out of view leave nothing behind.
	 */
	public void scrollTo(int x, int y, boolean force) {
		if (!force && !dirty && x == drawnX && y == drawnY)
			return;
		Graphics g = buffer.getGraphics();
		g.setColor(layout.sky);
		g.fillRect(0, 0, 360, 360);
		drawTiles(g, x, y, 1, 0x7A5230);
		drawnX = x;
		drawnY = y;
		dirty = false;
	}

	private static void drawTiles(Graphics g, int x, int y, int kind, int color) {
		int t = MapData.TILE;
		g.setColor(color);
		// Starts at the tile boundary at or before the camera. For example, y 50 with 24-pixel
		// tiles starts at 48, so the top tile is drawn at -2.
		for (int ty = y / t * t; ty < y + 360; ty += t)
			for (int tx = x / t * t; tx < x + 360; tx += t)
				if (layout.tileAt(tx, ty) == kind)
					g.fillRect(tx - x, ty - y, t, t);
	}

	public void paint(Graphics g, int x, int y) {
		scrollTo(x, y, false);
		g.setClip(0, 0, 360, 360);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void refresh() {
		dirty = true;
	}

	/** A small map strip at the top right with the camera's target on it. */
	public void paintMarker(int targetX, int targetY, Graphics g) {
		g.setClip(0, 0, 360, 360);
		int w = 80;
		// Keeps the map's aspect ratio: a 2400x480 map gives an 80x16 strip.
		int h = w * layout.height / layout.width;
		g.setColor(0x303030);
		g.fillRect(274, 4, w, h);
		g.setColor(0xFF4040);
		// Scales the target by w / width; x 1200 on a 2400-wide map lands 40 pixels in. The -1
		// centres the 3x3 dot.
		g.fillRect(274 + targetX * w / layout.width - 1, 4 + targetY * h / layout.height - 1, 3, 3);
	}

	/** Foreground tiles, drawn over the actors. */
	public void paintForeground(Graphics g) {
		g.setClip(0, 0, 360, 360);
		drawTiles(g, Camera.offsetX, Camera.offsetY, 2, 0x2E7D32);
	}

	/** The whole map, small, over the view. */
	public void paintOverlay(Graphics g) {
		g.setClip(0, 0, 360, 360);
		// Cells small enough that both sides fit in 340 pixels, and at least 1. For example, 100
		// columns and 20 rows give 3.
		int s = Math.max(1, Math.min(340 / layout.cols, 340 / layout.rows));
		for (int r = 0; r < layout.rows; r++)
			for (int c = 0; c < layout.cols; c++) {
				g.setColor(layout.tiles[r * layout.cols + c] == 1 ? 0x7A5230 : 0x101830);
				g.fillRect(10 + c * s, 10 + r * s, s, s);
			}
	}

	/** With Debug on, the actor's box in its debug colour. */
	public void drawActorOverlay(Actor actor) {
		if (!Debug.enabled)
			return;
		Graphics g = GameCanvas.g_offsetGraphics;
		short[] b = actor.getBox(Actor.tempBox);
		g.setColor(actor.debugColor);
		g.drawRect(b[0] - Camera.offsetX, b[1] - Camera.offsetY, b[2] - b[0], b[3] - b[1]);
	}

	/** Part 1 of the map: the start of each script, then all scripts' code. */
	public static void loadScripts(int mapId) {
		try {
			// On an IOException the assignments not yet made keep the previous map's scripts.
			DataInputStream in = MapData.part(mapId, 1);
			ScriptEngine.scriptData = Resources.readShorts(in);
			ScriptEngine.scriptCode = Resources.readShorts(in);
		} catch (IOException e) {
			System.out.println(new StringBuffer("loadScripts() ").append(e).toString());
		}
	}
}
