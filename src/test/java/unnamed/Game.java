package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import game.CMIDlet;

/**
 * Boots the real MIDlet in MicroEmulator, headless, once per JVM (each test class has its own JVM),
 * and drives it between frames: the test's calls run through Display.callSerially.
 */
final class Game {

	private static boolean booted;

	/**
	 * synchronized with the flag: only the first call starts the emulator.
	 */
	static synchronized void boot() {
		if (booted)
			return;
		booted = true;
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "640", "360",
				"game.CMIDlet" });
		// Waits up to 600 × 20 ms, 12 s, for the title scene.
		for (int i = 0; i < 600 && (CMIDlet.canvas == null || GameCanvas.b_scene != 2); i++)
			sleep();
		assertTrue("the title shows", GameCanvas.b_scene == 2);
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs r on the display's thread between two frames and waits for it; rethrows what it throws. */
	static void run(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		// A RuntimeException inside r is carried back to the test thread; Errors are not caught
		// here.
		RuntimeException[] thrown = new RuntimeException[1];
		Display.getDisplay(CMIDlet.instance).callSerially(() -> {
			try {
				r.run();
			} catch (RuntimeException e) {
				thrown[0] = e;
			} finally {
				done.countDown();
			}
		});
		try {
			// The finally above counts down even when r throws, so this wait ends.
			assertTrue("the game ran the call", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (thrown[0] != null)
			throw thrown[0];
	}

	/** Waits until n more frames have been drawn, and returns between two frames. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			long t = UiManager.frameTime;
			// Up to 10 s per frame for frameTime to change.
			for (int w = 0; w < 500 && UiManager.frameTime == t; w++)
				sleep();
		}
		run(() -> {
		});
	}

	/** Waits, a frame at a time, until the condition holds between two frames; fails after max frames. */
	static void until(String what, BooleanSupplier condition, int max) {
		boolean[] holds = new boolean[1];
		Runnable check = () -> holds[0] = condition.getAsBoolean();
		// The condition is read on the display thread, max + 1 times in all.
		for (int i = 0; i < max; i++) {
			run(check);
			if (holds[0])
				return;
			frames(1);
		}
		run(check);
		assertTrue(what, holds[0]);
	}

	/** A key pressed and released between two frames, then the frames that handle it. */
	static void key(int code) {
		run(() -> {
			CMIDlet.canvas.keyPressed(code);
			// Press and release in one call, so the key is up before the next frame.
			CMIDlet.canvas.keyReleased(code);
		});
		frames(2);
	}

	/** A touch held for a frame, then let go. */
	static void tap(int x, int y) {
		run(() -> CMIDlet.canvas.pointerPressed(x, y));
		frames(2);
		run(() -> CMIDlet.canvas.pointerReleased(x, y));
		frames(1);
	}

	static void scene(int scene) {
		until("scene " + scene, () -> GameCanvas.b_scene == scene, 200);
	}

	/** What the title's new game runs once past the emulator check; ends on map 0 in play. */
	static void newGame() {
		run(() -> {
			GameCanvas.initGameStats();
			GameCanvas.save_index = 0;
			GameCanvas.loadMap(0);
		});
		until("map 0 in play", () -> GameCanvas.b_scene == 4, 400);
	}
}
