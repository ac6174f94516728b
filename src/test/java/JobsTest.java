/*
 * Plays the game end to end through Phone, which restarts the MIDlet's game screen, ticks the
 * canvas in 50 ms frames and sends key and softkey presses. Progress is read from
 * GameScreen.currentScreen screen ids and from the game's static fields. Phone.until fails a test
 * when a screen does not appear within its frame limit. Static game state carries over from one
 * test to the next, so each test first sets the values it relies on, such as stage scores and
 * saved records.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** What a player does in the game, played with keys and softkeys through the MIDlet. */
public class JobsTest {
	@Test
	public void startRunsSplashStartTextAndIntroIntoTheMainMenu() throws Exception {
		Phone.toMainMenu();
		assertNotNull(Phone.menu());
		assertEquals(0, Phone.menu().getId());
	}

	@Test
	public void optionsAreSavedOnLeavingAndHelpShowsItsText() throws Exception {
		// Saving null for the settings record lets this test's option changes start from the
		// game's own values.
		GameUtil.saveRecord("settings", null, 0);
		Phone.toMainMenu();
		Phone.choose(6);
		Phone.until(26, 20);
		// One left press on each of the first two rows, then the right softkey leaves; the changes
		// show up as bytes 1 and 2 of the settings record.
		Phone.action(Canvas.LEFT);
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.LEFT);
		Phone.soft(1);
		Phone.until(0, 20);
		byte[] settings = GameUtil.loadRecord("settings");
		assertEquals(2, settings[1]);
		assertEquals(0, settings[2]);
		Phone.choose(9);
		Phone.until(2, 20);
		Phone.choose(0);
		Phone.until(42, 20);
		Phone.action(Canvas.FIRE);
		Phone.until(2, 20);
	}

	@Test
	public void firstStartAsksForTheLanguageAndOptionsSwitchItBack() throws Exception {
		// With no settings saved, the next start is a first start, which stops on screen 7 before
		// the splash.
		GameUtil.saveRecord("settings", null, 0);
		Phone.restart();
		Phone.until(7, 100);
		Phone.choose(1);
		Phone.until(6, 100);
		// The menu keeps its items in a private Vector, so reflection is the only way to read a
		// label; "Ja" shows that language 1 is in use.
		Field items = TextWrapper.class.getDeclaredField("items");
		items.setAccessible(true);
		assertEquals("Ja", ((MenuItem) ((Vector) items.get(Phone.menu())).elementAt(0)).label);
		Phone.choose(0);
		Phone.toMainMenuFromSplash();
		Phone.choose(6);
		Phone.until(26, 20);
		Phone.choose(4);
		Phone.until(8, 20);
		Phone.choose(0);
		Phone.until(26, 20);
		// Choosing item 0 on screen 8 brings back the English texts, and the saved language byte
		// returns to 0.
		assertEquals("Options", GameUtil.getText(6));
		assertEquals(0, GameUtil.loadRecord("settings")[0]);
	}

	@Test
	public void resettingProgressAsksFirst() throws Exception {
		Phone.toMainMenu();
		// A nonzero score gives the reset something to clear: item 1 on screen 22 keeps it at 4,
		// and item 0 sets it to 0.
		GameScreen.levelScoresB[0] = 4;
		Phone.choose(6);
		Phone.until(26, 20);
		Phone.choose(5);
		Phone.until(22, 20);
		Phone.choose(1);
		Phone.until(26, 20);
		assertEquals(4, GameScreen.levelScoresB[0]);
		Phone.choose(5);
		Phone.until(22, 20);
		Phone.choose(0);
		Phone.until(26, 20);
		assertEquals(0, GameScreen.levelScoresB[0]);
	}

	@Test
	public void worldMapAndStageListLeadThroughTheStoryPageIntoTheFirstStage() throws Exception {
		Phone.toMainMenu();
		Phone.choose(2);
		Phone.choose(0);
		Phone.until(44, 100);
		Phone.action(Canvas.FIRE);
		Phone.until(43, 100);
		Phone.action(Canvas.FIRE);
		Phone.until(45, 100);
		Phone.soft(0);
		// Loading the stage takes many frames, hence the limit of 400.
		Phone.until(34, 400);
		assertEquals(0, Stage.stageNumber);
		assertEquals(0, Progress.level);
	}

	@Test
	public void unguardedStageIsLostAndRetried() throws Exception {
		Phone.toMainMenu();
		Phone.playStage(3);
		// No units are placed, so the stage runs until the result state 2; phase 1 is the outcome
		// ResultTest treats as a loss.
		for (int i = 0; i < 4000 && MenuScreen2.instance.state != 2; i++) {
			Phone.tick(1);
		}
		assertEquals(1, MenuScreen.phase);
		Phone.action(Canvas.FIRE);
		Phone.until(34, 400);
		assertEquals(-1, MenuScreen.phase);
		assertEquals(Stage.STATE_SHOW_ENEMIES, Stage.state);
	}

	@Test
	public void wonFrontierStageContinuesWithTheNextOne() throws Exception {
		Phone.toMainMenu();
		Phone.playStage(3);
		for (int stage = 4; stage <= 5; stage++) {
			// The cheat flag has to be set again for each stage; with it set, the result comes up
			// with phase 0.
			Battlefield.cheatFlag = true;
			for (int i = 0; i < 400 && MenuScreen2.instance.state != 2; i++) {
				Phone.tick(1);
			}
			assertEquals(0, MenuScreen.phase);
			Phone.tick(40);
			// Down then fire picks the result menu's second item, which loads the next stage and
			// raises the first world's score to the same number.
			Phone.action(Canvas.DOWN);
			Phone.action(Canvas.FIRE);
			Phone.until(34, 400);
			assertEquals(stage, Stage.stageNumber);
			assertEquals(stage, GameScreen.levelScoresB[0]);
			Phone.tick(5);
			Phone.action(Canvas.FIRE);
			for (int i = 0; i < 400 && Stage.state != Stage.STATE_CONTROL; i++) {
				Phone.tick(1);
			}
		}
	}

	@Test
	public void pauseMenuResumesOpensOptionsAndHelpRestartsAndQuits() throws Exception {
		Phone.toMainMenu();
		Phone.playStage(3);
		Phone.soft(0);
		Phone.until(41, 20);
		Phone.choose(2);
		Phone.until(9, 20);
		Phone.soft(1);
		Phone.until(41, 20);
		Phone.choose(3);
		Phone.until(42, 20);
		Phone.soft(1);
		Phone.until(41, 20);
		Phone.choose(0);
		Phone.until(34, 20);
		assertEquals(Stage.STATE_CONTROL, Stage.state);
		Phone.tick(2);
		Phone.soft(0);
		Phone.until(41, 20);
		Phone.choose(1);
		Phone.until(34, 20);
		assertEquals(Stage.STATE_SHOW_ENEMIES, Stage.state);
		// Key code -8 also opens screen 41, the same screen the left softkey opens.
		Phone.press(-8);
		Phone.until(41, 20);
		Phone.choose(4);
		Phone.until(43, 100);
	}

	@Test
	public void settingsSurviveARestartAndTheCheatNeedsItsProperty() throws Exception {
		Phone.toMainMenu();
		// The volume set before leaving screen 6 is saved; the later value 1 is never saved, so a
		// restart brings back 4.
		GameUtil.setVolume(4);
		Phone.choose(6);
		Phone.soft(1);
		Phone.until(0, 20);
		GameUtil.setVolume(1);
		Phone.toMainMenu();
		assertEquals(4, GameUtil.getVolume());
		// With the properties this run is started with, the key sequence leaves cheatActivated
		// false.
		int[] cheat = {'4', '2', '8', '6', '8', '3', '3'};
		for (int i = 0; i < cheat.length; i++) {
			Phone.press(cheat[i]);
		}
		assertFalse(GameScreen.cheatActivated);
	}

	@Test
	public void hiddenGameStandsStillAndComesBackPaused() throws Exception {
		Phone.toMainMenu();
		Phone.playStage(3);
		Phone.tick(60);
		Unit enemy = null;
		// Takes the first pooled unit that is in use and in mode 0, so its movement can be
		// watched.
		for (int i = 0; i < Unit.pool.length && enemy == null; i++) {
			enemy = Unit.pool[i].inUse && Unit.pool[i].mode == 0 ? Unit.pool[i] : null;
		}
		int y = enemy.posY;
		// While the MIDlet is paused, ticks must not move the unit; after startApp the game comes
		// back on screen 41.
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		Phone.tick(40);
		assertEquals(y, enemy.posY);
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
		Phone.tick(2);
		assertEquals(41, Phone.screen());
	}
}
