/*
 * Drives the game's menu and shop through simulated key presses and taps and checks the selection,
 * the screen mode, the stat preview and the hero's stats, gold and items after each step. Each
 * test starts from a fresh game. Screen state lives in static fields of ShopScreen and
 * Assets.instance, so the setup clears every ShopScreen boolean whose name starts with showing,
 * and private message flags are read back by reflection. open enters a main-menu entry by index,
 * and rolls pins the random source so a gem upgrade succeeds or fails on demand. The last test
 * checks Equipment's level, rate, cost and slot rules directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	/**
	 * The current game's hero, taken again after each newGame so a test never works on the
	 * previous game's instance.
	 */
	private Hero hero;

	@BeforeClass
	public static void boot() {
		Game.boot();
	}

	@Before
	public void newGame() throws ReflectiveOperationException {
		Game.newGame();
		hero = GameCanvas.hero;
		// These flags are static, so one left set by an earlier test would still show here; every
		// declared field starting with showing is set false, private ones included.
		for (java.lang.reflect.Field f : ShopScreen.class.getDeclaredFields())
			if (f.getName().startsWith("showing")) {
				f.setAccessible(true);
				f.setBoolean(null, false);
			}
	}

	/**
	 * Lets private ShopScreen flags be asserted; a missing or unreadable field becomes an
	 * IllegalStateException so the test fails rather than passing silently.
	 */
	private static boolean flag(String name) {
		try {
			java.lang.reflect.Field f = ShopScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getBoolean(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the menu with the right soft key and the entry (0 status .. 5 quests). */
	private static void open(int entry) {
		// The menu is expected as scene 20; each right key (-4) moves one entry, so open(3)
		// presses it three times to reach index 3, and key -5 then enters it, making the screen
		// mode entry + 1, here 4.
		Game.key(-7);
		Game.scene(20);
		for (int i = 0; i < entry; i++)
			Game.key(-4);
		assertEquals(entry, ShopScreen.selectedIndex);
		Game.key(-5);
		assertEquals(entry + 1, ShopScreen.screenMode);
	}

	/**
	 * The replacement nextInt ignores its bound and returns value every time; at the 90% rate
	 * shown later, rolls(0) makes the attempt succeed and rolls(99) makes it fail.
	 */
	private static void rolls(int value) {
		Game.run(() -> DrawHelper.rand = new Random() {
			public int nextInt(int n) {
				return value;
			}
		});
	}

	@Test
	public void mainScreenWrapsOpensStatusAndGoesBack() {
		Game.key(-7);
		Game.scene(20);
		// Left (-3) from entry 0 wraps to 5, the last of six entries, and right wraps back to 0.
		Game.key(-3);
		assertEquals("left from the first wraps", 5, ShopScreen.selectedIndex);
		Game.key(-4);
		assertEquals(0, ShopScreen.selectedIndex);
		Game.key(-5);
		assertEquals("status", 1, ShopScreen.screenMode);
		// The right soft key steps back one level at a time: status to the main screen, then out
		// of the menu to scene 4.
		Game.key(-7);
		assertEquals(0, ShopScreen.screenMode);
		Game.key(-7);
		Game.scene(4);
	}

	@Test
	public void equipPreviewsStatsAndRefusesTooHighALevel() {
		open(1);
		// The weapon list puts a back entry before the sword, so one step down selects the sword
		// and the preview shows its +5 attack.
		Game.key(-5);
		assertEquals("the weapons: back, then the sword", 2, Assets.instance.getItemCount());
		Game.key(-2);
		assertEquals("the preview adds the sword's attack", 5, ShopScreen.statDelta[2]);
		Game.key(-5);
		// Equipping stores the item's key in stats[20] and makes stats[4] 17.
		Equipment sword = hero.findItem(0, 0);
		assertEquals(sword.key, hero.stats[20]);
		assertEquals(17, hero.stats[4]);
		// A second weapon, Equipment.create(0, 1), previews at +7 against the equipped one, but
		// confirming it only raises the level message and the old sword stays equipped.
		Game.run(() -> hero.addItem(Equipment.create((short) 0, 1)));
		Game.key(-1);
		Game.key(-5);
		Game.key(-2);
		assertEquals("iron sword against the worn one", 7, ShopScreen.statDelta[2]);
		Game.key(-5);
		assertTrue("level 3 needed", ShopScreen.showingLevelLow);
		assertEquals(sword.key, hero.stats[20]);
		// Confirming the message clears the flag again.
		Game.key(-5);
		assertFalse(ShopScreen.showingLevelLow);
	}

	@Test
	public void bagUsesAndSellsAtHalfPriceButNotWhatHasNoPrice() {
		// Health starts at 50 so the potion's effect shows: using it brings stats[0] to 80 and
		// removes the stack.
		Game.run(() -> hero.stats[0] = 50);
		open(2);
		assertEquals("小血瓶", Assets.instance.currentItem().getName());
		Game.key(-5);
		assertEquals("use or sell", 9, ShopScreen.screenMode);
		Game.key(-5);
		assertEquals("used", 80, hero.stats[0]);
		assertNull(hero.findItem(1, 0));
		// These keys lead to selling the next item; mode 12 asks for the count, and confirming one
		// sells it for half its price of 20, adding 10 gold.
		Game.key(-5);
		Game.key(-2);
		Game.key(-5);
		assertEquals("the count", 12, ShopScreen.screenMode);
		int gold = hero.gold;
		Game.key(-5);
		assertEquals("half of 20", gold + 10, hero.gold);
		assertNull(hero.findItem(1, 4));
		// Three more steps right reach an item that can't be sold: the error flag is set and the
		// item stays in the bag.
		Game.key(-4);
		Game.key(-4);
		Game.key(-4);
		assertEquals("旧信", Assets.instance.currentItem().getName());
		Game.key(-5);
		assertTrue("无法出售", flag("showingSellError"));
		assertNotNull(hero.findItem(1, 11));
	}

	@Test
	public void gemsSucceedFailRunOutAndFillTheSlots() {
		// The sword is equipped and two gem items of Hero.GEM_BASE are added, so the gem screen
		// lists a single piece of gear with four gems held and a 90% rate.
		Equipment sword = hero.findItem(0, 0);
		Game.run(() -> {
			hero.equipItem(sword);
			hero.addItem(Equipment.create((short) 1, Hero.GEM_BASE));
			hero.addItem(Equipment.create((short) 1, Hero.GEM_BASE));
		});
		open(3);
		assertEquals(1, ShopScreen.gearList.length);
		assertEquals("有力量石4&已镶嵌宝石0/3&成功率：90%", ShopScreen.stoneInfo);
		// A roll of 0 succeeds: level 2, attack 17 + 3 = 20, and the one gem level 2 costs leaves
		// 3.
		rolls(0);
		Game.key(-5);
		assertTrue(flag("showingSuccess"));
		assertEquals(2, sword.getLevel());
		assertEquals("a level more: +3 attack", 20, hero.stats[4]);
		assertEquals("one gem for level 2", 3, hero.countGems(sword));
		Game.key(-5);
		// A roll of 99 fails; the level stays 2, yet the two gems level 3 costs are spent, leaving
		// 1.
		rolls(99);
		Game.key(-5);
		assertTrue(flag("showingFailMessage"));
		assertEquals(2, sword.getLevel());
		assertEquals("two for level 3, used up anyway", 1, hero.countGems(sword));
		// The first press closes the failure message; the next attempt, with one gem for a cost of
		// two, is refused.
		Game.key(-5);
		Game.key(-5);
		assertTrue("not enough gems", flag("showingNoGems"));
		Game.key(-5);
		// values[4] = 4 makes the sword's slots full (see equipmentRules), and refreshStoneInfo
		// rebuilds the screen's state before the next attempt reports it.
		Game.run(() -> {
			sword.values[4] = 4;
			ShopScreen.refreshStoneInfo();
		});
		Game.key(-5);
		assertTrue("the slots are full", flag("showingSlotFull"));
	}

	@Test
	public void skillsSpendPointsUpgradeAtMaxAndRefuse() {
		open(4);
		// Confirming the first skill spends a point: it reaches level 2 and the points in
		// stats[36] drop to 1.
		Game.key(-5);
		Equipment fire = hero.getSkill(0);
		assertEquals(2, fire.getLevel());
		assertEquals(1, hero.stats[36]);
		// The last point upgrades the skill and changes its name; the attempt after that finds no
		// points.
		Game.key(-5);
		assertTrue("the upgrade", flag("showingSkillUp"));
		assertEquals("烈焰术", hero.getSkill(0).getName());
		Game.key(-5);
		Game.key(-5);
		assertTrue("没有技能点", flag("showingNoSkill"));
		Game.key(-5);
		// With one point given back, the skill is at its highest level, so the refusal leaves the
		// point unspent.
		Game.run(() -> hero.stats[36] = 1);
		Game.key(-5);
		assertTrue("技能已达最高等级", flag("showingMaxSkill"));
		assertEquals(1, hero.stats[36]);
	}

	@Test
	public void skillScreenDrawsALongerListInItsRowsAndAnEmptyOne() {
		// A third skill makes the list longer than its rows, so two steps down scroll it by one.
		Game.run(() -> hero.addItem(Equipment.create((short) 2, 3)));
		open(4);
		Game.key(-2);
		Game.key(-2);
		assertEquals("scrolled to the third skill", 1, Assets.instance.scrollOffset);
		Game.run(() -> ShopScreen.paintScreen(GameCanvas.g_offsetGraphics));
		// Every type 2 entry is removed and the list rebuilt, so the empty skill list is painted
		// too; painting it must not throw.
		Game.run(() -> {
			for (int i = 0; i < hero.items.length; i++)
				if (hero.items[i] != null && hero.items[i].type == 2)
					hero.items[i] = null;
			Assets.instance.refreshList();
			ShopScreen.paintScreen(GameCanvas.g_offsetGraphics);
		});
	}

	@Test
	public void bagWillNotSellAUsableItemWithNoPrice() {
		// The first bag item's values[2] is set to 0; choosing sell then raises the sell error and
		// returns to screen mode 3 instead of asking for a count.
		Game.run(() -> hero.findItem(1, 0).values[2] = 0);
		open(2);
		Game.key(-5);
		Game.key(-2);
		Game.key(-5);
		assertTrue("无法出售", flag("showingSellError"));
		assertEquals(3, ShopScreen.screenMode);
	}

	@Test
	public void questListShowsAcceptedQuests() {
		// Status 1 marks quest 0 as accepted, so it is the only row listed, with its name and
		// state in listEntries[0][0].
		Game.run(() -> Quest.all[0].status = 1);
		open(5);
		assertEquals(1, ShopScreen.listEntries.length);
		assertEquals("送信(未完成)", ShopScreen.listEntries[0][0]);
		Game.tap(390, 105);
		assertEquals("a tap on the scroll arrow, off the rows, keeps the cursor", 0, ShopScreen.listCursor);
	}

	@Test
	public void shopBuysInBothTabsWithACountAndRefusesWithoutGold() {
		// The '0' key opens the shop as scene 20 in mode 11; two confirms buy another first weapon
		// for 100, leaving 200 of the starting 300.
		Game.key('0');
		Game.scene(20);
		assertEquals(11, ShopScreen.screenMode);
		Game.key(-5);
		Game.key(-5);
		assertEquals(200, hero.gold);
		assertEquals("a second sword", 2, count(0, 0));
		Game.key(-5);
		Game.key(-4);
		assertEquals("items", "小血瓶", Assets.instance.currentItem().getName());
		// In the items tab, two raises and one lowering of the count from 1 buy two potions at 20:
		// 200 - 40 = 160, and the single held potion becomes three.
		Game.key(-5);
		Game.key(-4);
		Game.key(-4);
		Game.key(-3);
		Game.key(-5);
		assertEquals("two at 20", 160, hero.gold);
		assertEquals(3, hero.findItem(1, 0).quantity);
		Game.key(-5);
		// Back in the weapons tab, five steps down reach an item 160 gold can't pay for; the
		// purchase is refused and neither gold nor items change.
		Game.key(-3);
		Game.key(-2);
		Game.key(-2);
		Game.key(-2);
		Game.key(-2);
		Game.key(-2);
		assertEquals("金坠", Assets.instance.currentItem().getName());
		Game.key(-5);
		Game.key(-5);
		assertTrue("金钱不足", flag("showingBuyFail"));
		assertEquals(160, hero.gold);
		assertEquals(0, count(0, 5));
	}

	/**
	 * Adds up the quantity of every stack with this type and id, since one item can fill more than
	 * one slot; 0 when none is held.
	 */
	private int count(int type, int id) {
		int n = 0;
		for (Equipment e : hero.items)
			if (e != null && e.type == type && e.getId() == id)
				n += e.quantity;
		return n;
	}

	@Test
	public void touchOnEachScreen() {
		// Taps use screen coordinates; a first tap on an entry selects it and a second tap on the
		// same spot opens it.
		Game.key(-7);
		Game.scene(20);
		Game.tap(300, 230);
		assertEquals("a tap selects the third entry", 2, ShopScreen.selectedIndex);
		Game.tap(300, 230);
		assertEquals("a second tap opens it", 3, ShopScreen.screenMode);
		Game.tap(300, 100);
		assertEquals("the gems tab", "力量石", Assets.instance.currentItem().getName());
		Game.tap(390, 270);
		assertEquals("the back area", 0, ShopScreen.screenMode);
		Game.tap(270, 230);
		Game.tap(270, 230);
		assertEquals(2, ShopScreen.screenMode);
		Game.tap(250, 150);
		assertEquals("the first row, selected, confirms: the weapons", "木剑", Assets.instance.itemAt(1).getName());
		Game.tap(250, 170);
		assertEquals("the second row selects the sword", 1, Assets.instance.cursor);
		Game.tap(250, 170);
		assertEquals("a second tap equips it", hero.findItem(0, 0).key, hero.stats[20]);
		Game.tap(390, 270);
		Game.key('0');
		assertEquals(11, ShopScreen.screenMode);
		Game.tap(260, 100);
		assertEquals("the items tab", "小血瓶", Assets.instance.currentItem().getName());
		Game.tap(300, 146);
		assertEquals("the second row", 1, Assets.instance.cursor);
		Game.tap(300, 146);
		assertEquals("the count", 12, ShopScreen.screenMode);
		// Two taps at 340,185 raise the count to three, and the tap at 280,215 confirms: 3 × 50 =
		// 150 taken from 300.
		Game.tap(340, 185);
		Game.tap(340, 185);
		Game.tap(280, 215);
		assertEquals("three at 50 bought", 300 - 150, hero.gold);
	}

	@Test
	public void equipmentRules() {
		// Attack at level 1 is 5 and grows 3 a level, 5 + 2 × 3 = 11 at level 3; the rate falls
		// from 90 at level 2 to 30 at level 10, level 4 costs 3 gems, and values[4] = 4 makes
		// isSlotFull true.
		Equipment sword = Equipment.create((short) 0, 0);
		assertEquals(5, sword.getLevelStats((short) 1)[4]);
		assertEquals("3 attack a level", 11, sword.getLevelStats((short) 3)[4]);
		assertEquals(90, sword.getSuccessRate(2));
		assertEquals(30, sword.getSuccessRate(10));
		assertEquals(3, sword.getCost(4));
		assertEquals(2, sword.getFreeSlots());
		sword.values[4] = 4;
		assertTrue(sword.isSlotFull());
		assertEquals("accessories take crit gems", 2, Equipment.create((short) 0, 4).getSlot());
	}
}
