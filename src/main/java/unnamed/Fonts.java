/*
 * Builds the fonts once when the class loads and takes the text metrics from the plain medium
 * font, so layouts using lineHeight or charWidth follow how the device draws that one font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The game's fonts and text style colours. Style colour index 0 is white (GameCanvas.getStyleColor),
 * the others read colors.
 */
public final class Fonts {

	public static final Font first = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font second = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font third = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font title = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font defaultFont = Font.getDefaultFont();
	public static final int lineHeight = first.getHeight();
	/**
	 * Measured on a single full-width CJK glyph, which gives a per-character width for Chinese
	 * text.
	 */
	public static final int charWidth = first.charWidth('\u56fd');
	public static final int[] colors = { 16777215, 16776960, 65280, 16711680, 65535 };
	public static final int[] sizes = { 20, 20, 16 };
	public static final String[] softkeys = { "确定", "返回" };
}
