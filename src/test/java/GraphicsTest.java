/*
 * Checks the sprite and text code by reading hand-built byte streams and drawing them into a 12x12
 * image. sequence writes a frame rectangle and four drawing commands, in compact or full form.
 * drawn reads those bytes back with SpriteSequence.readFrom and draws them through the shared draw
 * context. The two forms must give the same pixels. Separate tests time a two-frame animation and
 * check that TextWrapper.wrap fits each line within a pixel width.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphicsTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	/**
	 * One frame rectangle (id 5) and four commands: a red 4x4 rectangle at 0,0, a green line
	 * from 0,6 to 3,6, a blue ellipse at 6,0 and frame 0 of the two-frame strip image 7 at 0,8
	 * mirrored (red and blue columns swap). Coordinates are written in the compact or full form.
	 */
	private static byte[] sequence(boolean compact) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Origin x and y come first; the compact form writes them as bytes and the full form as
		// shorts.
		number(out, compact, 1);
		number(out, compact, 2);
		// Count of frame rectangles, then the one rectangle: id 5, two shorts, then width 3 and
		// height 4 in the form's number size (drawn checks width 3).
		out.writeByte(1);
		out.writeByte(5);
		out.writeShort(1);
		out.writeShort(2);
		number(out, compact, 3);
		number(out, compact, 4);
		// Command count: the three shapes below plus one image command.
		out.writeShort(4);
		int[][] shapes = {{2, 0xFF0000, 0, 0, 4, 4}, {4, 0x00FF00, 0, 6, 3, 6}, {5, 0x0000FF, 6, 0, 4, 4}};
		for (int i = 0; i < shapes.length; i++) {
			out.writeByte(shapes[i][0]);
			out.writeInt(shapes[i][1]);
			out.writeShort(shapes[i][2]);
			out.writeShort(shapes[i][3]);
			for (int j = 4; j < 6; j++) {
				// Line commands (type 4) write their end point as shorts in both forms; the other
				// shapes shrink their size to bytes in the compact form.
				if (compact && shapes[i][0] != 4) {
					out.writeByte(shapes[i][j]);
				} else {
					out.writeShort(shapes[i][j]);
				}
			}
		}
		// The image command: a type byte, position 0,8, a flag byte, image id 7 and a trailing
		// byte, as the comment above describes.
		out.writeByte(1);
		out.writeShort(0);
		out.writeShort(8);
		out.writeByte(0x10);
		out.writeInt(7);
		out.writeByte(1);
		return bytes.toByteArray();
	}

	private static void number(DataOutputStream out, boolean compact, int value) throws IOException {
		if (compact) {
			out.writeByte(value);
		} else {
			out.writeShort(value);
		}
	}

	private static int[] drawn(boolean compact) throws IOException {
		SpriteSequence s = new SpriteSequence(false, null);
		s.readFrom(new DataReader(sequence(compact)), compact, false);
		assertEquals(1, s.getOriginX());
		assertEquals(2, s.getOriginY());
		assertEquals(3, s.findFrame(5).getWidth());
		assertNull(s.findFrame(0));
		// A new mutable MIDP image starts out white, so pixels no command touches stay 0xFFFFFF.
		Image image = Image.createImage(12, 12);
		// The sequence draws through the game's shared draw context, so pointing that context at
		// the image's graphics captures the output.
		GameUtil.getDrawContext().graphics = image.getGraphics();
		s.draw(1, 1);
		int[] pixels = new int[144];
		image.getRGB(pixels, 0, 12, 0, 0, 12, 12);
		// getRGB returns alpha in the top byte; masking it off leaves plain RGB values to compare.
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] &= 0xFFFFFF;
		}
		return pixels;
	}

	@Test
	public void sequenceReadsBothFormsAndDrawsItsCommands() throws IOException {
		int[] compact = drawn(true);
		assertArrayEquals(compact, drawn(false));
		// Commands land offset by the draw position 1,1: the green line at y 6 ends up on row 7,
		// so its pixel is at index 7 * 12 + 3.
		assertEquals(0xFF0000, compact[1 * 12 + 1]);
		assertEquals(0x00FF00, compact[7 * 12 + 3]);
		assertEquals(0x0000FF, compact[3 * 12 + 9]);
		// The image lands at 1,9; mirroring puts blue in column 1 and red in column 2.
		assertEquals(0x0000FF, compact[9 * 12 + 1]);
		assertEquals(0xFF0000, compact[9 * 12 + 2]);
		assertEquals(0xFFFFFF, compact[11 * 12 + 11]);
	}

	/** Two frames of 100 and 200 ms, told apart by the id of their one rectangle. */
	private static TextStyle sprite(boolean loop) {
		SpriteSequence[] frames = new SpriteSequence[2];
		for (int i = 0; i < 2; i++) {
			frames[i] = new SpriteSequence(false, null);
			// Compact bytes: origin 0,0, one rectangle with id i at 0,0 sized 1x1, and zero
			// commands.
			frames[i].readFrom(new DataReader(new byte[] {0, 0, 1, (byte) i, 0, 0, 0, 0, 1, 1, 0, 0}), true, false);
		}
		return new TextStyle(new Animation[] {new Animation(frames, new int[] {100, 200})}, loop);
	}

	@Test
	public void oneShotHoldsItsLastFrameWhileLoopsRunOnTheTick() {
		TextStyle once = sprite(false);
		once.setAnimation(0, -1, false);
		// The duration is the sum of the frame times: 100 + 200 = 300.
		assertEquals(300, once.getDuration());
		// 150 ms is past the first frame's 100 ms, so the second frame, whose rectangle has id 1,
		// is shown.
		once.update(150);
		assertNotNull(once.getFrame(1));
		assertFalse(once.isFinished());
		// 150 + 200 = 350 runs past 300; a one-shot stops there and keeps its last frame.
		once.update(200);
		assertTrue(once.isFinished());
		assertNotNull(once.getFrame(1));
		once.setFrame(0);
		assertNotNull(once.getFrame(0));

		TextStyle loop = sprite(true);
		loop.setAnimation(0, -1, false);
		// A loop takes the tick modulo the duration: 350 - 300 = 50, which falls in frame 0.
		loop.setTick(350);
		assertNotNull(loop.getFrame(0));
		loop.setTime(1000);
		assertFalse(loop.isFinished());
	}

	@Test
	public void wrapKeepsEveryLineWithinTheWidth() throws IOException {
		TextLabel font = new TextLabel(null, null, Font.getDefaultFont(), 0, 0);
		String text = "The monsters are coming down from the hills\nHold the line";
		// Lines are limited to the width of the first three words, so the long first sentence has
		// to break more than once.
		int width = font.stringWidth("The monsters are");
		String[] lines = TextWrapper.wrap(text, font, width);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		// Joining the lines with single spaces gives back the text with its newline as a space, so
		// wrapping drops only the separators at the breaks.
		assertEquals(text.replace('\n', ' '), joined.toString());
		assertEquals("Hold the line", lines[lines.length - 1]);
	}
}
