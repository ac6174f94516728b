import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: a list of animations, one per resource id it was loaded from. A looping
 * animation runs on the tick clock, a one-shot one on the time clock and then holds its last
 * frame; update advances both. Frames, rectangles and draw commands are relative to the anchor.
 */
public class TextStyle {
	/** The global animation clock in milliseconds, advanced by the play field each tick. */
	public static int currentTick;

	private Animation[] animations;
	private final boolean loopByDefault;
	private boolean looping;
	private int animation;
	/** A pinned frame, or -1 for the clocks to choose it. */
	private int frame = -1;
	private int time;
	private int tick;

	public TextStyle(Animation[] animations, boolean loop) {
		this.animations = animations;
		loopByDefault = loop;
		looping = loop;
	}

	/** The sprite of resource id, -1 giving an empty one. */
	public TextStyle(int id) {
		this(Resources.loadImage(id, false), false);
	}

	/**
	 * Restarts the clocks on animation anim, holding frame (or -1 to animate), looping where loop
	 * or the sprite's default asks for it.
	 */
	public void setAnimation(int anim, int frame, boolean loop) {
		animation = anim;
		this.frame = frame;
		looping = loop || loopByDefault;
		time = 0;
		tick = 0;
	}

	public int getAnimation() {
		return animation;
	}

	public void update(int delta) {
		time += delta;
		tick += delta;
	}

	public void setTime(int ms) {
		time = ms;
	}

	public void setTick(int ms) {
		tick = ms;
	}

	public void setFrame(int index) {
		frame = index;
	}

	/** The sum of the current animation's frame durations. */
	public int getDuration() {
		int[] durations = animations[animation].durations;
		int sum = 0;
		for (int i = 0; i < durations.length; i++) {
			sum += durations[i];
		}
		return sum;
	}

	public boolean isFinished() {
		return !looping && time >= getDuration();
	}

	private SpriteSequence current() {
		Animation a = animations[animation];
		int index = frame;
		if (index < 0) {
			int duration = getDuration();
			int t = time;
			if (looping) {
				t = duration > 0 ? tick % duration : 0;
			}
			for (index = 0; index < a.frames.length - 1 && t >= a.durations[index]; index++) {
				t -= a.durations[index];
			}
		}
		return a.frames[index];
	}

	public FrameRect[] getFrames() {
		return current().getFrames();
	}

	/** The current frame's rectangle with that id, or null. */
	public FrameRect getFrame(int id) {
		return current().findFrame(id);
	}

	public void draw(Graphics g, int x, int y) {
		GameUtil.getDrawContext().graphics = g;
		current().draw(x, y);
	}

	public int getAnchorX() {
		return current().getOriginX();
	}

	public int getAnchorY() {
		return current().getOriginY();
	}

	/** The width of the current animation's first frame, the sprite's size for layout. */
	public int getWidth() {
		return measure(animations[animation].frames[0], 0);
	}

	public int getHeight() {
		return measure(animations[animation].frames[0], 1);
	}

	public int getFrameWidth() {
		return measure(current(), 0);
	}

	public int getFrameHeight() {
		return measure(current(), 1);
	}

	/** The extent of a frame's drawing along x (axis 0) or y (1). */
	private static int measure(SpriteSequence sequence, int axis) {
		int[][] commands = sequence.getDrawCommands();
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < commands.length; i++) {
			int[] c = commands[i];
			int start;
			int end;
			if (c[0] == 1) {
				start = c[1 + axis];
				Image image = ImageTable.getImage(c[3]).image;
				end = start + (axis == 0 ? image.getWidth() : image.getHeight());
			} else if (c[0] == 4) {
				start = Math.min(c[2 + axis], c[4 + axis]);
				end = Math.max(c[2 + axis], c[4 + axis]);
			} else {
				start = c[2 + axis];
				end = start + c[4 + axis];
			}
			min = Math.min(min, start);
			max = Math.max(max, end);
		}
		return max > min ? max - min : 0;
	}

	/** Hands back the images of every frame; the sprite is not drawn again. */
	public void release() {
		for (int a = 0; a < animations.length; a++) {
			SpriteSequence[] frames = animations[a].frames;
			for (int f = 0; f < frames.length; f++) {
				ImageHolder[] images = new ImageHolder[frames[f].getDrawCommands().length];
				int count = frames[f].collectImages(images);
				for (int i = 0; i < count; i++) {
					ImageTable.release(images[i]);
				}
			}
		}
		animations = null;
	}
}
