/*
 * Checks the title menu's keys, touch areas, help and about pages, exit prompt and emulator
 * refusal. Each test first sets scene 2 and runs two frames, and select writes
 * GameCanvas.menu_index directly instead of pressing keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {

	@BeforeClass
	public static void boot() {
		Game.boot();
	}

	@Before
	public void title() {
		Game.run(() -> GameCanvas.setScene(2));
		Game.frames(2);
	}

	private static void select(int index) {
		Game.run(() -> GameCanvas.menu_index = index);
	}

	@Test
	public void keysStepOverTheEmptyEntryAndWrap() {
		// Entry 2 is skipped, so down from continue (1) lands on 3; up from 0 wraps to 5, and the
		// '8' key moves down like the down key.
		Game.key(-2);
		assertEquals("down from continue skips the empty entry", 3, GameCanvas.menu_index);
		Game.key(-1);
		assertEquals(1, GameCanvas.menu_index);
		Game.key(-1);
		assertEquals(0, GameCanvas.menu_index);
		Game.key(-1);
		assertEquals("up from the first wraps to exit", 5, GameCanvas.menu_index);
		Game.key('8');
		assertEquals("down from the last wraps", 0, GameCanvas.menu_index);
	}

	@Test
	public void touchAreasMoveAndConfirm() {
		Game.tap(250, 300);
		assertEquals("the left arrow area is up", 0, GameCanvas.menu_index);
		Game.tap(380, 300);
		assertEquals("the right arrow area is down", 1, GameCanvas.menu_index);
		Game.tap(380, 300);
		assertEquals(3, GameCanvas.menu_index);
		Game.tap(320, 315);
		Game.scene(9);
	}

	@Test
	public void helpPagesTurnAndBackReturns() {
		select(3);
		Game.key(-5);
		Game.scene(9);
		String[] lines = GameCanvas.lineBuf;
		assertEquals("【操作】", lines[0]);
		// More than ten and at most twenty lines makes two pages of ten, so pgno can reach 1 but
		// no further.
		assertTrue("two pages of ten lines", lines.length > 10 && lines.length <= 20);
		Game.key(-4);
		assertEquals(1, GameCanvas.pgno);
		Game.key(-4);
		assertEquals("no page after the last", 1, GameCanvas.pgno);
		Game.tap(300, 340);
		assertEquals("the << area turns back", 0, GameCanvas.pgno);
		Game.tap(340, 340);
		assertEquals("the >> area turns on", 1, GameCanvas.pgno);
		Game.key(-7);
		Game.scene(2);
		assertEquals("leaving resets the page", 0, GameCanvas.pgno);
	}

	@Test
	public void aboutShowsItsTextAndBackReturns() {
		select(4);
		Game.key('5');
		Game.scene(10);
		assertEquals("动作角色扮演游戏", GameCanvas.lineBuf[0]);
		Game.key(-4);
		assertEquals("a single page", 0, GameCanvas.pgno);
		Game.tap(470, 330);
		Game.scene(2);
	}

	@Test
	public void exitAsksAndBackKeepsTheGame() {
		select(5);
		Game.key(-5);
		Game.scene(8);
		Game.key(-7);
		Game.scene(2);
		assertTrue(GameCanvas.running);
	}

	@Test
	public void emulatorCheckRefusesNewGameAndContinue() {
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// Console output is captured so the refusal message can be counted; the finally restores
		// System.out even if a key press throws.
		System.setOut(new PrintStream(seen, true));
		try {
			select(0);
			Game.key(-5);
			select(1);
			Game.key(-5);
			Game.frames(2);
		} finally {
			System.setOut(out);
		}
		assertEquals(2, GameCanvas.b_scene);
		String log = seen.toString();
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is how
		// often the message appears: two, one for each refused entry.
		assertEquals("both refused", 2, log.split("不能在模拟器上运行", -1).length - 1);
	}
}
