package unnamed;

/**
 * An enemy: walks at the hero when near, hurts it on contact, and dies at HP 0, giving its exp
 * and gold and leaving the map for good. While frozen (scripts and dialogs), enemies stand still.
 */
public final class EnemyActor extends Actor {

	public static boolean frozen;
	public static final int SIGHT = 200;
	public static final int SPEED = 1 << 8;
	private int exp;
	private int gold;

	public boolean activate(int slot, int id, boolean detectVisible) {
		if (!super.activate(slot, id, detectVisible))
			return false;
		if (id >= 0) {
			int o = Resources.actorOffsets[id];
			// HP and max HP both start from record field 16.
			stats[0] = stats[1] = Resources.actorData[o + 16];
			stats[4] = Resources.actorData[o + 17];
			stats[5] = Resources.actorData[o + 18];
			exp = Resources.actorData[o + 19];
			gold = Resources.actorData[o + 20];
		}
		return true;
	}

	public void update() {
		if (frozen || !hasFlag(ACTIVE))
			return;
		Hero hero = GameCanvas.hero;
		int dx = (hero.posX - posX) >> 8;
		// Chases at 1 px per frame within 200 px and stops within 4 px, so it does not jitter on
		// the hero.
		vx = Math.abs(dx) < SIGHT && Math.abs(dx) > 4 ? (dx < 0 ? -SPEED : SPEED) : 0;
		if (vx != 0)
			setDirection(vx < 0 ? -1 : 1);
		if (touches(hero))
			hero.hurt(Hero.damage(stats[4], hero.stats[5], 100, false));
	}

	/** Takes a hit; at HP 0 the hero gains the exp and gold and this enemy is removed. */
	public void hurt(int d, boolean crit) {
		stats[0] = (short) Math.max(0, stats[0] - d);
		EffectLayer.add(posX >> 8, (posY >> 8) - height(), crit ? new StringBuffer().append(d).append("!").toString() : String.valueOf(d), crit ? 0xFFFF00 : 0xFFFFFF);
		if (stats[0] > 0)
			return;
		GameCanvas.hero.gainExp(exp);
		GameCanvas.hero.addGold(gold);
		if (actorId >= 0)
			setActorProperty(actorId, (short) 2, Resources.actorData[Resources.actorOffsets[actorId] + 2] | 0x80);
		Actor self = GameCanvas.deactivateActor(poolState);
		if (self != null)
			self.onDeactivate();
	}
}
