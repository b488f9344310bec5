/*
 * Plays a fresh game on map 0 and checks loading, walking, the camera, actors waking and sleeping,
 * jumping, the pause menu, focus loss and collision, mostly by holding keys over frames. Positions
 * are fixed point shifted 8 bits, so each check shifts right by 8 to get pixels. hold presses a
 * key on the canvas, runs the given frames, releases it and runs one more frame so the release is
 * handled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.CMIDlet;

public class WorldTest {

	@BeforeClass
	public static void boot() {
		Game.boot();
	}

	@Before
	public void newGame() {
		Game.newGame();
		Game.frames(2);
	}

	private static void hold(int code, int frames) {
		Game.run(() -> CMIDlet.canvas.keyPressed(code));
		Game.frames(frames);
		Game.run(() -> CMIDlet.canvas.keyReleased(code));
		Game.frames(1);
	}

	@Test
	public void newGameLoadsMapZeroBehindTheLoadingScene() {
		Game.run(() -> {
			GameCanvas.initGameStats();
			GameCanvas.save_index = 0;
			GameCanvas.loadMap(0);
		});
		assertEquals(3, GameCanvas.b_scene);
		assertNotNull("a tip is shown", GameCanvas.lineBuf);
		// The map loads on another thread; even once the step reaches 100 the scene stays 3 until
		// the bar has filled, and only then becomes 4.
		Game.until("the load thread finishes", () -> GameCanvas.getLoadingStep() >= 100, 400);
		assertEquals("the bar holds the scene until it is full", 3, GameCanvas.b_scene);
		Game.scene(4);
		assertEquals(0, MapData.getInstance().mapId);
		assertEquals(1536, GameMap.layout.width);
		assertTrue("the scene banner slides in", GameCanvas.isToShowTitle);
		Hero hero = GameCanvas.hero;
		assertEquals(100, hero.posX >> 8);
		assertEquals(408, hero.posY >> 8);
		assertEquals(100, hero.stats[0]);
		assertEquals(300, hero.gold);
		assertTrue("the hero is drawn", hero.hasFlag(0x80000008) && hero.animation != null);
		Game.until("the banner leaves", () -> !GameCanvas.isToShowTitle, 100);
	}

	@Test
	public void walkingMovesTheHeroAndTheCameraFollows() {
		Hero hero = GameCanvas.hero;
		hold(-4, 60);
		int x = hero.posX >> 8;
		assertTrue("walked right", x > 300);
		// The offset must be within 24 px of x - 180, half of the 360 px view.
		assertEquals("the camera keeps the hero in the middle", x - 180, Camera.offsetX, 24);
		hold(-3, 30);
		assertTrue("walked back", (hero.posX >> 8) < x);
		assertEquals("the hero faces left", -1, hero.direction);
	}

	@Test
	public void actorsWakeInViewAndSleepOutOfIt() {
		Hero hero = GameCanvas.hero;
		assertTrue("the slime is out of view", GameCanvas.actor_slots[3] < 0);
		Game.run(() -> hero.setPosition(680, 408));
		Game.until("the slime wakes as the view reaches it", () -> GameCanvas.actor_slots[3] >= 0, 30);
		assertTrue("the always-active stage stays awake", GameCanvas.actor_slots[4] >= 0);
		Game.run(() -> hero.setPosition(100, 408));
		Game.until("the slime sleeps again", () -> GameCanvas.actor_slots[3] < 0, 30);
		assertTrue("the hero never sleeps", GameCanvas.actor_slots[0] >= 0);
	}

	@Test
	public void jumpAndOneJumpMoreInTheAir() {
		Hero hero = GameCanvas.hero;
		Game.key(-1);
		assertTrue("up jumps", (hero.posY >> 8) < 408 && hero.vy < 0);
		Game.frames(6);
		Game.key(-1);
		int second = hero.vy;
		// The second jump must set vy back near -Hero.JUMP, within two frames of gravity; a third
		// press must not, so vy keeps falling past second plus two gravity steps.
		assertTrue("a second jump in the air", second <= -Hero.JUMP + Actor.GRAVITY * 2);
		Game.frames(4);
		Game.key(-1);
		assertTrue("no third", hero.vy > second + Actor.GRAVITY * 2);
		Game.until("lands on the floor", () -> hero.onGround, 80);
		assertEquals(408, hero.posY >> 8);
	}

	@Test
	public void pauseMenuContinueHelpAndBackToTitle() {
		Game.key(-6);
		Game.scene(7);
		Game.until("its box opens", () -> UiManager.ready, 10);
		Game.key(-5);
		Game.scene(4);
		Game.key(-6);
		Game.scene(7);
		Game.key(-2);
		Game.key(-5);
		Game.scene(9);
		Game.key(-7);
		Game.scene(7);
		Game.key(-2);
		Game.key(-2);
		assertEquals(2, GameCanvas.menu_index);
		Game.key(-5);
		Game.scene(99);
		Game.key(-7);
		Game.scene(7);
		// Three rows of Fonts.lineHeight + 5 plus 20 px are centred in 360 px; the tap lands 2 px
		// into the third row, index 2.
		int top = (360 - 3 * (Fonts.lineHeight + 5) - 20) / 2;
		Game.tap(320, top + 6 + (Fonts.lineHeight + 5) * 2 + 2);
		assertEquals("a tap selects the row", 2, GameCanvas.menu_index);
		Game.tap(320, top + 6 + (Fonts.lineHeight + 5) * 2 + 2);
		Game.scene(99);
		Game.key(-6);
		Game.scene(2);
	}

	@Test
	public void losingFocusPausesUntilBack() {
		Hero hero = GameCanvas.hero;
		Game.run(() -> CMIDlet.canvas.hideNotify());
		Game.run(() -> CMIDlet.canvas.keyPressed(-4));
		// Empty runs let the loop turn while focus is lost, and the hero must stay at 100 despite
		// the held key.
		for (int i = 0; i < 10; i++)
			Game.run(() -> { });
		Game.run(() -> CMIDlet.canvas.keyReleased(-4));
		assertEquals("the world stands still", 100, hero.posX >> 8);
		Game.key(-7);
		hold(-4, 10);
		assertTrue("playing again", (hero.posX >> 8) > 100);
	}

	@Test
	public void visibleMaskMarksTheCellsABoxTouches() {
		// A 1536 by 480 map in 6 by 2 cells: x 300..600 touches columns 1 and 2 of row 0, bits 1
		// and 2; the point 1535,479 is column 5 of row 1, bit 6 + 5 = 11.
		assertEquals("cell 1 and 2 of row 0 on a 6 by 2 map", 0b110L,
				GameCanvas.computeVisibleMask(new short[] { 300, 10, 600, 100 }));
		assertEquals("row 1 starts at bit 6; edges clamp", 0b111111_000000L | 0b111111L,
				GameCanvas.computeVisibleMask(new short[] { -50, -50, 5000, 5000 }));
		assertEquals(1L << 11, GameCanvas.computeVisibleMask(new short[] { 1535, 479, 1535, 479 }));
	}

	@Test
	public void cameraStaysInsideTheMap() {
		Game.run(() -> Camera.moveTo(0, 0));
		assertEquals(0, Camera.offsetX);
		assertEquals(0, Camera.offsetY);
		Game.run(() -> Camera.moveTo(5000, 5000));
		// The offset is clamped to the map size less the 360 px view: 1536 - 360 = 1176 and 480 -
		// 360 = 120; the view box's right edge is the last pixel, 1535.
		assertEquals(1536 - 360, Camera.offsetX);
		assertEquals(480 - 360, Camera.offsetY);
		assertEquals(1536 - 1, Camera.viewBox[2]);
	}

	@Test
	public void floorAndWallsStopActors() {
		Hero hero = GameCanvas.hero;
		Game.run(() -> hero.setPosition(40, 300));
		Game.frames(2);
		Game.until("falls to the floor", () -> hero.onGround, 60);
		assertEquals("stands on the ground tiles' top", 408, hero.posY >> 8);
		hold(-3, 10);
		assertFalse("the map's edge stops it", (hero.posX >> 8) - hero.width() / 2 < 0);
		// Dropped over x 540 the hero stops on the platform at 312 rather than the floor at 408.
		Game.run(() -> hero.setPosition(540, 300));
		Game.frames(2);
		Game.until("lands on the platform", () -> hero.onGround, 60);
		assertEquals("the platform at row 13", 312, hero.posY >> 8);
	}
}
