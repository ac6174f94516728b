/*
 * Boots the headless phone once and loads language 0 with the code "en", then checks text lookups
 * and key mapping against that shared state. Texts are fetched by id and their placeholders filled
 * from a String array. Ids without a text, including negative or far too large ones, give null.
 * Digit keys map to themselves and the canvas's game-action keys to the digits the game handles.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameUtilTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
		GameUtil.loadLanguage(0, "en");
	}

	@Test
	public void textsByIdWithArguments() {
		assertEquals("Stage 7", GameUtil.formatText(GameUtil.getText(96), new String[] {"7"}));
		assertEquals("Sell this unit for 40 gold?", GameUtil.formatText(GameUtil.getText(65), new String[] {"40"}));
		// Id 7 is inside the table but has no text in this language, so getText gives null, just
		// as it does for ids outside the range.
		assertNull(GameUtil.getText(7));
		assertNull(GameUtil.getText(-2));
		assertNull(GameUtil.getText(100000));
		assertEquals("English", GameUtil.getLanguages()[GameUtil.getLanguage()][0]);
	}

	@Test
	public void keysMapToTheDigitsTheGameSwitchesOn() {
		// Key codes come from the canvas, so the test does not depend on which codes the emulated
		// device uses for the game actions.
		Canvas c = GameUtil.canvas;
		assertEquals('7', GameUtil.keyToChar('7'));
		assertEquals('*', GameUtil.keyToChar('*'));
		assertEquals('2', GameUtil.keyToChar(c.getKeyCode(Canvas.UP)));
		assertEquals('4', GameUtil.keyToChar(c.getKeyCode(Canvas.LEFT)));
		assertEquals('5', GameUtil.keyToChar(c.getKeyCode(Canvas.FIRE)));
		assertEquals('6', GameUtil.keyToChar(c.getKeyCode(Canvas.RIGHT)));
		assertEquals('8', GameUtil.keyToChar(c.getKeyCode(Canvas.DOWN)));
		// -6 is the left softkey's code (Phone.soft sends it); keys without a digit map to 0.
		assertEquals(0, GameUtil.keyToChar(-6));
	}
}
