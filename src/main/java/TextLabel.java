import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font, its colour and the colour of the shadow that keeps it readable on any background. The
 * two sources name a bitmap font's image and metrics; the game ships none, so
 * they are null and the text is drawn with the system font given.
 */
public class TextLabel {
	private final Font font;
	private final int shadow;
	private final int color;

	public TextLabel(String image, String metrics, Font font, int shadow, int color) throws IOException {
		this.font = font;
		this.shadow = shadow & 0xFFFFFF;
		this.color = color & 0xFFFFFF;
	}

	/** The line height. */
	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(shadow);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}
}
