import javax.microedition.lcdui.Graphics;

/**
 * The Graphics a SpriteSequence draws into and the offset its commands are relative to.
 */
public class DrawContext {
	public Graphics graphics;
	public int offsetX;
	public int offsetY;

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}
}
