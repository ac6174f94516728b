/*
 * Checks that progress goes through GameScreen's own save and load, and that the gamedata record
 * is written only when the try-and-buy component reports a mode other than the unpaid demo mode.
 * Each test empties the record, and the unpaid component is put back afterwards so later tests
 * start unpaid.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Saved progress, through the game screen's own save and load. */
public class SaveTest {
	/**
	 * Read when the class loads, before any test swaps the component, so it holds the game's own
	 * unpaid one.
	 */
	private static final Hud unpaid = GameUtil.getHud();

	/** Test code alone stands in a paid try-and-buy component for the unpaid one. */
	private static void setHud(Hud hud) throws Exception {
		// GameUtil keeps the component in a private static field with no setter, so it is replaced
		// by reflection.
		Field field = GameUtil.class.getDeclaredField("hud");
		field.setAccessible(true);
		field.set(null, hud);
	}

	@After
	public void unpay() throws Exception {
		setHud(unpaid);
		GameUtil.saveRecord("gamedata", null, 0);
	}

	@Test
	public void progressIsSavedAndRestoredOnlyOncePaidFor() throws Exception {
		GameScreen game = Phone.restart();
		GameUtil.saveRecord("gamedata", null, 0);
		GameScreen.levelScoresB[1] = 5;
		MenuScreen2.unlockedMode1[4] = true;
		// In demo mode select(34, 14) writes nothing; with mode 0 the same call saves, and a
		// restart reads the values back.
		game.select(34, 14);
		assertNull(GameUtil.loadRecord("gamedata"));

		setHud(new Hud() {
			public int getMode() {
				return 0;
			}
		});
		game.select(34, 14);
		GameScreen.levelScoresB[1] = 0;
		MenuScreen2.unlockedMode1[4] = false;
		Phone.restart();
		assertEquals(5, GameScreen.levelScoresB[1]);
		assertTrue(MenuScreen2.unlockedMode1[4]);
	}

	@Test
	public void aBrokenRecordStartsTheGameOver() throws Exception {
		// A three-byte record cannot be read as progress: the restart resets the scores, sets
		// difficulty to 1 and removes the record.
		GameUtil.saveRecord("gamedata", new byte[] {0, 0, 0}, 0);
		GameScreen.levelScoresA[2] = 7;
		Phone.restart();
		assertEquals(0, GameScreen.levelScoresA[2]);
		assertEquals(1, GameScreen.difficulty);
		assertNull(GameUtil.loadRecord("gamedata"));
	}
}
