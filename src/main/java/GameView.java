import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's side of the screen framework. AppCanvas calls it to update and paint each screen,
 * to load and unload resource groups, to run a screen's entry steps, to build its menu and to pass
 * on keys and softkey commands.
 */
public interface GameView
{
	int update(int screen, int delta);

	void entered(int previous, int screen, TextWrapper menu);

	boolean isEnabled(int condition);

	void select(int screen, int action);

	void paintScreen(int screen, Graphics g);

	void paintMenu(int screen, Graphics g, TextWrapper menu);

	void handleKey(int screen, int key, int action);

	String getLabel(int screen, int textId, int itemId);

	boolean isHit(int action, int screen);

	int getLoadSteps(int group);

	int getEntrySteps(int screen);

	int getLoadShare(int screen);

	void setHidden(int screen, boolean hidden);

	void loadStep(int group, int step);

	void entryStep(int screen, int step);

	void unload(int group, int flags);

	void leave(int screen, int flags);

	/**
	 * Whether the softkey labels are drawn over this screen.
	 */
	boolean showsSoftkeys(int screen);

	void resume();

	void clear();

	void setUpMenu(int screen, TextWrapper menu, int phase);

	void setMenuLayout(int screen, TextWrapper menu, int type, int count, int param);

	boolean canEnter(int screen);

	void setMenuSize(int screen, TextWrapper menu, int width, int height);

	void addImageItem(int screen, TextWrapper menu, String label, Image image, int action);

	/**
	 * The add variants hand an item on to the menu's own add methods, with the same extra text,
	 * icon, image and range arguments.
	 */
	void addFullItem(int screen, TextWrapper menu, int id, String label, TextStyle icon, Image[] images, String[] values, TextStyle valueIcon, Image[] valueImages, int action);

	void addStyledItem(int screen, TextWrapper menu, int id, String label, TextStyle icon, Image[] images, int min, int max, int action);

	void addItem(int screen, TextWrapper menu, int id, int kind, String label, TextStyle icon, Image[] images, int action);

	void setMenuAlign(int screen, TextWrapper menu, int anchor);

	void setMenuBounds(int screen, TextWrapper menu);

	void paintLoading(Graphics g, int percent);
}
