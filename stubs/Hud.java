import javax.microedition.lcdui.Graphics;

/*
 * Stand-in for the outside try-and-buy (upsell) component the game is shipped with. It answers as
 * for a player who has not paid: demo mode (4) and no features. Its pages (screens 31 to 36) show
 * a plain notice that returns when a key is pressed.
 */
public class Hud {
	private boolean done;

	public int getMode() {
		return 4;
	}

	public boolean hasFeature(int feature) {
		return false;
	}

	/** The main menu's entry to this component's page. */
	public String getTitle() {
		return "Full game";
	}

	public void reset() {
		done = false;
	}

	/** 0 while the page shows, then the mode. */
	public int update(int delta) {
		return done ? getMode() : 0;
	}

	public void onKey(int key, int action) {
		if (action == 0 || action == 3) {
			done = true;
		}
	}

	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.drawString("Full game", GameUtil.getWidth() / 2, GameUtil.getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
		g.drawString("not available here", GameUtil.getWidth() / 2, GameUtil.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}
}
