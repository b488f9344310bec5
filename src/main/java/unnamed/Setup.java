package unnamed;

/** First set-up at start: a clean key state and UI state before anything is loaded. */
public final class Setup {

	public static void init() {
		InputState.clear();
		// Leaves mode 3, no boxes and no screen effects.
		UiManager.reset();
	}
}
