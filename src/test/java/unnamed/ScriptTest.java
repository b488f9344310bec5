/*
 * Runs map scripts through real play: the hero is placed beside an actor and fire starts its
 * script, then helpers wait for dialog scene 15 or choice scene 18 and confirm through them. The
 * tests cover dialog paging and portraits, choice scrolling, the shop and quest board the elder
 * opens, quest rewards, camera pans, scripted walks, the timer, warps with a persistent statue, a
 * one-off field event and actor storage keys. Each test starts from Game.newGame; static data a
 * test rewrites, such as choice options or the save layout, is put back by that test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest {

	/**
	 * Actor indexes for actor_slots and talkTo; STATUE shares index 2 with GUIDE but is read on
	 * map 1.
	 */
	private static final int ELDER = 1, GUIDE = 2, WALKER = 5, MARKER = 6, STATUE = 2;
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

	/** Stands the hero by the actor and presses fire. */
	private void talkTo(int actor) {
		// The value at the actor's data offset plus 8, less 10, becomes the hero's x at its
		// current height; two frames pass before fire is pressed.
		int x = Resources.actorData[Resources.actorOffsets[actor] + 8] - 10;
		Game.run(() -> hero.setPosition(x, hero.posY >> 8));
		Game.frames(2);
		Game.key(-5);
	}

	private static void dialogShown() {
		Game.scene(15);
		Game.until("the box opens", () -> UiManager.ready, 10);
		Game.frames(1);
	}

	/** Confirms dialog pages until the dialog closes. */
	private static void readDialog() {
		dialogShown();
		// At most five confirms, so a dialog that never closes fails the assert instead of
		// looping.
		for (int i = 0; i < 5 && GameCanvas.b_scene == 15; i++)
			Game.key(-5);
		assertTrue("the dialog closed", GameCanvas.b_scene != 15);
	}

	/**
	 * Each down key moves one option, so option 3 takes three presses before the confirm.
	 */
	private static void choose(int option) {
		Game.scene(18);
		Game.until("the choice opens", () -> UiManager.ready, 10);
		for (int i = 0; i < option; i++)
			Game.key(-2);
		Game.key(-5);
	}

	@Test
	public void dialogPagesWithMarksThenTheChoiceBranches() {
		talkTo(ELDER);
		dialogShown();
		// The elder's first dialog is type 0 with a portrait at x 30, and its expression mark sets
		// the speaker's action to 1.
		assertEquals(0, GameCanvas.d_type);
		assertNotNull("a portrait on the left", GameCanvas.d_head);
		assertEquals(30, GameCanvas.d_head.x);
		Actor elder = GameCanvas.d_speaker;
		assertEquals("the speaker is the elder", ELDER, elder.actorId);
		assertEquals("the expression mark {e2} shows action 1", 1, elder.actionId);
		Game.key(-5);
		assertEquals("the third line is on a second page", 15, GameCanvas.b_scene);
		Game.key(-5);
		assertNull("closing releases the portrait", GameCanvas.d_head);
		assertEquals("talked is set", 1, ScriptEngine.varValues[0]);
		// Option 3 is stored in choiceResults[0]; the dialog after it ends the script, scene 4
		// returns and enemies are no longer frozen.
		choose(3);
		assertEquals(3, Resources.choiceResults[0]);
		readDialog();
		Game.scene(4);
		assertFalse("enemies move again", EnemyActor.frozen);
		// talked is now 1, so the elder's script takes its other branch, dialog type 3.
		talkTo(ELDER);
		dialogShown();
		assertEquals("the second talk branches on the variable", 3, GameCanvas.d_type);
	}

	@Test
	public void choiceScrollsItsThreeRowsAndWraps() {
		talkTo(ELDER);
		readDialog();
		Game.scene(18);
		Game.until("the choice opens", () -> UiManager.ready, 10);
		// Three rows show at once: index 3 shifts first_row to 1, wrapping down to 0 resets it,
		// and up from 0 wraps to 3 with first_row 1 again.
		Game.key(-2);
		Game.key(-2);
		assertEquals(2, GameCanvas.choice_index);
		Game.key(-2);
		assertEquals(3, GameCanvas.choice_index);
		assertEquals("the fourth option scrolls the rows", 1, field("first_row"));
		Game.key(-2);
		assertEquals("wraps to the first", 0, GameCanvas.choice_index);
		assertEquals(0, field("first_row"));
		Game.key(-1);
		assertEquals("and up wraps to the last", 3, GameCanvas.choice_index);
		assertEquals(1, field("first_row"));
	}

	@Test
	public void choiceOfFiveScrollsBackToTheFirst() {
		// Resources.choiceOptions is static, so the five-option list is put back in the finally
		// and can't reach later tests.
		String[] four = Resources.choiceOptions[0];
		Game.run(() -> Resources.choiceOptions[0] = new String[] { "一", "二", "三", "四", "五" });
		try {
			talkTo(ELDER);
			readDialog();
			Game.scene(18);
			Game.until("the choice opens", () -> UiManager.ready, 10);
			// Four downs reach index 4 with first_row 4 - 2 = 2; four ups back to 0 must scroll
			// the rows all the way to 0.
			for (int i = 0; i < 4; i++)
				Game.key(-2);
			assertEquals(2, field("first_row"));
			for (int i = 0; i < 4; i++)
				Game.key(-1);
			assertEquals(0, GameCanvas.choice_index);
			assertEquals("the first option is in the rows", 0, field("first_row"));
		} finally {
			Resources.choiceOptions[0] = four;
		}
	}

	/**
	 * Reads a static numeric GameCanvas field by name, private or not, as an int; a missing field
	 * fails the test.
	 */
	private static int field(String name) {
		try {
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return ((Number) f.get(null)).intValue();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void theElderOpensTheShopAndTheScriptGoesOnAfterIt() {
		talkTo(ELDER);
		readDialog();
		// Option 1 opens the shop in mode 11; leaving it must resume the elder's script until it
		// ends and currentActor is null.
		choose(1);
		Game.scene(20);
		assertEquals(11, ShopScreen.screenMode);
		Game.key(-7);
		Game.scene(4);
		assertNull("the script ended", ScriptEngine.currentActor);
	}

	@Test
	public void questBoardAcceptsAndHandsInForTheReward() {
		talkTo(ELDER);
		readDialog();
		choose(0);
		Game.scene(14);
		Game.until("the board opens", () -> UiManager.ready, 10);
		// The board lists two quests; confirms ask, accept quest 0 and then report it as already
		// accepted, and the second quest, declined, stays at 0.
		assertEquals(2, GameCanvas.questList.count);
		Game.key(-5);
		assertTrue("asks to accept", GameCanvas.askingAccept);
		Game.key(-5);
		assertEquals("accepted", 1, Quest.all[0].status);
		assertTrue("the accept text shows", GameCanvas.showingAcceptText);
		Game.key(-5);
		Game.key(-5);
		assertTrue("already accepted", GameCanvas.questAccepted);
		Game.key(-5);
		Game.key(-2);
		Game.key(-5);
		Game.key(-2);
		Game.key(-5);
		assertEquals("the second quest refused", 0, Quest.all[1].status);
		Game.key(-1);
		// Status 99 marks quest 0 done, so confirming hands it in (status 100) and pays 200 gold,
		// enough exp for level 2 and two of findItem(1, 1).
		Game.run(() -> Quest.all[0].status = 99);
		int gold = hero.gold;
		Game.key(-5);
		assertEquals("handed in", 100, Quest.all[0].status);
		Game.key(-5);
		assertTrue("the reward shows", GameCanvas.showingReward);
		Game.key(-5);
		assertEquals(gold + 200, hero.gold);
		assertEquals("60 exp: level 2", 2, hero.level);
		assertEquals("two middle HP potions", 2, hero.findItem(1, 1).quantity);
		Game.key(-5);
		assertTrue(GameCanvas.questFinished);
		Game.key(-5);
		Game.key(-7);
		Game.scene(4);
	}

	@Test
	public void rewardsOfEveryKind() {
		short[] before = hero.stats.clone();
		int gold = hero.gold;
		// Quest 1's first reward is rewritten six times and given each time with the second reward
		// off (-32768); the asserts tie types 1, 3, 4 and 5 to stats of the same index and type 14
		// to gold.
		Game.run(() -> {
			Quest q = Quest.all[1];
			int[][] rewards = { { 1, 5 }, { 3, 6 }, { 4, 7 }, { 5, 8 }, { 19, 1 }, { 14, 9 } };
			for (int[] r : rewards) {
				q.rewardType1 = r[0];
				q.rewardValue1 = r[1];
				q.rewardType2 = -32768;
				ScriptEngine.giveQuestReward(1);
			}
		});
		assertEquals(before[1] + 5, hero.stats[1]);
		assertEquals(before[3] + 6, hero.stats[3]);
		assertEquals(before[4] + 7, hero.stats[4]);
		assertEquals(before[5] + 8, hero.stats[5]);
		assertEquals(2, hero.level);
		assertEquals(gold + 9, hero.gold);
		assertNotNull("the equipment reward", hero.findItem(0, 4));
		assertTrue(GameCanvas.describeReward(1).endsWith("金钱+9,玉坠X1"));
	}

	@Test
	public void guidePansRunsTheEventMovesStartsTheTimerAndWarps() {
		talkTo(GUIDE);
		dialogShown();
		// The guide's portrait sits on the right at x 320, where the elder's is at 30.
		assertEquals("portrait on the right", 320, GameCanvas.d_head.x);
		readDialog();
		Game.scene(17);
		// Scene 17 pans the camera east; scene 19 then runs the event in which the walker moves.
		int start = Camera.offsetX;
		Game.frames(3);
		assertTrue("the camera pans east", Camera.offsetX > start);
		Game.scene(19);
		Actor walker = GameCanvas.actors[GameCanvas.actor_slots[WALKER]];
		Game.until("the event ends", () -> GameCanvas.b_scene != 19, 60);
		// From 1240, 26 steps of 3 px (25 plus one as it starts) give 1240 - 78 = 1162.
		assertEquals("walked 3 px a step for 25 steps (and once as it starts)", 1240 - 78, walker.posX >> 8);
		Game.scene(15);
		assertEquals("a pause that confirms itself", 2, GameCanvas.d_type);
		Actor guide = GameCanvas.actors[GameCanvas.actor_slots[GUIDE]];
		// The type 2 pause confirms itself while the guide walks 40 px to x 560.
		Game.until("the guide walks 40 px", () -> (guide.posX >> 8) == 560, 60);
		readDialog();
		assertTrue("the timer runs", GameCanvas.timerOn);
		// The timer counts milliseconds down from 90000; frames already run make it a little less,
		// hence the lower bound of 88000.
		assertTrue("the timer starts at 90 s: " + GameCanvas.timer_t, GameCanvas.timer_t > 88000 && GameCanvas.timer_t <= 90000);
		Game.scene(3);
		// The warp goes through loading scene 3 to map 1 with the hero at x 100; the map's arrival
		// script opens a dialog, and the load zeroes varValues[1].
		Game.until("map 1 plays its arrival script", () -> GameCanvas.b_scene == 15, 400);
		assertEquals(1, GameCanvas.b_map_id);
		assertEquals(100, hero.posX >> 8);
		assertEquals("type 2 variables are zeroed by a map load", 0, ScriptEngine.varValues[1]);
		readDialog();
		Game.scene(4);
	}

	@Test
	public void warpKeepsThePersistentStatueAndHandsInTheQuest() {
		// layout[1] = { 0 } names stats[0] as saved, which the statue must keep; the layout is
		// static, so it is reset to null at the end.
		byte[][] layout = Actor.getSaveLayout();
		Game.run(() -> {
			layout[1] = new byte[] { 0 };
			Quest.all[0].status = 1;
			GameCanvas.timer_t = 60000;
			GameCanvas.timerOn = true;
			// Quest 0 is accepted with 60 s on the timer, and the hero warps straight to map 1 at
			// x 100.
			GameCanvas.warpTo(1, 100, 336, 0, false);
		});
		Game.until("map 1", () -> GameCanvas.b_scene == 4, 400);
		Game.run(() -> GameCanvas.actors[GameCanvas.actor_slots[STATUE]].stats[0] = 7);
		// Talking to actor 1 on map 1 sets quest 0 to 99, stops the timer, moves the statue and
		// warps back to map 0 at x 260.
		talkTo(1);
		readDialog();
		assertEquals("done", 99, Quest.all[0].status);
		assertFalse("the timer stops", GameCanvas.timerOn);
		Game.until("the statue has moved and the warp starts", () -> GameCanvas.b_scene == 3, 60);
		Game.until("back on map 0", () -> GameCanvas.b_scene == 4, 400);
		assertEquals(0, GameCanvas.b_map_id);
		assertEquals(260, hero.posX >> 8);
		// On return to map 1 the statue must be at its moved x 648 with flag 0x80000008 set and
		// stats[0] still 7.
		Game.run(() -> GameCanvas.warpTo(1, 100, 336, 0, false));
		Game.until("map 1 again", () -> GameCanvas.b_scene == 4, 400);
		Actor statue = GameCanvas.actors[GameCanvas.actor_slots[STATUE]];
		assertEquals("the statue stays where it was moved", 648, statue.posX >> 8);
		assertTrue(statue.hasFlag(0x80000008));
		assertEquals("and keeps the stats its save layout names", 7, statue.stats[0]);
		layout[1] = null;
	}

	@Test
	public void fieldEventRunsOnceAndCanBeSkipped() {
		// At x 700, one step right starts event 1 and blocks input; the left soft key skips to its
		// end, running all the walker's steps at once to 840 - 42 = 798.
		Game.run(() -> hero.setPosition(700, 408));
		Game.key(-4);
		Game.until("the marker starts its event", () -> GameCanvas.event_id == 1, 20);
		Game.frames(2);
		assertTrue("no control during the event", Hero.inputBlocked);
		Game.key(-6);
		assertEquals("skipped to its end", -1, GameCanvas.event_id);
		Actor walker = GameCanvas.actors[GameCanvas.actor_slots[WALKER]];
		assertEquals("all of its steps done", 840 - 42, walker.posX >> 8);
		assertFalse(Hero.inputBlocked);
		Game.run(() -> GameCanvas.setScene(4));
		// Walking away to x 300 and back to 700 must not start the event again, so event_id stays
		// -1.
		Game.run(() -> hero.setPosition(300, 408));
		Game.frames(10);
		Game.run(() -> hero.setPosition(700, 408));
		Game.frames(10);
		assertEquals("only once", -1, GameCanvas.event_id);
	}

	@Test
	public void timerRunningOutEndsInDeath() {
		Game.run(() -> {
			// With 200 ms left the timer runs out within 20 frames, leading to death scene 23 with
			// the timer off.
			GameCanvas.timer_t = 200;
			GameCanvas.timerOn = true;
		});
		Game.until("the death scene", () -> GameCanvas.b_scene == 23, 20);
		assertFalse(GameCanvas.timerOn);
	}

	@Test
	public void storageKeysPackTypeMapAndActor() {
		// The key packs type into bits 30-31, map into bits 24-29 and actor into the low 24 bits:
		// type 0, map 3, actor 5 gives 3 << 24 | 5; the second key checks type 2 and map 63 at
		// their widest.
		assertEquals(3 << 24 | 5, GameCanvas.makeStorageKey(0, 3, 5));
		int key = GameCanvas.makeStorageKey(2, 63, 0xffffff);
		assertEquals(2, key >> 30 & 3);
		assertEquals(63, key >> 24 & 0x3f);
	}
}
