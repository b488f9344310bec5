package unnamed;

/** The one shared state object of the game. */
public final class SharedState {

	private static SharedState instance;

	public static SharedState getInstance() {
		// Made on first use; the class never resets it.
		if (instance == null)
			instance = new SharedState();
		return instance;
	}
}
