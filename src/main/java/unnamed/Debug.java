package unnamed;

/** Development checks and logs; off in the game. */
public final class Debug {

	public static boolean enabled = false;
	public static boolean traceKeys = false;
	public static int activeActors;

	public static void log(String s) {
		if (enabled)
			System.out.println(s);
	}

	/** Asserts only while enabled. */
	public static void check(boolean ok, String message) {
		// With enabled false, a failed check is ignored and play goes on.
		if (enabled && !ok)
			throw new IllegalStateException(message);
	}

	public static void actorActivated() {
		activeActors++;
		log(new StringBuffer(" ++ _active_actors_count ").append(activeActors).toString());
	}
}
