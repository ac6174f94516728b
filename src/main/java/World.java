/**
 * The unit lists the fighting scans walk. Group 0 holds lane enemies by lane, group 1 the enemies
 * that cross lanes (all in lane 0), group 2 the defenders by lane. In rows a lane runs top down
 * by contact box top; in columns it runs bottom up by the bottom of the barrel box. Shots and
 * effects are in no list. cells holds, per frame, the unit drawn in each cell.
 */
public class World {
	public static int laneCount;
	public static Unit[][] rows;
	public static Unit[][] columns;
	public static Unit[][] cells;

	public static void init() {
		laneCount = Progress.columnCount;
		rows = new Unit[3][laneCount];
		columns = new Unit[3][laneCount];
		cells = new Unit[Progress.rows][laneCount];
	}

	/** The lane of a unit: the column it stands in, 0 for the enemies that cross lanes. */
	public static int lane(Unit u) {
		return u.mode == 1 ? 0 : Math.min(Math.max(u.posX / 1572864, 0), laneCount - 1);
	}

	public static void add(Unit u) {
		if (u.mode <= 2) {
			int lane = lane(u);
			Unit before = null;
			Unit at = rows[u.mode][lane];
			for (; at != null && at.getWorldY(0) < u.getWorldY(0); at = at.nextInRow) {
				before = at;
			}
			u.nextInRow = at;
			if (before == null) {
				rows[u.mode][lane] = u;
			} else {
				before.nextInRow = u;
			}
			before = null;
			at = columns[u.mode][lane];
			for (; at != null && bottom(at) > bottom(u); at = at.nextInColumn) {
				before = at;
			}
			u.nextInColumn = at;
			if (before == null) {
				columns[u.mode][lane] = u;
			} else {
				before.nextInColumn = u;
			}
		}
	}

	private static int bottom(Unit u) {
		return u.getWorldY(2) + Unit.height[2][u.type];
	}

	/** Takes the unit out of its lists; the caller recycles it. */
	public static void remove(Unit u) {
		if (u.mode <= 2) {
			for (int lane = 0; lane < laneCount; lane++) {
				if (rows[u.mode][lane] == u) {
					rows[u.mode][lane] = u.nextInRow;
				}
				for (Unit at = rows[u.mode][lane]; at != null; at = at.nextInRow) {
					if (at.nextInRow == u) {
						at.nextInRow = u.nextInRow;
					}
				}
				if (columns[u.mode][lane] == u) {
					columns[u.mode][lane] = u.nextInColumn;
				}
				for (Unit at = columns[u.mode][lane]; at != null; at = at.nextInColumn) {
					if (at.nextInColumn == u) {
						at.nextInColumn = u.nextInColumn;
					}
				}
			}
		}
	}

	/** Files a unit that has moved again, in its lane and order. */
	public static void updateDepth(Unit u) {
		remove(u);
		add(u);
	}

	/** The column of fixed-point x, negative off the grid. */
	public static int toCellX(int x) {
		return x < 0 ? -1 : x / 1572864;
	}

	public static int toCellY(int y) {
		return y < 0 ? -1 : y / 1179648;
	}
}
