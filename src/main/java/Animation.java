/**
 * One animation of a sprite, as Resources loads it from one resource id: its frames and how long
 * each is shown, in milliseconds.
 */
public class Animation {
	public final SpriteSequence[] frames;
	public final int[] durations;

	public Animation(SpriteSequence[] frames, int[] durations) {
		this.frames = frames;
		this.durations = durations;
	}
}
