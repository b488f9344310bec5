package unnamed;

/**
 * A character to talk to: fire while the hero touches it runs its script (record field 5), unless
 * a script is already running.
 */
public final class NpcActor extends Actor {

	public void update() {
		// A negative param means no script.
		if (param >= 0 && GameCanvas.b_scene == 4 && ScriptEngine.currentActor == null && InputState.pressed(16384)
				&& touches(GameCanvas.hero)) {
			// Cleared so the fire press is not seen again this frame.
			InputState.clear();
			ScriptEngine.start(this, param);
		}
	}
}
