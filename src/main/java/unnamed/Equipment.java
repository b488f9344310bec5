package unnamed;

/**
 * An equipment, item or skill, made from its table row (kept as values, which the game changes:
 * [4] is the level). Equipment rows: {slot kind (0 weapon, 1 armour, 4 accessory), icon, price,
 * level needed, level, max level, max HP, max MP, attack, defence, crit %, gem bonus per level}.
 * Item rows: {use (0 HP potion, 1 MP potion, 2 gem, 3 other), icon, price, amount restored}.
 * Skill rows: see StoneTable.
 */
public final class Equipment {

	/** Success rates by the level an upgrade would reach. */
	public static final int[] SUCCESS_RATES = { 100, 100, 90, 85, 80, 75, 65, 60, 50, 40, 30 };
	/**
	 * Each object gets a new key; the string of that key is what hero.equipped maps.
	 */
	private static short nextKey;

	/** 0 equipment, 1 item, 2 skill. */
	public short type;
	public short key;
	public int quantity = 1;
	public short[] values;
	private int id;

	public static Equipment create(short kind, int id) {
		Equipment e = new Equipment();
		e.type = kind;
		e.id = id;
		e.key = nextKey++;
		short[] row = Resources.items[kind][id];
		e.values = new short[row.length];
		// A copy, so upgrades change this object and never the table.
		System.arraycopy(row, 0, e.values, 0, row.length);
		return e;
	}

	/** Keys read back from a save must not be given out again. */
	public static void keyInUse(int key) {
		// Keeps new keys above every key loaded.
		if (key >= nextKey)
			nextKey = (short) (key + 1);
	}

	public String getName() {
		return Resources.itemNames[type][id];
	}

	public String getDescription() {
		return Resources.itemTexts[type][id];
	}

	public int getIconId() {
		return values[1];
	}

	public int getPrice() {
		return type == 2 ? 0 : values[2];
	}

	public int getQuantity() {
		return quantity;
	}

	public short getKind() {
		return values[0];
	}

	public int getId() {
		return id;
	}

	public short getLevel() {
		return values[4];
	}

	public short[] getStats() {
		return getLevelStats(getLevel());
	}

	/** The stat bonuses, by stat index, of this equipment at the given level. */
	public short[] getLevelStats(short level) {
		short[] s = new short[7];
		if (type != 0)
			return s;
		s[1] = values[6];
		s[3] = values[7];
		s[4] = values[8];
		s[5] = values[9];
		s[6] = values[10];
		// The level bonus goes to attack for weapons, defence for armour and crit for accessories.
		// Level 3 with a bonus of 2 adds 4.
		s[4 + getSlot()] += (level - 1) * values[11];
		return s;
	}

	public void enhance() {
		values[4]++;
	}

	/** Gems needed to reach the level. */
	public int getCost(int level) {
		return level - 1;
	}

	public int getSuccessRate(int level) {
		// Levels past 10 use the last rate, 30.
		return SUCCESS_RATES[Math.min(level, SUCCESS_RATES.length - 1)];
	}

	/** The gem kind of this gear: 0 weapon, 1 armour, 2 accessory. */
	public int getSlot() {
		// Accessories are stored as kind 4 but use gem slot 2.
		return values[0] == 4 ? 2 : values[0];
	}

	public boolean isSlotFull() {
		return getFreeSlots() < 0;
	}

	/** Levels left below the maximum (equipment [5], skills [6]); negative once at the maximum. */
	public int getFreeSlots() {
		// With max 5, level 4 gives 0 and level 5 gives -1, at which point isSlotFull is true.
		return values[type == 2 ? 6 : 5] - values[4] - 1;
	}
}
