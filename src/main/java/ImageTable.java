import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The images sprite sequences draw. Image resource n is a horizontal strip of equal frames; each
 * frame cut out of it is kept once and counted by its users, so release frees it with the last.
 */
public class ImageTable {
	private static ImageHolder[] table = new ImageHolder[16];

	public static ImageHolder getImage(int index) {
		return table[index];
	}

	/**
	 * Loads frame frameIndex of the frames-long strip imageId, or finds it loaded; out[0] gets
	 * its table index and out[1] its flip bits, the low two bits of refSlot.
	 */
	public static void decodeInto(int imageId, int refSlot, int frameIndex, int frames, boolean flag, int[] out) {
		int free = -1;
		int index = -1;
		for (int i = table.length - 1; i >= 0; i--) {
			if (table[i] == null) {
				free = i;
			} else if (table[i].imageId == imageId && table[i].frame == frameIndex) {
				index = i;
			}
		}
		if (index < 0) {
			if (free < 0) {
				free = table.length;
				ImageHolder[] grown = new ImageHolder[free * 2];
				System.arraycopy(table, 0, grown, 0, free);
				table = grown;
			}
			index = free;
			ImageHolder holder = new ImageHolder();
			try {
				Image strip = Image.createImage(GameUtil.openResource(imageId));
				int w = strip.getWidth() / frames;
				holder.image = Image.createImage(strip, w * frameIndex, 0, w, strip.getHeight(), 0);
			} catch (IOException e) {
				throw new IllegalStateException("image " + imageId);
			}
			holder.imageId = imageId;
			holder.frame = frameIndex;
			table[index] = holder;
		}
		table[index].users++;
		out[0] = index;
		out[1] = refSlot & 3;
	}

	public static void release(ImageHolder holder) {
		if (--holder.users == 0) {
			for (int i = 0; i < table.length; i++) {
				if (table[i] == holder) {
					table[i] = null;
				}
			}
		}
	}
}
