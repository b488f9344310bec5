package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays one action of an animation, drawn with its bottom centre at x, y. direction -1 mirrors
 * it. State 4 is an action that has ended: a non-looping action after its last frame.
 */
public final class AnimationPlayer {

	public static final int ENDED = 4;
	public Animation animation;
	public int x;
	public int y;
	public int direction = 1;
	private int action;
	private int frame;
	private int tick;
	private boolean ended;

	public AnimationPlayer(Animation animation, int x, int y, int action) {
		this.animation = animation;
		this.x = x;
		this.y = y;
		setAction(action, true);
	}

	public void setAction(int a, boolean restart) {
		if (animation == null || animation.actions == null)
			return;
		// An action out of range falls back to 0.
		if (a < 0 || a >= animation.actions.length)
			a = 0;
		// Setting the same action without restart keeps the frame and tick, so calling it every
		// frame does not freeze the animation.
		if (a != action || restart) {
			action = a;
			frame = 0;
			tick = 0;
			ended = false;
		}
	}

	public void nextFrame() {
		if (animation == null || animation.actions == null || ended)
			return;
		short[] act = animation.actions[action];
		// act[2] is ticks per frame; 0 or 1 advances on every call.
		if (++tick < act[2])
			return;
		tick = 0;
		if (++frame >= act[1]) {
			if (act[3] != 0) {
				frame = 0;
			} else {
				// A non-looping action holds its last frame and stays ended until setAction resets
				// it.
				frame = act[1] - 1;
				ended = true;
			}
		}
	}

	public boolean isAtState(int state) {
		return state == ENDED && ended;
	}

	public void paint(Graphics g) {
		draw(g, null);
	}

	/** offset is subtracted from x, y (the camera's top-left for actors); null draws at x, y. */
	public void draw(Graphics g, int[] offset) {
		if (animation == null || animation.actions == null)
			return;
		SpriteSheet sheet = Resources.sprites[animation.sheet];
		if (sheet == null || sheet.image == null)
			return;
		int w = animation.width;
		int h = animation.height;
		// Cells run left to right, then top to bottom. On a 96-wide sheet with w 24, cell 5 sits
		// at (24, h).
		int cols = Math.max(1, sheet.image.getWidth() / w);
		int cell = animation.actions[action][0] + frame;
		int sx = cell % cols * w;
		int sy = cell / cols * h;
		// A cell beyond the sheet's bottom draws cell 0 instead.
		if (sy + h > sheet.image.getHeight())
			sx = sy = 0;
		int dx = offset == null ? x : x - offset[0];
		int dy = offset == null ? y : y - offset[1];
		g.setClip(0, 0, 360, 360);
		g.drawRegion(sheet.image, sx, sy, w, h, direction < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, dx, dy,
				Graphics.BOTTOM | Graphics.HCENTER);
	}

	public void release() {
		animation = null;
	}
}
