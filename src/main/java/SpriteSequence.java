/*
 * Reads a sprite from a DataReader and replays it onto the shared draw context. The stream holds
 * an origin, a list of frame rectangles and a list of draw commands, each command stored as an int
 * array with its type in slot 0. For image commands, readFrom resolves the image reference once
 * through ImageTable.decodeInto. draw then only looks images up by index, shifting every command
 * by the offset it sets for the call. collectImages and findFrame read the arrays that readFrom
 * filled.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSequence {
	private int originX;
	private int originY;
	private FrameRect[] frames;
	/**
	 * Image commands are [1, x, y, image index, flip flags]; the others are [type, colour, x, y,
	 * width or second x, height or second y].
	 */
	private int[][] drawCommands;
	private static final FrameRect[] EMPTY_FRAMES = new FrameRect[0];
	private static final int[][] EMPTY_COMMANDS = new int[0][];
	/**
	 * Output buffer for ImageTable.decodeInto, shared by every instance; it is copied into the
	 * command right after each call. draw reads slot 0 as the image index and slot 1 as flip
	 * flags.
	 */
	private static int[] scratchPosition = new int[2];

	private SpriteSequence() {}

	/**
	 * With reuse the arrays start as the shared empty ones, so draw and collectImages loop zero
	 * times before readFrom; without it they stay null until readFrom runs.
	 */
	public SpriteSequence(boolean reuse, ResourceSource source) {
		if (reuse) {
			frames = EMPTY_FRAMES;
			drawCommands = EMPTY_COMMANDS;
		}
	}

	public final int getOriginX() { return originX; }
	public final int getOriginY() { return originY; }

	/**
	 * Compact mode reads coordinates as signed bytes or shorts, the full mode as unsigned shorts.
	 * The frame count is always one byte and the command count always an unsigned short.
	 */
	public final void readFrom(DataReader reader, boolean compact, boolean flag) {
		if (compact) {
			originX = reader.readByte();
			originY = reader.readByte();
		} else {
			originX = reader.readUnsignedShort();
			originY = reader.readUnsignedShort();
		}

		int count = reader.readByte();
		if (count == 0) {
			frames = EMPTY_FRAMES;
		} else {
			frames = new FrameRect[count];
			for (int i = 0; i < count; i++) {
				int frameId = reader.readByte();
				short x, y;
				int w, h;
				if (compact) {
					x = reader.readShort();
					y = reader.readShort();
					w = reader.readByte();
					h = reader.readByte();
				} else {
					x = reader.readUnsignedShort();
					y = reader.readUnsignedShort();
					w = reader.readUnsignedShort();
					h = reader.readUnsignedShort();
				}
				frames[i] = new FrameRect(x, y, w, h, frameId);
			}
		}

		count = reader.readUnsignedShort();
		if (count == 0) {
			drawCommands = EMPTY_COMMANDS;
		} else {
			drawCommands = new int[count][];
		}

		// Each command starts with its type: 1 is an image, 2 a filled rectangle,
		// 4 a line and 5 a filled ellipse; the others carry a colour in slot 1.
		for (int i = 0; i < count; i++) {
			int[] cmd = null;
			int type = reader.readByte();
			if (type == 1) {
				cmd = new int[5];
				if (compact) {
					cmd[1] = reader.readShort();
					cmd[2] = reader.readShort();
				} else {
					cmd[1] = reader.readUnsignedShort();
					cmd[2] = reader.readUnsignedShort();
				}
				int animPacked = reader.readByte();
				// The high nibble is the frame count minus one, the low nibble the frame index;
				// 0x32 gives totalFrames 4 and frameIndex 2.
				int totalFrames = (animPacked >> 4) + 1;
				int frameIndex = animPacked & 0xF;
				int imageId = reader.readInt();
				int refSlot = reader.readByte();
				ImageTable.decodeInto(imageId, refSlot, frameIndex, totalFrames, flag, scratchPosition);
				cmd[3] = scratchPosition[0];
				cmd[4] = scratchPosition[1];
			} else {
				// The colour comes before the coordinates in the stream but is stored in slot 1.
				int color = reader.readInt();
				cmd = new int[6];
				if (compact) {
					cmd[2] = reader.readShort();
					cmd[3] = reader.readShort();
					// Lines need full shorts for their second point, while compact rectangles and
					// ellipses keep width and height in one byte each.
					if (type == 4) {
						cmd[4] = reader.readShort();
						cmd[5] = reader.readShort();
					} else {
						cmd[4] = reader.readByte();
						cmd[5] = reader.readByte();
					}
				} else {
					// The full mode reads four unsigned shorts whatever the shape.
					for (int j = 0; j < 4; j++) {
						cmd[j + 2] = reader.readUnsignedShort();
					}
				}
				cmd[1] = color;
			}
			cmd[0] = type;
			drawCommands[i] = cmd;
		}
	}

	/**
	 * Each coordinate gets the context offset added, and the caller's offset is put back at the
	 * end so nesting draws does not drift. Types other than 1, 2, 4 and 5 set the colour but draw
	 * nothing.
	 */
	public final void draw(int x, int y) {
		DrawContext ctx = GameUtil.getDrawContext();
		int savedX = ctx.offsetX;
		int savedY = ctx.offsetY;
		ctx.setOffset(x, y);

		int len = drawCommands.length;
		for (int i = 0; i < len; i++) {
			int[] cmd = drawCommands[i];
			int type = cmd[0];

			if (type == 1) {
				int px = cmd[1];
				int py = cmd[2];
				int imageIndex = cmd[3];
				Image img = ImageTable.getImage(imageIndex).image;
				int flipFlags = cmd[4];
				// Bit 0 of the flags asks for a horizontal flip and bit 1 for a vertical one;
				// flags 3 set both DirectGraphics flip styles.
				int transform = 0;
				if ((flipFlags & 1) != 0) transform = 1;
				if ((flipFlags & 2) != 0) transform |= 2;
				int dx = px + ctx.offsetX;
				int dy = py + ctx.offsetY;
				int saveClipX = 0;
				int saveClipY = 0;
				int saveClipW = 0;
				int saveClipH = 0;
				boolean clipped = false;
				if (clipped) {
					saveClipX = ctx.graphics.getClipX();
					saveClipY = ctx.graphics.getClipY();
					saveClipW = ctx.graphics.getClipWidth();
					saveClipH = ctx.graphics.getClipHeight();
					if (dx <= saveClipX || dy <= saveClipY
							|| dx >= saveClipX + saveClipW || dy >= saveClipY + saveClipH) {
						continue;
					}
					ctx.graphics.clipRect(dx, dy, 0, 0);
				}
				// Unflipped images take the plain Graphics path.
				if (transform == 0) {
					ctx.graphics.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);
				} else {
					int style = 0;
					if ((transform & 1) != 0) style = DirectGraphics.FLIP_HORIZONTAL;
					if ((transform & 2) != 0) style |= DirectGraphics.FLIP_VERTICAL;
					if ((transform & 4) != 0) {
						style |= 270;
					} else if ((transform & 8) != 0) {
						style |= 180;
					} else if ((transform & 16) != 0) {
						style |= 90;
					}
					if (clipped) {
						if ((transform & 1) != 0) dx -= img.getWidth();
						if ((transform & 2) != 0) dy -= img.getHeight();
					}
					DirectUtils.getDirectGraphics(ctx.graphics).drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT, style);
				}
				if (clipped) {
					ctx.graphics.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
				}
			} else {
				int color = cmd[1];
				ctx.graphics.setColor(color);
				// Graphics.setColor keeps only the low 24 bits, while setARGBColor also takes the
				// alpha byte for DirectGraphics drawing.
				DirectUtils.getDirectGraphics(ctx.graphics).setARGBColor(color);
				if (type == 4) {
					int lx1 = cmd[2];
					int ly1 = cmd[3];
					int lx2 = cmd[4];
					int ly2 = cmd[5];
					int x1 = lx1 + ctx.offsetX;
					int x2 = lx2 + ctx.offsetX;
					int y1 = ly1 + ctx.offsetY;
					int y2 = ly2 + ctx.offsetY;
					ctx.graphics.drawLine(x1, y1, x2, y2);
				} else if (type == 2) {
					int rx = cmd[2];
					int ry = cmd[3];
					int rw = cmd[4];
					int rh = cmd[5];
					int dx = rx + ctx.offsetX;
					int dy = ry + ctx.offsetY;
					ctx.graphics.fillRect(dx, dy, rw, rh);
				} else if (type == 5) {
					int ax = cmd[2];
					int ay = cmd[3];
					int aw = cmd[4];
					int ah = cmd[5];
					int dx = ax + ctx.offsetX;
					int dy = ay + ctx.offsetY;
					// A 0 to 360 degree arc fills the whole ellipse inside the width-by-height
					// box.
					ctx.graphics.fillArc(dx, dy, aw, ah, 0, 360);
				}
			}
		}

		ctx.setOffset(savedX, savedY);
	}

	public final FrameRect[] getFrames() { return frames; }

	/**
	 * Scans from the end, so among duplicate ids the last frame wins; returns null when none
	 * matches.
	 */
	public final FrameRect findFrame(int frameId) {
		int i = frames.length;
		while (--i >= 0) {
			if (frames[i].frameId == frameId) return frames[i];
		}
		return null;
	}

	public final int[][] getDrawCommands() { return drawCommands; }

	public final void reset() {}

	/**
	 * Fills only as many slots as the buffer has but counts every image command. With a buffer of
	 * 2 and three image commands, it returns 3 and fills two slots, so a caller can compare the
	 * result with the buffer length.
	 */
	public final int collectImages(ImageHolder[] buffer) {
		int count = 0;
		int maxLen = buffer.length;
		int len = drawCommands.length;
		for (int i = 0; i < len; i++) {
			int[] cmd = drawCommands[i];
			if (cmd[0] == 1) {
				if (count < maxLen) {
					buffer[count] = ImageTable.getImage(cmd[3]);
				}
				count++;
			}
		}
		return count;
	}
}
