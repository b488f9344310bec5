package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Sound effects, played only while sound is enabled: /snd/<id>.wav. */
public final class SoundPlayer {

	public static boolean enabled;
	private static Player player;
	private static int playing = -1;

	/** Plays sound id once; a sound already playing is not started again. */
	public static void play(int id) {
		if (!enabled)
			return;
		// The same id is not restarted while it plays; another id cuts it off.
		if (id == playing && player != null && player.getState() == Player.STARTED)
			return;
		player = start(player, id, 1);
		playing = id;
	}

	static Player start(Player old, int id, int loops) {
		if (old != null)
			old.close();
		try {
			Player p = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(new StringBuffer("/snd/").append(id).append(".wav").toString()),
					"audio/x-wav");
			p.setLoopCount(loops);
			p.start();
			return p;
		} catch (Exception e) {
			System.out.println(new StringBuffer("sound ").append(id).append(": ").append(e).toString());
			return null;
		}
	}
}
