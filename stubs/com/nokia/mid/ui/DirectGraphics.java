/*
 * Stand-in for the phone vendor's com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * The game only keeps one bound to the frame's Graphics and calls none of its members.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Unlike Nokia's DirectGraphics interface, this has no drawing methods.
 */
public class DirectGraphics {

	final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}
}
