/*
 * Drives a two-level chooser: onKey moves the selection kept in GameScreen.selectedIndex or
 * selectedLevel and stores a result, update hands that result over, and paint draws a grid of
 * boxes from the same progress. Progress is the score array of the difficulty page chosen in
 * MenuScreen2, so frontier, isOpen and paint all read that page. paint indexes titles, and worlds
 * on the map, so loadStep must have run for both steps first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The world map (state 0: one of the four worlds; a world opens once the one before it is done)
 * and a world's stages (state 1: any stage up to the first one not yet won). update returns -2
 * when a world is chosen, 7 when a stage is (Stage.stageNumber is then set), -3 for back, else 0.
 */
public class MenuManager {
	private byte state;
	private int result;
	private String[] titles;
	private String[] worlds;

	/** Step 0 reads the world names, step 1 the titles. */
	public void loadStep(int step) {
		if (step == 0) {
			worlds = new String[4];
			for (int i = 0; i < 4; i++) {
				worlds[i] = GameUtil.getText(132 + i);
			}
		} else {
			titles = new String[] {GameUtil.getText(136), GameUtil.getText(137)};
		}
	}

	public void setState(byte state) {
		this.state = state;
		result = 0;
		GameUtil.resetCommands();
		GameUtil.sendEvent(1, 0);
		GameUtil.sendEvent(5, 1);
	}

	public int update(int delta) {
		// Read and cleared, so each chosen result is returned by one call only.
		int r = result;
		result = 0;
		return r;
	}

	/** The first stage of a world not won yet on this difficulty, 0 to 10. */
	private static int frontier(int world) {
		int[] scores = null;
		if (MenuScreen2.getPageIndex() == 0) {
			scores = GameScreen.levelScoresA;
		} else if (MenuScreen2.getPageIndex() == 1) {
			scores = GameScreen.levelScoresB;
		} else if (MenuScreen2.getPageIndex() == 2) {
			scores = GameScreen.levelScoresC;
		}
		return scores[world];
	}

	private static boolean isOpen(int world) {
		// A world opens only when every stage of the previous one is won (its frontier reaches
		// 10).
		return world == 0 || frontier(world - 1) > 9;
	}

	public void onKey(int key, int action) {
		// Only key presses are read as digits; softkey commands leave ch 0, so they never move the
		// selection.
		int ch = action == 0 ? GameUtil.keyToChar(key) : 0;
		// The grid width: '2' and '8' jump a whole row, e.g. stage 7 minus 5 gives stage 2.
		int row = state == 0 ? 2 : 5;
		int step = 0;
		if (ch == '4') {
			step = -1;
		} else if (ch == '6') {
			step = 1;
		} else if (ch == '2') {
			step = -row;
		} else if (ch == '8') {
			step = row;
		}
		if (state == 0) {
			int world = GameScreen.selectedIndex + step;
			if (world >= 0 && world < 4 && isOpen(world)) {
				GameScreen.selectedIndex = world;
			}
		} else {
			int level = GameScreen.selectedLevel + step;
			// Frontier 3 allows stages 0..3, the first unwon one included; the cap keeps a fully
			// won world at stage 9.
			if (level >= 0 && level <= Math.min(frontier(GameScreen.selectedIndex), 9)) {
				GameScreen.selectedLevel = level;
			}
		}
		if (ch == '5' || action == 3 && key == 1) {
			if (state == 0) {
				GameScreen.savedIndex = GameScreen.selectedIndex;
				result = -2;
			} else {
				// World 2, stage 4 gives stage number 24.
				Stage.stageNumber = GameScreen.selectedIndex * 10 + GameScreen.selectedLevel;
				result = 7;
			}
		} else if (action == 3 && key == 5) {
			result = -3;
		}
	}

	public void paint(Graphics g) {
		int w = GameUtil.getWidth();
		TextWrapper.fillGradient(g, 0, 0, w, GameUtil.getHeight(), 0x0987B4, 0x034B63, 1);
		TextLabel font = MenuScreen2.mediumFont;
		font.drawText(g, titles[state], w / 2, 8, Graphics.TOP | Graphics.HCENTER);
		int count = state == 0 ? 4 : 10;
		int columns = state == 0 ? 2 : 5;
		// A 10 px outer margin and 6 px gaps; e.g. width 240 with 5 columns gives (240 - 10 - 24)
		// / 5 = 41.
		int boxW = (w - 10 - 6 * (columns - 1)) / columns;
		int boxH = state == 0 ? 90 : 40;
		boolean[] flags = null;
		if (MenuScreen2.getPageIndex() == 0) {
			flags = GameScreen.unlockedFlags;
		} else if (MenuScreen2.getPageIndex() == 1) {
			flags = GameScreen.clearedFlags;
		} else if (MenuScreen2.getPageIndex() == 2) {
			flags = GameScreen.seenFlags;
		}
		for (int i = 0; i < count; i++) {
			int x = 8 + i % columns * (boxW + 6);
			int y = 40 + i / columns * (boxH + 8);
			boolean open = state == 0 ? isOpen(i) : i <= frontier(GameScreen.selectedIndex);
			boolean done = state == 1 && i < frontier(GameScreen.selectedIndex);
			// Grey for locked, green for won, gold for playable but unwon.
			if (!open) {
				g.setColor(0x404040);
			} else if (done) {
				g.setColor(0x2E8B57);
			} else {
				g.setColor(0xC8A000);
			}
			g.fillRect(x, y, boxW, boxH);
			boolean selected = i == (state == 0 ? GameScreen.selectedIndex : GameScreen.selectedLevel);
			Painter.drawFrame(g, selected ? 0xFFFFFF : 0, x, y, boxW, boxH);
			String label = state == 0 ? worlds[i] : String.valueOf(i + 1);
			if (state == 0) {
				label += " " + Math.min(frontier(i), 10) + "/10";
			} else if (flags[GameScreen.selectedIndex * 10 + i]) {
				label += "*";
			}
			font.drawText(g, label, x + boxW / 2, y + (boxH - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
