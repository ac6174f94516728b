/**
 * The level's bookkeeping of enemies: 0 an enemy was stopped (its reward in gold), 1 an enemy is
 * at the base (felt once per enemy).
 */
public class Tracker {
	public static void report(int code, Unit u) {
		if (code == 0) {
			Stage.addGold(UnitInfo.getReward(u.type));
		} else if (!u.flagged) {
			u.flagged = true;
			GameUtil.vibrate(500);
		}
	}
}
