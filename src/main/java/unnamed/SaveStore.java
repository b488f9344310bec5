/*
 * Serialises the game into two record stores and back. create picks the writer by the store's name
 * and stores one record; load reads a record and hands it to the matching reader. For the hero
 * store, load also tags the new savedHero with the raw bytes. Each writer puts a count before each
 * list, and its reader consumes them in the same order, so the two sides must change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Saves in RMS. "CL_GAME_TL" holds the map id and the hero: position, stats, gold, and its items
 * {kind, id, key, quantity, level (0 for items)}; the equipped gear is found again by the keys in
 * its stats.
 * "CL_GAME_RL" holds the script variables, every quest's status and GameCanvas.actorStorage.
 */
public final class SaveStore {

	public static final String HERO = "CL_GAME_TL";
	public static final String WORLD = "CL_GAME_RL";
	/** The hero read by the last load of HERO; restoreData is its record. */
	public static Hero savedHero = new Hero();
	/** The two skills a new hero starts with. */
	public static Equipment[] startEquipment = new Equipment[2];

	/**
	 * Only the hero store is checked; listRecordStores gives null when the MIDlet has no stores at
	 * all.
	 */
	public static boolean hasSave() {
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
			if (HERO.equals(stores[i]))
				return true;
		return false;
	}

	/** Writes the store's record id (a new store gets it as its first record). */
	public static void create(String name, int id) {
		try {
			byte[] data = HERO.equals(name) ? writeHero() : writeWorld();
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// Example: an empty store has 0 records, so id 1 is added and becomes record 1; the
			// next save sees 1 >= 1 and overwrites it.
			if (rs.getNumRecords() >= id)
				rs.setRecord(id, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println(new StringBuffer("SaveStore.create(").append(name).append(") ").append(e).toString());
		}
	}

	/** Reads the store's record id; false when there is no such store or record. */
	public static boolean load(String name, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getRecord(id);
			rs.closeRecordStore();
			// getRecord yields null for a record that holds no bytes. A missing store throws
			// instead and is caught below.
			if (data == null)
				return false;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (HERO.equals(name)) {
				readHero(in);
				// This must follow readHero, which replaces savedHero; Hero.copyFrom ignores a
				// saved hero whose restoreData is null.
				savedHero.restoreData = data;
			} else {
				readWorld(in);
			}
			return true;
		} catch (Exception e) {
			System.out.println(new StringBuffer("SaveStore.load(").append(name).append(") ").append(e).toString());
			return false;
		}
	}

	private static byte[] writeHero() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Hero h = GameCanvas.hero;
		out.writeShort(GameCanvas.b_map_id);
		out.writeInt(h.posX);
		out.writeInt(h.posY);
		for (int i = 0; i < h.stats.length; i++)
			out.writeShort(h.stats[i]);
		out.writeInt(h.gold);
		int n = 0;
		for (int i = 0; i < h.items.length; i++)
			if (h.items[i] != null)
				n++;
		// The count goes first because readHero needs it before the entries.
		out.writeShort(n);
		for (int i = 0; i < h.items.length; i++) {
			Equipment e = h.items[i];
			if (e != null) {
				out.writeShort(e.type);
				out.writeShort(e.getId());
				out.writeShort(e.key);
				out.writeShort(e.quantity);
				// The level is kept only when values has more than four shorts, and readHero
				// restores it under the same test.
				out.writeShort(e.values.length > 4 ? e.values[4] : 0);
			}
		}
		return bytes.toByteArray();
	}

	private static void readHero(DataInputStream in) throws IOException {
		// A fresh Hero is filled and assigned to savedHero only at the end, so a read that throws
		// leaves the previous savedHero in place.
		Hero h = new Hero();
		GameCanvas.b_map_id = in.readShort();
		h.posX = in.readInt();
		h.posY = in.readInt();
		for (int i = 0; i < h.stats.length; i++)
			h.stats[i] = in.readShort();
		h.gold = in.readInt();
		h.level = h.stats[19];
		int n = in.readShort();
		for (int i = 0; i < n; i++) {
			Equipment e = Equipment.create(in.readShort(), in.readShort());
			e.key = in.readShort();
			e.quantity = in.readShort();
			short level = in.readShort();
			if (e.values.length > 4)
				e.values[4] = level;
			Equipment.keyInUse(e.key);
			// Entries are stored from index 0 in order, so a bag saved with gaps comes back packed
			// at the front.
			h.items[i] = e;
			// The saved stats already include the gear bonuses from applyStats, so the worn gear
			// is only put back in the table and its bonuses are not added twice.
			if (e.type == 0 && h.stats[Hero.SLOT_STATS[e.getSlot()]] == e.key)
				h.equipped.put(String.valueOf(e.key), e);
		}
		savedHero = h;
	}

	private static byte[] writeWorld() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(ScriptEngine.varValues.length);
		for (int i = 0; i < ScriptEngine.varValues.length; i++)
			out.writeInt(ScriptEngine.varValues[i]);
		out.writeShort(Quest.all.length);
		for (int i = 0; i < Quest.all.length; i++)
			out.writeShort(Quest.all[i].status);
		// Hashtable order is not fixed, but readWorld rebuilds the table by key, so order does not
		// matter.
		out.writeShort(GameCanvas.actorStorage.size());
		for (Enumeration keys = GameCanvas.actorStorage.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			short[] args = (short[]) GameCanvas.actorStorage.get(key);
			out.writeUTF(key);
			out.writeShort(args.length);
			for (int i = 0; i < args.length; i++)
				out.writeShort(args[i]);
		}
		return bytes.toByteArray();
	}

	private static void readWorld(DataInputStream in) throws IOException {
		int n = in.readShort();
		// The values go by index into the existing arrays, so the saved counts must not exceed
		// their current lengths.
		for (int i = 0; i < n; i++)
			ScriptEngine.varValues[i] = in.readInt();
		n = in.readShort();
		for (int i = 0; i < n; i++)
			Quest.all[i].status = in.readShort();
		// The table is built apart and swapped in whole, which drops any entries not in the save.
		Hashtable storage = new Hashtable();
		for (n = in.readShort(); n > 0; n--) {
			String key = in.readUTF();
			storage.put(key, Resources.readShorts(in));
		}
		GameCanvas.actorStorage = storage;
	}
}
