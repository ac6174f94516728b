import javax.microedition.lcdui.Graphics;

/**
 * The story told before the first game (screen 29) and from the main menu (30): pages of text
 * that turn by themselves after six seconds or on fire. update returns 0 while it runs, 2 once the
 * last page is read and 1 when the Skip softkey (14) ended it.
 */
public class IntroScreen {
	private static final int[] PAGES = {100, 101, 102};
	private static int page;
	private static int time;
	private static int result;
	private static String[] lines;

	public static void reset() {
		page = 0;
		time = 0;
		result = 0;
		lines = null;
		GameUtil.resetCommands();
		GameUtil.sendEvent(14, 0);
	}

	public static int update(int delta) {
		time += delta;
		if (time > 6000) {
			nextPage();
		}
		return result;
	}

	private static void nextPage() {
		time = 0;
		lines = null;
		if (++page == PAGES.length) {
			result = 2;
		}
	}

	public static void onKey(int key, int action) {
		if (action == 3 && key == 14) {
			result = 1;
		} else if (action == 0 && GameUtil.keyToChar(key) == '5' && result == 0) {
			nextPage();
		}
	}

	public static void paint(Graphics g) {
		if (result == 0) {
			TextLabel font = MenuScreen2.mediumFont;
			if (lines == null) {
				lines = TextWrapper.wrap(GameUtil.getText(PAGES[page]), font, GameUtil.getWidth() - 20);
			}
			int y = (GameUtil.getHeight() - GameUtil.getBarHeight() - lines.length * font.getHeight()) / 2;
			for (int i = 0; i < lines.length; i++) {
				font.drawText(g, lines[i], GameUtil.getWidth() / 2, y + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
}
