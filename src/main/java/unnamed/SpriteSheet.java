package unnamed;

import javax.microedition.lcdui.Image;

/** A sheet image of animation frames; released sheets are loaded again by reload(). */
public final class SpriteSheet {

	public final String name;
	public Image image;

	public SpriteSheet(String name) {
		this.name = name;
		reload();
	}

	public void reload() {
		// Loads only when released or never loaded, so repeated calls cost nothing.
		if (image == null)
			image = DrawHelper.loadImage(name);
	}

	public void release() {
		image = null;
	}
}
