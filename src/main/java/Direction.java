/**
 * The x and y steps (-1, 0 or 1) of the UnitInfo.MOVE_ states.
 */
public class Direction {
	public static int dx(int moveState) {
		return moveState == UnitInfo.MOVE_LEFT ? -1 : moveState == UnitInfo.MOVE_RIGHT ? 1 : 0;
	}

	public static int dy(int moveState) {
		return moveState == UnitInfo.MOVE_UP ? -1 : moveState == UnitInfo.MOVE_DOWN ? 1 : 0;
	}
}
