/**
 * The language choice: slot i is language i of GameUtil.getLevels; -1 (none chosen yet) keeps
 * the one loaded.
 */
public class SaveSlots {
	public void selectSlot(int i) {
		if (i >= 0) {
			GameUtil.setText(0, GameUtil.getLevels()[i][1]);
		}
	}
}
