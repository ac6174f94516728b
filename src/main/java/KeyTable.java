/**
 * The upgrade rank of each defender type 0..7. This version of the game sells no upgrades, so
 * every defender fights at rank 0.
 */
public class KeyTable {
	public static int[] keyCodes = new int[8];
}
