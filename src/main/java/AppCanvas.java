import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and the screen framework that drives the GameView. A screen is a menu built
 * from the tables below or a screen the GameView draws itself. Entering one loads the resource
 * groups it needs (and drops the others), runs its entry steps under a loading bar, builds its
 * menu through the menu callbacks and tells the GameView. Each frame the GameView answers a
 * command, which the route table turns into an action and the next screen; a menu item leads on
 * through its own row. Keys and softkey commands reach the menu and then the GameView.
 */
public class AppCanvas extends Canvas {
	private static final int AUTO = 1000;
	private static final int START = 102;
	private static final int PLAY = 101;
	private static final int EXIT = 100;
	private static final int QUIT = 99;
	/** Back to the screen the help came from. */
	private static final int CALLER = 98;
	/** Condition: the chosen stage has a story page. */
	private static final int STORY = -1;

	/** {screen, resource groups it needs as bits}; screens not listed keep what is loaded. */
	private static final int[][] GROUPS = {{0, 1}, {27, 16}, {28, 16}, {31, 8}, {32, 8}, {33, 8}, {35, 8}, {36, 8},
		{34, 4}, {37, 4}, {39, 4}, {41, 4}, {43, 32}, {44, 32}, {45, 128}};
	/** Menus: {screen, layout, title text, back screen, back action, screen the listed languages lead to, text line}. */
	private static final int[][] MENUS = {{0, 0, 0, -1, 0, -1, 0}, {2, 0, 9, 0, 0, -1, 0}, {3, 0, 2, 0, 0, -1, 0},
		{6, 4, 31, -1, 0, -1, 0}, {7, 0, 35, -1, 0, 6, 0}, {8, 0, 35, 26, 0, 26, 0}, {9, 0, 6, 41, 0, -1, 0},
		{18, 0, 30, 3, 0, -1, 0}, {21, 4, 29, 3, 0, -1, 0}, {22, 4, 51, 26, 0, -1, 0}, {24, 0, 30, 0, 0, -1, 0},
		{26, 0, 6, 0, 0, -1, 0}, {41, 0, 55, 34, 16, -1, 0}, {42, 1, 9, CALLER, 0, -1, -1}, {45, 1, 96, 37, 0, -1, -1},
		{54, 1, 59, 44, 0, -1, 60}};
	/**
	 * Menu items: {screen, item, kind, text, action, next screen (-1 stays), parameter}. Kinds: 0 a
	 * plain item, 1 Off/On from the texts parameter and parameter + 1, 2 a slider 0..parameter, 3 an
	 * image item. An item leading to the help (42) shows text parameter there.
	 */
	private static final int[][] ITEMS = {{0, 0, 0, 0, 0, 33, 0}, {0, 1, 0, 1, 2, 30, 0}, {0, 2, 0, 2, 0, PLAY, 0},
		{0, 3, 0, 3, 0, PLAY, 0}, {0, 4, 0, 32, 0, -1, 0}, {0, 5, 0, 5, 0, -1, 0}, {0, 6, 0, 6, 0, 26, 0},
		{0, 7, 0, 1, 0, 30, 0}, {0, 8, 0, 8, 0, 8, 0}, {0, 9, 0, 9, 0, 2, 0}, {0, 10, 0, 10, 0, -1, 0},
		{0, 11, 0, 11, 0, EXIT, 0}, {0, 12, 0, 12, 0, -1, 0},
		{2, 0, 0, 18, 0, 42, 41}, {2, 1, 0, 19, 0, 42, 42}, {2, 2, 0, 20, 0, 42, 43}, {2, 3, 0, 22, 0, 42, 44},
		{2, 4, 0, 23, 0, 42, 45}, {2, 5, 0, 25, 0, 42, 46}, {2, 6, 0, 26, 0, 42, 47},
		{3, 0, 0, 3, 3, 44, 0}, {3, 1, 0, 29, 0, 21, 0}, {3, 2, 0, 30, 0, 18, 0},
		{6, 0, 0, 33, 31, 27, 0}, {6, 1, 0, 34, 32, 27, 0},
		{9, 1, 0, 35, 0, -1, 0}, {9, 2, 2, 37, 17, -1, 5}, {9, 3, 0, -2, 0, -1, 0}, {9, 4, 1, 38, 20, -1, 39},
		{18, 0, 0, 48, 4, 44, 0}, {18, 1, 0, 49, 4, 44, 0}, {18, 2, 0, 50, 4, 44, 0},
		{21, 0, 0, 33, 24, 18, 0}, {21, 1, 0, 34, 0, 3, 0}, {22, 0, 0, 33, 28, 26, 0}, {22, 1, 0, 34, 0, 26, 0},
		{24, 0, 0, 48, 7, 29, 0}, {24, 1, 0, 49, 7, 29, 0}, {24, 2, 0, 50, 7, 29, 0},
		{26, 0, 0, 52, 0, -1, 0}, {26, 1, 2, 37, 26, -1, 5}, {26, 2, 1, 38, 27, -1, 39}, {26, 3, 0, -2, 0, -1, 0},
		{26, 4, 0, 35, 0, 8, 0}, {26, 5, 0, 53, 0, 22, 0}, {26, 6, 0, 54, 0, -1, 0},
		{41, 0, 0, 56, 16, 34, 0}, {41, 1, 0, 57, 21, 34, 0}, {41, 2, 0, 6, 0, 9, 0}, {41, 3, 0, 9, 0, 42, 41},
		{41, 4, 3, 58, 22, 43, 0}};
	/**
	 * Where a screen's command leads: {screen, command, action, next screen, condition}. The first
	 * row whose condition holds (GameView.isEnabled; 0 always) is taken. AUTO rows are taken as
	 * soon as the screen is entered; screens 100 and up are junctions.
	 */
	private static final int[][] ROUTES = {{START, AUTO, 0, 7, 46}, {START, AUTO, 0, 27, 0}, {27, -2, 0, 28, 0},
		{28, -2, 0, 31, 47}, {28, -2, 0, 30, 0}, {29, -3, 0, 44, 0}, {30, -3, 0, 0, 0}, {31, -2, 0, 30, 0},
		{32, -2, 0, 30, 0}, {33, -3, 0, 0, 0}, {34, 11, 0, 41, 0}, {34, 0, 0, 41, 0}, {34, 13, 13, 39, 0},
		{34, 14, 14, 44, 0}, {34, 15, 0, 44, 59}, {34, 15, 0, 54, 0}, {34, 21, 21, 34, 0}, {34, 3, 0, 44, 0},
		{35, -2, 0, 40, 0}, {36, -2, 0, 40, 0}, {37, AUTO, 0, 34, 0}, {39, AUTO, 0, 34, 0}, {40, AUTO, 0, QUIT, 0},
		{43, 7, -256, 45, STORY}, {43, 7, -256, 37, 0}, {43, -3, 0, 44, 0}, {44, -2, 0, 43, 0}, {44, -3, 0, 0, 0},
		{EXIT, AUTO, 0, 35, 49}, {EXIT, AUTO, 0, 36, 50}, {EXIT, AUTO, 0, 40, 0},
		{PLAY, AUTO, 0, 24, 57}, {PLAY, AUTO, 0, 3, 0}};

	private static AppCanvas instance;
	private GameView owner;
	private int screen = -1;
	private int previous = -1;
	private TextWrapper menu;
	private int caller;
	private int helpText;
	private int loadedGroups;
	/** Groups still to load, the step within the first of them, and the entry step. */
	private int groupsToLoad;
	private int groupStep = -1;
	private int groupSteps;
	private int entryStep;
	private int entrySteps;
	private int stepsDone;
	private int stepsTotal;
	private boolean loading;
	/** While the phone shows something else, the game stands still. */
	private boolean hidden;
	private final int[] events = new int[64];
	private int eventCount;

	public AppCanvas() {
		setFullScreenMode(true);
		instance = this;
	}

	public static AppCanvas getInstance() {
		return instance;
	}

	public void repaintAll() {
		repaint();
	}

	/** Starts the screens with the GameView that owns them; it has no resources loaded yet. */
	public synchronized void start(GameView view) {
		owner = view;
		screen = -1;
		loadedGroups = 0;
		go(START);
	}

	private static int[] row(int[][] table, int screen, int item) {
		for (int i = 0; i < table.length; i++) {
			if (table[i][0] == screen && (item < 0 || table[i][1] == item)) {
				return table[i];
			}
		}
		return null;
	}

	/** The action and next screen of a command, or -1 for none. */
	private int route(int from, int command) {
		for (int i = 0; i < ROUTES.length; i++) {
			int[] r = ROUTES[i];
			if (r[0] == from && r[1] == command && (r[4] == 0 || (r[4] == STORY ? hasStory() : owner.isEnabled(r[4])))) {
				if (r[2] != 0) {
					owner.select(from, r[2]);
				}
				return r[3];
			}
		}
		return -1;
	}

	private static boolean hasStory() {
		return storyIndex() >= 0;
	}

	private static int storyIndex() {
		for (int i = KeyState.storyStages.length - 1; i >= 0; i--) {
			if (KeyState.storyStages[i] == Stage.stageNumber) {
				return i;
			}
		}
		return -1;
	}

	private void go(int target) {
		while (target >= EXIT) {
			target = route(target, AUTO);
		}
		if (target == QUIT) {
			if (!Session.getSession().skipTransition) {
				repaint();
			}
			Session.getSession().stop();
			GameUtil.midlet.notifyDestroyed();
		} else if (target == CALLER) {
			go(caller);
		} else if (target >= 0) {
			enter(target);
		}
	}

	/** Leaves the screen and starts loading the next one. */
	private void enter(int next) {
		if (screen >= 0) {
			owner.leave(screen, 0);
		}
		previous = screen;
		screen = next;
		menu = null;
		GameUtil.resetCommands();
		int[] groups = row(GROUPS, next, -1);
		int needed = groups == null ? loadedGroups : groups[1];
		stepsTotal = 0;
		for (int g = 0; g < 8; g++) {
			if ((loadedGroups & 1 << g) != 0 && (needed & 1 << g) == 0) {
				owner.unload(g, 0);
			} else if ((loadedGroups & 1 << g) == 0 && (needed & 1 << g) != 0) {
				stepsTotal += owner.getLoadSteps(g);
			}
		}
		groupsToLoad = needed & ~loadedGroups;
		loadedGroups = needed;
		groupStep = -1;
		entryStep = 0;
		entrySteps = owner.getEntrySteps(next);
		stepsDone = 0;
		loading = true;
	}

	/** Runs loading steps for up to 25 ms, then finishes entering the screen. */
	private void load() {
		long end = System.currentTimeMillis() + 25;
		while (loading && System.currentTimeMillis() < end) {
			if (groupsToLoad != 0) {
				int g = 0;
				while ((groupsToLoad & 1 << g) == 0) {
					g++;
				}
				if (groupStep < 0) {
					groupStep = 0;
					groupSteps = owner.getLoadSteps(g);
				}
				if (groupStep < groupSteps) {
					owner.loadStep(g, groupStep++);
					stepsDone++;
				} else {
					groupsToLoad &= ~(1 << g);
					groupStep = -1;
				}
			} else if (entryStep < entrySteps) {
				owner.entryStep(screen, entryStep++);
			} else {
				loading = false;
				int[] m = row(MENUS, screen, -1);
				if (m != null) {
					buildMenu(m);
				}
				owner.entered(previous, screen, menu);
				go(route(screen, AUTO));
			}
		}
	}

	/** Builds a menu through the GameView's callbacks, in the order they expect. */
	private void buildMenu(int[] m) {
		menu = new TextWrapper();
		menu.setId(screen);
		int count = 0;
		for (int i = 0; i < ITEMS.length; i++) {
			count += ITEMS[i][0] == screen ? 1 : 0;
		}
		owner.setMenuLayout(screen, menu, m[1], Math.max(count, 1), 0);
		if (m[2] != 0) {
			menu.setTitle(owner.getLabel(screen, m[2], Stage.stageNumber + 1), null, 1);
		}
		if (m[1] == 1) {
			int line = helpText;
			if (m[6] > 0) {
				line = m[6];
			} else if (screen == 45) {
				line = 200 + storyIndex();
			}
			owner.addItem(screen, menu, 0, 1, owner.getLabel(screen, line, 0), null, null, -1);
		}
		for (int i = 0; i < ITEMS.length; i++) {
			int[] it = ITEMS[i];
			if (it[0] == screen && (it[5] < 0 || it[5] >= EXIT || owner.canEnter(it[5]))) {
				String label = owner.getLabel(screen, it[3], it[1]);
				if (it[2] == 1) {
					owner.addFullItem(screen, menu, it[1], label, null, null, new String[] {GameUtil.getText(it[6]), GameUtil.getText(it[6] + 1)}, null, null, it[4]);
				} else if (it[2] == 2) {
					owner.addStyledItem(screen, menu, it[1], label, null, null, 0, it[6], it[4]);
				} else if (it[2] == 3) {
					owner.addImageItem(screen, menu, label, null, it[4]);
				} else {
					owner.addItem(screen, menu, it[1], 0, label, null, null, it[4]);
				}
			}
		}
		owner.setMenuAlign(screen, menu, screen == 42 ? Graphics.LEFT : Graphics.HCENTER);
		owner.setUpMenu(screen, menu, 1);
		owner.setMenuSize(screen, menu, GameUtil.getWidth(), GameUtil.getHeight() - GameUtil.getBarHeight());
		owner.setMenuBounds(screen, menu);
		owner.setUpMenu(screen, menu, 2);
		if (m[1] == 1) {
			GameUtil.sendEvent(m[3] == CALLER ? 5 : 15, 0);
		} else {
			GameUtil.sendEvent(1, 0);
			if (m[3] >= 0) {
				GameUtil.sendEvent(5, 1);
			}
		}
	}

	private void back() {
		int[] m = row(MENUS, screen, -1);
		if (m[3] >= 0) {
			if (m[4] != 0) {
				owner.select(screen, m[4]);
			}
			go(m[3]);
		}
	}

	private void activate(MenuItem item) {
		int[] it = row(ITEMS, screen, item.id);
		int target = it == null ? row(MENUS, screen, -1)[5] : it[5];
		owner.select(screen, item.action);
		if (target == 42) {
			caller = screen;
			helpText = it[6];
		}
		go(target);
	}

	/** One frame: the queued keys, then the GameView's command or the menu's chosen item. */
	public void tick(int delta) {
		synchronized (this) {
			if (hidden) {
				return;
			} else if (loading) {
				load();
			} else {
				for (int i = 0; i < eventCount; i += 2) {
					dispatch(events[i], events[i + 1]);
				}
				eventCount = 0;
				int command = owner.update(screen, delta);
				MenuItem item = menu == null ? null : menu.update(delta);
				if (item != null) {
					activate(item);
				} else if (menu != null && command == 0) {
					back();
				} else if (menu == null && command != -1) {
					go(route(screen, command));
				}
			}
		}
		repaint();
	}

	private void dispatch(int key, int action) {
		if (loading) {
			return;
		}
		int ch = action == 0 ? GameUtil.keyToChar(key) : 0;
		if (menu != null) {
			menu.handleKey(key, action);
			int[] it = row(ITEMS, screen, menu.getSelected());
			if ((ch == '4' || ch == '6') && it != null && (it[2] == 1 || it[2] == 2)) {
				owner.select(screen, it[4]);
			}
		}
		if (action != 1 || owner.isHit(action, screen)) {
			owner.handleKey(screen, key, action);
		}
		if (menu != null && (action == 3 && key == 5 || menu.getType() == 1 && (ch == '5' || action == 3 && key == 15))) {
			back();
		}
	}

	private synchronized void queue(int key, int action) {
		if (eventCount < events.length) {
			events[eventCount++] = key;
			events[eventCount++] = action;
		}
	}

	/** The softkeys send their command; the clear key (-8) is the GameView's back. */
	protected void keyPressed(int keyCode) {
		int command = -1;
		if (keyCode == -6) {
			command = GameUtil.getCommand(0);
		} else if (keyCode == -7) {
			command = GameUtil.getCommand(1);
		}
		if (command >= 0) {
			queue(command, 3);
		} else if (keyCode == -8) {
			owner.clear();
		} else if (keyCode != -6 && keyCode != -7) {
			queue(keyCode, 0);
		}
	}

	protected void keyReleased(int keyCode) {
		if (keyCode != -6 && keyCode != -7) {
			queue(keyCode, 1);
		}
	}

	protected synchronized void hideNotify() {
		hidden = true;
		if (owner != null) {
			owner.setHidden(screen, true);
		}
	}

	protected synchronized void showNotify() {
		hidden = false;
		if (owner != null) {
			owner.setHidden(screen, false);
			owner.resume();
		}
	}

	protected synchronized void paint(Graphics g) {
		if (owner == null) {
			return;
		}
		if (loading) {
			int share = owner.getLoadShare(screen);
			int percent = stepsTotal == 0 ? share : stepsDone * share / stepsTotal;
			owner.paintLoading(g, percent + (entrySteps == 0 ? 100 - share : entryStep * (100 - share) / entrySteps));
			return;
		}
		if (menu != null) {
			owner.paintMenu(screen, g, menu);
		} else {
			owner.paintScreen(screen, g);
		}
		if (owner.showsSoftkeys(screen)) {
			int y = getHeight() - 2;
			for (int side = 0; side < 2; side++) {
				String label = GameUtil.getText(GameUtil.COMMAND_TEXTS + GameUtil.getCommand(side));
				if (GameUtil.getCommand(side) >= 0 && label != null) {
					int anchor = Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT);
					g.setFont(GameUtil.barFont);
					g.setColor(0);
					g.fillRect(side == 0 ? 0 : getWidth() - GameUtil.barFont.stringWidth(label) - 4, getHeight() - GameUtil.getBarHeight(), GameUtil.barFont.stringWidth(label) + 4, GameUtil.getBarHeight());
					g.setColor(0xFFFFFF);
					g.drawString(label, side == 0 ? 2 : getWidth() - 2, y, anchor);
				}
			}
		}
	}
}
