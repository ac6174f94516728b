import java.io.IOException;

/**
 * Loads sprite resources. Resource id n is the file /res/n: a flags byte (bit 0: compact
 * sequences), a frame count byte, then per frame a 16-bit duration in milliseconds and the
 * frame's SpriteSequence. Id -1 gives an empty animation.
 */
public class Resources {
	/** One animation per id. */
	public static Animation[] loadImages(int[] ids, boolean flag) {
		Animation[] animations = new Animation[ids.length];
		for (int i = 0; i < ids.length; i++) {
			animations[i] = load(ids[i], flag);
		}
		return animations;
	}

	public static Animation[] loadImage(int id, boolean flag) {
		return loadImages(new int[] {id}, flag);
	}

	private static Animation load(int id, boolean flag) {
		if (id == -1) {
			return new Animation(new SpriteSequence[] {new SpriteSequence(true, null)}, new int[] {0});
		}
		try {
			DataReader reader = new DataReader(GameUtil.readAll(GameUtil.openResource(id)));
			boolean compact = (reader.readByte() & 1) != 0;
			int count = reader.readByte();
			SpriteSequence[] frames = new SpriteSequence[count];
			int[] durations = new int[count];
			for (int i = 0; i < count; i++) {
				durations[i] = reader.readShort() & 0xFFFF;
				frames[i] = new SpriteSequence(false, null);
				frames[i].readFrom(reader, compact, flag);
			}
			return new Animation(frames, durations);
		} catch (IOException e) {
			throw new IllegalStateException("resource " + id);
		}
	}
}
