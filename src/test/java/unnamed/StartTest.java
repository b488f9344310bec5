/*
 * Runs start-up from scene 0 one frame at a time, recording each image in GameCanvas's private
 * g_bk field (read by reflection), and expects the three logos in order before title scene 2 opens
 * on its continue entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void boot() {
		Game.boot();
	}

	@Test
	public void logosThenTitle() {
		Game.run(() -> GameCanvas.setScene(0));
		Image first = GameCanvas.g_logomm;
		Image second = GameCanvas.g_logogs;
		Image third = GameCanvas.g_logo2th;
		assertNotNull(first);
		List<Image> shown = new ArrayList<>();
		while (GameCanvas.b_scene == 0) {
			Image bk = GameCanvas.instance == null ? null : currentLogo();
			// Frames with no image, or with the image recorded last, add nothing, so a logo shown
			// for many frames counts once.
			if (bk != null && (shown.isEmpty() || shown.get(shown.size() - 1) != bk))
				shown.add(bk);
			Game.frames(1);
		}
		assertEquals(List.of(first, second, third), shown);
		assertEquals(2, GameCanvas.b_scene);
		assertEquals("the title opens on continue", 1, GameCanvas.menu_index);
		assertTrue(GameCanvas.helpTexts[0].startsWith("【操作】"));
	}

	private static Image currentLogo() {
		try {
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("g_bk");
			f.setAccessible(true);
			return (Image) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
