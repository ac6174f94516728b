/*
 * Plays stages through Phone and checks the level screen's rules: gold, unit placement and
 * selling, dialogs that refuse an action, and the tutorial slides. Each test starts from the main
 * menu, enters a stage and drives the cursor cell with fire presses.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The level screen as the player works it: placing, refusing, selling, the tutorial slides. */
public class StageTest {
	/**
	 * Cell index under the cursor: the row times the column count plus the first column plus half
	 * the span, e.g. row 2 with 8 columns, first column 1 and span 3 gives 16 + 1 + 1 = 18.
	 */
	private static int cursorCell() {
		return Stage.cursorRow() * Progress.columnCount + Progress.firstColumn + (Progress.colSpan >> 1);
	}

	/** Fire to open the bar, fire again to place the first slot's unit. */
	private static void placeHere() {
		Phone.action(Canvas.FIRE);
		assertEquals(Stage.STATE_PLACE_MACHINE, Stage.state);
		Phone.action(Canvas.FIRE);
	}

	@Test
	public void placesSellsAndRefusesWithoutGoldOrWhileCoolingDown() throws Exception {
		Phone.toMainMenu();
		Phone.playStage(3);
		assertEquals(Stage.STATE_CONTROL, Stage.state);
		int gold = Stage.gold;
		int cell = cursorCell();
		placeHere();
		// Placing the first slot's unit costs 50 gold and puts a type 3 unit in the cell.
		assertEquals(gold - 50, Stage.gold);
		Unit archer = Unit.pool[Progress.cellUnits[cell]];
		assertEquals(3, archer.type);

		Phone.action(Canvas.FIRE);
		assertTrue(MenuScreen2.dialogOpen);
		assertEquals(3, MenuScreen2.dialogKind);
		// Fire on the occupied cell opens dialog kind 3; confirming it empties the cell and pays
		// back 25, half the price.
		Phone.action(Canvas.FIRE);
		Phone.tick(2);
		assertFalse(MenuScreen2.dialogOpen);
		assertEquals(gold - 25, Stage.gold);
		assertEquals(-1, Progress.cellUnits[cell]);

		// Placing again right away is refused with a dialog, and gold stays the same.
		placeHere();
		assertTrue(MenuScreen2.dialogOpen);
		assertEquals(gold - 25, Stage.gold);
		Phone.action(Canvas.FIRE);
		Phone.tick(50);
		for (int i = 0; i < Unit.pool.length; i++) {
			assertFalse(Unit.pool[i].inUse && Unit.pool[i].type == 3 && Unit.pool[i].mode == 2);
		}
		// 10 gold is below the 50 price: a dialog opens, the cell stays empty and the state
		// returns to control.
		Stage.gold = 10;
		placeHere();
		assertTrue(MenuScreen2.dialogOpen);
		assertEquals(-1, Progress.cellUnits[cell]);
		assertEquals(Stage.STATE_CONTROL, Stage.state);
	}

	@Test
	public void placingWaitsWhileEveryPooledUnitIsInUse() throws Exception {
		Phone.toMainMenu();
		Phone.playStage(3);
		// Takes pooled units until obtain returns null, so none is free for the placement.
		while (Unit.obtain(0, 2, 0, 0) != null) {
		}
		int gold = Stage.gold;
		// With no free unit the placement is held: no gold is taken and the state stays in
		// placing.
		placeHere();
		assertEquals(gold, Stage.gold);
		assertEquals(Stage.STATE_PLACE_MACHINE, Stage.state);
	}

	@Test
	public void firstTutorialSlideUnlocksTheWall() throws Exception {
		Phone.toMainMenu();
		Phone.playStage(0);
		assertEquals(Stage.STATE_TUTORIAL, Stage.state);
		// The first slide is reached at step 3; the wall stays locked until fire is pressed, after
		// which the next slide is at step 7 with index 1.
		for (int i = 0; i < 100 && MenuScreen2.slideStep != 3; i++) {
			Phone.tick(1);
		}
		assertEquals(0, MenuScreen2.levelIndex);
		assertFalse(MenuScreen2.unlockedMode1[0]);
		Phone.action(Canvas.FIRE);
		for (int i = 0; i < 100 && !MenuScreen2.dialogOpen; i++) {
			Phone.tick(1);
		}
		assertTrue(MenuScreen2.unlockedMode1[0]);
		assertEquals(1, MenuScreen2.levelIndex);
		assertEquals(7, MenuScreen2.slideStep);
	}
}
