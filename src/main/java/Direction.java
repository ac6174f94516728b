/**
 * The x and y steps (-1, 0 or 1) of the UnitInfo.MOVE_ states.
 */
public class Direction {
	public static int dx(int moveState) {
		if (moveState == UnitInfo.MOVE_LEFT) {
			return -1;
		} else if (moveState == UnitInfo.MOVE_RIGHT) {
			return 1;
		}
		return 0;
	}

	public static int dy(int moveState) {
		if (moveState == UnitInfo.MOVE_UP) {
			return -1;
		} else if (moveState == UnitInfo.MOVE_DOWN) {
			return 1;
		}
		return 0;
	}
}
