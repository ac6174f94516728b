/**
 * The air strike of defender type 7: a second after launch, a blast (UnitInfo.getMarkerStyle) falls
 * across the row of the nearest enemy in the launcher's column, or three rows ahead of it. One
 * strike flies at a time (remaining 9999), and it is called off if its launcher dies.
 */
public class Strike {
	public static boolean active;
	public static boolean pending;
	public static int remaining;
	private static int damage;
	private static int effect;
	private static int row;
	private static int timer;

	/** sx,sy: the launcher's top centre on screen. */
	public static void launch(int sx, int sy, int effectType) {
		int column = (sx - Battlefield.originX + Camera.scrollX) / 48;
		row = (sy - Battlefield.originY + Camera.scrollY) / 36 - 3;
		for (Unit u = World.columns[0][column]; u != null; u = u.nextInColumn) {
			if (u.isActiveState() && u.posY > 0) {
				row = u.posY / 1179648;
				break;
			}
		}
		effect = effectType;
		remaining = 9999;
		timer = 1000;
		active = true;
	}

	public static void setDamage(int value) {
		damage = value;
	}

	public static void update(int delta) {
		if (pending) {
			timer -= delta;
			if (timer <= 0) {
				pending = false;
				remaining = 0;
				if (active) {
					Unit blast = Unit.obtain(effect, 5, Battlefield.columnX(Progress.columnCount) / 2, Battlefield.rowY(row));
					if (blast != null) {
						blast.stats[7] = Progress.columnCount * 1572864;
						blast.stats[8] = 1179648;
						blast.stats[4] = damage;
					}
				}
			}
		}
	}
}
