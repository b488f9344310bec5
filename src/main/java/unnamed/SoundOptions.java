package unnamed;

/** The two rows of the sound choice scene. */
public final class SoundOptions {

	/**
	 * One label per row, in the order the rows are drawn.
	 */
	public static final String[] labels = { "开启", "关闭" };
}
