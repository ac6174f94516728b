import javax.microedition.lcdui.Image;

/**
 * An item of a TextWrapper: kind 0 selectable, 1 static text, 2 a choice among values, 3 a slider
 * from min to max. State 0 is disabled, -1 normal. Update hands back the one activated.
 */
public class MenuItem {
	public int id;
	public int kind;
	public int action;
	public int value;
	public int min;
	public int max;
	public int state = -1;
	public String label;
	public Image[] images;
	public String[] values;
	public Image[] valueImages;
	/** Its own style, or null for the widget's. */
	public TextLabel style;
	/** Shown, hidden, shown, ... for these milliseconds in turn; null for always shown. */
	public int[] delays;
}
