package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and maths helpers. Boxes are corner boxes {x1, y1, x2, y2}; angles are whole degrees,
 * 0 pointing right and 90 down, as the screen's y grows downward.
 */
public final class DrawHelper {

	static Random rand = new Random();
	private static final Hashtable fills = new Hashtable();

	/** Loads /img/<name>.png; null when it is missing. */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(new StringBuffer("/img/").append(name).append(".png").toString());
		} catch (Exception e) {
			System.out.println(new StringBuffer("loadImage(): no image ").append(name).toString());
			return null;
		}
	}

	/** Draws s with a one-pixel outline in bgColor; bgColor -1 draws no outline. */
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int bgColor) {
		if (s == null)
			return;
		// Only a negative bgColor skips the outline; 0 draws it in black.
		if (bgColor >= 0) {
			g.setColor(bgColor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x, y + 1, anchor);
			g.drawString(s, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** One line of text centred in the box x, y, w, h. */
	public static void drawTextInBox(Graphics g, String s, int x, int y, int w, int h, int color, int outline) {
		drawText(g, s, x + w / 2, y + (h - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, color, outline);
	}

	/** Lines one below the other on the off-screen buffer. */
	public static void drawLines(String[] lines, int x, int y, int color, int bgColor, int anchor) {
		if (lines == null)
			return;
		Graphics g = GameCanvas.g_offsetGraphics;
		for (int i = 0; i < lines.length; i++)
			drawText(g, lines[i], x, y + i * Fonts.lineHeight, anchor, color, bgColor);
	}

	/** Splits s into lines no wider than width; '\n' also breaks a line. */
	public static String[] wrapText(String s, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// "\n\n" gives an empty line.
			if (ch == '\n') {
				lines.addElement(s.substring(start, i));
				start = i + 1;
				w = 0;
				continue;
			}
			w += font.charWidth(ch);
			// The character that overflows starts the next line. A character wider than width on
			// its own produces an empty line before it.
			if (w > width) {
				lines.addElement(s.substring(start, i));
				start = i;
				w = font.charWidth(ch);
			}
		}
		// A trailing '\n' adds no empty line, and an empty s gives no lines.
		if (start < s.length())
			lines.addElement(s.substring(start));
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/**
	 * A message box in the middle of the game view, with optional soft key labels under it. A
	 * bgColor of 0 gives the usual dark translucent box.
	 */
	public static void drawMessage(Graphics g, String text, String left, String right, int color, int bgColor) {
		g.setClip(0, 0, 360, 360);
		g.setFont(Fonts.first);
		String[] lines = wrapText(text, Fonts.first, 280);
		int h = lines.length * Fonts.lineHeight + 24;
		int y = 180 - h / 2;
		// The fill is bgColor's RGB at alpha 0xC0, about three quarters opaque.
		fillAlphaRect(g, 30, y, 300, h, 0xC0000000 | bgColor);
		g.setColor(color);
		g.drawRect(30, y, 299, h - 1);
		for (int i = 0; i < lines.length; i++)
			drawText(g, lines[i], 180, y + 12 + i * Fonts.lineHeight, Graphics.TOP | Graphics.HCENTER, color, -1);
		drawText(g, left, 34, y + h + 2, Graphics.TOP | Graphics.LEFT, color, -1);
		drawText(g, right, 326, y + h + 2, Graphics.TOP | Graphics.RIGHT, color, -1);
	}

	/**
	 * Fills with an ARGB colour, so the alpha byte shows what lies under it. The few fills a screen
	 * uses every frame are kept as images.
	 */
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0)
			return;
		String key = new StringBuffer().append(w).append('x').append(h).append('#').append(argb).toString();
		Image fill = (Image) fills.get(key);
		if (fill == null) {
			int[] rgb = new int[w * h];
			for (int i = 0; i < rgb.length; i++)
				rgb[i] = argb;
			fill = Image.createRGBImage(rgb, w, h, true);
			// At 16 entries the whole cache is dropped rather than a single one.
			if (fills.size() >= 16)
				fills.clear();
			fills.put(key, fill);
		}
		g.drawImage(fill, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws digits from a strip image holding 0..9, each digitWidth wide. The anchor places the
	 * whole number as it would a string.
	 */
	public static void drawDigits(Graphics g, Image strip, String digits, int x, int y, int anchor, int digitWidth) {
		if (strip == null)
			return;
		int h = strip.getHeight();
		int w = digits.length() * digitWidth;
		// Three 8 px digits anchored RIGHT at x 100 start at 76.
		if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= w / 2;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= h;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= h / 2;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(i) - '0';
			// Non-digits such as '-' draw nothing but still take their width.
			if (d >= 0 && d <= 9)
				g.drawRegion(strip, d * digitWidth, 0, digitWidth, h, 0, x + i * digitWidth, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int anchor, int digitWidth) {
		drawDigits(g, strip, String.valueOf(value), x, y, anchor, digitWidth);
	}

	public static boolean contains(int x, int y, short[] box) {
		return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
	}

	public static boolean intersects(short[] a, short[] b) {
		// Edges are inclusive, so boxes that only touch count as intersecting.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/** A whole number from a to b, both included. */
	public static int random(int a, int b) {
		// Needs b >= a; otherwise nextInt gets a bound of 0 or less and throws.
		return a + rand.nextInt(b - a + 1);
	}

	/** The direction of (dx, dy) in degrees; CLDC 1.1 has no atan2, so the best of 360 is taken. */
	public static int angleTo(int dx, int dy) {
		int best = 0;
		double bestDot = -Double.MAX_VALUE;
		for (int a = 0; a < 360; a++) {
			double r = Math.toRadians(a);
			// The largest dot product picks the nearest whole degree. Only a strictly larger dot
			// replaces it, so (0, 0) returns 0.
			double dot = dx * Math.cos(r) + dy * Math.sin(r);
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	public static int cosScale(int v, int angle) {
		// Truncates toward zero.
		return (int) (v * Math.cos(Math.toRadians(angle)));
	}

	public static int sinScale(int v, int angle) {
		return (int) (v * Math.sin(Math.toRadians(angle)));
	}

	public static int distance(int dx, int dy) {
		// Doubles keep dx * dx from overflowing an int.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}
}
