import javax.microedition.lcdui.Graphics;

/**
 * The play field: a grid of 48x36-pixel cells, row 0 at the top. Enemies come in by waves from
 * above (the crusher from the right) and walk down; one reaching the bottom row loses the level,
 * one crossing into the last three rows costs the bonus, and the level is won once every enemy of
 * its waves is gone. Positions in units are fixed point (15 fraction bits); the y lines below are
 * too. scrollY is the field y the camera follows while the field is active.
 */
public class Battlefield {
	public static int originX;
	public static int originY;
	public static int fieldTop;
	/** The top of the base rows, the last four. */
	public static int frontY;
	/** Enemies warn the player one row before they reach the base, frontRows pixels above it. */
	public static int frontRows = 36;
	public static int bottomY;
	public static int goalY;
	public static int scrollY;
	public static int scrollOffsetY;
	public static boolean active;
	/** Enemies in the waves, and how many of them have fallen or left. */
	public static int counterTotal;
	public static int counterUsed;
	/** Set by the cheat key 7: the level counts as won. */
	public static boolean cheatFlag;
	private static int[] waves;
	private static int nextWave;
	private static int clock;
	private static int removed;
	private static boolean lost;
	private static boolean bonusLost;
	private static int warning;
	private static Unit[] drawOrder = new Unit[150];

	public static int columnX(int column) {
		return column * 48;
	}

	public static int rowY(int row) {
		return row * 36;
	}

	/** The cell under a fixed-point position. */
	public static int cellIndexAt(int x, int y) {
		return y / 1179648 * Progress.columnCount + x / 1572864;
	}

	public static int cellScreenX(int cell) {
		return originX + columnX(cell % Progress.columnCount) - Camera.scrollX;
	}

	public static int rowScreenY(int row) {
		return originY + rowY(row) - Camera.scrollY;
	}

	public static void setScroll(int y) {
		scrollY = y;
	}

	/** Centres the map's columns on the screen. */
	public static void updateScreenSize() {
		originX = (GameUtil.getWidth() - columnX(Progress.columnCount)) / 2;
		originY = 0;
	}

	/** Starts the loaded level's field over: no units, the waves from their start. */
	public static void reset() {
		updateScreenSize();
		World.init();
		fieldTop = 0;
		frontY = rowY(Progress.rows - 4) << 15;
		bottomY = rowY(Progress.rows - 3) << 15;
		goalY = rowY(Progress.rows) << 15;
		waves = LevelData.waves[Progress.level];
		nextWave = 0;
		clock = 0;
		counterTotal = waves.length / 4;
		counterUsed = 0;
		removed = 0;
		lost = false;
		bonusLost = false;
		cheatFlag = false;
		active = false;
		warning = 0;
		Strike.pending = false;
		Strike.remaining = 0;
	}

	/**
	 * The wave clock runs while the player is in control; the units always move. An enemy whose
	 * time has come waits while every pooled unit is in use.
	 */
	public static void update(int delta) {
		TextStyle.currentTick += delta;
		if (Stage.timerRunning && Stage.showOverlay && PlayerControl.enabled) {
			clock += delta;
			for (; nextWave < waves.length && waves[nextWave] <= clock && Unit.freeHead != null; nextWave += 4) {
				spawn(waves[nextWave + 1], waves[nextWave + 2], waves[nextWave + 3]);
			}
		}
		for (int i = 0; i < Unit.pool.length; i++) {
			Unit u = Unit.pool[i];
			if (u.inUse) {
				u.update(delta, World.lane(u));
			}
		}
		Strike.update(delta);
		if (active) {
			Camera.moveTo(0, scrollY, 0, scrollOffsetY);
		}
		Camera.update(delta);
		warning -= delta;
	}

	/** The crusher (15) enters on row lane from the right, type 13 drops from the sky. */
	private static void spawn(int type, int lane, int mode) {
		Unit u;
		if (type == 15) {
			u = Unit.obtain(type, mode, columnX(Progress.lastColumn + 1), rowY(lane));
		} else if (type == 13) {
			u = Unit.obtain(type, mode, columnX(lane), rowY(Progress.startRow + 2));
			u.setState(10);
		} else {
			u = Unit.obtain(type, mode, columnX(lane), -36);
		}
		u.flagged = false;
	}

	public static boolean isOnField(int y, int height) {
		return y + height > fieldTop && y < goalY;
	}

	/**
	 * 0 an enemy is at the goal, 1 an enemy falls or leaves, 2 it is gone, 3 an enemy is deep in
	 * the base rows, 5 an enemy is a row before the base.
	 */
	public static void onUnitEvent(int kind, Unit u) {
		if (kind == 0) {
			lost = true;
		} else if (kind == 1) {
			counterUsed++;
		} else if (kind == 2) {
			removed++;
		} else if (kind == 3) {
			bonusLost = true;
		} else if (kind == 5 && !u.tracking) {
			u.tracking = true;
			warning = 1000;
		}
	}

	public static boolean isLost() {
		return lost;
	}

	public static boolean isWon() {
		return cheatFlag || !lost && nextWave == waves.length && removed == counterTotal;
	}

	/** The bonus: no enemy came into the last three rows. */
	public static boolean isBonusWon() {
		return !bonusLost;
	}

	/** While the camera moves or a unit is dying or a blast is out. */
	public static boolean isAnimating() {
		for (int i = 0; i < Unit.pool.length; i++) {
			Unit u = Unit.pool[i];
			if (u.inUse && (u.state == 7 || u.state == 8 || u.mode == 5)) {
				return true;
			}
		}
		return Camera.isMoving();
	}

	/** The ground and its cells, then the units back to front, then the enemies' health bars. */
	public static void paint(Graphics g) {
		g.setColor(0x5A5A46);
		g.fillRect(0, 0, MenuScreen2.screenWidth, MenuScreen2.screenHeight);
		for (int row = 0; row < Progress.rows; row++) {
			for (int column = 0; column < Progress.columnCount; column++) {
				boolean open = column >= Progress.firstColumn && column <= Progress.lastColumn && row >= Progress.startRow;
				if (!open) {
					g.setColor(0x5A5A46);
				} else if (row >= Progress.rows - 4) {
					g.setColor(0xA0B478);
				} else if ((row + column) % 2 == 0) {
					g.setColor(0x78A050);
				} else {
					g.setColor(0x6E9649);
				}
				g.fillRect(originX + columnX(column) - Camera.scrollX, rowScreenY(row), 48, 36);
			}
		}
		if (warning > 0) {
			g.setColor(0xFF0000);
			g.fillRect(originX - Camera.scrollX, rowScreenY(Progress.rows - 4) - 1, columnX(Progress.columnCount), 3);
		}
		int count = 0;
		for (int i = 0; i < Unit.pool.length; i++) {
			Unit u = Unit.pool[i];
			if (u.inUse) {
				int at = count++;
				for (; at > 0 && drawOrder[at - 1].depthKey > u.depthKey; at--) {
					drawOrder[at] = drawOrder[at - 1];
				}
				drawOrder[at] = u;
			}
		}
		for (int i = 0; i < count; i++) {
			drawOrder[i].draw(g);
		}
		for (int i = 0; i < count; i++) {
			drawOrder[i].drawHealthBar(g);
		}
	}

	/** A flash of white lines over the field from screen y top, or over the whole screen. */
	public static void drawOverlay(Graphics g, int top, boolean wholeScreen) {
		int bottom = MenuScreen2.screenHeight - (wholeScreen ? 0 : GameUtil.getBarHeight());
		g.setColor(0xFFFFFF);
		for (int y = top; y < bottom; y += 3) {
			g.drawLine(0, y, MenuScreen2.screenWidth, y);
		}
	}
}
