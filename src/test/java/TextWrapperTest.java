/*
 * Drives TextWrapper menus directly, without the game screen: items are added, sized and laid out,
 * then keys go in through handleKey and results come out of update. Selection skips items that
 * cannot be chosen and wraps at both ends. Choice items cycle while sliders stop at their limits.
 * update hands back an activated item once and null otherwise.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextWrapperTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
		TextWrapper.init();
	}

	/**
	 * Sends a key with action 0 and runs one 50 ms update, which returns the activated item or
	 * null.
	 */
	private static MenuItem press(TextWrapper w, int key) {
		w.handleKey(key, 0);
		return (MenuItem) w.update(50);
	}

	@Test
	public void selectionSkipsDisabledAndStaticItemsAndFireActivates() {
		TextWrapper w = new TextWrapper();
		w.setLayout(0, 4, 0);
		w.addItem(0, 0, "Play", null, 3);
		w.addItem(1, 1, "Some words to read", null, -1);
		w.addItem(5, 0, "Help", null, 7);
		w.addItem(6, 0, "Exit", null, 8);
		w.setItemState(0, 5);
		w.setSize(240, 320);
		w.layout();
		assertEquals(0, w.getSelected());
		// Down from item 0 passes items 1 and 5 and lands on 6; one more down wraps back to 0, and
		// up wraps to 6.
		assertNull(press(w, '8'));
		assertEquals(6, w.getSelected());
		press(w, '8');
		assertEquals(0, w.getSelected());
		press(w, '2');
		assertEquals(6, w.getSelected());
		// With action 1 the key does not move the selection.
		w.handleKey('8', 1);
		assertEquals(6, w.getSelected());
		MenuItem hit = press(w, '5');
		assertEquals(6, hit.id);
		assertEquals(8, hit.action);
		// An activation is handed out once; the next update returns null.
		assertNull(w.update(50));
		w.setOption(5);
		assertNull(press(w, '5'));
	}

	@Test
	public void choiceWrapsAndSliderStopsAtItsEnds() {
		TextWrapper w = new TextWrapper();
		w.setLayout(0, 3, 0);
		w.addItem(0, 0, "Play", null, 3);
		w.addFullItem(4, "Vibration", null, new String[] {"Off", "On"}, null, 20);
		w.addStyledItem(2, "Volume", null, 0, 5, 17);
		w.setSize(240, 320);
		w.setOption(4);
		press(w, '6');
		assertEquals(1, w.getValue(4));
		// The two-value choice wraps: right goes 0 to 1 to 0, and left from 0 goes to 1.
		press(w, '6');
		assertEquals(0, w.getValue(4));
		press(w, '4');
		assertEquals(1, w.getValue(4));
		w.setOption(2);
		assertEquals(0, w.getValue(2));
		w.setOption(2, 4);
		// The slider runs from 0 to 5: two steps right from 4 stop at 5, and two steps left from 1
		// stop at 0.
		press(w, '6');
		press(w, '6');
		assertEquals(5, w.getValue(2));
		w.setOption(2, 1);
		press(w, '4');
		press(w, '4');
		assertEquals(0, w.getValue(2));
		assertEquals(1, w.getValue(4));
	}

	@Test
	public void yesNoMenuAnswersToKeysAndPositiveCommands() {
		TextWrapper m = new TextWrapper();
		m.setLayout(0, 2, 3);
		m.setTitle(null, null, 1);
		m.addItem(0, 0, "Retry", null, 0);
		m.addItem(1, 0, "Continue", null, -3);
		m.setSize(240, 166);
		m.setItemState(-1, 0);
		m.setItemState(-1, 1);
		m.layout();
		m.setSelectedIndex(1);
		// With action 3, key 5 activates nothing while key 1 activates the selected item 1 and
		// returns its action -3.
		m.handleKey(5, 3);
		assertNull(m.update(50));
		m.handleKey(1, 3);
		MenuItem hit = (MenuItem) m.update(50);
		assertEquals(1, hit.id);
		assertEquals(-3, hit.action);
	}
}
