package unnamed;

/**
 * The view: offsetX/offsetY is its top-left in the world, and it keeps the target at its centre,
 * inside the map, shaking while UiManager.shakeTimer runs. viewBox is the view as a corner box.
 */
public final class Camera {

	public static int offsetX;
	public static int offsetY;
	public static int targetX;
	public static int targetY;
	public static Actor target;
	public static boolean locked;
	public static short[] viewBox = new short[4];

	public static void moveTo(int x, int y) {
		targetX = x;
		targetY = y;
		update(false);
	}

	/** ease moves a quarter of the way each frame; otherwise the camera snaps to the target. */
	public static void update(boolean ease) {
		if (!locked && GameMap.layout != null) {
			// 180 is half of the 360 view. A map smaller than the view pins the camera at 0.
			int x = clamp(targetX - 180, GameMap.layout.width - 360);
			int y = clamp(targetY - 180, GameMap.layout.height - 360);
			offsetX = ease ? approach(offsetX, x) : x;
			offsetY = ease ? approach(offsetY, y) : y;
			if (UiManager.shakeTimer > 0)
				offsetY += UiManager.shakeTimer % 2 == 0 ? 3 : -3;
		}
		viewBox[0] = (short) offsetX;
		viewBox[1] = (short) offsetY;
		// The edges are inclusive: 360 pixels are 0..359.
		viewBox[2] = (short) (offsetX + 359);
		viewBox[3] = (short) (offsetY + 359);
	}

	private static int clamp(int v, int max) {
		return Math.max(0, Math.min(v, Math.max(0, max)));
	}

	private static int approach(int from, int to) {
		int d = (to - from) / 4;
		if (d == 0)
			d = to > from ? 1 : to < from ? -1 : 0;
		return from + d;
	}
}
