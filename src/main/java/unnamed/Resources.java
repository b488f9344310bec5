package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's data as the loaders read it. Common: the animation table's size and the dialog
 * portrait. Texts (/bin/text.bin): text styles {colour index, font index}, then the choices, each
 * a UTF text, its marks and its options. Tables (/bin/table.bin, after GameTables' rows): icon
 * sheets, icon sheet in use, sound id, classIds by actor type, the equipment, item and skill tables
 * (rows of a UTF name, a UTF description and shorts), quests and quest boards. Scene (part 3 and 4
 * of a map in /bin/map.bin): map flags, actor records, events.
 */
public final class Resources {

	private static Resources instance;

	public static int animationCount;
	public static Animation[] animations;
	public static SpriteSheet[] sprites;
	public static short portraitAnimation = -1;

	public static short[][] textStyles;
	public static String[] choiceTexts;
	public static short[][] choiceMarks;
	public static String[][] choiceOptions;
	public static int[] choiceResults;

	public static String[] iconSheets;
	public static Image[] iconImages;
	public static short iconIndex;
	public static short bgmId;
	public static short[] classIds;
	/** items[kind][id]: kind 0 equipment, 1 item, 2 skill (StoneTable.rows). */
	public static short[][][] items;
	public static String[][] itemNames;
	public static String[][] itemTexts;

	public static byte flags;
	public static short[] actorData;
	public static int[] actorOffsets;
	public static int actorCount;
	public static int eventCount;
	public static short[] eventLengths;
	public static short[] eventActorCounts;
	public static short[][] eventActors;
	public static short[][][] eventData;

	public static Resources getInstance() {
		if (instance == null)
			instance = new Resources();
		return instance;
	}

	static byte[] readAll(String path) throws IOException {
		InputStream in = Resources.class.getResourceAsStream(path);
		if (in == null)
			throw new IOException(new StringBuffer("no ").append(path).toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops at the first read that returns 0 or less.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	static DataInputStream open(String path) throws IOException {
		InputStream in = Resources.class.getResourceAsStream(path);
		if (in == null)
			throw new IOException(new StringBuffer("no ").append(path).toString());
		return new DataInputStream(in);
	}

	static short[] readShorts(DataInputStream in) throws IOException {
		short[] s = new short[in.readShort()];
		for (int i = 0; i < s.length; i++)
			s[i] = in.readShort();
		return s;
	}

	public void loadCommon() {
		try {
			DataInputStream in = open("/bin/animation.bin");
			portraitAnimation = in.readShort();
			// The sprite names are read and discarded, so sprites is left all null; animations is
			// only sized.
			sprites = new SpriteSheet[in.readShort()];
			for (int i = 0; i < sprites.length; i++)
				in.readUTF();
			animationCount = in.readShort();
			animations = new Animation[animationCount];
			in.close();
		} catch (IOException e) {
			System.out.println(new StringBuffer("loadCommon() ").append(e).toString());
		}
	}

	public void loadTexts() {
		try {
			DataInputStream in = open("/bin/text.bin");
			textStyles = new short[in.readShort()][];
			for (int i = 0; i < textStyles.length; i++)
				textStyles[i] = new short[] { in.readShort(), in.readShort() };
			int n = in.readShort();
			choiceTexts = new String[n];
			choiceMarks = new short[n][];
			choiceOptions = new String[n][];
			// choiceResults is not read from the file and starts all zero.
			choiceResults = new int[n];
			for (int i = 0; i < n; i++) {
				choiceTexts[i] = in.readUTF();
				choiceMarks[i] = readShorts(in);
				choiceOptions[i] = new String[in.readShort()];
				for (int j = 0; j < choiceOptions[i].length; j++)
					choiceOptions[i][j] = in.readUTF();
			}
			in.close();
		} catch (IOException e) {
			System.out.println(new StringBuffer("loadTexts() ").append(e).toString());
		}
	}

	public void loadTables() {
		try {
			DataInputStream in = open("/bin/table.bin");
			// Skips the GameTables rows; this must match GameTables.load.
			for (int rows = in.readShort(); rows > 0; rows--)
				readShorts(in);
			iconSheets = new String[in.readShort()];
			for (int i = 0; i < iconSheets.length; i++)
				iconSheets[i] = in.readUTF();
			iconIndex = in.readShort();
			bgmId = in.readShort();
			classIds = readShorts(in);
			items = new short[3][][];
			itemNames = new String[3][];
			itemTexts = new String[3][];
			// Kinds in order: 0 equipment, 1 item, 2 skill.
			for (int kind = 0; kind < 3; kind++) {
				int rows = in.readShort();
				items[kind] = new short[rows][];
				itemNames[kind] = new String[rows];
				itemTexts[kind] = new String[rows];
				for (int i = 0; i < rows; i++) {
					itemNames[kind][i] = in.readUTF();
					itemTexts[kind][i] = in.readUTF();
					items[kind][i] = readShorts(in);
				}
			}
			// StoneTable shares the skill rows; nothing is copied.
			StoneTable.rows = items[2];
			Quest.all = new Quest[in.readShort()];
			for (int i = 0; i < Quest.all.length; i++)
				Quest.all[i] = new Quest(in);
			QuestList.lists = new QuestList[in.readShort()];
			for (int i = 0; i < QuestList.lists.length; i++)
				QuestList.lists[i] = new QuestList(readShorts(in));
			in.close();
		} catch (IOException e) {
			System.out.println(new StringBuffer("loadTables() ").append(e).toString());
		}
	}

	/**
	 * Part 3 of the map: flags, actor count, data length, the offsets, then every record's shorts;
	 * the per-actor slot and visibility arrays of GameCanvas are made to fit.
	 * Part 4: events, each its length in steps, its actors, and per actor its keyframes.
	 */
	public void loadScene(int mapId) {
		try {
			DataInputStream in = MapData.part(mapId, 3);
			flags = in.readByte();
			actorCount = in.readShort();
			actorOffsets = new int[actorCount];
			// The data length (in shorts) comes before the offsets, which index into actorData.
			actorData = new short[in.readShort()];
			for (int i = 0; i < actorCount; i++)
				actorOffsets[i] = in.readShort();
			for (int i = 0; i < actorData.length; i++)
				actorData[i] = in.readShort();
			// Sized for this map; the previous map's slot and mask data is dropped.
			GameCanvas.actor_slots = new short[actorCount];
			GameCanvas.actor_masks = new long[actorCount];
			in = MapData.part(mapId, 4);
			eventCount = in.readShort();
			eventLengths = new short[eventCount];
			eventActorCounts = new short[eventCount];
			eventActors = new short[eventCount][];
			eventData = new short[eventCount][][];
			for (int e = 0; e < eventCount; e++) {
				eventLengths[e] = in.readShort();
				eventActors[e] = readShorts(in);
				eventActorCounts[e] = (short) eventActors[e].length;
				eventData[e] = new short[eventActors[e].length][];
				for (int j = 0; j < eventData[e].length; j++)
					eventData[e][j] = readShorts(in);
			}
		} catch (IOException e) {
			// A failure part way leaves some of these fields from the new map and some from the
			// old.
			System.out.println(new StringBuffer("loadScene() ").append(e).toString());
		}
	}
}
