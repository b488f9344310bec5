package unnamed;

/**
 * The lists the character menu and the shop walk. Menus: 0 the equipped weapon, armour and
 * accessory; 1..3 the owned weapons, armours, accessories not worn (row 0 is "back"); 4..7 the
 * bag's tabs (4 usable items, 5 gems, 6 gear not worn, 7 other items); 8 and 9 the shop's
 * equipment and items; 10 the skills. cursor is the row on screen, scrollOffset the first entry
 * shown.
 */
public final class Assets {

	public static final Assets instance = new Assets();
	/**
	 * Rows shown on screen, indexed by menu id.
	 */
	private static final int[] ROWS = { 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 2 };

	public int cursor;
	public int scrollOffset;
	private int menu;
	private Equipment[] list = new Equipment[0];

	public void setMenu(int id, boolean reset) {
		menu = id;
		if (reset) {
			cursor = 0;
			scrollOffset = 0;
		}
		refreshList();
	}

	/** Up and down move the cursor, then scroll; true when the selected entry changed. */
	public boolean isChanged() {
		int before = getMenuIndex();
		if (InputState.pressed(1)) {
			if (cursor > 0)
				cursor--;
			else if (scrollOffset > 0)
				scrollOffset--;
		} else if (InputState.pressed(2)) {
			// Down moves the cursor within the visible entries, then scrolls while entries remain
			// below.
			if (cursor < Math.min(getRowCount(), list.length) - 1)
				cursor++;
			else if (scrollOffset + getRowCount() < list.length)
				scrollOffset++;
		}
		return getMenuIndex() != before;
	}

	public Equipment currentItem() {
		return itemAt(getMenuIndex());
	}

	public Equipment itemAt(int i) {
		return i >= 0 && i < list.length ? list[i] : null;
	}

	public int getItemCount() {
		return list.length;
	}

	public int getRowCount() {
		return ROWS[menu];
	}

	public int getMenuIndex() {
		return cursor + scrollOffset;
	}

	/** Moves the cursor to a row on screen, when an entry stands there. */
	public void selectItem(int row) {
		if (row >= 0 && row < getRowCount() && scrollOffset + row < list.length)
			cursor = row;
	}

	/** Builds the list again from the hero (or the tables, for the shop). */
	public void refreshList() {
		Hero hero = GameCanvas.hero;
		// 64 extra places for shop rows and the back row.
		Equipment[] found = new Equipment[hero.items.length + 64];
		int n = 0;
		if (menu == 0) {
			Equipment[] worn = new Equipment[3];
			for (int i = 0; i < 3; i++)
				worn[i] = (Equipment) hero.equipped.get(String.valueOf(hero.stats[Hero.SLOT_STATS[i]]));
			list = worn;
			return;
		}
		if (menu == 8 || menu == 9) {
			short[][] rows = Resources.items[menu - 8];
			for (int id = 0; id < rows.length; id++)
				if (rows[id][2] > 0)
					found[n++] = Equipment.create((short) (menu - 8), id);
		} else {
			if (menu <= 3)
				n++;
			for (int i = 0; i < hero.items.length; i++)
				if (hero.items[i] != null && listed(hero, hero.items[i]))
					found[n++] = hero.items[i];
		}
		list = new Equipment[n];
		System.arraycopy(found, 0, list, 0, n);
		// Keeps the selection on the last entry. For example, 7 entries, 3 rows and index 8 give
		// scrollOffset 4 and cursor 2.
		if (getMenuIndex() >= n) {
			scrollOffset = Math.max(0, n - getRowCount());
			cursor = Math.max(0, n - 1 - scrollOffset);
		}
	}

	private boolean listed(Hero hero, Equipment e) {
		// "Worn" means the very object stored under this key is the one equipped.
		boolean worn = hero.equipped.get(String.valueOf(e.key)) == e;
		switch (menu) {
		case 1:
		case 2:
		case 3:
			return e.type == 0 && !worn && e.getSlot() == menu - 1;
		case 4:
			return e.type == 1 && e.values[0] <= 1;
		case 5:
			return e.type == 1 && e.values[0] == 2;
		case 6:
			return e.type == 0 && !worn;
		case 7:
			return e.type == 1 && e.values[0] == 3;
		default:
			// Menu 10 lists skills; menus 0, 8 and 9 never reach here.
			return e.type == 2;
		}
	}

	/** The shop's lists are made again from the tables. */
	public void reloadItems() {
		refreshList();
	}
}
