public class KeyState
{
	public static final int[] lookupTable = new int[] {0, 4, 9, 10, 14, 19, 20, 24, 29, 30, 34, 39};
	private static int selection = 0;
	private static TextStyle[] items = null;
	private static int pendingAction = 0;

	/**
	 * Clears pendingAction on key 14 or 15 in mode 3, or a '5' key in mode 0.
	 */
	public static void resetOnKey(int index, int key, int mode)
	{
		if (mode == 3 && key == 14) 
		{
			pendingAction = 0;
		}
		else if (mode == 3 && key == 15 || mode == 0 && GameUtil.keyToChar(key) == '5') 
		{
			pendingAction = 0;
		}
	}
}
