package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The player. stats: 0 HP, 1 max HP, 2 MP, 3 max MP, 4 attack, 5 defence, 6 crit %, 11 exp for
 * the next level, 19 level, 20/21/24 the keys of the equipped weapon/armour/accessory (negative:
 * none), 35 exp, 36 skill points, 37 the form (its animation, and the menus' layer 14 or 15).
 * Items: equipment (kind 0), stacked items (kind 1: ids 0..3 HP potions and 4..7 MP potions,
 * smallest first, then the gems of GEM_BASE + kind) and skills (kind 2).
 */
public final class Hero extends Actor {

	/** The key bits of the two skills ('*' and '#'). */
	public static final int[] SKILL_KEYS = { 32, 64 };
	public static final int GEM_BASE = 8;
	/**
	 * Speeds are 8.8 fixed point, like posX and posY (>> 8 gives pixels), so WALK is 4 pixels per
	 * tick.
	 */
	public static final int WALK = 4 << 8;
	public static final int JUMP = 9 << 8;
	public static final int RECOVERY = 20;
	public static final int ACT_IDLE = 0;
	public static final int ACT_WALK = 1;
	public static final int ACT_ATTACK = 2;
	public static final int ACT_JUMP = 3;
	/** The stats holding the worn weapon, armour and accessory keys. */
	static final int[] SLOT_STATS = { 20, 21, 24 };

	public static boolean dead;
	public static boolean inputBlocked;
	public int gold;
	public int level;
	public Equipment[] items = new Equipment[40];
	/** Equipment key (as a String) to the equipped Equipment. */
	public Hashtable equipped = new Hashtable();
	public int recoveryTicks;
	/** The saved record this hero was read from; null once dropped. */
	public byte[] restoreData;
	/**
	 * True only after a jump made in the air; it allows one extra jump, and landing resets it.
	 */
	private boolean airJumped;
	private int attackTicks;
	String message;
	int messageTicks;
	private int shownLayer;

	public void initNewGame() {
		dead = false;
		short[] start = GameTables.values[0];
		// Copies only start.length stats; any later stats keep their old values.
		System.arraycopy(start, 0, stats, 0, start.length);
		gold = GameTables.values[2][0];
		level = stats[19];
		items = new Equipment[items.length];
		equipped.clear();
		for (int i = 0; i < SaveStore.startEquipment.length; i++)
			if (SaveStore.startEquipment[i] != null)
				addItem(SaveStore.startEquipment[i]);
		short[] pack = GameTables.values[1];
		// Pairs of {kind, id}. Kind 2 (skills) is skipped here, so the skills come only from
		// startEquipment.
		for (int i = 0; i < pack.length; i += 2)
			if (pack[i] != 2)
				addItem(Equipment.create(pack[i], pack[i + 1]));
		setForm(stats[37], false);
	}

	/** Takes the saved hero's state, unless its record was dropped. */
	public void copyFrom(Hero saved) {
		if (saved.restoreData == null)
			return;
		dead = false;
		System.arraycopy(saved.stats, 0, stats, 0, stats.length);
		gold = saved.gold;
		level = saved.level;
		// The saved hero's items and equipped table are shared, not copied, so later changes to
		// this hero show in savedHero too.
		items = saved.items;
		equipped = saved.equipped;
		setForm(stats[37], false);
	}

	/** Sets the form and binds its animation; transform also flashes the screen. */
	public void setForm(int form, boolean transform) {
		stats[37] = (short) form;
		if (animId >= 0)
			bindAnimation(animId + form);
		if (transform)
			UiManager.flashTimer = 4;
	}

	public void update() {
		globalTick++;
		if (messageTicks > 0)
			messageTicks--;
		if (attackTicks > 0)
			attackTicks--;
		if (dead)
			return;
		// Stops only horizontal motion; vy and onGround are left alone.
		if (inputBlocked || GameCanvas.b_scene != 4) {
			vx = 0;
			return;
		}
		// Counts a key that is held or newly pressed, so a tap shorter than a frame still moves
		// the hero.
		boolean left = InputState.isHeld(4) || InputState.pressed(4);
		boolean right = InputState.isHeld(8) || InputState.pressed(8);
		vx = left ? -WALK : right ? WALK : 0;
		if (vx != 0)
			setDirection(vx < 0 ? -1 : 1);
		if (onGround)
			airJumped = false;
		// Jumping from the ground leaves airJumped false, so one more jump is allowed in the air;
		// walking off a ledge also allows one.
		if (InputState.pressed(1) && (onGround || !airJumped)) {
			airJumped = !onGround;
			vy = -JUMP;
			onGround = false;
		}
		// Fire is tried before the skills. A successful attack sets attackTicks, which blocks a
		// skill pressed in the same frame; a skill that fails sets nothing.
		if (InputState.pressed(16384) && attackTicks == 0)
			attack(-1);
		for (int i = 0; i < SKILL_KEYS.length; i++)
			if (InputState.pressed(SKILL_KEYS[i]) && attackTicks == 0)
				attack(i);
		// Attack outranks jump, jump outranks walk. setAction runs only on a change, so the
		// animation is not restarted every frame.
		int action = attackTicks > 0 ? ACT_ATTACK : !onGround ? ACT_JUMP : vx != 0 ? ACT_WALK : ACT_IDLE;
		if (action != actionId)
			setAction(action, -1, false);
	}

	/** A normal attack (skill -1) or skill 0 / 1: hits the enemies in reach ahead. */
	private void attack(int skill) {
		int power = 100;
		int reach = 40;
		if (skill >= 0) {
			Equipment s = getSkill(skill);
			if (s == null)
				return;
			if (stats[2] < s.values[0]) {
				showMessage(0, "魔法不足", (byte) 1);
				return;
			}
			stats[2] -= s.values[0];
			// Skill power is values[3] plus 20 per level above 1; for example, 150 at level 3
			// gives 190. values[0] is the MP cost and values[5] the reach.
			power = s.values[3] + (s.values[4] - 1) * 20;
			reach = s.values[5];
			UiManager.flashTimer = 3;
		}
		attackTicks = 8;
		setAction(ACT_ATTACK, 1, true);
		// A fresh box, widened by the reach on the facing side only.
		short[] box = getBox(new short[4]);
		if (direction > 0)
			box[2] += reach;
		else
			box[0] -= reach;
		for (int slot = GameCanvas.active_head; slot >= 0;) {
			Actor a = GameCanvas.actors[slot];
			// The next slot is read before hurting a, so the walk follows the list as it was.
			slot = GameCanvas.b_actor_next[slot];
			if (a instanceof EnemyActor && DrawHelper.intersects(box, a.getBox(new short[4]))) {
				// Crit is rolled separately for each enemy hit, against stats[6].
				boolean crit = DrawHelper.random(1, 100) <= stats[6];
				((EnemyActor) a).hurt(damage(stats[4], a.stats[5], power, crit), crit);
			}
		}
	}

	/** Attack at power % less defence, at least 1; a crit doubles it. */
	public static int damage(int attack, int defence, int power, boolean crit) {
		// For example, attack 30, power 190 and defence 20 give 57 - 20 = 37, and a crit gives 74.
		// Never below 1, even when defence is higher.
		int d = Math.max(1, attack * power / 100 - defence);
		return crit ? d * 2 : d;
	}

	public Equipment getSkill(int n) {
		for (int i = 0; i < items.length; i++)
			if (items[i] != null && items[i].type == 2 && n-- == 0)
				return items[i];
		return null;
	}

	/** Loses HP unless still recovering from the last hit; at 0 the hero is dead. */
	public void hurt(int d) {
		if (recoveryTicks > 0 || dead)
			return;
		// HP is clamped at 0, so the death check below is an exact compare.
		stats[0] = (short) Math.max(0, stats[0] - d);
		EffectLayer.add(posX >> 8, (posY >> 8) - height(), new StringBuffer("-").append(d).toString(), 0xFF4040);
		recoveryTicks = RECOVERY;
		UiManager.shakeTimer = 4;
		if (stats[0] == 0)
			dead = true;
	}

	/** Blinks while recovering; visible again when the count runs out. */
	public void updateRecovery() {
		// Hidden (layer -1) on odd counts. shownLayer is taken in onActivate, so a layer set after
		// activation is overwritten here.
		layer = recoveryTicks > 0 && recoveryTicks % 2 == 1 ? -1 : shownLayer;
	}

	public void onActivate() {
		super.onActivate();
		shownLayer = layer;
	}

	public void gainExp(int exp) {
		stats[35] += exp;
		// Loops so that one large gain can raise several levels; each level raises the cost in
		// stats[11].
		while (stats[35] >= stats[11]) {
			stats[35] -= stats[11];
			levelUp();
		}
	}

	public void levelUp() {
		stats[19]++;
		level = stats[19];
		// The experience needed grows by half, rounded down: 100, then 150, then 225.
		stats[11] = (short) (stats[11] * 3 / 2);
		stats[1] += 20;
		stats[3] += 10;
		stats[4] += 3;
		stats[5] += 2;
		// A level-up refills HP and MP to the new maxima.
		stats[0] = stats[1];
		stats[2] = stats[3];
		stats[36]++;
		showMessage(0, "升级！", (byte) 1);
	}

	public void addGold(int n) {
		gold += n;
	}

	/**
	 * Uses one quick potion of kind 0x1000 + k (HP 0..3, MP 4..7); false when there is none or the
	 * stat is already full.
	 */
	public boolean useQuickPotion(int what) {
		Equipment potion = findItem(1, what - 0x1000);
		// values[0] 0 means an HP potion (stats 0 and 1), anything else MP (stats 2 and 3). For
		// example, 0x1005 looks up item id 5.
		int stat = potion == null ? 0 : potion.values[0] == 0 ? 0 : 2;
		if (potion == null || stats[stat] >= stats[stat + 1])
			return false;
		useItem(potion);
		return true;
	}

	/** Uses an item from the bag: a potion restores its amount. */
	public void useItem(Equipment item) {
		// Only kind-1 items whose values[0] is 0 or 1 take effect; all others are ignored.
		if (item == null || item.type != 1 || item.values[0] > 1)
			return;
		int stat = item.values[0] == 0 ? 0 : 2;
		// Capped at the maximum: 90/100 HP with a 50 potion gives 100, and the potion is still
		// used up.
		stats[stat] = (short) Math.min(stats[stat + 1], stats[stat] + item.values[3]);
		showMessage(0, new StringBuffer("+").append(item.values[3]).toString(), (byte) 1);
		removeItem(item, 1);
	}

	/** Floats a short text over the hero for about a second per unit of time. */
	public void showMessage(int style, String text, byte time) {
		message = text;
		messageTicks = time * 20;
	}

	/** 0x1000 | k: takes n gems of kind k out of the bag. */
	public void takeGems(int what, int n) {
		// Only the low 12 bits select the gem. If n exceeds the stack, the whole stack leaves the
		// bag.
		Equipment gem = findItem(1, GEM_BASE + (what & 0xfff));
		if (gem != null)
			removeItem(gem, n);
	}

	public void paint(Graphics g) {
		super.paint(g);
		// The text rises half a pixel per tick as messageTicks runs down.
		if (messageTicks > 0)
			DrawHelper.drawText(g, message, (posX >> 8) - Camera.offsetX,
					(posY >> 8) - Camera.offsetY - height() - 20 + messageTicks / 2, Graphics.BOTTOM | Graphics.HCENTER,
					0xFFFF00, 0);
	}

	/** A tap in the game view is a fire press. */
	public void handlePointer(int x, int y) {
		GameCanvas.pressKey(16384);
	}

	public boolean equipItem(Equipment e) {
		// values[3] is the level needed to wear the item.
		if (e == null || e.values[3] > stats[19])
			return false;
		int slot = SLOT_STATS[e.getSlot()];
		// The old item in the slot comes off first, so its bonus is removed before the new one is
		// added.
		if (stats[slot] >= 0)
			unequipItem((Equipment) equipped.get(String.valueOf(stats[slot])));
		equipped.put(String.valueOf(e.key), e);
		stats[slot] = e.key;
		applyStats(e.getStats(), 1);
		return true;
	}

	public void unequipItem(Equipment e) {
		if (e == null || equipped.remove(String.valueOf(e.key)) == null)
			return;
		stats[SLOT_STATS[e.getSlot()]] = -1;
		applyStats(e.getStats(), -1);
	}

	private void applyStats(short[] bonus, int sign) {
		// Starts at 1, so a bonus never changes current HP. Bonus indexes are stat indexes.
		for (int i = 1; i < bonus.length; i++)
			stats[i] += sign * bonus[i];
		// Current HP and MP drop when a maximum falls (120/120 losing +20 max gives 100/100), but
		// never rise.
		stats[0] = (short) Math.min(stats[0], stats[1]);
		stats[2] = (short) Math.min(stats[2], stats[3]);
	}

	/** The equipped gear in slot order, which gems enhance; null when nothing is equipped. */
	public Equipment[] getEquippedGear() {
		// Empty slots are squeezed out, so index i is not always SLOT_STATS[i].
		Equipment[] list = new Equipment[3];
		int n = 0;
		for (int i = 0; i < 3; i++)
			if (stats[SLOT_STATS[i]] >= 0)
				list[n++] = (Equipment) equipped.get(String.valueOf(stats[SLOT_STATS[i]]));
		if (n == 0)
			return null;
		Equipment[] out = new Equipment[n];
		System.arraycopy(list, 0, out, 0, n);
		return out;
	}

	/** The gems owned of the kind that enhances this gear. */
	public int countGems(Equipment gear) {
		// The gem kind is GEM_BASE plus the gear's slot.
		Equipment gem = findItem(1, GEM_BASE + gear.getSlot());
		return gem == null ? 0 : gem.quantity;
	}

	/** Adds a new one of the article to the bag (a stack grows). */
	public void buyItem(Equipment article) {
		addItem(Equipment.create(article.type, article.getId()));
	}

	public void addItem(Equipment e) {
		// Only kind-1 items stack, onto an existing stack of the same id. When all 40 places are
		// full, the item is dropped.
		Equipment stack = e.type == 1 ? findItem(1, e.getId()) : null;
		if (stack != null) {
			stack.quantity += e.quantity;
			return;
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				items[i] = e;
				return;
			}
		}
	}

	public void removeItem(Equipment e, int n) {
		// At 0 or below, the item is unequipped first and then leaves the bag.
		e.quantity -= n;
		if (e.quantity > 0)
			return;
		unequipItem(e);
		for (int i = 0; i < items.length; i++)
			if (items[i] == e)
				items[i] = null;
	}

	public Equipment findItem(int type, int id) {
		for (int i = 0; i < items.length; i++)
			if (items[i] != null && items[i].type == type && items[i].getId() == id && items[i].quantity > 0)
				return items[i];
		return null;
	}
}
