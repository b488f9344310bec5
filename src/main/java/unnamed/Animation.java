package unnamed;

/**
 * One animation of /bin/animation.bin: its sheet, its frame size, and per action the first cell,
 * the frame count, the frames' length in ticks and whether it loops.
 */
public final class Animation {

	public short sheet;
	public short width;
	public short height;
	public short[][] actions;

	/**
	 * Players still holding this animation stop drawing and advancing once actions is null.
	 */
	public void release() {
		actions = null;
	}
}
