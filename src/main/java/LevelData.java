/**
 * The 40 levels, read once from /levels.txt, one line a level:
 * "rows cols startRow firstColumn lastColumn gold bonusGold unlockSlot | 8 unit slots | waves",
 * each wave entry "time:type:lane:mode" (ms after play starts; the lane is the row for the
 * crusher, 15, and the column for the others). The gold and unit slots go to UnitInfo.
 */
public class LevelData {
	/** Per level, the unit slot (0..7) it unlocks, or -1. */
	public static byte[] unlockSlot = new byte[40];
	static int[][] sizes = new int[40][];
	static int[][] waves = new int[40][];

	static {
		String[] lines = GameUtil.readLines("/levels.txt");
		for (int level = 0; level < 40; level++) {
			String[] parts = GameUtil.split(lines[level], '|');
			int[] head = numbers(parts[0], ' ');
			sizes[level] = head;
			UnitInfo.startGold[level] = head[5];
			UnitInfo.bonusGold[level] = head[6];
			unlockSlot[level] = (byte) head[7];
			int[] slots = numbers(parts[1], ' ');
			UnitInfo.levelSlotSet[level] = level;
			UnitInfo.levelUnits[level] = new byte[8];
			for (int i = 0; i < 8; i++) {
				UnitInfo.levelUnits[level][i] = (byte) slots[i];
			}
			String[] entries = GameUtil.split(parts[2], ' ');
			waves[level] = new int[entries.length * 4];
			for (int i = 0; i < entries.length; i++) {
				System.arraycopy(numbers(entries[i], ':'), 0, waves[level], i * 4, 4);
			}
		}
	}

	/** Whether some level unlocks the slot; a slot no level unlocks is open from the start. */
	public static boolean hasUnlock(int slot) {
		for (int i = 0; i < 40; i++) {
			if (unlockSlot[i] == slot) {
				return true;
			}
		}
		return false;
	}

	private static int[] numbers(String text, char separator) {
		String[] parts = GameUtil.split(text, separator);
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Integer.parseInt(parts[i]);
		}
		return result;
	}
}
