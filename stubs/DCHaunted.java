/*
 * Stand-in for an outside add-on that the main menu updates when it is present. The add-on is not
 * part of this game, so it is never present: instance stays null.
 */
public class DCHaunted {
	public static DCHaunted instance;

	public static void initGame() {
	}

	public void update(int delta) {
	}
}
