/*
 * Places units straight onto the grid with Unit.obtain at a column's x and a row's y, then steps
 * Battlefield.update in 50 ms ticks and checks health (timers[0]), gold, kill counters and
 * positions. Each test starts from a restarted stage index 3, the stage 4 above. The wave tests
 * first update the board once and switch the stage to STATE_CONTROL.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Units on the field of stage 4 (12 rows of 5 columns): the fights the board runs each tick,
 * with the waves held back.
 */
public class FieldTest {
	@Before
	public void loadStage() throws Exception {
		Phone.loadStage(Phone.restart(), 3);
	}

	private static Unit place(int type, int mode, int column, int row) {
		return Unit.obtain(type, mode, Battlefield.columnX(column), Battlefield.rowY(row));
	}

	private static void run(int ms) {
		// Rounds up to whole ticks: 3000 ms is 60 updates, and 70 ms would be 2.
		for (int t = 0; t < ms; t += 50) {
			Battlefield.update(50);
		}
	}

	/** Runs until the unit's health first drops; returns the damage taken. */
	private static int firstHit(Unit u) {
		int health = u.timers[0];
		// Capped at 400 ticks; a unit never hit yields 0.
		for (int t = 0; t < 20000 && u.timers[0] == health; t += 50) {
			Battlefield.update(50);
		}
		return health - u.timers[0];
	}

	@Test
	public void archerShootsAnEnemyInItsColumnUntilItFalls() {
		Unit archer = place(3, 2, 2, 7);
		Unit grunt = place(8, 0, 2, 1);
		int gold = Stage.gold;
		assertEquals(archer.stats[4], firstHit(grunt));
		for (int t = 0; t < 10000 && grunt.inUse; t += 50) {
			Battlefield.update(50);
		}
		assertFalse(grunt.inUse);
		// Type 8's reward is REWARDS[8 - 8], 10 gold, paid through Tracker.report with code 0.
		assertEquals(gold + 10, Stage.gold);
		assertEquals(1, Battlefield.counterUsed);
		assertTrue(archer.inUse);
	}

	@Test
	public void arrowsHurtRunnersHalfAgainAndTheStrikeTakesAShareOfHealth() {
		place(3, 2, 1, 7);
		Unit runner = place(9, 0, 1, 1);
		// The archer shoots type 21 arrows with damage 12, and arrows get a 50% bonus against type
		// 9, so 12 + 6 = 18.
		assertEquals(12 + 6, firstHit(runner));

		place(7, 2, 3, 7);
		Unit tank = place(14, 0, 3, 1);
		// The strike's effect, type 38, deals its damage 40 as a percentage of health: a rank-0
		// tank has 300, so 120.
		assertEquals(tank.stats[0] * 40 / 100, firstHit(tank));
		assertTrue(Strike.remaining != 9999);
	}

	@Test
	public void blockedEnemyAttacksTheWallInItsWay() {
		Unit wall = place(0, 2, 1, 7);
		Unit grunt = place(8, 0, 1, 4);
		int damage = firstHit(wall);
		assertEquals(grunt.stats[4], damage);
		// The grunt stops with the bottom of its contact box on the wall's top.
		assertEquals(wall.getWorldY(0), grunt.getWorldY(0) + Unit.height[0][8]);
	}

	@Test
	public void archerFiresBurstsOfThreeThenReloads() {
		Unit archer = place(3, 2, 2, 7);
		place(14, 0, 2, 1);
		int[] shots = new int[4];
		int count = 0;
		// A rise in timers[3] marks a new reload, so it counts as one shot.
		for (int t = 0, reload = archer.timers[3]; t < 6000 && count < 4; t += 50) {
			Battlefield.update(50);
			if (archer.timers[3] > reload) {
				shots[count++] = t;
			}
			reload = archer.timers[3];
		}
		assertEquals(150, shots[1] - shots[0]);
		assertEquals(150, shots[2] - shots[1]);
		// Type 3 fires bursts of 3 shots 150 ms apart, then waits its 1200 ms reload.
		assertEquals(1200, shots[3] - shots[2]);
	}

	@Test
	public void runnerStepsAroundAWallIntoAFreeLane() {
		Unit wall = place(0, 2, 2, 6);
		Unit runner = place(9, 0, 2, 0);
		for (int t = 0; t < 20000 && runner.posY <= wall.posY; t += 50) {
			Battlefield.update(50);
		}
		assertTrue(runner.posY > wall.posY);
		// World.lane's column formula; the wall's full health shows the runner went around it and
		// did not attack it.
		assertTrue(runner.posX / 1572864 != 2);
		assertEquals(wall.stats[0], wall.timers[0]);
	}

	@Test
	public void runnerFacingWallsOnBothSidesTakesTheRightOneOnATie() {
		place(1, 2, 2, 6);
		place(0, 2, 1, 5);
		place(0, 2, 3, 5);
		Unit runner = place(9, 0, 2, 4);
		int startX = runner.posX;
		for (int t = 0; t < 20000 && runner.posX == startX; t += 50) {
			Battlefield.update(50);
		}
		assertTrue(runner.posX > startX);
	}

	@Test
	public void whileEveryPooledUnitIsInUseShotsAreLostAndTheWaveWaits() {
		place(3, 2, 2, 7);
		Unit grunt = place(8, 0, 2, 1);
		Unit wall = place(0, 2, 0, 11);
		// Fills every free pool entry with walls until obtain returns null.
		while (place(0, 2, 0, 11) != null) {
		}
		MenuScreen2.instance.update(50);
		Stage.setState(Stage.STATE_CONTROL);
		run(3000);
		assertEquals(grunt.stats[0], grunt.timers[0]);
		World.remove(wall);
		Unit.recycle(wall);
		run(50);
		// The one freed entry goes to the waiting wave's grunt on the next tick.
		assertTrue(wall.inUse && wall.type == 8);
	}

	@Test
	public void clearingTheLastWaveWinsTheLevel() {
		MenuScreen2 board = MenuScreen2.instance;
		board.update(50);
		Stage.setState(Stage.STATE_CONTROL);
		// Caps the run at 4000 ticks and puts every lane enemy (mode 0) into state 7 on each tick,
		// so the waves run out.
		for (int t = 0; t < 200000 && !Battlefield.isWon(); t += 50) {
			Battlefield.update(50);
			for (int i = 0; i < Unit.pool.length; i++) {
				if (Unit.pool[i].inUse && Unit.pool[i].mode == 0) {
					Unit.pool[i].setState(7);
				}
			}
		}
		assertEquals(Battlefield.counterTotal, Battlefield.counterUsed);
		assertTrue(Battlefield.isBonusWon());
		board.update(50);
		assertEquals(0, MenuScreen.phase);
	}
}
