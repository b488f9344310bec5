/*
 * Checks saving and continuing through the record store; each test starts on the title (scene 2)
 * with both save stores deleted, so no earlier save leaks in. continueGame takes the title's
 * continue path without its emulator check: if the first store loads it loads the second, sets
 * save slot 1 and loads the saved map, otherwise it shows scene 9999. The main test saves at the
 * elder, returns to the title, wipes quest and actor storage, continues, and checks that gold,
 * stats, equipment, items, quests, script variables and stored actor data come back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

	@BeforeClass
	public static void boot() {
		Game.boot();
	}

	@Before
	public void noSave() {
		Game.run(() -> {
			for (String name : new String[] { SaveStore.HERO, SaveStore.WORLD })
				try {
					// Deleting a store that doesn't exist throws; that is ignored, since either
					// store may be absent.
					RecordStore.deleteRecordStore(name);
				} catch (Exception e) {
				}
			GameCanvas.setScene(2);
		});
	}

	/** The title's continue, past the emulator check. */
	private static void continueGame() {
		Game.run(() -> {
			if (SaveStore.load("CL_GAME_TL", 1)) {
				SaveStore.load("CL_GAME_RL", 1);
				GameCanvas.save_index = 1;
				GameCanvas.loadMap(GameCanvas.b_map_id);
				return;
			}
			GameCanvas.setScene(9999);
		});
	}

	@Test
	public void saveAtTheElderThenContinueRestoresTheGame() {
		Game.newGame();
		Hero hero = GameCanvas.hero;
		// Values a new game would not have are set so the reload proves them: 77 gold on top of
		// 300 makes 377, and a record for map 1, actor 2 is put in actor storage.
		Game.run(() -> {
			hero.addGold(77);
			hero.equipItem(hero.findItem(0, 0));
			hero.findItem(1, 8).quantity = 5;
			hero.stats[35] = 33;
			Quest.all[0].status = 1;
			GameCanvas.store(0, 1, 2, new short[] { 28, 648, 336, 0, 0 });
			hero.setPosition(290, 408);
		});
		Game.key(-5);
		// Fire is pressed at most six more times until choice scene 18 appears; two steps down
		// then pick the third option, which saves.
		for (int i = 0; i < 6 && GameCanvas.b_scene != 18; i++)
			Game.key(-5);
		Game.scene(18);
		Game.until("the choice opens", () -> UiManager.ready, 10);
		Game.key(-2);
		Game.key(-2);
		Game.key(-5);
		Game.until("saved", SaveStore::hasSave, 20);
		Game.scene(15);
		Game.until("the box opens", () -> UiManager.ready, 10);
		Game.key(-5);
		Game.scene(4);
		Game.key(-6);
		Game.scene(7);
		Game.key(-1);
		Game.key(-5);
		Game.scene(99);
		Game.key(-6);
		Game.scene(2);
		assertNull("back to the title drops the saved hero", SaveStore.savedHero.restoreData);
		// Quest and actor storage are wiped here so the asserts after continuing can only pass if
		// both were read from the save.
		Game.run(() -> {
			Quest.all[0].status = 0;
			GameCanvas.actorStorage.clear();
		});
		continueGame();
		Game.scene(3);
		Game.scene(4);
		Hero back = GameCanvas.hero;
		assertEquals(0, GameCanvas.b_map_id);
		assertEquals(290, back.posX >> 8);
		assertEquals(377, back.gold);
		assertEquals(33, back.stats[35]);
		assertEquals(17, back.stats[4]);
		assertEquals("the worn sword", back.findItem(0, 0).key, back.stats[20]);
		assertEquals(5, back.findItem(1, 8).quantity);
		assertEquals(1, Quest.all[0].status);
		assertEquals("talked", 1, ScriptEngine.varValues[0]);
		assertEquals("the statue kept for map 1", 648,
				((short[]) GameCanvas.actorStorage.get(String.valueOf(GameCanvas.makeStorageKey(0, 1, 2))))[1]);
	}

	@Test
	public void continueWithoutASaveSaysSoAndBackReturns() {
		continueGame();
		Game.scene(9999);
		Game.key(-7);
		Game.scene(2);
	}

	@Test
	public void newGameOverASaveAsksAndDeletesIt() {
		Game.newGame();
		Game.run(() -> {
			SaveStore.create(SaveStore.HERO, 1);
			SaveStore.create(SaveStore.WORLD, 1);
			GameCanvas.setScene(2);
			GameCanvas.mDeleteSave = true;
		});
		Game.scene(100);
		Game.key(-7);
		Game.scene(2);
		assertTrue("back keeps the save", SaveStore.hasSave());
		Game.run(() -> GameCanvas.mDeleteSave = true);
		Game.scene(100);
		Game.key(-6);
		Game.scene(3);
		assertFalse("deleted", SaveStore.hasSave());
		Game.scene(4);
	}

	@Test
	public void aMissingOrEmptyStoreLoadsNothing() {
		boolean[] loaded = new boolean[2];
		Game.run(() -> {
			loaded[0] = SaveStore.load(SaveStore.HERO, 1);
			try {
				// Creating the store leaves it empty, so the second load finds no record and must
				// also return false.
				RecordStore.openRecordStore(SaveStore.HERO, true).closeRecordStore();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			loaded[1] = SaveStore.load(SaveStore.HERO, 1);
		});
		assertFalse(loaded[0]);
		assertFalse("no record", loaded[1]);
	}
}
