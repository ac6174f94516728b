import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared drawing: titled panels, frames, the HUD selection box and numbers, with a UI clock for
 * the blinking parts.
 */
public class Painter {
	/** Digits of the HUD and of the unit badges. */
	public static TextLabel numberFont;
	private static int time;
	private static Image warmUp;

	public static void init() {
		try {
			numberFont = new TextLabel(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0, 0xFFFFFF);
		} catch (IOException e) {
		}
	}

	/** A new stage starts the selection blink over. */
	public static void resetBlink() {
		time = 0;
	}

	/**
	 * begin and end make a loading step: a panel and a number are drawn once off screen, so the
	 * fonts are loaded before the first menu needs them.
	 */
	public static void begin() {
		warmUp = Image.createImage(GameUtil.getWidth(), 40);
		Graphics g = warmUp.getGraphics();
		drawPanel(g, 0, 0, GameUtil.getWidth(), 40, "0", numberFont, 0, 0xFFFFFF, 0, 0xFFFFFF);
		drawNumber(g, numberFont, 0, 1, 0, 0, false);
	}

	public static void end() {
		warmUp = null;
	}

	public static void advance(int delta) {
		time += delta;
	}

	/**
	 * A panel with a title band one line of font high (gradient color1 to color2, title centred),
	 * a body (gradient color3 to color4) and a frame.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, String title, TextLabel font, int color1, int color2, int color3, int color4) {
		int band = font.getHeight();
		TextWrapper.fillGradient(g, x, y, w, band, color1, color2, 1);
		TextWrapper.fillGradient(g, x, y + band, w, h - band, color3, color4, 1);
		font.drawText(g, title, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
		drawFrame(g, x, y, w, h);
	}

	/** The border of panels and bars: black outside, white inside. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		drawFrame(g, 0, x, y, w, h);
		drawFrame(g, 0xFFFFFF, x + 1, y + 1, w - 2, h - 2);
	}

	public static void drawFrame(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** A box centred on x that blinks every 250 ms. */
	public static void drawSelection(Graphics g, int x, int y, int w, int h) {
		if (time / 250 % 2 == 0) {
			drawFrame(g, 0xFFFF00, x - w / 2, y, w, h);
			drawFrame(g, 0xFFFF00, x - w / 2 + 1, y + 1, w - 2, h - 2);
		}
	}

	/** At least 1. */
	public static int getDigitCount(int value) {
		return String.valueOf(Math.abs(value)).length();
	}

	public static int getNumberWidth(TextLabel font, int value, int digits) {
		return font.stringWidth(padded(value, digits));
	}

	/** Draws value with at least digits digits, x being its left edge, or its centre if centred. */
	public static void drawNumber(Graphics g, TextLabel font, int value, int digits, int x, int y, boolean centred) {
		font.drawText(g, padded(value, digits), x, y, Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT));
	}

	private static String padded(int value, int digits) {
		String s = String.valueOf(value);
		while (s.length() < digits) {
			s = "0" + s;
		}
		return s;
	}
}
