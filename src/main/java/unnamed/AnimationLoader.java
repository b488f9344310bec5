package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads animations from /bin/animation.bin: the portrait animation, the sheet names, the
 * animations (sheet, frame width and height, actions as {first cell, frames, ticks, loop}), and per
 * map the ids of the animations it uses.
 */
public final class AnimationLoader {

	/** Reads the file up to the per-map lists, returning the sheet names and every animation. */
	private static Object[] read(DataInputStream in) throws IOException {
		// The portrait animation's id is skipped.
		in.readShort();
		String[] names = new String[in.readShort()];
		for (int i = 0; i < names.length; i++)
			names[i] = in.readUTF();
		Animation[] all = new Animation[in.readShort()];
		for (int id = 0; id < all.length; id++) {
			Animation a = new Animation();
			a.sheet = in.readShort();
			a.width = in.readShort();
			a.height = in.readShort();
			a.actions = new short[in.readShort()][];
			for (int i = 0; i < a.actions.length; i++)
				a.actions[i] = Resources.readShorts(in);
			all[id] = a;
		}
		return new Object[] { names, all };
	}

	/**
	 * The whole file is parsed before any slot is filled, so a read error fills nothing. An
	 * animation already loaded is kept.
	 */
	public static void load(String path, int[] ids, Animation[] animations, SpriteSheet[] sprites) {
		try {
			DataInputStream in = Resources.open(path);
			Object[] file = read(in);
			in.close();
			String[] names = (String[]) file[0];
			Animation[] all = (Animation[]) file[1];
			for (int i = 0; i < ids.length; i++) {
				Animation a = all[ids[i]];
				if (animations[ids[i]] == null)
					animations[ids[i]] = a;
				// One sheet per index, shared by every animation that draws from it.
				if (sprites[a.sheet] == null)
					sprites[a.sheet] = new SpriteSheet(names[a.sheet]);
			}
		} catch (IOException e) {
			System.out.println(new StringBuffer("AnimationLoader.load() ").append(e).toString());
		}
	}

	public static int[] loadIdsFor(int mapId) {
		try {
			DataInputStream in = Resources.open("/bin/animation.bin");
			read(in);
			// Skips the map count, then the lists of every map before mapId.
			in.readShort();
			for (int i = 0; i < mapId; i++)
				Resources.readShorts(in);
			short[] ids = Resources.readShorts(in);
			in.close();
			int[] out = new int[ids.length];
			for (int i = 0; i < ids.length; i++)
				out[i] = ids[i];
			return out;
		} catch (IOException e) {
			System.out.println(new StringBuffer("loadIdsFor() ").append(e).toString());
			// An empty list on error, so nothing is loaded or released for that map.
			return new int[0];
		}
	}

	/** The ids the map used that the map being loaded (GameCanvas.b_map_id) does not use. */
	public static int[] releaseIdsFor(int mapId) {
		int[] old = loadIdsFor(mapId);
		int[] next = loadIdsFor(GameCanvas.b_map_id);
		int n = 0;
		for (int i = 0; i < old.length; i++)
			if (!contains(next, old[i]))
				old[n++] = old[i];
		int[] out = new int[n];
		System.arraycopy(old, 0, out, 0, n);
		return out;
	}

	/** Releases the animations, then every sheet that no loaded animation still uses. */
	public static void unload(int[] ids, Animation[] animations, SpriteSheet[] sprites) {
		for (int i = 0; i < ids.length; i++) {
			if (animations[ids[i]] != null) {
				animations[ids[i]].release();
				animations[ids[i]] = null;
			}
		}
		// A sheet stays while any loaded animation still uses it, even one belonging to another
		// map.
		for (int s = 0; s < sprites.length; s++) {
			boolean used = false;
			for (int i = 0; i < animations.length; i++)
				used |= animations[i] != null && animations[i].sheet == s;
			if (!used && sprites[s] != null) {
				sprites[s].release();
				sprites[s] = null;
			}
		}
	}

	public static void reloadSheets(SpriteSheet[] sprites) {
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i] != null)
				sprites[i].reload();
	}

	private static boolean contains(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == id)
				return true;
		return false;
	}
}
