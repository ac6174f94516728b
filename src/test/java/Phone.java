import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Runs the game as MicroEmulator runs it, without a window: the MIDlet on a 240x320 screen with
 * the game's JAD and records in memory. The game loop is stopped once it has started, and the
 * tests tick the canvas and press its keys themselves.
 */
public class Phone {
	static AppCanvas canvas;

	public static synchronized void boot() {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "240", "320", "GameMidlet", "--propertiesjad", "game.jad"});
			Session.getSession().stop();
			sleep(200);
			canvas = AppCanvas.getInstance();
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A new game screen on the canvas, as after a start of the phone's MIDlet. */
	public static GameScreen restart() throws Exception {
		boot();
		MenuScreen2.dialogOpen = false;
		MenuScreen.phase = -1;
		GameScreen.currentScreen = -1;
		TextLabel font = new TextLabel(null, null, Font.getDefaultFont(), 0, 0xFFFFFF);
		GameScreen game = new GameScreen(new SaveSlots(), font, font, font);
		canvas.start(game);
		return game;
	}

	public static void tick(int frames) {
		for (int i = 0; i < frames; i++) {
			canvas.tick(50);
		}
	}

	/** Presses and releases a key. */
	public static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		tick(1);
		canvas.keyReleased(keyCode);
		tick(1);
	}

	/** Presses the key of a game action such as Canvas.FIRE. */
	public static void action(int gameAction) {
		press(canvas.getKeyCode(gameAction));
	}

	/** The left (0) or right (1) softkey. */
	public static void soft(int side) {
		canvas.keyPressed(side == 0 ? -6 : -7);
		tick(1);
	}

	/** The menu on screen, null on the others. */
	public static TextWrapper menu() {
		try {
			java.lang.reflect.Field field = AppCanvas.class.getDeclaredField("menu");
			field.setAccessible(true);
			return (TextWrapper) field.get(canvas);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** Moves down the menu to item id and fires. */
	public static void choose(int id) {
		for (int i = 0; i < 20 && menu().getSelected() != id; i++) {
			action(Canvas.DOWN);
		}
		action(Canvas.FIRE);
	}

	public static int screen() {
		return GameScreen.currentScreen;
	}

	/** Ticks until the screen shows, failing after frames frames. */
	public static void until(int screen, int frames) {
		for (; screen() != screen && frames > 0; frames--) {
			tick(1);
		}
		org.junit.Assert.assertEquals(screen, screen());
	}

	/**
	 * From a new start through the splash, the start text and the intro to the main menu. A first
	 * start asks for the language and about sound before: the first language, sound on.
	 */
	public static GameScreen toMainMenu() throws Exception {
		GameScreen game = restart();
		for (int i = 0; i < 100 && screen() != 7 && screen() != 27; i++) {
			tick(1);
		}
		if (screen() == 7) {
			choose(0);
			until(6, 100);
			choose(0);
		}
		toMainMenuFromSplash();
		return game;
	}

	public static void toMainMenuFromSplash() {
		until(27, 100);
		action(Canvas.FIRE);
		until(28, 100);
		action(Canvas.FIRE);
		until(30, 300);
		soft(0);
		until(0, 300);
	}

	/** Loads stage n for the board as the game screen's resource group 2 does; no wave runs yet. */
	public static void loadStage(GameScreen game, int stage) {
		Stage.stageNumber = stage;
		for (int i = 0, n = game.getLoadSteps(2); i < n; i++) {
			game.loadStep(2, i);
		}
	}

	/**
	 * From the main menu: Play, Continue, the first world, stage `stage` of it (opened on the
	 * current difficulty), then past the intro sweep with fire until the player has control.
	 */
	public static void playStage(int stage) {
		GameScreen.levelScoresB[0] = stage;
		GameScreen.selectedIndex = 0;
		choose(2);
		until(3, 10);
		choose(0);
		until(44, 100);
		action(Canvas.FIRE);
		until(43, 100);
		action(Canvas.FIRE);
		if (screen() == 45) {
			soft(0);
		}
		until(34, 400);
		tick(5);
		action(Canvas.FIRE);
		for (int i = 0; i < 400 && Stage.state != Stage.STATE_CONTROL; i++) {
			tick(1);
		}
		tick(2);
	}
}
