package unnamed;

/**
 * A quest board: the ids of its quests, padded to at least three entries because the board's
 * three rows read their quest before checking the count.
 */
public final class QuestList {

	public static QuestList[] lists = new QuestList[0];

	public short[] questIds;
	public int count;

	QuestList(short[] ids) {
		count = ids.length;
		// One id gives {id, 0, 0}: the padding points at quest 0, and count keeps the real number.
		questIds = new short[Math.max(3, ids.length)];
		System.arraycopy(ids, 0, questIds, 0, ids.length);
	}

	/** The quests accepted and not yet handed in: status 1 or 99. */
	public static int[] getIds() {
		int n = 0;
		int[] ids = new int[Quest.all.length];
		for (int i = 0; i < Quest.all.length; i++)
			if (Quest.all[i].status == 1 || Quest.all[i].status == 99)
				ids[n++] = i;
		int[] out = new int[n];
		System.arraycopy(ids, 0, out, 0, n);
		return out;
	}
}
