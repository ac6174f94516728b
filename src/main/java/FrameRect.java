/**
 * A tagged rectangle of a sprite frame, in pixels from the sprite's anchor. The id says what it
 * marks: 0 the contact box, 1 the hit box, 2, 6 and 7 weapon barrels, 5 the health bar, 10 an
 * attack range.
 */
public class FrameRect {
	public final int frameId;
	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public FrameRect(int x, int y, int width, int height, int frameId) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.frameId = frameId;
	}

	public int getKey() {
		return frameId;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
