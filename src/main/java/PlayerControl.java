/**
 * Whether the player has the level to himself: off while the first tutorial slides teach the
 * controls, and the waves hold back until it is on again.
 */
public class PlayerControl {
	public static boolean enabled = true;

	public static void reset() {
		enabled = true;
	}
}
