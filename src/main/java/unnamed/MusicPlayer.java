package unnamed;

import javax.microedition.media.Player;

/** Background music, played only while sound is enabled. */
public final class MusicPlayer {

	private static Player player;

	/** loops -1 repeats for ever. */
	public static void play(int id, int loops) {
		// With sound off nothing starts, and the current player is left as it is.
		if (SoundPlayer.enabled)
			player = SoundPlayer.start(player, id, loops);
	}

	public static void start(int id) {
		play(id, -1);
	}

	public static void stop() {
		if (player != null)
			player.close();
		player = null;
	}
}
