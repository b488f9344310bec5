/*
 * Drives a fresh game on map 0 through the Game helpers and checks combat against the actor with
 * id 3, the slime: melee kills and their rewards, skill MP cost and reach, contact damage and
 * recovery, death, quick potions, and Hero.damage directly. Each test starts from Game.newGame,
 * and every state change goes through Game.run so it lands between frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CombatTest {

	private static final int SLIME = 3;
	private Hero hero;

	@BeforeClass
	public static void boot() {
		Game.boot();
	}

	@Before
	public void newGame() {
		Game.newGame();
		hero = GameCanvas.hero;
	}

	/**
	 * A negative slot means the actor is not on the map, so null covers both not yet woken and
	 * killed.
	 */
	private static EnemyActor slime() {
		short slot = GameCanvas.actor_slots[SLIME];
		return slot < 0 ? null : (EnemyActor) GameCanvas.actors[slot];
	}

	/**
	 * The tests rely on this spot and facing to bring the slime into play within 20 frames.
	 */
	private void faceTheSlime() {
		Game.run(() -> {
			hero.setPosition(850, 408);
			hero.setDirection(1);
		});
		Game.until("the slime wakes", () -> slime() != null, 20);
	}

	@Test
	public void fightKillsTheSlimeForExpGoldAndALevel() {
		faceTheSlime();
		EnemyActor slime = slime();
		int gold = hero.gold;
		// posX carries 8 fraction bits, so the shift gives pixels; this waits until the slime is
		// under 50 px ahead.
		Game.until("the slime comes in reach", () -> (slime.posX - hero.posX >> 8) < 50, 60);
		Game.key(-5);
		int hp = slime.stats[0];
		// From 30 HP, one hit of 10 leaves 20; a crit of 20 leaves 10.
		assertTrue("a hit takes attack less defence, or twice that on a crit", hp == 30 - 10 || hp == 30 - 20);
		// '5' is code 53, the attack key in ScreenOverlay; presses stop once the slot empties.
		for (int i = 0; i < 10 && slime() != null; i++) {
			Game.frames(8);
			Game.key('5');
		}
		assertEquals("the slime is gone", -1, GameCanvas.actor_slots[SLIME]);
		assertEquals(gold + 25, hero.gold);
		// 60 exp passes level 1's 50 and leaves 10 in stats[35].
		assertEquals("60 exp passes the 50 of level 1", 2, hero.level);
		assertEquals(10, hero.stats[35]);
		assertEquals(75, hero.stats[11]);
		assertEquals("a skill point", 3, hero.stats[36]);
		Game.frames(3);
		assertEquals("it does not come back", -1, GameCanvas.actor_slots[SLIME]);
	}

	@Test
	public void skillsCostMagicAndReachFurther() {
		faceTheSlime();
		EnemyActor slime = slime();
		Game.run(() -> {
			slime.setPosition(950, 408);
			slime.stats[0] = 200;
		});
		// '*' is code 42; the slime was moved 100 px off, and 40 MP less 8 leaves 32.
		Game.key('*');
		assertEquals("the fire ball costs 8 MP", 32, hero.stats[2]);
		assertTrue("and hits 100 px away", slime.stats[0] < 200);
		Game.run(() -> hero.stats[2] = 5);
		int hp = slime.stats[0];
		Game.frames(10);
		Game.key('#');
		assertEquals("not enough MP: nothing spent", 5, hero.stats[2]);
		assertEquals(hp, slime.stats[0]);
		assertEquals("魔法不足", hero.message);
	}

	@Test
	public void contactHurtsOnceThenTheHeroRecovers() {
		faceTheSlime();
		Game.until("the slime touches the hero", () -> hero.stats[0] < 100, 80);
		// Attack 8 less defence 5 takes 3 from 100.
		assertEquals("attack 8 less defence 5", 97, hero.stats[0]);
		Game.frames(Hero.RECOVERY / 2);
		assertEquals("no hurt while recovering", 97, hero.stats[0]);
		Game.until("hurt again once recovered", () -> hero.stats[0] == 94, 40);
	}

	@Test
	public void deathGoesToTheDeathSceneThenTheTitle() {
		// With 2 HP, the first contact kills; scene 23 must then lead back to the title (scene 2)
		// on key -6.
		Game.run(() -> hero.stats[0] = 2);
		faceTheSlime();
		Game.until("the hero dies", () -> GameCanvas.b_scene == 23, 120);
		assertTrue(Hero.dead);
		Game.key(-6);
		Game.scene(2);
		Game.newGame();
		assertFalse("a new game lives", Hero.dead);
	}

	@Test
	public void quickPotionsUseTheSmallestFirstAndRefuseWhenFull() {
		Equipment small = hero.findItem(1, 0);
		assertEquals(1, small.quantity);
		// '7' is the 血 key (code 55); at full HP nothing is used.
		Game.key('7');
		assertEquals("血已满", hero.message);
		assertEquals(1, small.quantity);
		Game.run(() -> {
			hero.addItem(Equipment.create((short) 1, 2));
			hero.stats[0] = 10;
		});
		Game.key('7');
		assertEquals("the small one first", 40, hero.stats[0]);
		assertEquals(null, hero.findItem(1, 0));
		Game.key('7');
		assertEquals("then the big one", 100, hero.stats[0]);
		Game.run(() -> hero.stats[0] = 50);
		Game.key('7');
		assertEquals("药品不足", hero.message);
		Game.key('9');
		assertEquals("魔法已满", hero.message);
		Game.run(() -> hero.stats[2] = 1);
		Game.key('9');
		// From 1 MP, one '9' drink brings 21, so it adds 20.
		assertEquals(21, hero.stats[2]);
		Game.key('9');
		assertEquals("酒喝完了", hero.message);
	}

	@Test
	public void damageIsAttackLessDefenceAtLeastOneAndCritDoubles() {
		assertEquals(10, Hero.damage(12, 2, 100, false));
		assertEquals(20, Hero.damage(12, 2, 100, true));
		assertEquals(1, Hero.damage(3, 9, 100, false));
		// Power 150 turns attack 12 into 18; less defence 2 gives 16.
		assertEquals("skill power scales the attack", 16, Hero.damage(12, 2, 150, false));
	}
}
