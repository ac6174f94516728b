/**
 * The upgrade rank of each defender type 0..7. The game sells no upgrades, so every defender
 * fights at rank 0.
 */
public class KeyTable {
	public static int[] ranks = new int[8];
}
