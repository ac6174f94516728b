public class KeyState
{
	public static final int[] storyStages = new int[] {0, 4, 9, 10, 14, 19, 20, 24, 29, 30, 34, 39};
	private static int selection = 0;
	private static TextStyle[] items = null;
	private static int pendingAction = 0;

	/**
	 * Clears pendingAction on softkey command 14 or 15 (action 3), or a '5' key (action 0).
	 */
	public static void resetOnKey(int screen, int key, int action)
	{
		if (action == 3 && key == 14) 
		{
			pendingAction = 0;
		}
		else if (action == 3 && key == 15 || action == 0 && GameUtil.keyToChar(key) == '5') 
		{
			pendingAction = 0;
		}
	}
}
