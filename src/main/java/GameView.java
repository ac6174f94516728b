import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget contract used by the menus and dialogs. MenuScreen forwards raw key events through
 * moveTo(key, state) on both the main menu and an open dialog.
 */
public abstract interface GameView
{
	public abstract int getTileAt(int paramInt1, int paramInt2);

	public abstract void attach(int paramInt1, int paramInt2, TextWrapper paramTextWrapper);

	public abstract boolean isEnabled(int paramInt);

	public abstract void select(int paramInt1, int paramInt2);

	public abstract void drawItem(int paramInt, Graphics paramGraphics);

	public abstract void drawItemIn(int paramInt, Graphics paramGraphics, TextWrapper paramTextWrapper);

	public abstract void setValue(int paramInt1, int paramInt2, int paramInt3);

	public abstract String getLabel(int paramInt1, int paramInt2, int paramInt3);

	public abstract boolean isHit(int paramInt1, int paramInt2);

	public abstract int getCount(int paramInt);

	public abstract int getColumns(int paramInt);

	public abstract int getRows(int paramInt);

	public abstract void setActive(int paramInt, boolean paramBoolean);

	public abstract void moveTo(int paramInt1, int paramInt2);

	public abstract void scrollBy(int paramInt1, int paramInt2);

	public abstract void resize(int paramInt1, int paramInt2);

	public abstract void setBounds(int paramInt1, int paramInt2);

	/**
	 * MenuScreen calls canScroll(0) on the main menu each time it leaves with 21 or 15, and
	 * ignores the result.
	 */
	public abstract boolean canScroll(int paramInt);

	public abstract void reset();

	public abstract void clear();

	public abstract void attachAt(int paramInt1, TextWrapper paramTextWrapper, int paramInt2);

	public abstract void attachWithBounds(int paramInt1, TextWrapper paramTextWrapper, int paramInt2, int paramInt3, int paramInt4);

	public abstract boolean isVisible(int paramInt);

	public abstract void attachWithSize(int paramInt1, TextWrapper paramTextWrapper, int paramInt2, int paramInt3);

	public abstract void attachImage(int paramInt1, TextWrapper paramTextWrapper, String paramString, Image paramImage, int paramInt2);

	/**
	 * The attach variants take a TextWrapper and differ only in the extra text, font, image and
	 * size arguments they accept.
	 */
	public abstract void attachFull(int paramInt1, TextWrapper paramTextWrapper, int paramInt2, String paramString, TextStyle paramFont, Image[] paramArrayOfImage1, String[] paramArrayOfString, TextStyle paramFont2, Image[] paramArrayOfImage2, int paramInt3);

	public abstract void attachStyled(int paramInt1, TextWrapper paramTextWrapper, int paramInt2, String paramString, TextStyle paramFont, Image[] paramArrayOfImage, int paramInt3, int paramInt4, int paramInt5);

	public abstract void attachLabeled(int paramInt1, TextWrapper paramTextWrapper, int paramInt2, int paramInt3, String paramString, TextStyle paramFont, Image[] paramArrayOfImage, int paramInt4);

	public abstract void detach(int paramInt1, TextWrapper paramTextWrapper, int paramInt2);

	public abstract void bind(int paramInt, TextWrapper paramTextWrapper);

	public abstract void paintAt(Graphics paramGraphics, int paramInt);
}
