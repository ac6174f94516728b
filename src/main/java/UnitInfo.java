/**
 * Per-type tables of the 39 unit types: defenders 0..7 (6 unused), enemies 8..15, shots and
 * effects 16..38. Stats are (index, value) pairs: 0 health, 2 speed in fixed-point pixels per
 * second, 3 reload ms, then per weapon w 4+5w damage, 5+5w projectile type, 6+5w range. Rank 0
 * holds absolute values, higher ranks percentages added to them. The shop side (costs, cooldowns,
 * gold) and the per-level tables filled by LevelData live here too.
 */
public class UnitInfo {
	public static final int MOVE_LEFT = 1;
	public static final int MOVE_RIGHT = 2;
	public static final int MOVE_UP = 3;
	public static final int MOVE_DOWN = 4;
	private static final int PX = 32768;
	/** Stationary types whose hit box is not bottom-aligned: the blasts. */
	public static int typeRangeStart = 32;
	public static int typeRangeEnd = 38;

	/** Barrel tables, filled from the sprites' barrel rectangles by Unit.loadFrameData. */
	public static byte[][] slotWeapon;
	public static byte[][] weaponSlotCount;
	public static byte[][] weaponFirstSlot;
	public static byte[][] weaponProjectile;
	public static int[] weaponCount;
	public static byte[] slotCount;

	/** Per enemy type 8..15, the levels from which it fights one rank higher. */
	public static int[][] rankUnlockLevels = {{10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {20, 30}, {20, 30}};
	public static int[][] secondaryUnlockLevels = rankUnlockLevels;
	/** Health percentages at which a unit looks damaged, then badly damaged. */
	public static int[] damageLevels = {50, 25};

	private static final int[][][] RANK_STATS = new int[31][][];
	private static final int[][] ENEMY_RANKS = {{0, 50, 4, 20}, {0, 100, 4, 40}, {0, 200, 4, 60}};
	/** abilityType: 2 fights when blocked, 3 winds up before it shoots. */
	private static final byte[] ABILITY = new byte[39];
	private static final int[] REWARDS = {10, 8, 15, 20, 15, 12, 30, 25};

	/** Defender types 0..7: price, slot cooldown in ms. */
	public static int[] costs = {30, 120, 40, 50, 70, 100, 0, 150};
	public static int[] cooldowns = {3000, 8000, 5000, 2000, 6000, 7000, 0, 15000};
	/** Per level, filled by LevelData. */
	public static int[] startGold = new int[40];
	public static int[] bonusGold = new int[40];
	public static int[] levelSlotSet = new int[40];
	public static byte[][] levelUnits = new byte[40][];

	static {
		int[] melee = {5, 20, 6, 12 * PX};
		RANK_STATS[0] = new int[][] {{0, 400}};
		RANK_STATS[1] = new int[][] {{0, 120, 3, 1000, 4, 1, 5, 31, 6, 180 * PX}};
		RANK_STATS[2] = new int[][] {{0, 10, 4, 80, 5, 32}};
		RANK_STATS[3] = new int[][] {{0, 100, 3, 1200, 4, 12, 5, 21, 6, 216 * PX}};
		RANK_STATS[4] = new int[][] {{0, 120, 3, 3000, 4, 8, 5, 25, 6, 180 * PX}};
		RANK_STATS[5] = new int[][] {{0, 150, 3, 2500, 4, 45, 5, 22, 6, 252 * PX}};
		RANK_STATS[7] = new int[][] {{0, 80, 3, 8000, 4, 40, 6, 288 * PX}};
		enemy(8, 60, 20, 1000, 10, melee);
		enemy(9, 40, 40, 800, 6, melee);
		enemy(10, 80, 15, 2500, 15, new int[] {5, 23, 6, 108 * PX});
		enemy(11, 140, 15, 1500, 20, melee);
		enemy(12, 100, 20, 2000, 12, new int[] {5, 26, 6, 72 * PX});
		enemy(13, 70, 25, 1000, 10, melee);
		enemy(14, 300, 10, 2000, 30, new int[] {5, 28, 6, 72 * PX});
		enemy(15, 250, 25, 1500, 0, melee);
		int[] speeds = {20, 200, 21, 240, 22, 180, 23, 150, 24, 150, 25, 200, 26, 150, 28, 120};
		for (int i = 0; i < speeds.length; i += 2) {
			RANK_STATS[speeds[i]] = new int[][] {{2, speeds[i + 1] * PX}};
		}
		for (int t = 0; t <= 30; t++) {
			if (RANK_STATS[t] == null) {
				RANK_STATS[t] = new int[][] {{}};
			}
		}
		for (int t = 8; t <= 15; t++) {
			ABILITY[t] = 2;
		}
		ABILITY[10] = 3;
	}

	private static void enemy(int type, int health, int speed, int reload, int damage, int[] weapon) {
		int[] base = {0, health, 2, speed * PX, 3, reload, 4, damage, weapon[0], weapon[1], weapon[2], weapon[3]};
		RANK_STATS[type] = new int[][] {base, ENEMY_RANKS[0], ENEMY_RANKS[1], ENEMY_RANKS[2]};
	}

	public static void init() {
		slotWeapon = new byte[39][5];
		weaponSlotCount = new byte[39][3];
		weaponFirstSlot = new byte[39][3];
		weaponProjectile = new byte[39][3];
		weaponCount = new int[39];
		slotCount = new byte[39];
		for (int t = 0; t < 39; t++) {
			for (int w = 0; w < 3; w++) {
				weaponFirstSlot[t][w] = -1;
			}
		}
	}

	public static void release() {
		slotWeapon = null;
		weaponSlotCount = null;
		weaponFirstSlot = null;
		weaponProjectile = null;
		weaponCount = null;
		slotCount = null;
	}

	/** The rank-0 value of a stat, 0 if the type has none. */
	public static int getBaseStat(int type, int stat) {
		int[] pairs = RANK_STATS[type][0];
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i] == stat) {
				return pairs[i + 1];
			}
		}
		return 0;
	}

	/** Defenders have rank 0 only; an enemy's ranks stop at its last. */
	public static int[] getRankStats(int type, int rank) {
		return RANK_STATS[type][Math.min(rank, RANK_STATS[type].length - 1)];
	}

	public static int getWeaponCount(int type) {
		return weaponCount[type];
	}

	public static int getLauncherCount(int type) {
		return slotCount[type];
	}

	public static int getBarrelCount(int type, int weapon) {
		return weaponSlotCount[type][weapon];
	}

	public static int weaponOfSlot(int type, int barrel) {
		return slotWeapon[type][barrel];
	}

	/** 1: the archer's weapon fires bursts; every other one fires single shots (0). */
	public static int getFireMode(int type, int barrel) {
		return type == 3 ? 1 : 0;
	}

	public static int getBurstSize(int type, int weapon) {
		return type == 3 ? 3 : 1;
	}

	public static int getBurstDelay(int type, int weapon) {
		return type == 3 ? 150 : 0;
	}

	/**
	 * Puts a unit at pixel position px,py and starts it in state 0: enemies and their shots move
	 * down, defender shots up, the crusher (15) left.
	 */
	public static void placeUnit(Unit u, int px, int py) {
		u.posX = px << 15;
		u.posY = py << 15;
		u.prevPosY = u.posY;
		u.altitude = 0;
		if (u.mode == 4) {
			u.defaultMoveState = MOVE_UP;
		} else if (u.type == 15) {
			u.defaultMoveState = MOVE_LEFT;
		} else {
			u.defaultMoveState = MOVE_DOWN;
		}
		u.moveState = u.defaultMoveState;
		u.abilityType[0] = ABILITY[u.type];
		u.flags[0] = isHittable(u.type) || u.type == 2;
		u.flags[1] = true;
		for (int b = 0; b < 5; b++) {
			u.flags[2 + b] = b < slotCount[u.type];
		}
		u.shotsLeft[0] = getBurstSize(u.type, 0);
		u.actionTime = 0;
		u.state = 0;
		u.setState(0);
	}

	public static boolean isContinuous(int type) {
		return type == 31 || type == 37;
	}

	public static boolean isTethered(int type) {
		return type == 25;
	}

	public static boolean isExplosive(int type) {
		return type >= 32 && type <= 35 || type == 38;
	}

	/** The ray and the hook keep their beam or chain in target. */
	public static boolean hasAttachedChild(int type) {
		return type == 1 || type == 4;
	}

	public static boolean canChangeLane(int type) {
		return type == 9 || type == 12;
	}

	public static boolean isStationary(int type) {
		return type < 8 || type == 20 || type >= 31;
	}

	/** Defenders an enemy can step around; the mine is walked onto. */
	public static boolean isObstacle(int type) {
		return type < 8 && type != 2;
	}

	/** Units that count as on the field once they reach it; shots are dropped once they leave. */
	public static boolean isEngageable(int type) {
		return type >= 8 && type <= 28;
	}

	public static boolean isHittable(int type) {
		return type < 16 && type != 2 && type != 6;
	}

	public static boolean isForwardMove(int moveState) {
		return moveState == MOVE_DOWN || moveState == MOVE_UP;
	}

	/** Whether a unit of shooterType may shoot at one of victimType. */
	public static boolean canShootAt(int shooterType, int victimType) {
		return shooterType < 8 ? victimType >= 8 && victimType < 16 : victimType < 8 && victimType != 2;
	}

	/** Defender shots and blasts hit enemies, enemy shots hit defenders. */
	public static boolean canHit(Unit source, Unit victim) {
		return (source.mode == 3 || source.mode == 6) == (victim.mode == 2);
	}

	/** Extra damage in percent: arrows against runners, cannon balls against tanks. */
	public static int getDamageBonus(int attackerType, int victimType) {
		return attackerType == 21 && victimType == 9 || attackerType == 22 && victimType == 14 ? 50 : 0;
	}

	/** The air strike takes a share of the victim's health. */
	public static boolean isPercentDamage(int attackerType) {
		return attackerType == 38;
	}

	/** Blasts burn their victims (state 8). */
	public static boolean usesAltDeath(int attackerType) {
		return attackerType == 32 || attackerType == 33;
	}

	/** The effect an air strike drops: a blast across a row. */
	public static int getMarkerStyle() {
		return 38;
	}

	/** Gold for stopping an enemy. */
	public static int getReward(int type) {
		return REWARDS[type - 8];
	}

	public static int getCost(int type, int level) {
		return costs[type] * (level + 1);
	}

	/** Half the price. */
	public static int getSellValue(Unit u) {
		return costs[u.type] / 2;
	}

	public static String getSellText(Unit u) {
		return "+" + getSellValue(u);
	}

	public static boolean isEnemy(Unit u) {
		return u.mode == 0 || u.mode == 1;
	}

	/** Whether slot id is unlocked on the current difficulty page. */
	public static boolean isUnlocked(int id) {
		boolean[] unlocked = null;
		if (MenuScreen2.getPageIndex() == 0) {
			unlocked = MenuScreen2.unlockedMode0;
		} else if (MenuScreen2.getPageIndex() == 1) {
			unlocked = MenuScreen2.unlockedMode1;
		} else if (MenuScreen2.getPageIndex() == 2) {
			unlocked = MenuScreen2.unlockedMode2;
		}
		return unlocked[id];
	}
}
