package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The start of a new game, at the head of /bin/table.bin: row 0 the hero's stats, row 1 the
 * starting pack as {kind, id} pairs ([1][3] and [1][5] are the two skills), row 2 the gold.
 */
public final class GameTables {

	public static short[][] values;

	public static void load() {
		try {
			DataInputStream in = Resources.open("/bin/table.bin");
			// The first short is the row count, and each row is a count-prefixed list of shorts.
			// Resources.loadTables skips these same rows.
			values = new short[in.readShort()][];
			for (int i = 0; i < values.length; i++)
				values[i] = Resources.readShorts(in);
			in.close();
		} catch (IOException e) {
			System.out.println(new StringBuffer("GameTables.load() ").append(e).toString());
		}
	}
}
