/**
 * The loaded level: its number, size and playable columns, and which pool unit stands in each
 * cell (row * columnCount + column; -1 for none). Rows above startRow lie outside the map: enemies
 * walk in through them and can't be targeted there.
 */
public class Progress {
	public static int level;
	public static int loadedLevel = -1;
	public static int rows;
	public static int columnCount;
	public static int startRow;
	public static int firstColumn;
	public static int lastColumn;
	public static int colSpan;
	public static int hiddenRows;
	/** Rows added to the drawing depth per pixel of altitude. */
	public static int altitudeWeight = 1;
	public static int[] cellUnits;

	public static void loadLevel(int n) {
		int[] size = LevelData.sizes[n];
		level = n;
		loadedLevel = n;
		rows = size[0];
		columnCount = size[1];
		startRow = size[2];
		firstColumn = size[3];
		lastColumn = size[4];
		colSpan = lastColumn - firstColumn + 1;
		hiddenRows = startRow;
		cellUnits = new int[rows * columnCount];
		restart();
		Battlefield.reset();
	}

	/** Empties every cell. */
	public static void restart() {
		for (int i = 0; i < cellUnits.length; i++) {
			cellUnits[i] = -1;
		}
	}

	public static void unload() {
		cellUnits = null;
	}

	public static void clear() {
		loadedLevel = -1;
	}

	/** -1 frees the cell: a unit still standing in it leaves the field as a fallen one does. */
	public static void setCellUnit(int id, int cell) {
		if (id == -1 && cellUnits[cell] != -1) {
			Unit.pool[cellUnits[cell]].setState(7);
		}
		cellUnits[cell] = id;
	}

	/** Whether the cell holds a placed defender that is still standing. */
	public static boolean isSellable(int cell) {
		return checkCell(2, cell, -9999) && Unit.pool[cellUnits[cell]].isActiveState();
	}

	/** Whether the cell holds a unit of that mode and type (-9999: any type). */
	public static boolean checkCell(int mode, int cell, int type) {
		Unit u = cellUnits[cell] == -1 ? null : Unit.pool[cellUnits[cell]];
		return u != null && u.mode == mode && (type == -9999 || u.type == type);
	}
}
