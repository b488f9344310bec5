package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One map of /bin/map.bin. The file: variable types (read by ScriptEngine.init), the map count, then
 * per map five parts, each led by its length in bytes: 0 tiles, 1 scripts, 2 dialogs, 3 actors, 4
 * events. Part 0: columns, rows, sky colour, then a byte per tile (0 air, 1 ground, 2 foreground).
 */
public final class MapData {

	public static final int TILE = 24;
	/** The whole file, read once and kept until the map's animations are released. */
	public static byte[] cache;
	private static MapData instance;

	public int mapId = -1;
	public int width;
	public int height;
	public int cols;
	public int rows;
	public int sky;
	public byte[] tiles;

	public static MapData getInstance() {
		if (instance == null)
			instance = new MapData();
		return instance;
	}

	/** The stream at the start of the given part of a map. */
	static DataInputStream part(int mapId, int part) throws IOException {
		if (cache == null)
			cache = Resources.readAll("/bin/map.bin");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache));
		// Skips the variable type bytes, then the map count.
		for (int vars = in.readShort(); vars > 0; vars--)
			in.readByte();
		in.readShort();
		// Each part is an int length and then its bytes; map 2, part 3 skips 13 parts.
		for (int skip = mapId * 5 + part; skip > 0; skip--)
			in.skip(in.readInt());
		// Consumes this part's own length, leaving the stream at its data.
		in.readInt();
		return in;
	}

	public void load(int id, String path) {
		try {
			// path is used only when nothing is cached yet; part always reads the cache.
			if (cache == null)
				cache = Resources.readAll(path);
			DataInputStream in = part(id, 0);
			cols = in.readShort();
			rows = in.readShort();
			sky = in.readInt();
			tiles = new byte[cols * rows];
			in.readFully(tiles);
			width = cols * TILE;
			height = rows * TILE;
			mapId = id;
		} catch (IOException e) {
			System.out.println(new StringBuffer("MapData.load() ").append(e).toString());
		}
	}

	public int tileAt(int x, int y) {
		// Positions off the map, or with no tiles loaded, read as air.
		if (tiles == null || x < 0 || y < 0 || x >= width || y >= height)
			return 0;
		return tiles[(y / TILE) * cols + x / TILE];
	}

	/** Ground and the map's side edges stop a walking actor. */
	public boolean isSolid(int x, int y) {
		// Only the left and right edges are solid; above and below the map is air.
		if (x < 0 || x >= width)
			return true;
		return tileAt(x, y) == 1;
	}

	/** flag true also drops the cached file. */
	public void release(boolean flag) {
		tiles = null;
		mapId = -1;
		if (flag)
			cache = null;
	}
}
