import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Util {
	private static final Random generator = new Random();

	/** 0 to n - 1. */
	public static int random(int n) {
		return (generator.nextInt() >>> 1) % n;
	}

	/** The animation clock of a unit moving at speed instead of baseSpeed. */
	public static int scaleTick(int speed, int baseSpeed, int tick) {
		return (int) ((long) tick * speed / baseSpeed);
	}

	/**
	 * Repeats the sprite's current frame, segment by segment, along a strip length pixels long
	 * that reaches up from y. With up the tiling starts at y, else at the strip's top; with overlap
	 * the segments overlap by half.
	 */
	public static void drawStretched(Graphics g, TextStyle sprite, int x, int y, int segmentWidth, int length, int segmentHeight, boolean up, boolean overlap) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x - segmentWidth, y - length, segmentWidth * 2, length);
		int step = overlap ? segmentHeight / 2 : segmentHeight;
		for (int t = 0; step > 0 && t < length; t += step) {
			sprite.draw(g, x, up ? y - t - segmentHeight : y - length + t);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
