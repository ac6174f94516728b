/**
 * The language choice: slot i is language i of GameUtil.getLanguages; -1 (none chosen yet) keeps
 * the one loaded.
 */
public class SaveSlots {
	public void selectSlot(int i) {
		if (i >= 0) {
			GameUtil.loadLanguage(0, GameUtil.getLanguages()[i][1]);
		}
	}
}
