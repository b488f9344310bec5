package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hero, NPCs, enemies and the map's other actors. Positions are 24.8 fixed point, the feet at
 * posX, posY. An actor record in Resources.actorData holds (shorts): 0 type, 1 animation, 2 flags,
 * 3 action, 4 direction, 5 script or event id (-1 none), 7 state, 8 x, 9 y, 10..13 the box that
 * wakes it, 14 layer, 15 event mode (0 skippable, 1 camera on hero, 2 camera stays), 16 HP,
 * 17 attack, 18 defence, 19 exp, 20 gold.
 * Flags: 2 keep the pooled object, 4 always active, 8 drawn, 0x10 persistent, 0x40 drop 2 when
 * out of view, 0x80 removed. ACTIVE (bit 31, mirrored in bit 15 so it survives the short a
 * record stores) is set while the actor takes part in the game.
 */
public class Actor {

	public static final int ACTIVE = 0x80008000;
	public static final int GRAVITY = 0x80;
	public static final int MAX_FALL = 12 << 8;
	public static short[] tempBox = new short[4];
	public static int globalTick;
	/**
	 * Record fields 2, 8, 9, 7 and 3 (flags, x, y, state, action) are kept; no stat indexes are
	 * kept.
	 */
	private static final byte[][] SAVE_LAYOUT = { { 2, 8, 9, 7, 3 }, null };
	private static int[] camera = new int[2];

	public int actorId = -1;
	public int poolState = -1;
	public int flags;
	public int type;
	public int layer;
	public int posX;
	public int posY;
	public int vx;
	public int vy;
	public boolean onGround;
	public int direction = 1;
	/**
	 * Enemies keep HP in 0, max HP in 1, attack in 4 and defence in 5.
	 */
	public short[] stats = new short[40];
	public AnimationPlayer animation;
	public int animId = -1;
	public int param = -1;
	public int eventIndex = -1;
	public int eventStep;
	public int stateId;
	public int actionId;
	public boolean scriptMoving;
	public boolean scriptActing;
	public boolean endsScript;
	public int moveTargetX;
	public int moveSpeed;
	public int actionTicks;
	public int debugColor = 0xFFFFFF;

	public final boolean hasFlag(int mask) {
		return (flags & mask) == mask;
	}

	/** Takes the record's state; refuses (false) a record marked removed. */
	public boolean activate(int slot, int id, boolean detectVisible) {
		poolState = slot;
		actorId = id;
		eventIndex = -1;
		eventStep = 0;
		scriptMoving = scriptActing = endsScript = false;
		vx = vy = 0;
		// An actor with no record is always active and drawn, and has nothing to refuse.
		if (id < 0) {
			flags = ACTIVE | 8;
			return true;
		}
		short[] d = Resources.actorData;
		int o = Resources.actorOffsets[id];
		// A record marked removed is refused, so a killed enemy or a spent trigger does not come
		// back on the next load.
		if ((d[o + 2] & 0x80) != 0)
			return false;
		type = d[o];
		animId = d[o + 1];
		// The mask stops a set bit 15 from sign-extending into the upper half; ACTIVE then sets
		// bit 31 as well.
		flags = d[o + 2] & 0xffff | ACTIVE;
		actionId = d[o + 3];
		direction = d[o + 4] < 0 ? -1 : 1;
		param = d[o + 5];
		stateId = d[o + 7];
		// Records hold whole pixels; shifting by 8 gives 24.8, so x 100 becomes 25600.
		posX = d[o + 8] << 8;
		posY = d[o + 9] << 8;
		layer = d[o + 14];
		return true;
	}

	public boolean deactivate() {
		return true;
	}

	public void onActivate() {
		bindAnimation(animId);
	}

	public void onDeactivate() {
		if (animation != null)
			animation.release();
		animation = null;
		poolState = -1;
	}

	final void bindAnimation(int id) {
		if (id >= 0 && id < Resources.animationCount && Resources.animations[id] != null) {
			animation = new AnimationPlayer(Resources.animations[id], posX >> 8, posY >> 8, actionId);
			animation.direction = direction;
		}
	}

	/** A plain actor with an event id starts that field event once, when the hero walks in. */
	public void update() {
		// Nothing fires while another event is running (event_id >= 0).
		if (param < 0 || !hasFlag(ACTIVE) || GameCanvas.event_id >= 0 || GameCanvas.b_scene != 4
				|| !touches(GameCanvas.hero))
			return;
		// The record is marked removed first, so later activations of this record are refused.
		setActorProperty(actorId, (short) 2, Resources.actorData[Resources.actorOffsets[actorId] + 2] | 0x80);
		GameCanvas.event_id = param;
		GameCanvas.event_trigger = this;
		GameCanvas.event_actor = actorId;
	}

	/** Walking, gravity and the map's floor and walls, for drawn actors. */
	public void updateMotion() {
		MapData m = GameMap.layout;
		if ((flags & 8) == 0 || m == null || m.tiles == null)
			return;
		int half = width() / 2;
		int nx = posX + vx;
		// The leading side's column in pixels: the right edge when moving right, the left edge
		// otherwise.
		int edge = (nx >> 8) + (vx > 0 ? half : -half);
		int y = posY >> 8;
		// Tests just above the feet and just below the head; a wall only stops the speed, and the
		// position stays.
		if (vx != 0 && (m.isSolid(edge, y - 1) || m.isSolid(edge, y - height() + 1)))
			vx = 0;
		else
			posX = nx;
		// Gravity adds half a pixel per frame (0x80 of 256), capped at 12 px per frame.
		vy = Math.min(vy + GRAVITY, MAX_FALL);
		int ny = posY + vy;
		int x = posX >> 8;
		// Only tile 1 is floor. The corners sit one pixel in, so a wall beside the actor does not
		// hold it up.
		if (vy > 0 && (m.tileAt(x - half + 1, ny >> 8) == 1 || m.tileAt(x + half - 1, ny >> 8) == 1)) {
			// The feet snap to the top of the tile row that was hit: the pixel y is rounded down
			// to a multiple of TILE.
			posY = (ny >> 8) / MapData.TILE * MapData.TILE << 8;
			vy = 0;
			onGround = true;
		} else if (vy < 0 && m.tileAt(x, (ny >> 8) - height()) == 1) {
			vy = 0;
		} else {
			posY = ny;
			onGround = false;
		}
	}

	public void updateFrame() {
		if (animation != null)
			animation.nextFrame();
	}

	public void paint(Graphics g) {
		if (animation == null)
			return;
		animation.x = posX >> 8;
		animation.y = posY >> 8;
		animation.direction = direction;
		camera[0] = Camera.offsetX;
		camera[1] = Camera.offsetY;
		animation.draw(g, camera);
	}

	/**
	 * This actor's part of the running event: keyframes of four shorts {step, kind, a, b} applied
	 * once GameCanvas.event_step reaches their step. Kinds: 0 action a facing b, 1 walk a px per
	 * step, 2 place at a, b, 3 shown (a 1) or hidden (a 0).
	 */
	public void runEvent() {
		short[] keys = Resources.eventData[GameCanvas.event_id][eventIndex];
		// eventStep counts keyframes, not game steps. Every keyframe already due is applied in
		// order within one call.
		while (eventStep * 4 < keys.length && keys[eventStep * 4] <= GameCanvas.event_step) {
			int k = eventStep * 4;
			switch (keys[k + 1]) {
			case 0:
				setAction(keys[k + 2], -1, true);
				if (keys[k + 3] != 0)
					setDirection(keys[k + 3]);
				break;
			case 1:
				// The speed stays until another keyframe or stopEvent. For example, a = 2 gives vx
				// 512, which is 2 px per step.
				vx = keys[k + 2] << 8;
				if (vx != 0)
					setDirection(vx < 0 ? -1 : 1);
				break;
			case 2:
				setPosition(keys[k + 2], keys[k + 3]);
				break;
			case 3:
				flags = keys[k + 2] != 0 ? flags | 8 : flags & ~8;
				break;
			default:
				break;
			}
			eventStep++;
		}
		// Event movement skips updateMotion, so walls and gravity do not apply.
		posX += vx;
		updateFrame();
	}

	public void stopEvent() {
		eventIndex = -1;
		eventStep = 0;
		vx = 0;
	}

	/** A script's move: walks to moveTargetX, then tells the script engine. */
	public void updateScriptMove() {
		int x = posX >> 8;
		// The step is clamped so the actor never overshoots. With moveSpeed 3 and 2 px left, it
		// moves 2.
		int step = Math.min(moveSpeed, Math.abs(moveTargetX - x));
		setDirection(moveTargetX < x ? -1 : 1);
		posX += (moveTargetX < x ? -step : step) << 8;
		updateFrame();
		// scriptMoving is cleared here, so moveCount is lowered only once per move.
		if (posX >> 8 == moveTargetX) {
			scriptMoving = false;
			ScriptEngine.moveCount--;
			setAction(0, -1, true);
		}
	}

	/** A script's action: plays for actionTicks frames or until the action ends. */
	public void updateScriptAction() {
		updateFrame();
		// Whichever comes first ends it. A missing animation ends it at once, so the script is not
		// held.
		if (--actionTicks <= 0 || animation == null || animation.isAtState(AnimationPlayer.ENDED)) {
			scriptActing = false;
			ScriptEngine.actionCount--;
			setAction(0, -1, true);
		}
	}

	/** 0x4000 | n reads field n of the actor's record; other values read stats. */
	public int getProperty(int id) {
		// For example, 0x4008 reads field 8, the stored x in whole pixels.
		if ((id & 0x4000) != 0)
			return Resources.actorData[Resources.actorOffsets[actorId] + (id & 0x3fff)];
		return stats[id];
	}

	public void setActive(boolean active) {
		flags = active ? flags | ACTIVE : flags & ~ACTIVE;
	}

	/** A dialog mark's expression: the action the speaker shows; -1 is its idle action. */
	public void setExpression(int expression) {
		setAction(expression < 0 ? 0 : expression, -1, true);
	}

	public void setStateId(int state) {
		stateId = state;
	}

	public void setActionId(int action) {
		setAction(action, -1, true);
	}

	/** loops -1 keeps the animation's own looping; a non-negative value plays it once. */
	public void setAction(int action, int loops, boolean restart) {
		actionId = action;
		if (animation != null)
			animation.setAction(action, restart);
	}

	public void setPosition(int x, int y) {
		posX = x << 8;
		posY = y << 8;
	}

	public void setDirection(int dir) {
		direction = dir;
		if (animation != null)
			animation.direction = dir;
	}

	/** A stored direction: 0 faces right, anything else left. */
	public int directionOf(int dir) {
		return dir == 0 ? 1 : -1;
	}

	public void setDrawFlags(int drawFlags) {
		// Only adds bits and never clears any.
		flags |= drawFlags;
	}

	/** The camera keeps this actor's body in the middle of the view. */
	public void followCamera() {
		Camera.targetX = posX >> 8;
		// Aims half the body height above the feet.
		Camera.targetY = (posY >> 8) - height() / 2;
	}

	public int width() {
		// 24 by 40 stands in while no animation is bound.
		return animation != null && animation.animation != null ? animation.animation.width : 24;
	}

	public int height() {
		return animation != null && animation.animation != null ? animation.animation.height : 40;
	}

	/** The body as a corner box in world pixels. */
	public short[] getBox(short[] out) {
		int x = posX >> 8;
		int y = posY >> 8;
		out[0] = (short) (x - width() / 2);
		// The box runs from the head down to the feet and is centred on x.
		out[1] = (short) (y - height());
		out[2] = (short) (x + width() / 2);
		out[3] = (short) y;
		return out;
	}

	public boolean touches(Actor other) {
		// Fresh arrays are used for each box, so the two boxes never share one buffer.
		return other != null && other != this && DrawHelper.intersects(getBox(new short[4]), other.getBox(new short[4]));
	}

	public static void setActorProperty(int id, short field, int value) {
		// The value is cut to a short, which is what the record stores.
		Resources.actorData[Resources.actorOffsets[id] + field] = (short) value;
	}

	/** {record fields, stat indexes} that a persistent actor keeps across map changes. */
	public static byte[][] getSaveLayout() {
		return SAVE_LAYOUT;
	}
}
