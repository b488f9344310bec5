package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Runs the map's scripts in scene 16: commands run one after another until one hands over to a
 * scene (which returns to 16 when done) or waits for actors' moves and actions in scene 4, and END
 * returns to scene 4. A script runs for its actor (currentActor) until it ends. A script
 * is a run of shorts in scriptCode; scriptData[i] is where script i starts. Jump targets are
 * positions in scriptCode. Commands and their operands:
 * 0 END; 1 DIALOG type actor side head text; 2 CHOICE id; 3 IFCHOICE id value target;
 * 4 SET var value; 5 IFVAR var value target; 6 JUMP target; 7 BOARD group; 8 QUEST id status;
 * 9 IFQUEST id status target; 10 PAN x y speed; 11 EVENT event actor; 12 MOVE actor dx speed;
 * 13 ACTION actor action frames; 14 WARP map x y dir script (-1: the script ends there);
 * 15 SHOP; 16 TIMER tenths of a second, so that 90 s fits a short (0 or less stops it); 17 SAVE.
 */
public final class ScriptEngine {

	/**
	 * These numbers are the opcodes in scriptCode; any other number acts as END.
	 */
	public static final int END = 0, DIALOG = 1, CHOICE = 2, IFCHOICE = 3, SET = 4, IFVAR = 5, JUMP = 6,
			BOARD = 7, QUEST = 8, IFQUEST = 9, PAN = 10, EVENT = 11, MOVE = 12, ACTION = 13, WARP = 14,
			SHOP = 15, TIMER = 16, SAVE = 17;

	/** True while the engine runs commands in scene 16; leaving the scene clears it. */
	public static boolean running;
	public static Actor currentActor;
	public static int[] varValues;
	public static byte[] varTypes;
	public static String[] dialogTexts;
	public static short[][] dialogMarks;
	public static short[] scriptCode;
	public static short[] scriptData;
	public static int moveCount;
	public static int actionCount;
	private static int pc;
	/**
	 * A script queued by WARP for the hero. update() starts it, and finish() leaves it alone, so
	 * it outlasts load().
	 */
	private static int pendingScript = -1;

	/** The variables and their types, from the head of /bin/map.bin (0 kept, 2 zeroed per map). */
	public static void init() {
		try {
			DataInputStream in = Resources.open("/bin/map.bin");
			// A count short, then one type byte per variable; a read failure leaves no variables.
			varTypes = new byte[in.readShort()];
			in.readFully(varTypes);
			in.close();
		} catch (IOException e) {
			System.out.println(new StringBuffer("ScriptEngine.init() ").append(e).toString());
			varTypes = new byte[0];
		}
		varValues = new int[varTypes.length];
	}

	/** Part 2 of the map: its dialog texts with their marks. A script of the last map is over. */
	public static void load(int mapId) {
		finish();
		try {
			DataInputStream in = MapData.part(mapId, 2);
			int n = in.readShort();
			dialogTexts = new String[n];
			dialogMarks = new short[n][];
			for (int i = 0; i < n; i++) {
				dialogTexts[i] = in.readUTF();
				dialogMarks[i] = Resources.readShorts(in);
			}
		} catch (IOException e) {
			System.out.println(new StringBuffer("ScriptEngine.load() ").append(e).toString());
		}
	}

	/** Runs script id for the actor; enemies stand still until it ends. */
	public static void start(Actor actor, int id) {
		currentActor = actor;
		// The script's first command; id must index scriptData.
		pc = scriptData[id];
		EnemyActor.frozen = true;
		GameCanvas.setScene(16);
	}

	public static boolean stepMoves() {
		return moveCount > 0;
	}

	public static boolean stepActions() {
		return actionCount > 0;
	}

	public static Actor findSpeaker(int actorId) {
		// A negative slot means the actor is not on this map, and null is returned.
		if (actorId < 0 || actorId >= Resources.actorCount || GameCanvas.actor_slots[actorId] < 0)
			return null;
		return GameCanvas.actors[GameCanvas.actor_slots[actorId]];
	}

	public static void update() {
		// The queued script takes over before any command runs.
		if (pendingScript >= 0) {
			start(GameCanvas.hero, pendingScript);
			pendingScript = -1;
		}
		running = true;
		// Commands that keep scene 16 run on in the same call. A script must reach one that leaves
		// it, or this loop never returns.
		while (GameCanvas.b_scene == 16)
			step();
	}

	private static int next() {
		return scriptCode[pc++];
	}

	private static void step() {
		int op = next();
		switch (op) {
		case DIALOG:
			GameCanvas.d_type = (short) next();
			GameCanvas.d_actor_id = (short) next();
			GameCanvas.d_side = (short) next();
			GameCanvas.d_head_action = (short) next();
			GameCanvas.d_text_id = (short) next();
			GameCanvas.setScene(15);
			break;
		case CHOICE:
			GameCanvas.choice_id = (byte) next();
			GameCanvas.setScene(18);
			break;
		case IFCHOICE: {
			int id = next();
			// Arguments are read left to right: the value operand is read here, the target in
			// branch().
			branch(Resources.choiceResults[id] == next());
			break;
		}
		case SET: {
			int v = next();
			varValues[v] = next();
			break;
		}
		case IFVAR: {
			int v = next();
			branch(varValues[v] == next());
			break;
		}
		case JUMP:
			// The operand is the target itself, so pc needs no step past it.
			pc = scriptCode[pc];
			break;
		case BOARD:
			GameCanvas.questGroup = next();
			GameCanvas.setScene(14);
			break;
		case QUEST: {
			int q = next();
			Quest.all[q].status = next();
			break;
		}
		case IFQUEST: {
			int q = next();
			branch(Quest.all[q].status == next());
			break;
		}
		case PAN:
			// Pixels shifted to 8 fractional bits: 100 becomes 25600.
			GameCanvas.scroll_target_x = next() << 8;
			GameCanvas.scroll_target_y = next() << 8;
			GameCanvas.scroll_speed = next();
			GameCanvas.setScene(17);
			break;
		case EVENT:
			GameCanvas.event_id = next();
			GameCanvas.event_actor = next();
			GameCanvas.event_trigger = GameCanvas.getActor(GameCanvas.event_actor);
			GameCanvas.setScene(19);
			break;
		case MOVE: {
			Actor a = GameCanvas.getActor(next());
			// dx is relative: an actor at posX 25600 (pixel 100) with dx 30 walks to 130.
			a.moveTargetX = (a.posX >> 8) + next();
			a.moveSpeed = next();
			a.scriptMoving = true;
			a.setAction(Hero.ACT_WALK, -1, true);
			// stepMoves() stays true while this count is above zero.
			moveCount++;
			waitForActors();
			break;
		}
		case ACTION: {
			Actor a = GameCanvas.getActor(next());
			a.setAction(next(), 1, true);
			a.actionTicks = next();
			a.scriptActing = true;
			actionCount++;
			waitForActors();
			break;
		}
		case WARP: {
			int map = next();
			int x = next();
			int y = next();
			int dir = next();
			pendingScript = next();
			// Without a next script, the current one ends before the warp.
			if (pendingScript < 0)
				finish();
			GameCanvas.warpTo(map, x, y, dir, pendingScript >= 0);
			break;
		}
		case SHOP:
			GameCanvas.setScene(20);
			ShopScreen.openScreen(11);
			break;
		case TIMER:
			// Tenths times 100: 900 (90 s) gives 90000.
			GameCanvas.timer_t = next() * 100;
			GameCanvas.timerOn = GameCanvas.timer_t > 0;
			break;
		case SAVE:
			SaveStore.create("CL_GAME_TL", 1);
			SaveStore.create("CL_GAME_RL", 1);
			break;
		case END:
		default:
			// Unknown opcodes end the script too.
			finish();
			GameCanvas.setScene(4);
			break;
		}
	}

	/** A branch's target follows its operands; it is taken when the test holds. */
	private static void branch(boolean taken) {
		int target = next();
		if (taken)
			pc = target;
	}

	/** The world plays on (scene 4) until the actors are done; then updateActors returns to 16. */
	private static void waitForActors() {
		currentActor.endsScript = true;
		GameCanvas.setScene(4);
	}

	private static void finish() {
		EnemyActor.frozen = false;
		if (currentActor != null)
			currentActor.endsScript = false;
		currentActor = null;
	}

	/** The quest's rewards: stat indexes 1, 3, 4, 5, 19 and 35 (exp), 14 gold, then item and equipment. */
	public static void giveQuestReward(int questId) {
		Quest q = Quest.all[questId];
		Hero hero = GameCanvas.hero;
		reward(hero, q.rewardType1, q.rewardValue1);
		reward(hero, q.rewardType2, q.rewardValue2);
		// -32768 marks no item, and the count is then ignored.
		for (int i = 0; q.itemId != -32768 && i < q.itemCount; i++)
			hero.addItem(Equipment.create((short) 1, q.itemId));
		for (int i = 0; q.equipId != -32768 && i < q.equipCount; i++)
			hero.addItem(Equipment.create((short) 0, q.equipId));
	}

	private static void reward(Hero hero, int type, int value) {
		switch (type) {
		// No reward in this slot.
		case -32768:
			break;
		case 14:
			hero.addGold(value);
			break;
		case 35:
			hero.gainExp(value);
			break;
		case 19:
			hero.stats[19] += value;
			// Stat 19 and level are kept equal.
			hero.level = hero.stats[19];
			break;
		default:
			hero.stats[type] += value;
			break;
		}
	}
}
