/*
 * Runs the game screen as a scene state machine drawn into a 360 by 360 back buffer. A background
 * thread in run() polls input, calls repaint() and serviceRepaints() every 50 ms, and paint()
 * hands each frame to the update and paint methods of the scene in b_scene. setScene() is the only
 * place b_scene changes; it calls the old scene's exit hook and the new scene's init hook, so what
 * a scene loads in init is dropped in exit. All scenes share static state: an 80-slot actor pool
 * kept as index-linked free and active lists, the loaded map, the running event, and per-map actor
 * data in actorStorage. A map change goes through loadMap(), which opens scene 3, where a second
 * thread works through stepLoad() while frames advance a bar, and finishLoading() rebuilds the
 * world once both reach 100.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * The single Hero object; createActorPool creates it once, reuses it on every map load and
	 * puts it in pool slot 0.
	 */
	public static Hero hero;
	/**
	 * Current scene number that paint() dispatches on: 0 logo, 2 title, 3 loading, 4 play with tip
	 * overlay, 7 in-game menu, 8 exit prompt, 9 help, 10 about, 14 quest board, 15 dialog, 16
	 * script running, 17 camera pan, 18 choice, 19 cutscene, 20 shop screens, 21 sound option, 22
	 * sound prompt, 23 death, 24 info box, 99 back-to-title prompt, 100 delete-save prompt, 9999
	 * no-save notice.
	 */
	public static int b_scene;
	/**
	 * Scene that was active before the last setScene call; many scenes go back with
	 * setScene(last_scene).
	 */
	public static int last_scene;
	public static Graphics g_offsetGraphics;
	public static DirectGraphics directGraphics;
	public static boolean game_init = false;
	/**
	 * Frames since the last scene change; setScene zeroes it and the logo sequence counts on it.
	 */
	public static int game_tick;
	public static SharedState sharedState = SharedState.getInstance();
	public static Resources resources = Resources.getInstance();
	public static GameMap gameMap;
	public static GameCanvas instance;
	/**
	 * Has two uses: on the title it is a 0..6 frame counter for the pointer animation, and during
	 * play, while timerOn is set, it is a countdown in milliseconds.
	 */
	public static int timer_t = 0;
	public static boolean timerOn = false;
	public static boolean timerPaused = false;
	public static Image menuImage = null;
	public static Image red_hand_mirror = null;
	public static Image red_hand = null;
	/**
	 * Set to 1 when the title cursor moves. While it is 1 the title ignores cursor keys and draws
	 * the alternate item frame, until paintTitleItems sees an even timer_t.
	 */
	private static int g_blink = 0;
	/**
	 * Vertical position of the title menu item and of the two pointer images beside it.
	 */
	public static int g_hand_y = 315;
	/**
	 * Title labels indexed by menu_index. The null entry at index 2 is skipped by the title
	 * cursor, and handleMenuInput has no case for it. Each label's character count sets the drawn
	 * width of its row in menuImage.
	 */
	public static String menu_txt[] = { "开始游戏", "继续游戏", null, "帮助", "关于",
			"退出" };
	public static final String menu_dialog[] = { "继续游戏", "游戏帮助", "返回主菜单" };
	/**
	 * Cursor shared by the title, in-game menu and sound option screens; each screen's init sets
	 * it afresh.
	 */
	public static int menu_index;
	public static boolean mNoSave;
	public static String noSaveMessage = "没 有 存 档。";
	public static boolean mDeleteSave;
	public static String deleteSaveMessage = "新游戏将删除存档!";
	/**
	 * Steps finished by the loader thread, 0 to 100.
	 */
	private static int m_loading_step;
	/**
	 * Frame-driven bar value, 0 to 100. Loading finishes only when both this and m_loading_step
	 * are at 100, so the load screen lasts at least 100 frames, about 5 seconds at 50 ms a frame.
	 */
	private static int loadingProgress;
	/**
	 * Pan speed in 1/256 pixel units per frame; 1280 is 5 pixels per frame.
	 */
	public static int scroll_speed = 1280;
	/**
	 * Per-frame pan step, current and target view centre, all in 1/256 pixel fixed point;
	 * scroll_steps counts the frames left.
	 */
	public static int scroll_dx;
	public static int scroll_dy;
	public static int scroll_target_x;
	public static int scroll_target_y;
	public static int scroll_x;
	public static int scroll_y;
	public static int scroll_steps;
	/**
	 * Tells finishLoading how to set up the world after a load: 0 new game, 1 continue from the
	 * save, 2 warp to another map.
	 */
	public static byte save_index;
	private static int heroActorId = 0;
	public static int barX;
	public static int barY;
	public static int barWidth;
	public static int barHeight;
	/**
	 * Hints shown on the loading screen; loading_init picks one at random.
	 */
	private static final String[] loading_tips = {
			"\u5728\u8df3\u8dc3\u8fc7\u7a0b\u4e2d\u518d\u6309\u4e00\u6b21\u8df3\u8dc3\u952e\u4e3a\u4e8c\u6bb5\u8df3\u3002",
			"\u6b66\u5668\uff0c\u9632\u5177\uff0c\u9970\u54c1\u53ef\u4ee5\u901a\u8fc7\u6253\u9020\u754c\u9762\u5229\u7528\u76f8\u5e94\u7684\u5b9d\u77f3\u63d0\u9ad8\u7269\u54c1\u7b49\u7ea7\uff0c\u8bb0\u4f4f\u53ea\u6709\u7a7f\u5728\u8eab\u4e0a\u7684\u88c5\u5907\uff0c\u624d\u53ef\u4ee5\u6253\u9020\u3002",
			"\u66b4\u51fb\u53ef\u4ee5\u4ea7\u751f\u5f88\u9ad8\u7684\u653b\u51fb\u3002",
			"\u968f\u8eab\u5546\u5e97\u53ef\u4ee5\u4e70\u5230\u975e\u5e38\u597d\u7684\u6b66\u5668\u88c5\u5907\u3002",
			"\u5b9d\u77f3\u6253\u9020\u6709\u4e00\u5b9a\u5f97\u6210\u529f\u7387\uff0c\u6210\u529f\u7684\u8bdd\u6bcf\u5347\u4e00\u7ea7\u4f1a\u6709\u975e\u5e38\u53ef\u89c2\u7684\u5c5e\u6027\u52a0\u6210\u3002",
			"\u5feb\u6377\u952e\u4f7f\u7528\u7684\u7269\u54c1\u662f\u7269\u54c1\u680f\u53ea\u52a0\u751f\u547d\u6216\u6cd5\u529b\u7684\u7269\u54c1\uff0c\u4ece\u5c0f\u7684\u5f00\u59cb\u4f7f\u7528\u3002",
			"\u63d0\u9ad8\u4f60\u7684\u6280\u80fd\u7b49\u7ea7\u624d\u80fd\u83b7\u5f97\u66f4\u9ad8\u7684\u6280\u80fd\u6740\u4f24\u529b\u3002",
			"\u6b66\u5668\uff0c\u9632\u5177\uff0c\u9970\u54c1\u53ef\u4ee5\u901a\u8fc7\u6253\u9020\u754c\u9762\u5229\u7528\u76f8\u5e94\u7684\u5b9d\u77f3\u63d0\u9ad8\u7269\u54c1\u7b49\u7ea7\uff0c\u8bb0\u4f4f\u53ea\u6709\u7a7f\u5728\u8eab\u4e0a\u7684\u88c5\u5907\uff0c\u624d\u53ef\u4ee5\u6253\u9020\u3002" };
	private static int tip_idx = -1;
	private static Image loading_img = null;
	/**
	 * Wrapped lines for whichever of the loading, help or about screens is open; each of these
	 * screens clears it on exit.
	 */
	public static String[] lineBuf;
	/**
	 * Page count for the help and about screens, computed again by showHelpInfo on every paint.
	 */
	private static int maxPage;
	public static int pgno = 0;
	private static int menuBoxX;
	private static int menuBoxY;
	public static Image g_soundChoice;
	private static Image tip_img = null;
	/**
	 * Dialog settings written before switching to scene 15: box type, speaker actor id, portrait
	 * side (1 puts it on the right), portrait action and text index.
	 */
	public static short d_type;
	public static short d_actor_id;
	public static short d_side;
	public static short d_head_action;
	public static short d_text_id;
	public static Actor d_speaker;
	private static String content;
	private static short[] content_marks;
	private static int dialog_txt_color;
	/**
	 * Text color in effect after the last drawn character, carried over so the next page goes on
	 * in the same style.
	 */
	private static int pre_color;
	/**
	 * Start and end character of the dialog or choice page on screen. The text painters lower
	 * text_end to where the page overflowed, and a confirm moves offset up to it.
	 */
	private static int offset;
	private static int text_end;
	/**
	 * Box rectangles in the form {0, x, y, width, height}; the readers here use indices 1 to 4.
	 */
	private static int[] dialogBoxArea;
	private static int[] choiceBoxArea;
	/**
	 * Frames a type 2 dialog has waited before it confirms itself.
	 */
	private static int autoConfirmWait;
	public static int choice_value;
	public static int choice_index;
	private static String[] choice_options;
	private static String choice_content;
	/**
	 * Choice state: which choice entry is shown, how many option rows fit (2 or 3), the option
	 * count, and the first visible row of the scrolling option window.
	 */
	public static byte choice_id;
	private static short[] choice_marks;
	private static byte choice_rows;
	private static byte option_count;
	private static byte first_row;
	public static AnimationPlayer d_head;
	/**
	 * The back buffer every scene paints into. paint() copies it to the screen centred at x 320,
	 * so it covers screen x 140 to 500.
	 */
	private static Image g_offsetScreen;
	private static Image g_pause;
	/**
	 * Size of the centred box opened for scene 24.
	 */
	private static int infoBoxWidth;
	private static int infoBoxHeight;
	/**
	 * While set, hardware key presses and releases are ignored.
	 */
	public static boolean dialogActive;
	public static int lastKey;
	/**
	 * Clearing it ends the frame loop in run(), which then destroys the MIDlet.
	 */
	public static boolean running;
	/**
	 * Animation ids the loader loads for the new map and unloads for the old one.
	 */
	private static int[] load_ids;
	private static int[] release_ids;
	/**
	 * Map loaded before the current one, -1 at start; stepLoad only unloads old animations when it
	 * is not -1.
	 */
	public static int last_map_id;
	public static int b_map_id;
	/**
	 * Pool links by slot index, -1 terminated. Through activeActor, deactivateActor and
	 * resetActorLists each slot sits on one of two doubly linked lists: the free list from
	 * free_head or the active list from active_head.
	 */
	public static int[] b_actor_next;
	public static int[] b_actor_prev;
	public static int active_head;
	public static int free_head;
	/**
	 * Draw-order links rebuilt by paintActors each frame, sorted by layer.
	 */
	public static int[] draw_next;
	/**
	 * Next slot to visit, saved before an actor runs so the walk survives that actor being
	 * unlinked during its own update.
	 */
	public static int actor_cursor;
	/**
	 * Pool slot of each actor record, or -1 while the record is not active.
	 */
	public static short[] actor_slots;
	/**
	 * Per record, the bitmask of 256-pixel map cells its box covers, computed once in resetWorld.
	 */
	public static long[] actor_masks;
	public static Actor[] actors;
	/**
	 * Class id for the next activation made without a record id (a negative id); setupActorSlot
	 * uses it once and resets it to -1.
	 */
	public static int pending_class;
	/**
	 * Map name banner state: title_state 0 slides the name in, 1 holds it, 2 slides it out.
	 */
	public static boolean isToShowTitle;
	public static int title_offset;
	public static int title_state;
	public static int title_timer;
	public static String[] sceneNames;
	public static boolean forceRedraw;
	/**
	 * Running scripted event: its index (-1 when none), current step (-1 until startEvent runs),
	 * tick counter, the record id of the actor that started it, and that actor.
	 */
	public static int event_id;
	public static int event_step;
	public static int event_tick;
	public static int event_actor;
	public static Actor event_trigger;
	/**
	 * Destination kept by warpTo until finishLoading places the hero there.
	 */
	private static int warp_x;
	private static int warp_y;
	private static int warp_dir;
	private static boolean warp_to_game;
	/**
	 * Persistent per-map actor data keyed by the decimal string of makeStorageKey; it outlives map
	 * changes and only initGameStats clears it.
	 */
	public static Hashtable actorStorage;
	/**
	 * HUD images, loaded once and kept across map loads; gHud holds a border image and three
	 * rotated or mirrored copies of it.
	 */
	public static Image[] hudImages;
	public static Image[] gHud;
	private static Image smallNum;
	public static Image goldNum;
	private static Image goldImage;
	/**
	 * When set, paintStatusBar also draws the map overlay.
	 */
	public static boolean mapOverlay;
	/**
	 * Set by hideNotify; while it is true paint() shows only the pause screen.
	 */
	private static boolean paused;
	/**
	 * Touch rectangles {x, y, width, height} in screen coordinates for the virtual keys in the
	 * side strips; pressTouchKey and releaseTouchKey map entries 0 to 10 onto fixed key codes.
	 */
	static final short[][] keyAreas;
	/**
	 * Touch areas for on-screen buttons. hitTestRect passes the first four numbers to
	 * DrawHelper.contains; for entries 5 and 6 the fifth number is the menu row the button
	 * selects.
	 */
	private static final short[][] softkey;
	public static String[] helpTexts;
	public static String[] aboutTexts;
	public static String helpInfoUrl;
	/**
	 * Quest board state: the list group (1-based, see stage_init), the top of a three-row window
	 * and the cursor inside it, and flags for the sub-screens stage_update steps through.
	 */
	public static int questGroup;
	public static QuestList questList;
	public static int questTop;
	public static int questCursor;
	public static boolean askingAccept;
	public static int acceptChoice;
	public static boolean questAccepted;
	public static boolean questFinished;
	public static boolean showingAcceptText;
	public static boolean showingFinishText;
	public static boolean showingReward;
	/**
	 * Boxes for the quest popup, the quest details and the centred list, in the same {0, x, y, w,
	 * h} form.
	 */
	public static int[] messageBoxArea;
	public static int[] detailBoxArea;
	public static int[] listBoxArea;
	/**
	 * Vertical offset of the scrolling quest details; drawQuestDetail lowers it by 2 each frame.
	 */
	public static int detailScroll;
	public static String acceptPrompt;
	private static Font questFont;
	/**
	 * Read from /bin/switch.bin by readSwitch; while true, checkEmulator may refuse to start a
	 * game.
	 */
	public static boolean switchOk;
	/**
	 * One-line alert that paint() draws straight onto the screen; any key dismisses it.
	 */
	public static boolean alertVisible;
	public static String alertText;
	private static Image g_bk;
	public static Image g_logomm;
	public static Image g_logogs;
	public static Image g_logo2th;

	static {
		// Fixed 360 by 360 back buffer; the coordinates in all the painters assume this size.
		g_offsetScreen = Image.createImage(360, 360);
		infoBoxWidth = 170;
		infoBoxHeight = 202;
		running = true;
		last_map_id = -1;
		b_map_id = 0;
		// The pool has 80 slots; resetActorLists and the three link arrays use the same count.
		actors = new Actor[80];
		b_actor_next = new int[80];
		b_actor_prev = new int[80];
		draw_next = new int[80];
		GameMap.init();
		pending_class = -1;
		// Map names indexed by map id; paintSceneBanner and paintStatusBar read
		// sceneNames[b_map_id], so each map id needs an entry.
		sceneNames = new String[] { "\u57ce \u5916", "\u53ef \u7433 \u5bb6", "\u57ce \u9547",
				"\u672b \u65e5 \u6208 \u58c1", "\u6208 \u58c1 \u8bd5 \u70bc \u573a",
				"\u6208 \u58c1 \u6218 \u573a", "\u6208 \u58c1 \u5c0f \u5f84",
				"\u6c99 \u76d7 \u8425 \u5730", "\u9057 \u5fd8 \u53e4 \u5893",
				"\u53e4 \u5893 \u6df1 \u5904", "\u53e4 \u5893 \u5b9d \u85cf", "\u57ce \u9547",
				"\u708e \u7130 \u6df1 \u6e0a", "\u6df1 \u6e0a \u6218 \u573a",
				"\u6df1 \u6e0a \u8bd5 \u70bc \u573a", "\u6b7b \u4ea1 \u752c \u9053",
				"\u752c \u9053 \u5c3d \u5934", "\u5ba4 \u5185" };
		forceRedraw = true;
		actorStorage = new Hashtable();
		smallNum = null;
		goldNum = null;
		goldImage = null;
		mapOverlay = false;
		paused = false;
		keyAreas = new short[][] {
				{ 571, 16, 62, 62 }, { 539, 78, 62, 62 }, { 508, 145, 109, 68 },
				{ 541, 221, 60, 61 }, { 570, 282, 62, 62 }, { 35, 100, 75, 55 },
				{ 35, 202, 75, 257 }, { 0, 141, 45, 75 }, { 103, 141, 62, 145 },
				{ 109, 320, 31, 40 }, { 500, 320, 31, 40 } };
		softkey = new short[][] {
				{ 142, 295, 202, 360, 0 }, { 442, 295, 502, 360, 0 },
				{ 237, 290, 275, 350, 0 }, { 276, 290, 360, 350, 0 },
				{ 361, 290, 405, 350, 0 }, { 260, 103, 385, 142, 0 },
				{ 260, 143, 385, 179, 1 }, { 273, 323, 319, 360, 0 },
				{ 320, 323, 370, 360, 1 }, { 11, 94, 42, 210, 0 },
				{ 196, 94, 230, 210, 0 }, { 84, 270, 157, 286, 0 },
				{ 10, 195, 40, 212, 0 }, { 197, 195, 230, 210, 0 } };
		helpInfoUrl = "/bin/help_about.bin";
		messageBoxArea = new int[] { 0, 105, 145, 150, 70 };
		detailBoxArea = new int[] { 0, 10, 260, 340, 90 };
		// Centred list box 12 characters wide: x = (360 - 12w) / 2 and width 12w, so charWidth 16
		// gives x 84 and width 192. Its height is three lines plus 8 but at least 72, centred on y
		// 180.
		listBoxArea = new int[] { 0, (360 - 12 * Fonts.charWidth) / 2,
				180 - Math.max(Fonts.lineHeight * 3 + 8, 72) / 2,
				360 - (360 - 12 * Fonts.charWidth),
				Math.max(Fonts.lineHeight * 3 + 8, 72) };
		acceptPrompt = "接受此任务吗？";
		switchOk = true;
		alertVisible = false;
		alertText = null;
	}

	/**
	 * Loads shared data in a fixed order; setScene(0) loads the logo images before the frame
	 * thread starts, and the help and about texts are read after that thread is already running.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		new ScreenOverlay();
		Setup.init();
		resources.loadCommon();
		setScene(0);
		ScriptEngine.init();
		resources.loadTexts();
		resources.loadTables();
		new Preloader();
		GameTables.load();
		// Sound starts off; the sound prompt and the sound option screen turn it on.
		SoundPlayer.enabled = false;
		instance = this;
		// Starts run(), the 50 ms frame loop.
		new Thread(this).start();
		onLoadHelpText();
	}

	/**
	 * Runs the exit hook of the current scene, then the init hook of the new one. Scenes without
	 * hooks switch with no setup. Through the fall-throughs, leaving 24 also runs menu_exit and
	 * entering 24 also runs soundChoice_init.
	 */
	public static final void setScene(int scene) {
		// Saved before b_scene changes so the new scene can return with setScene(last_scene).
		last_scene = b_scene;
		game_tick = 0;
		switch (last_scene) {
		case 0:
			logo_exit();
			break;
		case 2:
			title_exit();
			break;
		case 3:
			loading_exit();
			break;
		case 7:
			main_menu_exit();
			break;
		case 9:
			help_exit();
			break;
		case 10:
			about_exit();
			break;
		case 14:
			stage_exit();
			break;
		case 15:
			dialog_exit();
			break;
		case 16:
			game_main_exit();
			break;
		case 18:
			choice_exit();
			break;
		case 24:
			dialogInfo_exit();
			// falls through
		case 20:
			menu_exit();
			break;
		default:
			break;
		}
		b_scene = scene;
		switch (scene) {
		case 0:
			logo_init();
			break;
		case 2:
			title_init();
			break;
		case 3:
			loading_init();
			break;
		case 4:
			tip_init();
			break;
		case 7:
			main_menu_init();
			break;
		case 9:
			help_init();
			break;
		case 10:
			about_init();
			break;
		case 14:
			stage_init();
			break;
		case 15:
			dialog_init();
			break;
		case 17:
			prepare();
			break;
		case 18:
			choice_init();
			break;
		case 24:
			dialogInfo_init();
			// falls through
		case 21:
			soundChoice_init();
			break;
		default:
			break;
		}
		GameMap.dirty = true;
	}

	private static void loadPause() {
		if (g_pause == null)
			g_pause = DrawHelper.loadImage("pause");
	}

	private static void title_init() {
		// Title music plays only when sound is on.
		if (SoundPlayer.enabled)
			MusicPlayer.play(0, -1);
		timer_t = 0;
		timerPaused = false;
		timerOn = false;
		menuImage = DrawHelper.loadImage("MMchar");
		g_bk = DrawHelper.loadImage("fengmian");
		red_hand = DrawHelper.loadImage("jtou");
		// Transform 2 is the Sprite mirror transform, giving a copy of the pointer that faces the
		// other way.
		red_hand_mirror = Image.createImage(red_hand, 0, 0, red_hand.getWidth(),
				red_hand.getHeight(), 2);
		// The title cursor opens on the second entry.
		menu_index = 1;
	}

	private static void title_exit() {
		timer_t = 0;
		g_bk = null;
		menuImage = null;
		red_hand_mirror = null;
		red_hand = null;
	}

	private static void updateTitle() {
		timer_t++;
		// Cursor keys are read before confirm, so a confirm in the same frame acts on the moved
		// index.
		selectPreviousOrNext(menu_txt.length);
		handleMenuInput(menu_index);
	}

	private static void paintTitle(Graphics g) {
		clearScreen(g, 0);
		// Anchor 3 centres the image on the buffer.
		g.drawImage(g_bk, 180, 180, 3);
		// Wraps the bobbing offset into 0..6, so each pointer swings by up to 6 pixels.
		if (timer_t > 6) {
			timer_t = 0;
		}
		paintTitleItems(g);
		// The two pointers move apart as timer_t grows and snap back when it wraps.
		g.drawImage(red_hand, 220 + timer_t, g_hand_y - 5, 36);
		g.drawImage(red_hand_mirror, 140 - timer_t, g_hand_y - 5, 40);
		UiManager.paintHint(g);
		if (mNoSave)
			DrawHelper.drawMessage(g, noSaveMessage, null, null, 240895, 0);
		// A new game chosen while a save exists sets mDeleteSave, and the title then hands over to
		// the delete-save prompt.
		if (mDeleteSave)
			setScene(100);
	}

	/**
	 * Moves menu_index up or down with wrap-around over menuNum entries, and returns true only for
	 * an upward move. On the title it skips the null label (up from 3 lands on 1, down from 1
	 * lands on 3) and locks further moves through g_blink until the blink frame ends.
	 */
	public static final boolean selectPreviousOrNext(int menuNum) {

		if (g_blink == 1 && b_scene == 2) {
			return false;
		}

		if (InputState.pressed(5)) {
			if (b_scene == 2) {
				g_blink = 1;
			}
			// Moving up from 0 wraps to the last index.
			menu_index = menu_index == 0 ? menuNum - 1 : --menu_index;

			if (b_scene == 2 && menu_txt[menu_index] == null) {
				menu_index--;
			}
			return true;
		}

		if (InputState.pressed(10)) {
			if (b_scene == 2) {
				g_blink = 1;
			}
			menu_index = menu_index == menuNum - 1 ? 0 : ++menu_index;

			if (b_scene == 2 && menu_txt[menu_index] == null) {
				menu_index++;
			}
		}
		return false;
	}

	/**
	 * Acts on a confirm for the given title entry; mask 20480 is the union of 4096 and 16384.
	 * While the no-save notice is up, only pressed(7) is handled, and it dismisses the notice.
	 */
	public static final void handleMenuInput(int menu) {
		if (mNoSave) {
			if (InputState.pressed(7))
				mNoSave = false;
			return;
		}

		if (InputState.pressed(20480)) {
			switch (menu) {
			case -3:
				setScene(21);
				return;
			case -2:
				return;
			case 0:
				// A new game reads the switch file again and must then pass checkEmulator before
				// anything starts.
				readSwitch();
				if (!checkEmulator())
					return;
				// With a save present, starting waits for the delete-save prompt, scene 100, which
				// paintTitle opens.
				if (SaveStore.hasSave()) {
					mDeleteSave = true;
					return;
				}
				initGameStats();
				save_index = 0;
				// save_index 0 makes finishLoading set up a new hero on map 0.
				loadMap(0);
				return;
			case 1:
				readSwitch();
				if (!checkEmulator())
					return;
				// Continuing needs the first store to load; the second is then read too, and the
				// current b_map_id is loaded with save_index 1.
				if (SaveStore.load("CL_GAME_TL", 1)) {
					SaveStore.load("CL_GAME_RL", 1);
					save_index = 1;
					loadMap(b_map_id);
					return;
				}
				// With no save, the notice scene 9999 opens; its back key returns to the title.
				setScene(9999);
				return;
			case 3:
				setScene(9);
				return;
			case 4:
				setScene(10);
				return;
			case 5:
				setScene(8);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Scene 8: mask 8192 goes back to the scene that opened it, and 4096 ends the frame loop and
	 * with it the application.
	 */
	private static void updateExitConfirm() {
		if (InputState.pressed(8192)) {
			setScene(last_scene);
			return;
		}
		if (InputState.pressed(4096))
			running = false;
	}

	private static void paintExitConfirm(Graphics g) {
		g.setClip(0, 0, 360, 360);
		clearScreen(g, 0);
		DrawHelper.drawText(g,
				"退出？ 更多游戏 \uff47\uff41\uff4d\uff45\uff53\uff0e\uff45\uff58\uff41\uff4d\uff50\uff4c\uff45",
				180, 180, 33, 0, 16777215);
		DrawHelper.drawText(g, "否", 355, 355, 40, 0, 16777215);
		DrawHelper.drawText(g, "是", 5, 355, 36, 0, 16777215);
	}

	/**
	 * Draws optional labels on the bottom line; anchors 20 and 24 place them top-left and
	 * top-right at y = 360 - lineHeight.
	 */
	public static final void drawSoftKeys(Graphics g, String left,
			String right, int color, int bgColor) {
		g.setClip(0, 0, 360, 360);
		if (left != null)
			DrawHelper.drawText(g, left, 0, 360 - Fonts.lineHeight, 20, color,
					bgColor);
		if (right != null)
			DrawHelper.drawText(g, right, 360, 360 - Fonts.lineHeight, 24,
					color, bgColor);
	}

	/**
	 * Fills a full-width band, then puts back the full-screen clip the other painters expect.
	 */
	public static final void fillBand(Graphics g, int color, int y, int height) {
		g.setClip(0, y, 360, height);
		g.setColor(color);
		g.fillRect(0, y, 360, height);
		g.setClip(0, 0, 360, 360);
	}

	/**
	 * Black bands of the given height at top and bottom, each edged by three one-pixel lines in
	 * three colors.
	 */
	public static final void drawFrame(Graphics g, int height) {
		fillBand(g, 0, 0, height);
		g.setColor(11387335);
		g.drawLine(0, height + 2, 360, height + 2);
		g.setColor(12897486);
		g.drawLine(0, height + 1, 360, height + 1);
		g.setColor(14279397);
		g.drawLine(0, height, 360, height);
		fillBand(g, 0, 360 - height, height);
		g.setColor(11387335);
		g.drawLine(0, 360 - height, 360, 360 - height);
		g.setColor(12897486);
		g.drawLine(0, 360 - height - 1, 360, 360 - height - 1);
		g.setColor(14279397);
		g.drawLine(0, 360 - height - 2, 360, 360 - height - 2);
	}

	/**
	 * Runs the loader on its own thread so the heavy steps in stepLoad do not stall frames; the
	 * thread stops at step 100, and an exception is printed and ends it.
	 */
	private static void startProgressThread() {
		new Thread() {
			public final void run() {
				try {
					while (getLoadingStep() < 100) {
						loadNextStep();
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Sets up scene 17, a straight camera pan from the current view centre to scroll_target_x/y.
	 * At speed 1280, 5 px a frame, a 100 px pan takes 100 / 5 = 20 steps, each adding (scroll_dx,
	 * scroll_dy) in 1/256 pixel units.
	 */
	private static void prepare() {
		// By operator precedence this is (offsetX + 180) << 8, the view centre in 1/256 pixels.
		scroll_x = Camera.offsetX + 180 << 8;
		scroll_y = Camera.offsetY + 180 << 8;
		int dir = DrawHelper.angleTo(scroll_target_x - scroll_x, scroll_target_y - scroll_y);
		scroll_dx = DrawHelper.cosScale(scroll_speed, dir);
		scroll_dy = DrawHelper.sinScale(scroll_speed, dir);
		// A nonpositive speed falls back to 1280 before it becomes the divisor below.
		if (scroll_speed <= 0)
			scroll_speed = 1280;
		scroll_steps = DrawHelper.distance(
				Math.abs(scroll_x - scroll_target_x) >> 8,
				Math.abs(scroll_y - scroll_target_y) >> 8)
				/ (scroll_speed >> 8);
	}

	/**
	 * Moves the pan one step a frame and puts the camera at the new centre; when no steps are left
	 * it returns to scene 16 to go on with the script.
	 */
	private void updateScroll() {

		if (scroll_steps == 0) {
			setScene(16);
			return;
		}

		scroll_steps--;
		scroll_x += scroll_dx;
		scroll_y += scroll_dy;
		Camera.moveTo(scroll_x >> 8, scroll_y >> 8);
		// In scene 17, updateActors moves only the non-hero actors and updateMap calls
		// Camera.update(false).
		updateMap();
	}

	private void paintScroll(Graphics g) {
		paintWorld(g);
	}

	/**
	 * Rebuilds the actor pool for a newly loaded map: fresh Actor objects in every slot, all slots
	 * on the free list, no record active. It then activates the hero first and settles the camera
	 * on it before the first actor update.
	 */
	public static final void resetWorld() {
		createActorPool();
		resetActorLists();
		// Each record starts with no slot and gets its cell mask once, from the box stored in the
		// record.
		for (int i = 0; i < Resources.actorCount; i++) {
			actor_slots[i] = -1;
			copyActorBox(i, Actor.tempBox);
			actor_masks[i] = computeVisibleMask(Actor.tempBox);
		}
		Actor.globalTick = 0;
		Camera.locked = false;
		UiManager.reset();
		// The free list now starts at slot 0, where createActorPool put the hero, so activating
		// heroActorId first takes that slot.
		activeActor(heroActorId, true);
		hero.onActivate();
		ScriptEngine.running = false;
		hero.followCamera();
		Camera.update(false);
		ScriptEngine.actionCount = 0;
		ScriptEngine.moveCount = 0;
		forceRedraw = true;
		UiManager.flashTimer = 0;
		UiManager.shakeTimer = 0;
		InputState.clear();
		gameMap.scrollTo(Camera.offsetX, Camera.offsetY, forceRedraw);
		System.gc();
		ShopScreen.hero = hero;
		updateActors();
	}

	/**
	 * Called on the frame thread once the loader and the bar are both at 100. It resets the world
	 * and places the hero according to save_index, then clears each script variable of type 2 and
	 * refreshes the map.
	 */
	public static final void finishLoading() {
		ScreenOverlay.reset();
		startTopTitle();
		// In every case resetWorld runs before the hero is set up, because it rebuilds the pool
		// and activates the hero; restoreActors runs afterwards, when actor_slots is filled.
		switch (save_index) {
		case 0:
			// New game: play scene, then a fresh world, then a new hero.
			setScene(4);
			resetWorld();
			hero.initNewGame();
			break;
		case 1:
			resetWorld();
			// Continue: copy the saved hero and its position, then centre the camera on it before
			// persistent actors are restored.
			hero.copyFrom(SaveStore.savedHero);
			hero.posX = SaveStore.savedHero.posX;
			hero.posY = SaveStore.savedHero.posY;
			hero.followCamera();
			Camera.update(false);
			restoreActors(b_map_id);
			setScene(4);
			break;
		case 2:
			// Warp: keep the hero's form from stats[37], place it at the stored spot facing
			// warp_dir, and update actors once so records near the destination are active before
			// restoreActors looks them up.
			resetWorld();
			hero.setForm(hero.stats[37], false);
			hero.setPosition(warp_x, warp_y);
			hero.setDirection(hero.directionOf(warp_dir));
			hero.setAction(Hero.ACT_IDLE, -1, true);
			updateActors();
			restoreActors(b_map_id);
			hero.followCamera();
			Camera.update(false);
			// With warp_to_game set the game resumes in scene 16, otherwise in play scene 4.
			if (warp_to_game) {
				setScene(16);
				break;
			}
			setScene(4);
			break;
		default:
			break;
		}
		// Variables of type 2 are reset on every map load; variables of other types keep their
		// values.
		for (int i = 0; i < ScriptEngine.varValues.length; i++)
			if (ScriptEngine.varTypes[i] == 2)
				ScriptEngine.varValues[i] = 0;
		InputState.clear();
		Camera.update(false);
		gameMap.refresh();
	}

	/**
	 * Picks a hint, wraps it, loads the HUD, resets both progress counters and sizes the bar, and
	 * only then starts the loader thread, so the thread starts from zeroed counters.
	 */
	private static void loading_init() {
		// Draws from 6 more values than there are hints; the extra values fold onto hints 1, 4 and
		// 7, two each, so those come up more often. With 8 hints, 8 and 9 give hint 1 and 13 gives
		// hint 7.
		int tip_id = DrawHelper.random(0, loading_tips.length - 1 + 6);
		if (tip_id > loading_tips.length - 1) {
			switch (tip_id - loading_tips.length) {
			case 0:
			case 1:
				tip_idx = 1;
				break;
			case 2:
			case 3:
				tip_idx = 4;
				break;
			case 4:
			case 5:
				tip_idx = 7;
				break;
			default:
				break;
			}
		} else {
			tip_idx = tip_id;
		}
		lineBuf = null;
		lineBuf = DrawHelper.wrapText(loading_tips[tip_idx], Fonts.first, 300);
		loadHudImages();
		m_loading_step = 0;
		loadingProgress = 0;

		if (loading_img == null)
			loading_img = DrawHelper.loadImage("loading");
		// The bar is inset 12 px on each side of the frame image, which is centred across the
		// screen.
		barWidth = loading_img.getWidth() - 24;
		barHeight = 7;
		barX = (360 - loading_img.getWidth()) / 2 + 12;
		barY = 332;
		startProgressThread();
	}

	private static void loading_exit() {
		lineBuf = null;
		loading_img = null;
		UiManager.clear();
	}

	/**
	 * One percent per frame, capped at 100.
	 */
	private static void updateLoading() {
		loadingProgress++;
		loadingProgress = Math.min(100, loadingProgress);
		// Completion needs both the frame counter and the loader thread at 100.
		if (loadingProgress >= 100 && m_loading_step >= 100) {
			loadingProgress = 0;
			finishLoading();
		}
	}

	private static void paintLoading(Graphics g) {
		clearScreen(g, 0);
		int yy = Fonts.lineHeight + 20;
		g.setColor(8105471);
		g.drawString("游戏提示", 180, yy, 33);
		DrawHelper.drawLines(lineBuf, 180, yy + Fonts.lineHeight + 10,
				16438810, -1, 33);
		// Example: loadingProgress 50 on a 200 px box fills 100 px.
		int width = loadingProgress * barWidth / 100;
		g.setColor(16711680);
		g.fillRect(barX, barY, width, barHeight);
		g.drawImage(loading_img, 180, 345, 33);
	}

	/**
	 * Help shows the first help text only, wrapped to 340 px.
	 */
	public static final void help_init() {
		lineBuf = null;
		lineBuf = DrawHelper.wrapText(helpTexts[0], Fonts.first, 340);
	}

	public static final void help_exit() {
		lineBuf = null;
		pgno = 0;
	}

	/**
	 * Same paging as about_update: 8192 leaves, masks 8 and 4 step through pages 0 to maxPage - 1,
	 * and maxPage is the value left by the last paint.
	 */
	public static final void help_update() {
		if (InputState.pressed(8192)) {
			setScene(last_scene);
		}
		if (InputState.pressed(8)) {
			if (pgno < maxPage - 1)
				pgno++;
		} else if (InputState.pressed(4)) {
			if (pgno > 0)
				pgno--;
		}
	}

	public static final void help_paint(Graphics g) {
		clearScreen(g, 0);
		showHelpInfo(g);
		drawSoftKeys(g, "", Fonts.softkeys[1], 16764672, 0);
	}

	private static void showHelpInfo(Graphics g) {
		maxPage = (lineBuf.length - 1) / 10 + 1;
		if (pgno >= maxPage || pgno < 0)
			pgno = (pgno + maxPage) % maxPage;
		int first = pgno * 10;
		for (int i = 0; i < 10 && first + i < lineBuf.length; i++)
			DrawHelper.drawText(g, lineBuf[first + i], 180,
					30 + (Fonts.lineHeight + 3) * i, 33, 16764672, -1);
		// An arrow is drawn only where another page lies in that direction.
		if (pgno != 0)
			DrawHelper.drawText(g, "<<", 165, 335, 17, 16764672, -1);
		if (pgno != maxPage - 1)
			DrawHelper.drawText(g, ">>", 195, 335, 17, 16764672, -1);
	}

	public static final void about_init() {
		lineBuf = null;
		lineBuf = DrawHelper.wrapText(aboutTexts[0], Fonts.first, 340);
	}

	public static final void about_exit() {
		lineBuf = null;
		pgno = 0;
	}

	public static final void about_update() {
		if (InputState.pressed(8192)) {
			setScene(last_scene);
		}
		if (InputState.pressed(8)) {
			if (pgno < maxPage - 1)
				pgno++;
		} else if (InputState.pressed(4)) {
			if (pgno > 0)
				pgno--;
		}
	}

	public static final void about_paint(Graphics g) {
		clearScreen(g, 0);
		showHelpInfo(g);
		drawSoftKeys(g, "", Fonts.softkeys[1], 16764672, 0);
	}

	/**
	 * The box holds three rows of lineHeight + 5 plus 10 px and is centred; lineHeight 16 gives
	 * menuBoxY = (360 - 63 - 20) / 2 = 138.
	 */
	public static final void main_menu_init() {
		menu_index = 0;
		menuBoxX = 120;
		menuBoxY = (360 - menu_dialog.length * (Fonts.lineHeight + 5) - 20) / 2;
		UiManager.mainBox = UiManager.createBox(menuBoxX, menuBoxY, 120,
				menu_dialog.length * (Fonts.lineHeight + 5) + 10, 1,
				-1879048192, 3);
	}

	public static final void main_menu_exit() {
		UiManager.closeBox(UiManager.mainBox);
	}

	/**
	 * Entry 0 returns to the scene that opened the menu when that was 4 or 16, else to play scene
	 * 4; entry 1 opens help; entry 2 asks before going back to the title (scene 99).
	 */
	public static final void main_menu_update() {
		selectPreviousOrNext(menu_dialog.length);
		if (InputState.pressed(20480)) {
			switch (menu_index) {
			case -2:
				setScene(21);
				break;
			case 0:
				if (last_scene != 4 && last_scene != 16) {
					setScene(4);
					break;
				}
				setScene(last_scene);
				break;
			case 1:
				setScene(9);
				break;
			case 2:
				setScene(99);
				break;
			default:
				break;
			}
			return;
		}
		if (InputState.pressed(8192))
			setScene(4);
	}

	/**
	 * Draws over the live world and waits until the UI box is ready before drawing rows; the
	 * selected row gets its own color.
	 */
	public static final void paintMainMenu(Graphics g) {
		paintWorld(g);
		g.setClip(0, 0, 360, 360);
		if (!UiManager.ready)
			return;

		for (int i = 0; i < menu_dialog.length; i++) {
			int fontColor = menu_index == i ? 16711692 : 16764672;
			DrawHelper.drawText(g, menu_dialog[i], 180,
					menuBoxY + 6 + (Fonts.lineHeight + 5) * i, 17, fontColor,
					9262607);
		}
		g.setColor(16764672);
		g.drawString("确定", 0, 360, 36);
		g.drawString("返回", 360, 360, 40);
	}

	/**
	 * Death screen: confirm returns to the title.
	 */
	private static void dead_update() {
		if (InputState.pressed(20480)) {
			setScene(2);
		}
	}

	private static void dead_paint(Graphics g) {
		clearScreen(g, 0);
		DrawHelper.drawText(g, "你已经死亡。", 180, 180, 33, 16764672, 9262607);
		g.drawString("确定", 0, 360, 36);
	}

	/**
	 * Highlights the current setting: row 0 when sound is on, row 1 when it is off.
	 */
	private static void soundChoice_init() {
		if (SoundPlayer.enabled)
			menu_index = 0;
		else
			menu_index = 1;
	}

	/**
	 * Row 0 turns sound and music on, row 1 turns them off; both confirm and cancel go back to the
	 * previous scene.
	 */
	private static void updateSoundChoice() {
		selectPreviousOrNext(SoundOptions.labels.length);
		if (InputState.pressed(20480)) {
			if (menu_index == 0) {
				SoundPlayer.enabled = true;
				MusicPlayer.start(0);
			} else {
				SoundPlayer.enabled = false;
				MusicPlayer.stop();
			}
			setScene(last_scene);
		} else if (InputState.pressed(8192))
			setScene(last_scene);
	}

	private static void paintSoundChoice(Graphics g) {
		clearScreen(g, 0);
		for (int i = 0; i < SoundOptions.labels.length; i++) {
			DrawHelper.drawText(g, SoundOptions.labels[i], 180,
					120 + (Fonts.lineHeight + 5) * i, 17, 16764672, -1);
		}

		DrawHelper.drawText(g, SoundOptions.labels[menu_index], 180,
				120 + (Fonts.lineHeight + 5) * menu_index, 17, 16777215,
				10441728);
		drawSoftKeys(g, "确定", "取消", 16764672, -1);
	}

	/**
	 * First sound prompt: confirm turns sound on and starts music, cancel leaves it off, and both
	 * go to the title.
	 */
	private static void soundMessage_update() {
		if (InputState.pressed(20480)) {
			g_soundChoice = null;
			SoundPlayer.enabled = true;
			MusicPlayer.start(0);
			setScene(2);
			// title_init set the cursor to 1; with no save it moves to 0, the new game entry.
			if (!SaveStore.hasSave())
				menu_index = 0;
		} else if (InputState.pressed(8192)) {
			g_soundChoice = null;
			SoundPlayer.enabled = false;
			setScene(2);
			if (!SaveStore.hasSave())
				menu_index = 0;
		}
	}

	private static void soundMessage_paint(Graphics g) {
		clearScreen(g, 0);
		// The prompt image loads on the first paint and is dropped once the prompt is answered.
		if (g_soundChoice == null)
			g_soundChoice = DrawHelper.loadImage("needSound");
		g.drawImage(g_soundChoice, 180, 130, 3);
		g.setColor(16764672);
		g.drawString("是否开启声音？", 180, 205, 17);
		g.drawString("（建议关闭音乐,可", 180, 225, 17);
		g.drawString("以提高游戏速度）", 180, 245, 17);
		g.drawString("是", 0, 360, 36);
		g.drawString("否", 360, 360, 40);
	}

	/**
	 * Entering play unblocks hero input and reloads the sprite sheets so actor images are in
	 * place.
	 */
	private static void tip_init() {
		Hero.inputBlocked = false;
		AnimationLoader.reloadSheets(Resources.sprites);
		if (tip_img == null)
			tip_img = DrawHelper.loadImage("tishi");
	}

	/**
	 * Per-frame play update. skipAllowed records whether an event was running before updateMap,
	 * which can end it.
	 */
	private static void updateGameWorld() {
		boolean skipAllowed = event_id >= 0;
		updateMap();
		// On death every scene asset, animations included, is released before the death scene
		// opens.
		if (Hero.dead) {
			releaseSceneAssets(true);
			setScene(23);
			InputState.clear();
			return;
		}
		checkSkipSignal(skipAllowed);
	}

	/**
	 * Play keys, all gated on stats[0] > 0: 4096 opens the in-game menu, 8192 shop screen 0, and
	 * 16 shop screen 11 on tab 0.
	 */
	private static void game_update() {
		updateGameWorld();
		if (InputState.pressed(4096) && hero.stats[0] > 0)
			setScene(7);
		else if (InputState.pressed(8192) && hero.stats[0] > 0) {
			setScene(20);
			ShopScreen.openScreen(0);
			ShopScreen.selectedIndex = 0;
			InputState.clear();
		} else if (InputState.pressed(16) && hero.stats[0] > 0) {
			ShopScreen.setTab((byte) 0);
			ShopScreen.openScreen(11);
			setScene(20);
			ShopScreen.selectedIndex = 0;
			InputState.clear();
		}
		// Key 1024 tries the quick items 4096 to 4099 in order, and the && chain stops at the
		// first one used. If none is used, the message depends on whether stats[0] has reached
		// stats[1].
		if (InputState.pressed(1024) && hero.stats[0] > 0
				&& !hero.useQuickPotion(4096)
				&& !hero.useQuickPotion(4097)
				&& !hero.useQuickPotion(4098)
				&& !hero.useQuickPotion(4099)) {
			if (hero.stats[0] >= hero.stats[1])
				hero.showMessage(0, "血已满", (byte) 1);
			else
				hero.showMessage(0, "药品不足", (byte) 1);
		}

		// Key 2048 does the same with items 4100 to 4103, comparing stats[2] with stats[3].
		if (InputState.pressed(2048) && hero.stats[0] > 0) {
			if (hero.useQuickPotion(4100)) {
				return;
			}
			if (hero.useQuickPotion(4101)) {
				return;
			}
			if (hero.useQuickPotion(4102)) {
				return;
			}
			if (hero.useQuickPotion(4103)) {
				return;
			}
			if (hero.stats[2] >= hero.stats[3]) {
				hero.showMessage(0, "魔法已满", (byte) 1);
				return;
			}
			hero.showMessage(0, "酒喝完了", (byte) 1);
		}
	}

	/**
	 * Play scene paint: the world, with the hint image at the bottom centre.
	 */
	private static void paintTip(Graphics g) {
		paintWorld(g);
		g.drawImage(tip_img, 180, 360, 33);
	}

	/**
	 * Formats milliseconds as hours, minutes and seconds, leaving out zero hours and minutes.
	 * 3,725,000 ms is 3725 s: 1 hour, then 125 s gives 2 minutes, leaving 5 seconds.
	 */
	private static String formatTime(long ms) {
		String txt = "";
		long t = ms / 1000L;
		if (t / 3600L > 0L) {
			txt = (new StringBuffer().append(txt).append(t / 3600L)
					.append("小时")).toString();
			t %= 3600L;
		}
		if (t / 60L > 0L) {
			txt = (new StringBuffer().append(txt).append(t / 60L).append("分"))
					.toString();
			t %= 60L;
		}
		txt = (new StringBuffer().append(txt).append(t).append("秒"))
				.toString();
		return txt;
	}

	/**
	 * Shared world painter: map, actors and HUD through paintScene, then UI boxes, effects and the
	 * top UI layer, so the UI draws over the world. UiManager.update runs here, inside painting,
	 * once per painted world frame.
	 */
	public static final void paintWorld(Graphics g) {
		clearScreen(g, 0);
		UiManager.update();
		paintScene(g);
		UiManager.paintBoxes(g);
		EffectLayer.paint(g);
		UiManager.paintTop(g);
		// Countdown stored in timer_t as milliseconds, lowered by 50 per frame to match the frame
		// time. When it goes negative, the game moves to the death scene 23.
		if (timerOn) {
			g.setClip(0, 0, 360, 360);
			g.setColor(16777215);
			g.drawString(formatTime(timer_t), 355, 10, 24);
			if (!timerPaused)
				timer_t -= 50;
			if (timer_t < 0) {
				timerOn = false;
				setScene(23);
			}
		}
	}

	/**
	 * Scene 19 advances actors and the event and reads no player input; stepEvent returns to
	 * last_scene when the event ends.
	 */
	private void cutscene_update() {
		updateActors();
		stepEvent();
		gameMap.scrollTo(Camera.offsetX, Camera.offsetY, forceRedraw);
		forceRedraw = false;
	}

	private void cutscene_paint(Graphics g) {
		paintWorld(g);
	}

	/**
	 * Opens a choice: the prompt in a bottom box and the option rows in a centred box whose height
	 * is three font lines plus 8, at least 72.
	 */
	private static void choice_init() {
		choice_content = Resources.choiceTexts[choice_id];
		choice_marks = Resources.choiceMarks[choice_id];
		choice_options = Resources.choiceOptions[choice_id];
		offset = 0;
		text_end = choice_content.length();
		// Three visible rows for three or more options, otherwise two.
		if (choice_options.length >= 3) {
			initChoiceRows((byte) 3, (byte) choice_options.length);
		} else {
			initChoiceRows((byte) 2, (byte) choice_options.length);
		}
		UiManager.mainBox = UiManager.createBox(10, 260, 340, 90, 6,
				UiManager.boxColor, 3);
		dialogBoxArea = new int[] { 0, 10, 260, 340, 90 };
		int height = Math.max(g_offsetGraphics.getFont().getHeight() * 3 + 8, 72);
		int top = 180 - height / 2;
		UiManager.secondBox = UiManager.createBox(50, top, 260, height, 6,
				UiManager.boxColor, 3);
		choiceBoxArea = new int[] { 0, 50, top, 260, height };
		InputState.clear();
	}

	private static void choice_exit() {
		InputState.clear();
		UiManager.closeBox(UiManager.mainBox);
		UiManager.closeBox(UiManager.secondBox);
	}

	private static void initChoiceRows(byte rows, byte count) {
		choice_rows = rows;
		option_count = count;
		choice_index = 0;
		first_row = 0;
	}

	/**
	 * Moves the cursor through the options in a window of choice_rows rows starting at first_row.
	 * With 5 options and 3 rows, down from 2 to 3 shifts first_row to 1, down to 4 shifts it to 2,
	 * and down again wraps to 0 with first_row 0; up from 0 goes to 4 with first_row 5 - 3 = 2.
	 */
	private static void choice_update() {
		tickActors();
		// Input waits until the boxes have finished opening.
		if (!UiManager.ready) {
			return;
		}
		if (InputState.pressed(1)) {
			choice_index--;
			if (choice_index < first_row) {
				first_row--;
			}
			if (choice_index == -1) {
				choice_index = choice_options.length - 1;
				first_row = (byte) (option_count - choice_rows);
			}
			InputState.clear();
		} else if (InputState.pressed(2)) {
			choice_index++;
			if (choice_index >= choice_rows && choice_index <= option_count
					&& first_row + choice_rows < option_count) {
				first_row++;
			}
			if (choice_index == choice_options.length) {
				choice_index = 0;
				first_row = 0;
			}
			InputState.clear();
		}
		// Mask 8 pages the prompt text: from the last page it goes back to the start, otherwise on
		// to where the painter stopped.
		if (InputState.pressed(8)) {
			if (text_end == choice_content.length()) {
				offset = 0;
				text_end = choice_content.length();
			} else {
				offset = text_end;
				text_end = choice_content.length();
			}
			InputState.clear();
		}
		// Confirm stores the chosen index in Resources.choiceResults[choice_id] and resumes scene
		// 16.
		if (InputState.pressed(16384) && choice_index != -1) {
			Resources.choiceResults[choice_id] = choice_index;
			setScene(16);
			InputState.clear();
		}
	}

	private static void choice_paint(Graphics g) {
		paintWorld(g);
		if (UiManager.ready) {
			drawChoiceText(g, choice_content, choice_marks, 4, dialogBoxArea, 65535);
			drawChoiceOptions(g, choiceBoxArea, 16777215, 0);
		}
	}

	/**
	 * Draws the visible option window; the selected row is drawn in cyan (65535), the others in
	 * color.
	 */
	private static void drawChoiceOptions(Graphics g, int[] area, int color,
			int outline) {
		int x = area[1];
		int y = area[2] + 3;
		int width = area[3];
		int lineHeight = Fonts.lineHeight;
		for (int row = first_row; row < choice_rows + first_row; row++) {
			if (choice_index == row) {
				DrawHelper.drawTextInBox(g, choice_options[row], x,
						y + lineHeight * (row - first_row), width,
						Fonts.lineHeight, 65535, outline);
			} else {
				DrawHelper.drawTextInBox(g, choice_options[row], x,
						y + lineHeight * (row - first_row), width,
						Fonts.lineHeight, color, outline);
			}
		}
	}

	/**
	 * Draws one page of marked text from offset to text_end, wrapping at the box width, and stops
	 * at maxLines line breaks by setting text_end to the first character not drawn. Once the last
	 * character is drawn, text_end is set to the text length, which the update code reads as the
	 * final page.
	 */
	private static void drawChoiceText(Graphics g, String text, short[] marks,
			int maxLines, int[] area, int outline) {
		int x = area[1];
		int y = area[2] + 3;
		int lines = 0;
		g.setColor(dialog_txt_color);
		g.setFont(Fonts.first);
		for (int pos = offset; pos < text_end; pos++) {
			boolean newLine = false;
			int mark = 0;
			int n = 0;
			// marks are triples of (position, kind, argument)
			while (n < marks.length / 3) {
				if (pos != marks[mark + 0]) {
					mark += 3;
					n++;
					continue;
				}
				switch (marks[mark + 1]) {
				case 0:
					newLine = true;
					break;
				case 1:
					break;
				case 2: {
					short style = marks[mark + 2];
					g.setColor(getStyleColor(style));
					g.setFont(getStyleFont(style));
					break;
				}
				case 3:
					g.setColor(getStyleColor(0));
					g.setFont(getStyleFont(0));
					break;
				default:
					System.out.println(new StringBuffer()
							.append("matchDialogSign():no match the dialog text sign = ")
							.append(marks[mark + 1]).toString());
					break;
				}
				// Only the first mark at this position takes effect; the search ends here.
				break;
			}
			char ch = text.charAt(pos);
			// A newline mark, or a character that would cross the right edge, starts a new line;
			// when the line count reaches maxLines the rest of the page is skipped.
			if (newLine || x + g.getFont().charWidth(ch) > area[1] + area[3]) {
				lines++;
				x = area[1];
				y += Fonts.lineHeight;
				if (lines >= maxLines) {
					// Lowering text_end to pos ends the loop, and pos becomes the next page's
					// start.
					text_end = pos;
					continue;
				}
			}
			pre_color = g.getColor();
			// A nonnegative outline draws the glyph at four one-pixel offsets first; a negative
			// one skips this.
			if (outline >= 0) {
				g.setColor(outline);
				g.drawChar(ch, x + 1, y, 20);
				g.drawChar(ch, x - 1, y, 20);
				g.drawChar(ch, x, y + 1, 20);
				g.drawChar(ch, x, y - 1, 20);
			}
			g.setColor(pre_color);
			g.drawChar(ch, x, y, 20);
			x += g.getFont().charWidth(ch);
			if (pos == text.length() - 1) {
				text_end = text.length();
			}
		}
	}

	/**
	 * Creates the portrait player once per dialog, at x 30 on the left or 320 when d_side is 1;
	 * action -1 or no portrait animation means no portrait.
	 */
	public static final void createDialogHead(int action) {
		if (action != -1 && Resources.portraitAnimation >= 0) {
			short index = Resources.portraitAnimation;
			int x = 30;
			if (d_side == 1) {
				x = 320;
			}
			if (d_head == null) {
				d_head = new AnimationPlayer(Resources.animations[index], x, 274,
						action);
			}
		}
	}

	/**
	 * Loads the dialog text and marks, opens the box and resets paging. Types 0, 2 and 3 use a
	 * bottom box 72 high, type 1 a centred box 90 high.
	 */
	private static void dialog_init() {
		d_speaker = ScriptEngine.findSpeaker(d_actor_id);
		content = ScriptEngine.dialogTexts[d_text_id];
		content_marks = ScriptEngine.dialogMarks[d_text_id];
		createDialogHead(d_head_action);
		offset = 0;
		text_end = content.length();
		dialog_txt_color = 16777215;
		switch (d_type) {
		case 0:
		case 2:
		case 3:
			UiManager.mainBox = UiManager.createBox(10, 274, 340, 72, 6,
					UiManager.boxColor, 3);
			dialogBoxArea = new int[] { 0, 10, 274, 340, 72 };
			return;
		case 1:
			UiManager.mainBox = UiManager.createBox(20, 135, 320, 90, 6,
					UiManager.boxColor, 3);
			dialogBoxArea = new int[] { 0, 20, 135, 320, 90 };
			break;
		default:
			break;
		}
	}

	/**
	 * Releases the portrait so the next dialog builds its own.
	 */
	private static void dialog_exit() {
		d_speaker = null;
		content = null;
		content_marks = null;
		dialogBoxArea = null;
		if (d_head != null) {
			d_head.release();
			d_head = null;
		}
	}

	public static final void tickActors() {
		// actor_cursor holds the next slot before update runs, so an actor that deactivates itself
		// does not break the walk.
		for (int slot = active_head; slot >= 0; slot = actor_cursor) {
			actor_cursor = b_actor_next[slot];
			actors[slot].update();
		}
	}

	/**
	 * Type 2 dialogs confirm themselves: with no press, after 19 frames the confirm bit 0x4000 is
	 * set in keyState. A confirm closes the box and resumes scene 16 on the last page, or moves to
	 * the next page carrying over the text color.
	 */
	private static void dialog_update() {
		tickActors();
		if (!UiManager.ready) {
			return;
		}
		switch (d_type) {
		case 2:
			if (InputState.pressed(16384)) {
				autoConfirmWait = 0;
				break;
			}
			autoConfirmWait++;
			if (autoConfirmWait > 18) {
				autoConfirmWait = 0;
				InputState.keyState |= 0x4000;
			}
			break;
		default:
			break;
		}
		if (InputState.pressed(16384)) {
			// text_end equals the length only after the painter has drawn the last character, so
			// this test reads the page state left by the previous paint.
			if (text_end == content.length()) {
				UiManager.closeBox(UiManager.mainBox);
				setScene(16);
			} else {
				offset = text_end;
				text_end = content.length();
				dialog_txt_color = pre_color;
			}
			InputState.clear();
		}
	}

	/**
	 * Types 0 and 3 draw the portrait (facing the other way via direction -1 when d_side is not 0)
	 * and two lines with an outline; type 1 draws text only with a white outline; type 2 draws
	 * neither here.
	 */
	private static void dialog_paint(Graphics g) {
		paintWorld(g);
		switch (d_type) {
		case 0:
		case 3:
			if (d_side == 0) {
				if (UiManager.ready) {
					if (d_head != null) {
						paintHead(g, d_head);
					}
					drawDialogText(g, 2, -1, dialogBoxArea, 10441728);
					return;
				}
				break;
			}
			if (UiManager.ready) {
				if (d_head != null) {
					d_head.direction = -1;
					paintHead(g, d_head);
				}
				drawDialogText(g, 2, -1, dialogBoxArea, 10441728);
				return;
			}
			break;
		case 1:
			if (UiManager.ready) {
				drawDialogText(g, 2, -1, dialogBoxArea, 16777215);
			}
			break;
		case 2:
			return;
		default:
			break;
		}
	}

	/**
	 * Dialog form of drawChoiceText with a 4 px inset, mark kind 1 setting the speaker's
	 * expression, and a red bar behind line highlightLine when it is above 0. It leaves pre_color
	 * as the color after the page, which dialog_update carries into the next page.
	 */
	public static final void drawDialogText(Graphics g, int maxLines,
			int highlightLine, int[] area, int outline) {
		int x = area[1] + 4;
		int y = area[2] + 4;
		int lines = 0;
		if (highlightLine > 0) {
			g.setColor(16711680);
			g.fillRect(x, y + highlightLine * Fonts.lineHeight, area[3],
					Fonts.lineHeight);
		}
		g.setColor(dialog_txt_color);
		g.setFont(Fonts.first);
		for (int pos = offset; pos < text_end; pos++) {
			boolean newLine = false;
			int mark = 0;
			int n = 0;
			// marks are triples of (position, kind, argument)
			while (n < content_marks.length / 3) {
				if (pos != content_marks[mark + 0]) {
					mark += 3;
					n++;
					continue;
				}
				switch (content_marks[mark + 1]) {
				case 0:
					newLine = true;
					break;
				case 1:
					if (d_speaker != null) {
						// The mark stores the expression number plus one.
						d_speaker.setExpression(content_marks[mark + 2] - 1);
					}
					break;
				case 2: {
					short style = content_marks[mark + 2];
					g.setColor(getStyleColor(style));
					g.setFont(getStyleFont(style));
					break;
				}
				case 3:
					g.setColor(getStyleColor(0));
					g.setFont(getStyleFont(0));
					break;
				default:
					System.out.println(new StringBuffer()
							.append("matchDialogSign():no match the dialog text sign = ")
							.append(content_marks[mark + 1]).toString());
					break;
				}
				break;
			}
			char ch = content.charAt(pos);
			if (newLine || x + g.getFont().charWidth(ch) > area[1] + area[3]) {
				lines++;
				x = area[1] + 4;
				y += Fonts.lineHeight;
				if (lines >= maxLines) {
					text_end = pos;
					continue;
				}
			}
			pre_color = g.getColor();
			if (outline >= 0) {
				g.setColor(outline);
				g.drawChar(ch, x + 1, y, 20);
				g.drawChar(ch, x - 1, y, 20);
				g.drawChar(ch, x, y + 1, 20);
				g.drawChar(ch, x, y - 1, 20);
			}
			g.setColor(pre_color);
			g.drawChar(ch, x, y, 20);
			x += g.getFont().charWidth(ch);
			if (pos == content.length() - 1) {
				text_end = content.length();
			}
		}
		pre_color = g.getColor();
	}

	/**
	 * Column 1 of the style table picks one of three fonts; other values fall back to the first.
	 */
	public static final Font getStyleFont(int style) {
		switch (Resources.textStyles[style][1]) {
		case 0:
			return Fonts.first;
		case 1:
			return Fonts.second;
		case 2:
			return Fonts.third;
		default:
			return Fonts.first;
		}
	}

	/**
	 * Column 0 indexes Fonts.colors, except that 0 means white.
	 */
	public static final int getStyleColor(int style) {
		short colorIndex = Resources.textStyles[style][0];
		switch (colorIndex) {
		case 0:
			return 16777215;
		default:
			return Fonts.colors[colorIndex];
		}
	}

	/**
	 * Style 0 is size 20; other styles read Fonts.sizes.
	 */
	public static final int getStyleSize(int style) {
		switch (style) {
		case 0:
			return 20;
		default:
			return Fonts.sizes[style];
		}
	}

	/**
	 * Advances and draws one frame and returns true once the player reports ENDED; a null player
	 * returns false.
	 */
	public static final boolean paintAnimationOnce(Graphics g,
			AnimationPlayer player) {
		if (player == null) {
			return false;
		}
		player.nextFrame();
		player.draw(g, null);
		if (player.isAtState(AnimationPlayer.ENDED)) {
			return true;
		}
		return false;
	}

	/**
	 * Reloads the sprite sheets before each portrait draw, then paints the current frame and
	 * advances it.
	 */
	public static final void paintHead(Graphics g, AnimationPlayer player) {
		AnimationLoader.reloadSheets(Resources.sprites);
		if (player == null) {
			return;
		}
		player.paint(g);
		player.nextFrame();
	}

	/**
	 * Marks the script engine as not running whenever scene 16 is left.
	 */
	private static void game_main_exit() {
		ScriptEngine.running = false;
		InputState.clear();
	}

	/**
	 * Scene 16 only runs ScriptEngine.update each frame.
	 */
	private static void game_main_update() {
		ScriptEngine.update();
	}

	private static void game_main_paint(Graphics g) {
		paintWorld(g);
	}

	/**
	 * Frame entry point, reached from run() through serviceRepaints(). The previous buffer is
	 * shown first, so pause and alert frames still show the last picture; then the scene updates
	 * and paints into the buffer, which is copied again at the end.
	 */
	public final void paint(Graphics g) {
		g_offsetGraphics = g_offsetScreen.getGraphics();
		g.drawImage(g_offsetScreen, 320, 180, 3);
		if (!running) {
			return;
		}
		if (paused) {
			loadPause();
			pause_update();
			// pause_update may have resumed the game; the pause image is drawn only if it is still
			// paused.
			if (paused) {
				pause_paint(g_offsetGraphics);
			}
			return;
		}
		directGraphics = DirectUtils.getDirectGraphics(g);
		UiManager.frameTime = UiManager.currentTime();
		// The alert is drawn straight onto the screen over the last frame and holds off all scene
		// updates until any key is down.
		if (alertVisible) {
			g.setColor(0);
			DrawHelper.fillAlphaRect(g, 10, 120, 340, 120, 268435456);
			g.setColor(16438810);
			g.drawRect(10, 120, 340, 120);
			g.drawRect(11, 121, 338, 118);
			g.setFont(Fonts.first);
			g.drawString(alertText, 180, 150, 33);
			if (InputState.anyKey()) {
				alertVisible = false;
				alertText = null;
			}
			return;
		}
		g.setFont(Fonts.first);
		// Each case paints only if the update left the scene unchanged; a switch has already run
		// the old scene's exit hook, which may have dropped images its painter uses.
		switch (b_scene) {
		case 0:
			logo_update();
			if (b_scene == 0)
				logo_paint(g_offsetGraphics);
			break;
		case 2:
			updateTitle();
			if (b_scene == 2)
				paintTitle(g_offsetGraphics);
			break;
		case 3:
			updateLoading();
			if (b_scene == 3)
				paintLoading(g_offsetGraphics);
			break;
		case 4:
			game_update();
			if (b_scene == 4)
				paintTip(g_offsetGraphics);
			break;
		case 7:
			main_menu_update();
			if (b_scene == 7)
				paintMainMenu(g_offsetGraphics);
			break;
		case 8:
			updateExitConfirm();
			if (b_scene == 8)
				paintExitConfirm(g_offsetGraphics);
			break;
		case 9:
			help_update();
			if (b_scene == 9)
				help_paint(g_offsetGraphics);
			break;
		case 10:
			about_update();
			if (b_scene == 10)
				about_paint(g_offsetGraphics);
			break;
		case 14:
			stage_update();
			if (b_scene == 14)
				stage_paint(g_offsetGraphics);
			break;
		case 15:
			dialog_update();
			if (b_scene == 15)
				dialog_paint(g_offsetGraphics);
			break;
		case 16:
			game_main_update();
			if (b_scene == 16)
				game_main_paint(g_offsetGraphics);
			break;
		case 17:
			updateScroll();
			if (b_scene == 17)
				paintScroll(g_offsetGraphics);
			break;
		case 18:
			choice_update();
			if (b_scene == 18)
				choice_paint(g_offsetGraphics);
			break;
		case 19:
			cutscene_update();
			if (b_scene == 19)
				cutscene_paint(g_offsetGraphics);
			break;
		case 20:
			menu_update();
			if (b_scene == 20)
				menu_paint(g_offsetGraphics);
			break;
		case 21:
			updateSoundChoice();
			if (b_scene == 21)
				paintSoundChoice(g_offsetGraphics);
			break;
		case 22:
			soundMessage_update();
			if (b_scene == 22)
				soundMessage_paint(g_offsetGraphics);
			break;
		case 23:
			dead_update();
			if (b_scene == 23)
				dead_paint(g_offsetGraphics);
			break;
		case 24:
			// Scene 24 has no update; it stays until something else changes b_scene.
			if (b_scene == 24)
				dialogInfo_paint(g_offsetGraphics);
			break;
		case 99:
			backMain_update();
			if (b_scene == 99)
				backMain_paint(g_offsetGraphics);
			break;
		case 100:
			deleteSave_update();
			if (b_scene == 100)
				deleteSave_paint(g_offsetGraphics);
			break;
		case 9999:
			noSave_update();
			if (b_scene == 9999)
				noSave_paint(g_offsetGraphics);
			break;
		default:
			break;
		}
		g.drawImage(g_offsetScreen, 320, 180, 3);
		ScreenOverlay.paint(g);
	}

	/**
	 * Only key mask 8192 ends the pause; music restarts if sound is on.
	 */
	private void pause_update() {
		if (InputState.pressed(8192)) {
			paused = false;
			if (SoundPlayer.enabled)
				MusicPlayer.start(0);
		}
	}

	private void pause_paint(Graphics g) {
		clearScreen(g, 0);
		g.drawImage(g_pause, 180, 180, 3);
		int tmpColor = g.getColor();
		g.setColor(304360);
		g.drawString("返回", 360, 360, 40);
		g.setColor(tmpColor);
	}

	private void noSave_paint(Graphics g) {
		clearScreen(g, 0);
		DrawHelper.drawText(g, "没有存档", 180, 180, 33, 240895, -1);
		drawFrame(g, 30);
		DrawHelper.drawText(g, "返回", 315, 360, 33, 240895, -1);
	}

	private void noSave_update() {
		if (InputState.pressed(8192)) {
			setScene(last_scene);
		}
	}

	private void deleteSave_paint(Graphics g) {
		clearScreen(g, 0);
		DrawHelper.drawText(g, deleteSaveMessage, 180, 180, 33, 240895, -1);
		drawFrame(g, 30);
		g.drawString("确定", 0, 360, 36);
		g.drawString("返回", 360, 360, 40);
	}

	/**
	 * Confirm deletes both record stores, ignoring a failure such as a missing store, creates an
	 * empty one and starts a new game on map 0. Setting last_map_id to the new map id makes it the
	 * id stepLoad step 1 reads.
	 */
	private void deleteSave_update() {
		if (InputState.pressed(20480)) {
			try {
				RecordStore.deleteRecordStore("CL_GAME_TL");
				RecordStore.deleteRecordStore("CL_GAME_RL");
			} catch (RecordStoreException e) {
			}
			SaveStore.create("CL_GAME_RL", 1);
			initGameStats();
			save_index = 0;
			loadMap(0);
			last_map_id = b_map_id;
			mDeleteSave = false;
			return;
		}
		if (InputState.pressed(8192)) {
			mDeleteSave = false;
			setScene(2);
		}
	}

	private void backMain_paint(Graphics g) {
		clearScreen(g, 0);
		DrawHelper.drawText(g, "是否返回主菜单", 180, 180, 33, 240895, -1);
		drawFrame(g, 30);
		DrawHelper.drawText(g, "确定", 0, 360, 36, 240895, -1);
		DrawHelper.drawText(g, "返回", 360, 360, 40, 240895, -1);
	}

	/**
	 * Confirm drops the saved hero's restore data and returns to the title; back returns to the
	 * in-game menu.
	 */
	private void backMain_update() {
		if (InputState.pressed(20480)) {
			SaveStore.savedHero.restoreData = null;
			setScene(2);
			return;
		}
		if (InputState.pressed(8192)) {
			setScene(7);
		}
	}

	private static void dialogInfo_init() {
		UiManager.mainBox = UiManager.createBox((360 - infoBoxWidth) / 2,
				(360 - infoBoxHeight) / 2, infoBoxWidth, infoBoxHeight, 1, -1879048192, 3);
	}

	private static void dialogInfo_exit() {
		UiManager.closeBox(UiManager.mainBox);
	}

	/**
	 * The info box sits over the world only when it was opened from the play, script, choice, menu
	 * or shop scenes.
	 */
	private void dialogInfo_paint(Graphics g) {
		if (last_scene == 4 || last_scene == 16 || last_scene == 18
				|| last_scene == 7 || last_scene == 20)
			paintWorld(g);
	}

	/**
	 * Hardware keys become bits in InputState.keyState; lastKey keeps the raw key code.
	 */
	public final void keyPressed(int keyCode) {
		if (dialogActive) {
			return;
		}
		int keyMask = InputState.toKeyMask(keyCode);
		lastKey = keyCode;
		pressKey(keyMask);
	}

	public static final void pressKey(int keyMask) {
		InputState.keyState |= keyMask;
		if (Debug.traceKeys) {
			System.out.print("press -----> ");
		}
		InputState.setKeys(InputState.keyState);
	}

	public final void keyReleased(int keyCode) {
		if (dialogActive) {
			return;
		}
		lastKey = 0;
		int keyMask = InputState.toKeyMask(keyCode);
		releaseKey(keyMask);
	}

	public static final void releaseKey(int keyMask) {
		InputState.keyState &= ~keyMask;
		if (Debug.traceKeys) {
			System.out.print("release <----- ");
		}
		InputState.setKeys(InputState.keyState);
	}

	/**
	 * Fixed 50 ms frames: poll, repaint, serviceRepaints to paint at once, then yield until the
	 * deadline. A slow frame is not made up; the next one starts when it ends.
	 */
	public final void run() {
		while (running) {
			long next = System.currentTimeMillis() + 50L;
			InputState.poll();
			repaint();
			serviceRepaints();
			while (next > System.currentTimeMillis()) {
				Thread.yield();
			}
		}

		// Reached once running is false.
		exitGame();
	}

	public static final void exitGame() {
		CMIDlet.instance.destroyApp(true);
	}

	public static final void clearScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, 360, 360);
		g.fillRect(0, 0, 360, 360);
	}

	/**
	 * Runs one loader step and counts it. Only steps 1, 15, 25, 59 and 80 do work, in this order:
	 * release the old map's assets, load map data and its script, find the new animation ids, load
	 * those animations and reload sprite sheets, then load scene data and scripts. The other steps
	 * only count up.
	 */
	private static int stepLoad() {
		if (m_loading_step == 1) {
			releaseSceneAssets(false);
			// Nothing to unload on the first load, when last_map_id is -1.
			if (last_map_id != -1) {
				release_ids = AnimationLoader.releaseIdsFor(last_map_id);
				AnimationLoader.unload(release_ids, Resources.animations,
						Resources.sprites);
			}
			System.gc();
		} else if (m_loading_step == 15) {
			// Memory use is logged around the heavy steps.
			long freeMemory = Runtime.getRuntime().freeMemory();
			MapData mapData = MapData.getInstance();
			mapData.load(b_map_id, "/bin/map.bin");
			gameMap = new GameMap(mapData);
			System.out.println((new StringBuffer().append("Map Mem  :")
					.append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L)
					.append("k").toString()));
			ScriptEngine.load(b_map_id);
		} else if (m_loading_step == 25) {
			load_ids = AnimationLoader.loadIdsFor(b_map_id);
		} else if (m_loading_step == 59) {
			long freeMemory = Runtime.getRuntime().freeMemory();
			AnimationLoader.load("/bin/animation.bin", load_ids,
					Resources.animations, Resources.sprites);
			AnimationLoader.reloadSheets(Resources.sprites);
			System.out
					.println((new StringBuffer().append("Animation Mem  :")
							.append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L)
							.append("k").toString()));
		} else if (m_loading_step == 80) {
			long freeMemory = Runtime.getRuntime().freeMemory();
			resources.loadScene(b_map_id);
			GameMap.loadScripts(b_map_id);
			System.out
					.println((new StringBuffer().append("Scenes+Script Mem  :")
							.append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L)
							.append("k").toString()));
		}
		m_loading_step++;
		return m_loading_step;
	}

	public static final boolean hasFlag(byte flag) {
		return (Resources.flags & flag) != 0;
	}

	/**
	 * Drops the current map's actor records, events, scripts and shop icon. With flag true, as on
	 * death, all animations, sprites and the map cache go too; stepLoad passes false and unloads
	 * only the old map's animation ids.
	 */
	public static final void releaseSceneAssets(boolean flag) {
		Resources.actorData = null;
		Resources.actorOffsets = null;
		actor_slots = null;
		actor_masks = null;
		if (gameMap != null) {
			GameMap.layout.release(flag);
		}
		releaseAnimations(flag);
		Resources.eventLengths = null;
		Resources.eventActorCounts = null;
		Resources.eventActors = null;
		Resources.eventData = null;
		// No event is running afterwards.
		event_id = -1;
		event_step = -1;
		event_actor = -1;
		ScriptEngine.scriptData = null;
		ScriptEngine.scriptCode = null;
		ScriptEngine.dialogTexts = null;
		if (ShopScreen.itemIcon != null) {
			ShopScreen.itemIcon.release();
			ShopScreen.itemIcon = null;
		}
		System.gc();
	}

	public static final void releaseAnimations(boolean flag) {
		if (flag) {
			for (int i = 0; i < Resources.animationCount; i++) {
				if (Resources.animations[i] != null) {
					Resources.animations[i].release();
					Resources.animations[i] = null;
					System.out.println((new StringBuffer()
							.append("DEBUG >>\u3000realse animation[").append(i)
							.append("].").toString()));
				}
			}

			for (int i = 0; i < Resources.sprites.length; i++) {
				if (Resources.sprites[i] != null) {
					Resources.sprites[i].release();
					Resources.sprites[i] = null;
				}
			}

			MapData.cache = null;
		}
	}

	/**
	 * Field 0 of a record is the actor type; a negative id has no record and gives -1.
	 */
	public static final short getActorType(int i) {
		if (i < 0) {
			return -1;
		}
		return Resources.actorData[0 + Resources.actorOffsets[i]];
	}

	/**
	 * Sets the class for the next activation made without a record id.
	 */
	public static final void selectActorClass(int i) {
		pending_class = Resources.classIds[getActorType(i)];
	}

	/**
	 * Takes the free list head, builds the right Actor subclass in it and, if activate accepts,
	 * puts it at the front of the active list and records it in actor_slots. Returns null when
	 * activate refuses, leaving the slot on the free list.
	 */
	public static final Actor activeActor(int actor_id, boolean detect_visible) {
		Debug.check(free_head >= 0, "No available actor shells!");
		Debug.check(actor_id < 0 || actor_slots[actor_id] < 0, new StringBuffer()
				.append("actor #").append(actor_id).append(
						" has been already activated.").toString());
		short idx = (short) free_head;
		setupActorSlot(actor_id, idx, detect_visible);
		if (idx < 0) {
			return null;
		}
		if (actors[idx].activate(idx, actor_id, detect_visible)) {
			if (actor_id >= 0) {
				actor_slots[actor_id] = idx;
			}
			// Off the front of the free list, then onto the front of the active list.
			free_head = b_actor_next[idx];
			if (free_head >= 0) {
				b_actor_prev[free_head] = -1;
			}
			b_actor_next[idx] = active_head;
			if (active_head >= 0) {
				b_actor_prev[active_head] = idx;
			}
			active_head = idx;
			Debug.actorActivated();
			return actors[idx];
		}
		return null;
	}

	/**
	 * Chooses the Actor subclass for a slot from the record's class id, or from pending_class when
	 * act_id is negative. With flag false it does nothing for an anonymous actor or for a record
	 * whose flags have bit value 2 set.
	 */
	public static final void setupActorSlot(int act_id, int slot, boolean flag) {
		if (act_id < 0 && !flag)
			return;
		int cid;
		if (act_id >= 0) {
			short actorFlags = Resources.actorData[2 + Resources.actorOffsets[act_id]];
			if ((actorFlags & 2) != 0 && !flag)
				return;
			short type = Resources.actorData[0 + Resources.actorOffsets[act_id]];
			cid = Resources.classIds[type];
		} else
			cid = pending_class;
		if (cid < 0) {
			Debug.log("ClassID 不存在 ");
			return;
		}
		// The first group of class ids gets NpcActor, the second EnemyActor, and any other id a
		// plain Actor.
		switch (cid) {
		case 3:
		case 7:
		case 8:
		case 9:
		case 103:
		case 104:
		case 202:
		case 203:
		case 204:
		case 1000:
			actors[slot] = new NpcActor();
			actors[slot].debugColor = 16776960;
			break;
		case 4:
		case 100:
		case 101:
		case 102:
		case 105:
		case 110:
			actors[slot] = new EnemyActor();
			actors[slot].debugColor = 16729344;
			break;
		default:
			// In this branch the hero object in the slot is kept.
			if (actors[slot] != hero)
				actors[slot] = new Actor();
			break;
		}
		actors[slot].poolState = -1;
		// pending_class applies to one activation only.
		if (pending_class >= 0)
			pending_class = -1;
	}

	/**
	 * Reverses activeActor: if deactivate accepts, it clears the record's slot, unlinks the slot
	 * from the active list (moving active_head when it was first) and pushes it onto the front of
	 * the free list.
	 */
	public static final Actor deactivateActor(int idx) {
		int act_id = actors[idx].actorId;
		Debug.check(act_id < 0 || actor_slots[act_id] >= 0, new StringBuffer()
				.append("actor ").append(act_id).append(
						" has not been activated yet.").toString());
		if (actors[idx].deactivate()) {
			if (act_id >= 0) {
				actor_slots[act_id] = -1;
			}
			if (b_actor_prev[idx] >= 0)
				b_actor_next[b_actor_prev[idx]] = b_actor_next[idx];
			else
				active_head = b_actor_next[idx];
			if (b_actor_next[idx] >= 0)
				b_actor_prev[b_actor_next[idx]] = b_actor_prev[idx];

			b_actor_prev[idx] = -1;
			b_actor_next[idx] = free_head;

			if (free_head >= 0)
				b_actor_prev[free_head] = idx;
			free_head = idx;

			Debug.activeActors--;
			if (Debug.enabled)
				Debug.log((new StringBuffer()).append(" -- _active_actors_count ")
						.append(Debug.activeActors).toString());
			return actors[idx];
		}
		return null;
	}

	/**
	 * Returns the live actor for a record, activating it first if needed.
	 */
	public static final Actor getActor(int act_id) {
		if (actor_slots[act_id] < 0) {
			Actor act = activeActor(act_id, true);
			act.onActivate();
		}
		return actors[actor_slots[act_id]];
	}

	/**
	 * Paint order: map, background UI, actors, HUD, then the map name banner on top.
	 */
	public static final void paintScene(Graphics g) {
		gameMap.paint(g, Camera.offsetX, Camera.offsetY);
		UiManager.paintBackground(g);
		paintActors(g);
		paintStatusBar(g);
		paintSceneBanner(g, b_map_id);
	}

	public static final void startTopTitle() {
		isToShowTitle = true;
		title_offset = 0;
		title_state = 0;
		title_timer = 0;
	}

	/**
	 * Slides the map name through a clip band at y 120: in by 1 px a frame until the offset
	 * reaches font height + 3, held for 17 frames, then out by 3 px a frame until the offset
	 * passes twice that. With a 16 px font that is 19 frames in, 17 held and 7 out.
	 */
	public static final void paintSceneBanner(Graphics g, int map_id) {
		if (isToShowTitle) {
			g.setColor(16777215);
			Font oldfont = g.getFont();
			g.setFont(Fonts.title);
			g.setClip(0, 120, 360, oldfont.getHeight() + 3);
			if (title_state == 0) {
				title_offset++;
				if (title_offset >= oldfont.getHeight() + 3)
					title_state = 1;
			} else if (title_state == 1) {
				if (title_timer++ > 15) {
					title_state = 2;
					title_timer = 0;
				}
			} else if (title_state == 2) {
				title_offset += 3;
				if (title_offset > 2 * (oldfont.getHeight() + 3)) {
					isToShowTitle = false;
				}
			}
			DrawHelper.drawText(g, sceneNames[map_id], 180,
					120 + oldfont.getHeight() + 3 - title_offset, 17, 16764672,
					9262607);
			g.setFont(oldfont);
		}
	}

	/**
	 * Insertion sort into draw_next: each active actor with a nonnegative layer and the flag mask
	 * set is put before the first listed actor whose layer is not lower, so lower layers paint
	 * first and an actor goes ahead of earlier ones on the same layer.
	 */
	public static final void paintActors(Graphics g) {
		// build a draw list of visible actors ordered by layer
		int first = -1;
		for (int slot = active_head; slot >= 0; slot = b_actor_next[slot]) {
			int layer = actors[slot].layer;
			if (layer >= 0 && actors[slot].hasFlag(-2147483640)) {
				int next = first;
				int prev = -1;
				for (; next >= 0 && actors[next].layer < layer; next = draw_next[next]) {
					prev = next;
				}
				if (prev < 0) {
					first = slot;
				} else {
					draw_next[prev] = slot;
				}
				draw_next[slot] = next;
			}
		}
		// The same actor_cursor used by the update walks steps through the draw list here.
		actor_cursor = first;
		while (actor_cursor >= 0) {
			actors[actor_cursor].paint(g);
			gameMap.drawActorOverlay(actors[actor_cursor]);
			actor_cursor = draw_next[actor_cursor];
		}
	}

	/**
	 * One world tick: actor updates, then the event or the camera, then map scrolling. During an
	 * event the event moves the camera; in scene 17 the camera updates with false; otherwise it
	 * passes true only when no scripted moves are pending.
	 */
	public static final void updateMap() {
		updateActors();
		if (event_id >= 0) {
			stepEvent();
		} else if (b_scene == 17) {
			Camera.update(false);
		} else
			Camera.update(ScriptEngine.moveCount <= 0);
		gameMap.scrollTo(Camera.offsetX, Camera.offsetY, forceRedraw);
		forceRedraw = false;
	}

	/**
	 * Fills all 80 slots with fresh Actor objects; the hero is created only once, gets its
	 * animation cleared and goes into slot 0.
	 */
	private static void createActorPool() {
		for (int i = 0; i < actors.length; i++) {
			actors[i] = new Actor();
			if (actors[i].animation != null) {
				actors[i].animation.release();
				actors[i].animation = null;
			}
		}
		if (hero == null) {
			hero = new Hero();
		}
		hero.animation = null;
		actors[0] = hero;
	}

	/**
	 * Chains slots 0 to 79 into the free list and empties the active list.
	 */
	private static void resetActorLists() {
		if (Debug.enabled) {
			Debug.activeActors = 0;
		}
		for (int i = 0; i < 80; i++) {
			b_actor_next[i] = i + 1;
			b_actor_prev[i] = i - 1;
			actors[i].poolState = -1;
		}

		b_actor_prev[0] = -1;
		b_actor_next[79] = -1;
		active_head = -1;
		free_head = 0;
	}

	/**
	 * Two passes. First each record is activated when its flag 4 is set, or when both its cells
	 * and its exact box overlap the view; any other record is deactivated. Then each active actor
	 * gets the first role that applies: event actor, scripted mover, scripted actor, or a normal
	 * update.
	 */
	private static void updateActors() {
		long viewMask = computeVisibleMask(Camera.viewBox);
		// Walks records from last to first.
		for (int i = Resources.actorCount - 1; i >= 0; i--) {
			short actorFlags = Resources.actorData[2 + Resources.actorOffsets[i]];
			boolean alwaysActive = (actorFlags & 4) == 4;
			boolean inCells = (actor_masks[i] & viewMask) != 0L;
			boolean inView = DrawHelper.intersects(Camera.viewBox,
					copyActorBox(i, Actor.tempBox));
			boolean active = alwaysActive || (inCells && inView);
			short slot = actor_slots[i];
			if (active) {
				Actor act;
				if (slot < 0 && (act = activeActor(i, false)) != null) {
					act.onActivate();
				}
			} else {
				Actor act;
				if (slot >= 0 && (act = deactivateActor(slot)) != null) {
					act.onDeactivate();
				}
				// A record with both bit values 0x40 and 0x02 set has 0x02 cleared when it leaves
				// the view.
				if ((actorFlags & 0x42) == 0x42) {
					Actor.setActorProperty(i, (short) 2, actorFlags & ~2);
				}
			}
		}
		boolean inEvent = event_step >= 0 && event_id >= 0;
		for (int slot = active_head; slot >= 0; slot = actor_cursor) {
			actor_cursor = b_actor_next[slot];
			Actor act = actors[slot];
			if (inEvent && act.eventIndex >= 0) {
				act.update();
				act.runEvent();
			} else if (ScriptEngine.moveCount > 0 && act.scriptMoving
					&& b_scene != 19) {
				act.update();
				act.updateScriptMove();
				// When the script reports its moves done and the current script actor ends the
				// script, control returns to scene 16 and the walk stops for this frame.
				if (!ScriptEngine.stepMoves() && ScriptEngine.currentActor != null
						&& ScriptEngine.currentActor.endsScript) {
					setScene(16);
					return;
				}
			} else if (ScriptEngine.actionCount > 0 && act.scriptActing
					&& b_scene != 19) {
				act.updateScriptAction();
				if (!ScriptEngine.stepActions() && ScriptEngine.currentActor != null
						&& ScriptEngine.currentActor.endsScript) {
					setScene(16);
					return;
				}
			} else {
				// Frozen enemies skip their own update but still get the motion and frame updates
				// below.
				if (!EnemyActor.frozen || !(act instanceof EnemyActor)) {
					// Recovery runs once per frame until recoveryTicks reaches 0.
					if (act == hero && hero.recoveryTicks-- > 0) {
						hero.updateRecovery();
					}
					act.update();
				}
				if (b_scene == 17) {
					if (act != hero) {
						act.updateMotion();
						act.updateFrame();
					}
				} else {
					// While a script moves or animates actors, the walk stops when it reaches the
					// hero.
					if ((ScriptEngine.actionCount > 0 || ScriptEngine.moveCount > 0)
							&& act == hero) {
						return;
					}
					act.updateMotion();
					act.updateFrame();
					// In scene 16 the walk stops after the first normally updated actor; elsewhere
					// the camera then follows its target, or the hero.
					if (b_scene == 16) {
						return;
					}
					if (Camera.target != null) {
						Camera.target.followCamera();
					} else if (hero == act) {
						hero.followCamera();
					}
				}
			}
		}
	}

	/**
	 * Bitmask of the 256-pixel map cells a box touches, one bit per cell in row order with maxx +
	 * 1 columns; box is {x1, y1, x2, y2}, ends clamped to the map and starts to 0. On a 1024 px
	 * wide map there are 4 columns, so a box from x 300 to 600 in row 0 sets bits 1 and 2, mask 6.
	 */
	public static final long computeVisibleMask(short box[]) {
		long mask = 0L;
		int maxx = GameMap.layout.width - 1 >> 8;
		int maxy = GameMap.layout.height - 1 >> 8;
		int endx = box[2] >> 8;
		if (endx > maxx)
			endx = maxx;
		int endy = box[3] >> 8;
		if (endy > maxy)
			endy = maxy;
		int startBy = box[1] >> 8;
		if (startBy < 0)
			startBy = 0;
		int startBx = box[0] >> 8;
		if (startBx < 0)
			startBx = 0;
		int columns = maxx + 1;
		long bit = 1L << startBy * columns;
		for (int y = startBy; y <= endy; y++) {
			for (int x = startBx; x <= endx; x++) {
				mask |= bit << x;
			}

			bit <<= columns;
		}

		return mask;
	}

	/**
	 * The box is fields 10 to 13 of the record; it is written into out, which is returned.
	 */
	public static final short[] copyActorBox(int i, short out[]) {

		System.arraycopy(Resources.actorData, Resources.actorOffsets[i] + 10,
				out, 0, 4);
		return out;
	}

	/**
	 * Index of the first event whose actor list holds the record id, or -1.
	 */
	public static final int findEventOfActor(int i) {
		for (int j = 0; j < Resources.eventCount; j++) {
			for (int k = 0; k < Resources.eventActorCounts[j]; k++) {
				if (Resources.eventActors[j][k] == i) {
					return j;
				}
			}

		}

		return -1;
	}

	/**
	 * Clears the event role of every active actor, then activates each listed actor if needed,
	 * gives it its index in the event and runs its step 0.
	 */
	public static final void startEvent() {
		for (int i = active_head; i >= 0; i = b_actor_next[i]) {
			actors[i].eventIndex = -1;
		}

		event_step = 0;
		event_tick = 0;
		for (int j = 0; j < Resources.eventActorCounts[event_id]; j++) {
			short k = Resources.eventActors[event_id][j];
			Actor act = getActor(k);
			act.eventIndex = j;
			act.eventStep = 0;
			act.runEvent();
		}

		// Trigger property 16399 values 0 and 1 put UiManager in mode 0; endEvent sets mode 3.
		if (event_trigger.getProperty(16399) == 0
				|| event_trigger.getProperty(16399) == 1) {
			UiManager.setMode(0);
		}
	}

	/**
	 * Clears the event, sets the triggering actor inactive if it has a slot, and if the hero took
	 * part stops its event and resets its action and flags.
	 */
	public static final void endEvent() {
		event_id = -1;
		event_step = -1;
		event_tick = -1;
		short slot = actor_slots[event_actor];
		if (slot >= 0) {
			actors[slot].setActive(false);
		}
		event_actor = -1;
		event_trigger = null;
		UiManager.setMode(3);
		if (hero.eventIndex >= 0) {
			hero.stopEvent();
			hero.setAction(Hero.ACT_IDLE, -1, true);
			hero.flags &= 0x300000ff;
			hero.setDrawFlags(1077936128);
		}
	}

	/**
	 * Runs world ticks without painting until the event ends; checkSkipSignal uses it to skip an
	 * event.
	 */
	public static final void finishEvent() {
		while (event_id >= 0 && event_step >= 0) {
			updateMap();
		}
	}

	/**
	 * Only events whose trigger has property 16399 equal to 0 can be skipped, with key 4096, and
	 * only if the event was running before this frame's update.
	 */
	public static final void checkSkipSignal(boolean flag) {
		if (event_trigger != null && event_trigger.getProperty(16399) == 0
				&& flag && InputState.pressed(4096)) {
			finishEvent();
		}
	}

	/**
	 * The first call after an event is set starts it. Normally the step advances every frame and
	 * the tick by 3; in slow motion the tick advances by 1 and the step every third tick, so steps
	 * keep the same tick spacing. After the last step the event ends, and a cutscene returns to
	 * its previous scene.
	 */
	public static final void stepEvent() {
		if (event_step < 0) {
			startEvent();
			return;
		}
		if (UiManager.slowMotion) {
			event_tick++;
			if (event_tick % 3 == 0) {
				event_step++;
			}
		} else {
			event_tick += 3;
			event_step++;
		}
		if (event_step >= Resources.eventLengths[event_id]) {
			endEvent();
			if (b_scene == 19) {
				setScene(last_scene);
				return;
			}
		} else if (event_trigger.getProperty(16399) != 2
				&& event_trigger.getProperty(16399) != 1) {
			Camera.targetX = event_trigger.posX >> 8;
			Camera.targetY = event_trigger.posY >> 8;
			if (event_trigger.eventStep == 0) {
				Camera.update(true);
				return;
			}
			Camera.update(false);
		} else {
			Camera.update(true);
			if (event_trigger.getProperty(16399) == 1) {
				hero.followCamera();
				return;
			}
		}
	}

	/**
	 * Saves active actors into their records and persistent data for the current map, then loads
	 * map mid with save_index 2 so finishLoading puts the hero at (x, y) facing dir.
	 */
	public static final void warpTo(int mid, int x, int y, int dir, boolean toGame) {
		warp_x = x;
		warp_y = y;
		warp_dir = dir;
		warp_to_game = toGame;
		saveActorStates();
		storePersistentActors(b_map_id);
		save_index = 2;
		loadMap(mid);
	}

	/**
	 * last_map_id keeps the map being left for stepLoad to unload; scene 3 starts the load.
	 */
	public static final void loadMap(int mapId) {
		last_map_id = b_map_id;
		b_map_id = mapId;
		setScene(3);
	}

	/**
	 * Writes flags, pixel position, state and action of each active actor that has the flag mask
	 * back into its record, where storePersistentActors reads record fields.
	 */
	private static final void saveActorStates() {
		for (int i = active_head; i >= 0; i = b_actor_next[i]) {
			Actor act = actors[i];
			if (act != null && act.hasFlag(-2147483628)) {
				Actor.setActorProperty(act.actorId, (short) 2, act.flags);
				// Records hold pixels; live actors hold positions in 1/256 pixel units.
				Actor.setActorProperty(act.actorId, (short) 8, act.posX >> 8);
				Actor.setActorProperty(act.actorId, (short) 9, act.posY >> 8);
				Actor.setActorProperty(act.actorId, (short) 7, act.stateId);
				Actor.setActorProperty(act.actorId, (short) 3, act.actionId);
			}
		}

	}

	/**
	 * For actors flagged both always-active (4) and persistent (0x10), copies the attributes named
	 * by the save layout into actorStorage under the current map: layout row 0 from the actor's
	 * record, then row 1 from the live actor's stats.
	 */
	public static final void storePersistentActors(int mapId) {
		// Walks every record, not only active ones. Row 1 (live stats) is copied only when the
		// actor has a slot, so for an inactive actor that part of the buffer stays zero.
		for (int j = Resources.actorCount - 1; j >= 0; j--) {
			short actorFlags = Resources.actorData[2 + Resources.actorOffsets[j]];
			byte layout[][];
			if ((actorFlags & 4) == 4 && (actorFlags & 0x10) == 0x10
					&& (layout = Actor.getSaveLayout()) != null) {
				if (layout.length != 2) {
					System.out
							.println("ERROR: , 获得保存信息出错！约定返回为2维数组");
				} else {
					int attrs = layout[0] == null ? 0 : layout[0].length;
					short buf[] = new short[attrs
							+ (layout[1] == null ? 0 : layout[1].length)];

					int w = 0;
					if (layout[0] != null) {
						for (int k = 0; k < attrs; k++) {
							buf[w++] = Resources.actorData[(layout[0][k] & 0xff)
									+ Resources.actorOffsets[j]];
						}
					}
					if (layout[1] != null && actor_slots[j] >= 0) {
						for (int k = 0; k < layout[1].length; k++) {
							buf[w++] = actors[actor_slots[j]].stats[layout[1][k]];
						}
					}

					store(0, mapId, j, buf);
				}
			}
		}

	}

	/**
	 * Packs 2 bits of type at bit 30, 6 bits of map at bit 24 and 24 bits of actor id; map ids
	 * above 63 wrap. Type 0, map 5, actor 12 gives 5 << 24 | 12 = 83886092.
	 */
	public static final int makeStorageKey(int type, int map, int actor_id) {
		return (type & 3) << 30 | (map & 0x3f) << 24 | actor_id & 0xffffff;
	}

	public static final void store(int event, int map, int actor, short args[]) {

		// Replaces any earlier entry for the same type, map and actor.
		actorStorage.put(String.valueOf(makeStorageKey(event, map, actor)), args);
	}

	/**
	 * Applies stored type 0 entries for this map to their live actors: record fields first, copied
	 * onto the actor for flags, position, state and action, then stats. An actor that has the mask
	 * -2147483520 after the record fields is set inactive instead of getting stats. A stored actor
	 * without a slot ends the whole restore.
	 */
	private static final void restoreActors(int mapId) {
		Enumeration keys = actorStorage.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			int idx = Integer.parseInt(key);
			// Keys are decimal strings; parseInt and the shifts undo makeStorageKey.
			if (mapId == (idx >> 24 & 0x3f)) {
				int type = idx >> 30 & 3;
				int actor_id = idx & 0xffffff;
				short args[] = (short[]) actorStorage.get(key);
				switch (type) {
				case 0: {
					if (actor_slots[actor_id] < 0) {
						System.out
								.println((new StringBuffer())
										.append("永久性对象没有全局激活，actorId = ")
										.append(actor_id).toString());
						return;
					}
					Actor act = actors[actor_slots[actor_id]];
					byte layout[][];
					if (act != null && act.hasFlag(-2147483628)
							&& (layout = Actor.getSaveLayout()) != null) {
						int w = 0;
						if (layout[0] != null) {
							int attrs = layout[0].length;
							for (int k = 0; k < attrs; k++) {
								short val = args[w++];
								Actor.setActorProperty(act.actorId,
										layout[0][k], val);
								if (layout[0][k] == 2)
									act.flags = val;
								else if (layout[0][k] == 8)
									act.posX = val << 8;
								else if (layout[0][k] == 9)
									act.posY = val << 8;
								else if (layout[0][k] == 7) {
									act.stateId = val;
									act.setStateId(act.stateId);
								} else if (layout[0][k] == 3) {
									act.actionId = val;
									act.setActionId(act.actionId);
								}
							}
						}
						if (act.hasFlag(-2147483520)) {
							act.setActive(false);
							continue;
						}
						if (layout[1] != null) {
							int items = layout[1].length;
							for (int k = 0; k < items; k++) {
								act.stats[layout[1][k]] = args[w++];
							}
						}
						System.out.println((new StringBuffer()).append(
								"更改对象，actorID = ").append(act.actorId).toString());
					}
					continue;
				}
				default:
					continue;
				}
			}
		}
	}

	/**
	 * Loads each HUD image once; later calls reuse them, so they outlive map loads.
	 */
	public static final void loadHudImages() {
		if (hudImages == null) {
			hudImages = new Image[4];
		}
		if (smallNum == null)
			smallNum = DrawHelper.loadImage("smallnum");
		if (goldImage == null)
			goldImage = DrawHelper.loadImage("gold");
		if (goldNum == null)
			goldNum = DrawHelper.loadImage("goldnum");
		if (hudImages[3] == null) {
			hudImages[3] = DrawHelper.loadImage("ui");
		}

		if (gHud == null) {
			gHud = new Image[4];
		}
		if (gHud[0] == null) {
			gHud[0] = DrawHelper.loadImage("border");
			int imgW = gHud[0].getWidth();
			int imgH = gHud[0].getHeight();
			// Sprite transforms 6, 5 and 7 give rotated and mirrored copies of the border.
			gHud[1] = Image.createImage(gHud[0], 0, 0, imgW, imgH, 6);
			gHud[2] = Image.createImage(gHud[0], 0, 0, imgW, imgH, 5);
			gHud[3] = Image.createImage(gHud[0], 0, 0, imgW, imgH, 7);
		}
	}

	/**
	 * Bars scale to their maximums: stats[0]/stats[1] over 78 px, stats[2]/stats[3] over 72 px,
	 * and stats[35]/stats[11] over 43 px capped at 43. A value of 30 out of 120 draws 78 * 30 /
	 * 120 = 19 px.
	 */
	public static final void paintStatusBar(Graphics g) {
		if (hudImages[3] != null) {
			g.setColor(14092320);
			g.fillRect(38, 3, 78 * hero.stats[0] / hero.stats[1], 7);
			g.setColor(7255807);
			g.fillRect(46, 12, 72 * hero.stats[2] / hero.stats[3], 6);
			g.setColor(65280);
			g.fillRect(46, 21, Math.min(43, 43 * hero.stats[35] / hero.stats[11]), 6);
			g.drawImage(hudImages[3], 0, 0, 20);
			DrawHelper.drawNumber(g, smallNum, hero.level, 34, 35, 36, 16);
			DrawHelper.drawText(g, sceneNames[b_map_id].trim(), 317, 37, 24,
					15921541, 11163418);
			g.drawImage(goldImage, 5, 50, 20);
			DrawHelper.drawDigits(g, goldNum, String.valueOf(hero.gold), 27, 53,
					20, 10);
		}
		gameMap.paintMarker(Camera.targetX, Camera.targetY, g);
		gameMap.paintForeground(g);
		if (mapOverlay) {
			gameMap.paintOverlay(g);
		}
	}

	/**
	 * New-game reset of script variables, quest statuses and stored actor data, then the two
	 * starting equipment pieces from row 1 of the value table.
	 */
	public static final void initGameStats() {
		for (int i = 0; i < ScriptEngine.varValues.length; i++) {
			ScriptEngine.varValues[i] = 0;
		}

		for (int i = 0; i < Quest.all.length; i++) {
			if (Quest.all[i] != null)
				Quest.all[i].status = 0;
		}

		actorStorage.clear();

		SaveStore.startEquipment[0] = Equipment.create((short) 2,
				GameTables.values[1][3]);
		SaveStore.startEquipment[1] = Equipment.create((short) 2,
				GameTables.values[1][5]);
	}

	private static void menu_exit() {
		System.gc();
	}

	private static void menu_update() {
		ShopScreen.update();
	}

	private static void menu_paint(Graphics g) {
		ShopScreen.paintScreen(g);
	}

	public final void showNotify() {
	}

	/**
	 * Called when the canvas is hidden: idles the hero outside the death scene, stops music, and
	 * pauses until key mask 8192.
	 */
	public final void hideNotify() {
		if (hero != null && b_scene != 23) {
			hero.setAction(Hero.ACT_IDLE, -1, true);
		}

		if (SoundPlayer.enabled) {
			MusicPlayer.stop();
		}
		paused = true;
	}

	/**
	 * Strict test against {x, y, width, height}: points on an edge do not hit.
	 */
	public static final boolean hitTestArea(int x, int y, short area[],
			boolean allowContains) {
		if (x > area[0] && x < area[0] + area[2] && y > area[1]
				&& y < area[1] + area[3])
			return true;
		return false;
	}

	/**
	 * A touch in the side strips acts as a key: the first area holding the point sends its key
	 * code through keyPressed, the same path hardware keys take.
	 */
	private void pressTouchKey(int x, int y) {
		if (hitTestArea(x, y, keyAreas[0], true)) {
			keyPressed(35);
			return;
		}
		if (hitTestArea(x, y, keyAreas[1], true)) {
			keyPressed(42);
			return;
		}
		if (hitTestArea(x, y, keyAreas[2], true)) {
			keyPressed(53);
			return;
		}
		if (hitTestArea(x, y, keyAreas[3], true)) {
			keyPressed(55);
			return;
		}
		if (hitTestArea(x, y, keyAreas[4], true)) {
			keyPressed(57);
			return;
		}
		if (hitTestArea(x, y, keyAreas[5], true)) {
			keyPressed(1);
			return;
		}
		if (hitTestArea(x, y, keyAreas[6], true)) {
			keyPressed(2);
			return;
		}
		if (hitTestArea(x, y, keyAreas[7], true)) {
			keyPressed(3);
			return;
		}
		if (hitTestArea(x, y, keyAreas[8], true)) {
			keyPressed(4);
			return;
		}
		if (hitTestArea(x, y, keyAreas[9], true)) {
			keyPressed(6);
			return;
		}
		if (hitTestArea(x, y, keyAreas[10], true))
			keyPressed(7);
	}

	/**
	 * Releases the matching key, then resets the overlay and all input state, which also drops any
	 * other held key.
	 */
	private static void releaseTouchKey(int x, int y) {
		if (hitTestArea(x, y, keyAreas[0], true)) {
			CMIDlet.canvas.keyReleased(35);
		} else if (hitTestArea(x, y, keyAreas[1], true)) {
			CMIDlet.canvas.keyReleased(42);
		} else if (hitTestArea(x, y, keyAreas[2], true)) {
			CMIDlet.canvas.keyReleased(53);
		} else if (hitTestArea(x, y, keyAreas[3], true)) {
			CMIDlet.canvas.keyReleased(55);
		} else if (hitTestArea(x, y, keyAreas[4], true)) {
			CMIDlet.canvas.keyReleased(57);
		} else if (hitTestArea(x, y, keyAreas[5], true)) {
			CMIDlet.canvas.keyReleased(1);
		} else if (hitTestArea(x, y, keyAreas[6], true)) {
			CMIDlet.canvas.keyReleased(2);
		} else if (hitTestArea(x, y, keyAreas[7], true)) {
			CMIDlet.canvas.keyReleased(3);
		} else if (hitTestArea(x, y, keyAreas[8], true)) {
			CMIDlet.canvas.keyReleased(4);
		} else if (hitTestArea(x, y, keyAreas[9], true)) {
			CMIDlet.canvas.keyReleased(6);
		} else if (hitTestArea(x, y, keyAreas[10], true)) {
			CMIDlet.canvas.keyReleased(7);
		}
		ScreenOverlay.reset();
		InputState.clear();
	}

	/**
	 * Touches left of x 140 or right of x 500 hit the virtual keys. Inside the buffer they go to
	 * the shop in scene 20, to the hero in scenes 4, 15, 16 and 18, and to handleTouch elsewhere.
	 * While paused only the side keys and one resume rectangle respond.
	 */
	public final void pointerPressed(int x, int y) {
		if (paused) {
			if (x > 0 && x < 140 || x > 500 && x < 640) {
				pressTouchKey(x, y);
				return;
			}
			if (DrawHelper.contains(x, y, new short[] { 302, 260, 502, 360 }))
				keyPressed(-7);
			return;
		}
		if (x > 0 && x < 140 || x > 500 && x < 640) {
			pressTouchKey(x, y);
			return;
		}
		if (b_scene == 20) {
			ShopScreen.handlePointer(x, y);
			return;
		}

		if (b_scene != 4 && b_scene != 16 && b_scene != 15
				&& b_scene != 18) {
			handleTouch(x, y);
			return;
		}
		hero.handlePointer(x, y);
	}

	public final void pointerReleased(int x, int y) {
		if (x > 0 && x < 140 || x > 500 && x < 640)
			releaseTouchKey(x, y);
		InputState.clear();
	}

	public static final void drawItemIcon(Graphics g, ItemIcon icon) {
		if (icon != null)
			icon.paint(g);
	}

	/**
	 * Passes only the first four values of box to DrawHelper.contains.
	 */
	public static final boolean hitTestRect(int x, int y, short box[]) {
		return DrawHelper.contains(x, y, new short[] { box[0], box[1],
				box[2], box[3] });
	}

	/**
	 * Turns taps on on-screen buttons into key codes per scene. The prompt scenes map softkey 0
	 * and 1 to keys 6 and 7; the title has four buttons; the sound option screen and the in-game
	 * menu select a row on the first tap and send key 5 on a second tap of the same row; help and
	 * about add paging buttons for keys 3 and 4.
	 */
	public static final void handleTouch(int x, int y) {
		if (mNoSave && hitTestRect(x, y, new short[] { 472, 280, 502, 360 })) {
			instance.keyPressed(7);
			return;
		}
		if (b_scene == 22 || b_scene == 8 || b_scene == 100
				|| b_scene == 9999 || b_scene == 99 || b_scene == 23) {
			if (hitTestRect(x, y, softkey[0])) {
				instance.keyPressed(6);
				return;
			}
			if (hitTestRect(x, y, softkey[1])) {
				instance.keyPressed(7);
			}
			return;
		}

		if (b_scene == 99) {
			if (hitTestRect(x, y, softkey[12])) {
				instance.keyPressed(6);
			} else if (hitTestRect(x, y, softkey[13])) {
				instance.keyPressed(7);
			}
		}

		if (b_scene == 2) {
			if (hitTestRect(x, y, softkey[2])) {
				instance.keyPressed(1);
				return;
			}
			if (hitTestRect(x, y, softkey[3])) {
				instance.keyPressed(5);
				return;
			}
			if (hitTestRect(x, y, softkey[4])) {
				instance.keyPressed(2);
				return;
			}
			if (hitTestRect(x, y, softkey[11])) {
				instance.keyPressed(5);
			}
			return;
		}
		if (b_scene == 21) {
			if (hitTestRect(x, y, softkey[0])) {
				instance.keyPressed(6);
			} else if (hitTestRect(x, y, softkey[1])) {
				instance.keyPressed(7);
			}

			if (hitTestRect(x, y, softkey[5])) {
				if (menu_index == softkey[5][4]) {
					instance.keyPressed(5);
					return;
				}
				menu_index = softkey[5][4];
			} else if (hitTestRect(x, y, softkey[6])) {
				if (menu_index == softkey[6][4]) {
					instance.keyPressed(5);
					return;
				}
				menu_index = softkey[6][4];
			}

			return;
		}
		if (b_scene != 10 && b_scene != 9) {
			if (b_scene == 7) {
				if (x > 142 && x < 200 && y > 300 && y < 360)
					instance.keyPressed(6);
				if (x > 440 && x < 500 && y > 300 && y < 360)
					instance.keyPressed(7);

				// Menu rows are hit between screen x 256 and 383, the 120 px box at buffer x 120
				// moved by the buffer's 140 px offset, within a few pixels.
				for (int i = 0; i < menu_dialog.length; i++)
					if (x >= 256 && x <= 383
							&& y > menuBoxY + 6 + (Fonts.lineHeight + 5) * i
							&& y < menuBoxY + 6 + (Fonts.lineHeight + 5) * (i + 1))
						if (menu_index == i)
							instance.keyPressed(5);
						else
							menu_index = i;
			}
			return;
		}
		if (hitTestRect(x, y, softkey[0]))
			instance.keyPressed(6);
		else if (hitTestRect(x, y, softkey[1])) {
			instance.keyPressed(7);
		}
		if (hitTestRect(x, y, softkey[7])) {
			instance.keyPressed(3);
			return;
		}
		if (hitTestRect(x, y, softkey[8])) {
			instance.keyPressed(4);
		}
	}

	/**
	 * Reads /bin/help_about.bin: an int count and that many UTF strings for help, then the same
	 * for about. A read error is printed and leaves the arrays as far as they were filled.
	 */
	public final void onLoadHelpText() {
		DataInputStream dis = new DataInputStream(getClass()
				.getResourceAsStream(helpInfoUrl));
		try {
			int len = dis.readInt();
			helpTexts = new String[len];

			for (int i = 0; i < len; i++) {
				helpTexts[i] = dis.readUTF();
				System.out.println(helpTexts[i]);
			}

			len = dis.readInt();
			aboutTexts = new String[len];

			for (int i = 0; i < len; i++) {
				aboutTexts[i] = dis.readUTF();
				System.out.println(aboutTexts[i]);
			}
			dis.close();
		} catch (Exception e) {
			System.out.println((new StringBuffer())
					.append("readHelpAboutInfo() ").append(e.getMessage())
					.toString());
		}
	}

	/**
	 * Opens the quest board for group questGroup, counted from 1, with the detail and list boxes;
	 * the details start pushed down by the box height so they roll in from the bottom.
	 */
	private static void stage_init() {
		InputState.clear();
		questList = QuestList.lists[questGroup - 1];

		questTop = 0;
		questCursor = 0;
		UiManager.mainBox = UiManager.createBox(detailBoxArea[1],
				detailBoxArea[2], detailBoxArea[3], detailBoxArea[4],
				6, UiManager.boxColor, 3);

		detailScroll = detailBoxArea[4];

		UiManager.secondBox = UiManager.createBox(listBoxArea[1], listBoxArea[2],
				listBoxArea[3], listBoxArea[4], 6, UiManager.boxColor, 3);
	}

	private static void stage_exit() {
		InputState.clear();
		UiManager.closeBox(UiManager.mainBox);
		UiManager.closeBox(UiManager.secondBox);
	}

	/**
	 * Quest board state machine. Status 0 is not accepted, 1 accepted, 99 done and not handed in,
	 * 100 handed in. Handing in shows showingFinishText, then the reward popup showingReward, which
	 * grants the reward when closed.
	 */
	private static void stage_update() {
		if (showingAcceptText) {
			if (InputState.pressed(16384)) {
				showingAcceptText = false;
				UiManager.closeBox(UiManager.popupBox);
				UiManager.mainBox = UiManager.createBox(detailBoxArea[1],
						detailBoxArea[2], detailBoxArea[3],
						detailBoxArea[4], 6, UiManager.boxColor, 3);
				UiManager.secondBox = UiManager.createBox(listBoxArea[1],
						listBoxArea[2], listBoxArea[3],
						listBoxArea[4], 6, UiManager.boxColor, 3);
			}
		} else if (showingFinishText) {
			if (InputState.pressed(16384)) {
				showingFinishText = false;
				showingReward = true;
			}
		} else if (showingReward) {
			if (InputState.pressed(16384)) {
				showingReward = false;
				UiManager.closeBox(UiManager.popupBox);
				UiManager.mainBox = UiManager.createBox(detailBoxArea[1],
						detailBoxArea[2], detailBoxArea[3],
						detailBoxArea[4], 6, UiManager.boxColor, 3);
				UiManager.secondBox = UiManager.createBox(listBoxArea[1],
						listBoxArea[2], listBoxArea[3],
						listBoxArea[4], 6, UiManager.boxColor, 3);
				ScriptEngine.giveQuestReward(questList.questIds[questTop + questCursor]);
			}
		} else if (questAccepted) {
			if (InputState.pressed(16384)) {
				questAccepted = false;
			}
		} else if (questFinished) {
			if (InputState.pressed(16384)) {
				questFinished = false;
			}
		} else if (askingAccept) {
			// Mask 1 selects yes and mask 2 selects no.
			if (InputState.pressed(1)) {
				acceptChoice = 0;
			}
			if (InputState.pressed(2)) {
				acceptChoice = 1;
			}
			if (InputState.pressed(16384)) {

				switch (acceptChoice) {
				case 0:
					Quest.all[questList.questIds[questTop + questCursor]].status = 1;
					askingAccept = false;
					acceptChoice = 0;
					showingAcceptText = true;
					UiManager.closeBox(UiManager.mainBox);
					UiManager.closeBox(UiManager.secondBox);
					UiManager.popupBox = UiManager.createBox(messageBoxArea[1],
							messageBoxArea[2], messageBoxArea[3],
							messageBoxArea[4], 6, UiManager.boxColor, 3);
					break;
				case 1:
					askingAccept = false;
					acceptChoice = 0;
					break;
				default:
					break;
				}
			}
		} else {
			// The cursor moves within three visible rows and questTop scrolls past them; with 5
			// quests, questTop + questCursor runs from 0 to 4.
			if (InputState.pressed(1)) {
				questFinished = false;
				questAccepted = false;
				if (questCursor == 0) {
					if (questTop != 0)
						questTop--;
				} else {
					questCursor--;
				}
			} else if (InputState.pressed(2)) {
				questFinished = false;
				questAccepted = false;
				if (questTop + questCursor + 1 < questList.count) {
					if (questCursor < 2)
						questCursor++;
					else
						questTop++;
				}
			}
			// Confirm acts on the quest's status: not accepted asks first, done-but-not-handed-in
			// hands it in (status becomes 100 at once), and handed-in or accepted shows a notice.
			if (InputState.pressed(16384)) {
				Quest quest = Quest.all[questList.questIds[questTop + questCursor]];
				if (quest.status == 0)
					askingAccept = true;
				else if (quest.status == 99) {
					quest.status = 100;
					showingFinishText = true;
					UiManager.closeBox(UiManager.mainBox);
					UiManager.closeBox(UiManager.secondBox);
					UiManager.popupBox = UiManager.createBox(messageBoxArea[1],
							messageBoxArea[2], messageBoxArea[3],
							messageBoxArea[4], 6, UiManager.boxColor, 3);
				} else if (quest.status == 100)
					questFinished = true;
				else
					questAccepted = true;
			}
			if (InputState.pressed(8192)) {
				setScene(16);
			}
		}
	}

	/**
	 * Popups draw only their text; the normal view draws the list and the scrolling details.
	 */
	private static void stage_paint(Graphics g) {
		paintWorld(g);
		if (!UiManager.ready)
			return;
		if (showingAcceptText) {
			g.setColor(16711680);
			drawWrappedText(g, Quest.all[questList.questIds[questTop + questCursor]].acceptText,
					messageBoxArea, 16776960, 16776960, false);
			return;
		}
		if (showingFinishText) {
			g.setColor(16711680);
			drawWrappedText(g, Quest.all[questList.questIds[questTop + questCursor]].finishText,
					messageBoxArea, 16776960, 16776960, false);
			return;
		}
		if (showingReward) {
			g.setColor(16711680);
			drawWrappedText(g,
					(new StringBuffer()).append("获得奖励：").append(
							describeReward(questList.questIds[questTop + questCursor])).toString(),
					messageBoxArea, 16776960, 16776960, false);
			return;
		}
		drawQuestList(g, listBoxArea, 16777215, 65535);
		drawQuestDetail(g, detailBoxArea, 16777215, 65535);
	}

	/**
	 * Builds a comma-separated reward line from up to two stat rewards, an item and an equipment
	 * piece; -32768 marks an absent field, and unknown stat types add nothing.
	 */
	public static String describeReward(int i) {
		Quest quest = Quest.all[i];
		String reward = "";
		if (quest.rewardType1 != -32768) {
			switch (quest.rewardType1) {
			case 1:
				reward = (new StringBuffer()).append(reward).append("最大生命+").append(
						quest.rewardValue1).toString();
				break;
			case 3:
				reward = (new StringBuffer()).append(reward).append("最大魔法+").append(
						quest.rewardValue1).toString();
				break;
			case 4:
				reward = (new StringBuffer()).append(reward).append("攻击力+").append(
						quest.rewardValue1).toString();
				break;
			case 5:
				reward = (new StringBuffer()).append(reward).append("防御力+").append(
						quest.rewardValue1).toString();
				break;
			case 14:
				reward = (new StringBuffer()).append(reward).append("金钱+").append(
						quest.rewardValue1).toString();
				break;
			case 19:
				reward = (new StringBuffer()).append(reward).append("等级+").append(
						quest.rewardValue1).toString();
				break;
			case 35:
				reward = (new StringBuffer()).append(reward).append("经验值+").append(
						quest.rewardValue1).toString();
				break;
			default:
				break;
			}
		}
		if (quest.rewardType2 != -32768) {
			if (reward != "")
				reward = (new StringBuffer()).append(reward).append(",").toString();
			switch (quest.rewardType2) {
			case 1:
				reward = (new StringBuffer()).append(reward).append("最大生命+").append(
						quest.rewardValue2).toString();
				break;
			case 3:
				reward = (new StringBuffer()).append(reward).append("最大魔法+").append(
						quest.rewardValue2).toString();
				break;
			case 4:
				reward = (new StringBuffer()).append(reward).append("攻击力+").append(
						quest.rewardValue2).toString();
				break;
			case 5:
				reward = (new StringBuffer()).append(reward).append("防御力+").append(
						quest.rewardValue2).toString();
				break;
			case 14:
				reward = (new StringBuffer()).append(reward).append("金钱+").append(
						quest.rewardValue2).toString();
				break;
			case 19:
				reward = (new StringBuffer()).append(reward).append("等级+").append(
						quest.rewardValue2).toString();
				break;
			case 35:
				reward = (new StringBuffer()).append(reward).append("经验值+").append(
						quest.rewardValue2).toString();
				break;
			default:
				break;
			}
		}
		if (quest.itemId != -32768) {
			if (reward != "")
				reward = (new StringBuffer()).append(reward).append(",").toString();
			Equipment item = Equipment.create((short) 1, quest.itemId);
			reward = (new StringBuffer()).append(reward).append(item.getName())
					.append("X").append(quest.itemCount).toString();
		}
		if (quest.equipId != -32768) {
			if (reward != "")
				reward = (new StringBuffer()).append(reward).append(",").toString();
			Equipment equipment = Equipment.create((short) 0, quest.equipId);
			reward = (new StringBuffer()).append(reward).append(equipment.getName())
					.append("X").append(quest.equipCount).toString();
		}
		return reward;
	}

	/**
	 * Draws up to three quest rows from questTop, 20 px apart; the cursor row uses color,
	 * handed-in quests grey, others normalColor.
	 */
	public static final void drawQuestList(Graphics g, int area[],
			int color, int normalColor) {
		for (int j = 0; j < 3; j++) {
			Quest quest = Quest.all[questList.questIds[questTop + j]];
			if (questTop + j >= questList.count) {
				return;
			}
			String s;
			if (quest.type == 0)
				s = (new StringBuffer()).append(questTop + j + 1).append(".")
						.append("主线:").append(quest.title).toString();
			else
				s = (new StringBuffer()).append(questTop + j + 1).append(".")
						.append("支线:").append(quest.title).toString();
			if (questCursor == j) {
				g.setColor(color);
				g.drawString(s, area[1], area[2] + j * 20, 0);
			} else if (quest.status == 100) {
				g.setColor(125, 125, 125);
				g.drawString(s, area[1], area[2] + j * 20, 0);
			} else {
				g.setColor(normalColor);
				g.drawString(s, area[1], area[2] + j * 20, 0);
			}
		}
	}

	/**
	 * The accept, accepted and finished states replace the details. Otherwise the description,
	 * status and rewards scroll up 2 px a frame and start again from the box bottom once every
	 * line has passed the top.
	 */
	public static final void drawQuestDetail(Graphics g,
			int area[], int selColor, int color) {
		if (questAccepted) {
			g.setColor(color);
			g.drawString("你已经接受了这个任务！", area[1], area[2], 0);
			return;
		}
		if (questFinished) {
			g.setColor(color);
			g.drawString("你已经完成了这个任务！", area[1], area[2], 0);
			return;
		}
		if (askingAccept) {
			g.setColor(color);
			g.drawString(acceptPrompt, area[1], area[2], 0);
			switch (acceptChoice) {
			case 0:
				g.setColor(selColor);
				g.drawString("是", area[1], area[2] + 20, 0);
				g.setColor(color);
				g.drawString("否", area[1], area[2] + 40, 0);
				break;
			case 1:
				g.setColor(color);
				g.drawString("是", area[1], area[2] + 20, 0);
				g.setColor(selColor);
				g.drawString("否", area[1], area[2] + 40, 0);
				break;
			default:
				break;
			}
			return;
		}
		Quest quest = Quest.all[questList.questIds[questTop + questCursor]];
		String state = "";
		switch (quest.status) {
		case 0:
			state = "未接受";
			break;
		case 1:
			state = "未完成";
			break;
		case 99:
			state = "已完成,未提交";
			break;
		case 100:
			state = "已完成";
			break;
		default:
			break;
		}
		String s = (new StringBuffer()).append(quest.description).append("|")
				.append("任务状态：").append(state).toString();
		s = (new StringBuffer()).append(s).append("|任务奖励：|").append(
				describeReward(questList.questIds[questTop + questCursor])).toString();
		g.setColor(color);
		int bottom = drawScrollingText(g, s, detailScroll -= 2, area, 20);
		// bottom - area[2] is the text height; once the scroll has moved up past it, it resets.
		if (-detailScroll > bottom - area[2]) {
			detailScroll = area[4];
		}
	}

	/**
	 * Splits s into lines at '|' or where the next character would pass the width, draws each
	 * clipped to the box and shifted by scroll, and returns the y below the last line. Only
	 * anchors 17 and 20 draw anything.
	 */
	public static final int drawScrollingText(Graphics g, String s, int scroll,
			int area[], int anchor) {
		String line = null;
		int lineWidth = 0;
		int cx = area[1];
		int cy = area[2];
		int maxWidth = area[3];
		int bottom = 0;
		int start = 0;

		for (int i = 0; i < s.length(); i++) {
			lineWidth += g.getFont().charWidth(s.charAt(i));
			if (s.charAt(i) == '|') {
				line = s.substring(start, i);
				start = i + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth) {
				// Steps back so the overflowing character starts the next line.
				i--;
				line = s.substring(start, i + 1);
				lineWidth = 0;
				start = i + 1;
			} else if (i == s.length() - 1) {
				line = s.substring(start, i + 1);
				lineWidth = 0;
			}

			if (line != null) {
				g.setClip(area[1], area[2], area[3], area[4]);
				switch (anchor) {
				case 17:
					cx = area[1] + area[3] / 2;
					g.drawString(line, cx, cy + scroll, anchor);
					break;
				case 20:
					g.drawString(line, cx, cy + scroll, anchor);
					break;
				default:
					break;
				}
				cy += g.getFont().getHeight() + 2;
				bottom = cy;
				line = null;
				g.setClip(0, 0, 360, 360);
			}
		}

		return bottom;
	}

	/**
	 * Draws txt wrapped to the box width minus 4 in a small system font, one line per font height;
	 * '#' forces a break and is not drawn, and flag selects outlined text.
	 */
	public static final void drawWrappedText(Graphics g,
			String txt, int area[], int color, int innerColor, boolean flag) {
		questFont = Font.getFont(0, 0, 8);
		int startpos = 0;
		int endpos = 0;
		int line_height = questFont.getHeight();
		int aAreaLeft = area[1];
		int aAreaWidth = area[3];
		int lineYOffset = area[2];
		int lineStartXOffset = aAreaLeft + 2;
		g.setClip(area[1], area[2], area[3], area[4]);
		g.setFont(questFont);
		g.setColor(color);

		boolean end = false;
		boolean lineBreak = false;
		int lineno = 0;
		while (!end) {
			// '#' forces a line break
			while (questFont.stringWidth(txt.substring(startpos, endpos)) < aAreaWidth - 4) {
				endpos++;
				if (endpos > txt.length()) {
					end = true;
					break;
				}
				if (endpos < txt.length() && txt.charAt(endpos) == '#') {
					lineBreak = true;
					break;
				}
			}
			if (!lineBreak) {
				// Without a forced break, the last added character overflowed or passed the end,
				// so it goes back to the next line.
				endpos--;
			}

			if (flag) {
				drawOutlinedText(g, txt.substring(startpos, endpos),
						lineStartXOffset, lineYOffset + lineno * line_height + 2,
						color, innerColor, 0);
			} else {
				g.drawString(txt.substring(startpos, endpos), lineStartXOffset,
						lineYOffset + lineno * line_height + 2, 20);
			}
			if (lineBreak) {
				// Skips the '#' itself.
				endpos++;
			}

			startpos = endpos;
			lineno++;
			lineBreak = false;
		}
	}

	/**
	 * Draws txt four times in color, each shifted by one pixel, then once in bgColor on top.
	 */
	private static void drawOutlinedText(Graphics g, String txt, int x, int y,
			int color, int bgColor, int align) {
		g.setColor(color);
		g.drawString(txt, x - 1, y, align);
		g.drawString(txt, x + 1, y, align);
		g.drawString(txt, x, y - 1, align);
		g.drawString(txt, x, y + 1, align);
		g.setColor(bgColor);
		g.drawString(txt, x, y, align);
	}

	/**
	 * Refuses to start when isEmulator is true and switchOk is set.
	 */
	private static boolean checkEmulator() {
		if (isEmulator() && switchOk) {
			System.out.println("不能在模拟器上运行");
			return false;
		}
		return true;
	}

	/**
	 * One byte of /bin/switch.bin: a value of 57 clears switchOk; if the file cannot be read,
	 * switchOk keeps its value.
	 */
	public static final void readSwitch() {
		try {
			DataInputStream dis = new DataInputStream("".getClass()
					.getResourceAsStream("/bin/switch.bin"));
			switchOk = dis.readByte() != 57;
		} catch (Exception e) {
			System.out
					.println(">>ERROR! ！！！！没有正确导入【switch】文件！！！！检查此文件");
		}
	}

	/**
	 * True if either class named by the two byte arrays can be loaded, or if total memory is
	 * exactly 8000000 bytes.
	 */
	public static final boolean isEmulator() {
		boolean result = false;
		try {
			if (Class.forName(new String(new byte[] { 106, 97,
					118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112,
					108, 101, 116 })) != null)
				result = true;
		} catch (ClassNotFoundException classnotfoundexception) {
		}
		try {
			if (!result
					&& Class.forName(new String(new byte[] { 101, 109,
							117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108,
							97, 116, 111, 114 })) != null) {
				result = true;
			}
		} catch (ClassNotFoundException classnotfoundexception1) {
		}
		if (!result && Runtime.getRuntime().totalMemory() == 8000000L)
			result = true;
		return result;
	}

	/**
	 * menuImage is a strip with one row per menu_txt entry. The width is 18 px per character of the
	 * label.
	 */
	private static void paintTitleItems(Graphics g) {
		// Rows of the strip are the image height split evenly over all menu_txt entries, the null
		// one included.
		int height = menuImage.getHeight() / menu_txt.length;
		if (g_blink == 0) {
			g.drawRegion(menuImage, 0, menu_index * height,
					menu_txt[menu_index].length() * 18, height, 0, 180,
					g_hand_y, 33);
			return;
		}
		// The blink frame takes a region starting 85 px in, with width (characters - 2) * 18 + 60.
		g.drawRegion(menuImage, 85, menu_index * height,
				(menu_txt[menu_index].length() - 2) * 18 + 60, height, 0,
				180, g_hand_y, 33);
		// The blink frame is shown until timer_t is even, then input unlocks.
		if (timer_t % 2 == 0)
			g_blink = 0;
	}

	/**
	 * Each logo is loaded here and shown for about 20 frames, roughly one second at 50 ms a frame.
	 */
	private static void logo_init() {
		g_logomm = DrawHelper.loadImage("logo_1");
		g_logogs = DrawHelper.loadImage("logo_2");
		g_logo2th = DrawHelper.loadImage("logo_3");
	}

	private static void logo_exit() {
		g_logomm = null;
		g_logogs = null;
		g_logo2th = null;
	}

	/**
	 * The first logo shows while game_tick is below 20, the second below 40, the third below 60,
	 * then the title opens. Each earlier image is dropped as the next begins, and a missing image
	 * skips its turn.
	 */
	private static void logo_update() {
		game_tick++;

		if (game_tick < 20 && g_logomm != null) {
			g_bk = g_logomm;
		} else if (game_tick < 40 && g_logogs != null) {
			g_bk = g_logogs;
			g_logomm = null;
		} else if (game_tick < 60 && g_logo2th != null) {
			g_bk = g_logo2th;
			g_logogs = null;
		} else {
			g_logo2th = null;
			setScene(2);
		}
	}

	private static void logo_paint(Graphics g) {
		clearScreen(g, 16777215);
		if (g_bk != null) {
			g.drawImage(g_bk, 180, 180, 3);
		}
	}

	/**
	 * Read by the loader thread's loop condition.
	 */
	public static final int getLoadingStep() {
		return m_loading_step;
	}

	/**
	 * Runs one loader step and returns the new step count.
	 */
	public static final int loadNextStep() {
		return stepLoad();
	}
}
