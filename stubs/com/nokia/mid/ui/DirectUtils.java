/*
 * Stand-in for the phone vendor's com.nokia.mid.ui.DirectUtils, which no registry serves.
 * It holds only the member the game calls: a DirectGraphics bound to a Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
