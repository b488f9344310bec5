package unnamed;

import javax.microedition.lcdui.Image;

/** Loads at start the item icon sheets that the tables name, which every menu draws from. */
public final class Preloader {

	public Preloader() {
		Resources.iconImages = new Image[Resources.iconSheets.length];
		// iconImages keeps the order of iconSheets, so the same index names a sheet and its image.
		for (int i = 0; i < Resources.iconSheets.length; i++)
			Resources.iconImages[i] = DrawHelper.loadImage(Resources.iconSheets[i]);
	}
}
