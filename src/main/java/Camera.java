/**
 * The view over the field: scrollX and scrollY are its top-left corner in field pixels. moveTo
 * sets where the view is heading and update eases it there.
 */
public class Camera {
	public static int scrollX;
	public static int scrollY;
	private static int targetY;

	/** Centres the view on y, at most topMargin pixels above the map. */
	public static void moveTo(int x, int y, int xOffset, int topMargin) {
		scrollX = x + xOffset;
		targetY = Math.max(y - MenuScreen2.screenHeight / 2, -topMargin);
	}

	public static void update(int delta) {
		int distance = targetY - scrollY;
		int step = distance * delta / 200;
		if (step == 0) {
			step = distance > 0 ? 1 : -1;
		}
		scrollY = Math.abs(step) >= Math.abs(distance) ? targetY : scrollY + step;
	}

	public static boolean isMoving() {
		return scrollY != targetY;
	}
}
