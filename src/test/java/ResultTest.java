import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The result screen's answers to the board on the Normal page (B), in the first world. */
public class ResultTest {
	@Before
	public void winOrLose() throws Exception {
		Phone.loadStage(Phone.restart(), 3);
		MenuScreen2.instance.setPageIndex(1);
		GameScreen.selectedIndex = 0;
		MenuScreen.phase = 0;
		MenuScreen.direction = 1;
		MenuScreen.actionTaken = false;
		MenuScreen.isBusy = false;
	}

	/** Fire on item 0 (Yes) or 1 (No) of the result menu. */
	private static int pick(int item) {
		MenuScreen2.menuResult = item;
		MenuScreen.keyFlags = 16;
		return MenuScreen.update(50);
	}

	@Test
	public void winningTheLastStageOfAWorldLeadsToTheNextWorld() {
		GameScreen.levelScoresB[0] = 9;
		assertEquals(14, pick(1));
		assertEquals(1, GameScreen.selectedIndex);
		assertEquals(0, GameScreen.selectedLevel);
	}

	@Test
	public void replayedStageGoesBackToTheMap() {
		MenuScreen.direction = 0;
		assertEquals(15, pick(1));
	}

	@Test
	public void aLossLeadsToTheMapOnNo() {
		MenuScreen.phase = 1;
		assertEquals(15, pick(1));
	}
}
