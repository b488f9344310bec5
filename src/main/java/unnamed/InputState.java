package unnamed;

/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 16 shop, 1024 HP potion, 2048 MP potion,
 * 4096 left soft, 8192 right soft, 16384 fire, and the hero's two skill bits. keyState holds the
 * keys down now; poll() turns it into this frame's view once a frame, so a key pressed and released
 * between two frames still counts as pressed on the next one.
 */
public final class InputState {

	public static int keyState;
	private static int latched;
	private static int held;
	private static int down;

	/**
	 * Negative game key codes, digit keys and codes 1 to 7 map to the same masks; unknown codes
	 * map to 0.
	 */
	public static int toKeyMask(int keyCode) {
		switch (keyCode) {
		case -1:
		case '2':
		case 1:
			return 1;
		case -2:
		case '8':
		case 2:
			return 2;
		case -3:
		case '4':
		case 3:
			return 4;
		case -4:
		case '6':
		case 4:
			return 8;
		case -5:
		case '5':
		case 5:
			return 16384;
		case -6:
		case 6:
			return 4096;
		case -7:
		case 7:
			return 8192;
		case '0':
			return 16;
		case '7':
			return 1024;
		case '9':
			return 2048;
		case '*':
			return Hero.SKILL_KEYS[0];
		case '#':
			return Hero.SKILL_KEYS[1];
		default:
			return 0;
		}
	}

	/** Records the keys down after a key event; a press is kept until the next poll. */
	public static synchronized void setKeys(int state) {
		// ORed in, so a key pressed and released before the next poll is still seen.
		latched |= state;
	}

	/** Once a frame: the keys that went down since the last frame become this frame's presses. */
	public static synchronized void poll() {
		int now = keyState | latched;
		// Keys not held last frame. For example, held 4 and now 5 give down 1.
		down = now & ~held;
		// held takes keyState only, so a latched tap is pressed for one frame but never held.
		held = keyState;
		latched = 0;
	}

	public static boolean pressed(int mask) {
		return (down & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	public static boolean anyKey() {
		return (down | held) != 0;
	}

	public static boolean anyKeyPressed() {
		return down != 0;
	}

	public static synchronized void clear() {
		keyState = 0;
		latched = 0;
		held = 0;
		down = 0;
	}
}
