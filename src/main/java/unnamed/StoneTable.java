package unnamed;

/**
 * The skill table: per skill {MP cost, icon, the skill it becomes at its maximum level, power %,
 * starting level, reach in pixels, maximum level}.
 */
public final class StoneTable {

	/**
	 * Each row holds its seven values in the order listed above.
	 */
	public static short[][] rows;
}
