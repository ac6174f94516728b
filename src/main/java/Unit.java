/*
 * Runs a fixed pool of 150 reusable game units and every per-type table that sizes, animates and
 * draws them. obtain pops a unit off a doubly linked free list, fills it from UnitInfo stats and
 * hands it to World, and recycle pushes it back. initSprite fills the shared [slot][type] geometry
 * tables step by step, with sizes in 15-bit fixed point, and every hit test and draw reads them.
 * Each frame, update runs timers, animation, movement, blocking and attack scans, and setState
 * drives the state machine; state 9 removes the unit. initSprite(0) must run before other load
 * steps, and initPool must run after them and before any obtain.
 */
import javax.microedition.lcdui.Graphics;

public class Unit {
	public static boolean enabled = false;

	/**
	 * All 150 units, created once by initPool and reused through the free list rather than
	 * reallocated.
	 */
	public static Unit[] pool;
	/**
	 * Head of the free list; null once all 150 units are live, and then obtain returns null.
	 */
	public static Unit freeHead;

	/**
	 * Per-slot, per-type box geometry in pixels shifted left by 15. Slot 0 is the body box, slot 1
	 * the hit area, and slots from 2 on are weapon barrels in the order their frames were met.
	 */
	public static int[][] offsetX;
	public static int[][] offsetY;
	public static int[][] width;
	public static int[][] height;

	/**
	 * Health-bar rectangle for each type, in plain pixels relative to the draw origin, read from
	 * frames with key 5.
	 */
	public static int[] barX;
	public static int[] barY;
	public static int[] barWidth;
	public static int[] barHeight;

	/**
	 * Indexed by type minus 8, so it has entries only for types 8 to 15; update adds it to posY to
	 * test whether a unit has reached the goal line.
	 */
	private static int[] attackRange;

	public static boolean listDirty;

	/**
	 * Number of entries of UnitInfo.damageLevels that getDamageLevel walks; draw uses the last one
	 * as the threshold for the damaged frame of type 0.
	 */
	private static int levelCount = 2;

	public static TextStyle[] sprites;

	/**
	 * Shared countdown indicator drawn above any active unit whose cooldown is not negative;
	 * setLabelValue also sets its time.
	 */
	private static TextStyle timerSprite;

	/**
	 * Tick handed to the sprite before drawing; copied from TextStyle.currentTick each update, and
	 * advance rescales it by current speed while walking.
	 */
	private int animFrame;
	/**
	 * Milliseconds spent in the current animation; most state changes reset it, and ends of states
	 * are found by comparing it with the sprite duration.
	 */
	public int actionTime;
	/**
	 * Animation row taken from animTable for the current state; -1 means the unit has nothing to
	 * show, and draw returns early.
	 */
	private int animation;
	/**
	 * Maps [state][type] to an animation row of that type's sprite; -1 marks states with no
	 * animation.
	 */
	public static byte[][] animTable;

	/**
	 * For each of types 8 to 15, the count of rankUnlockLevels entries already reached, worked out
	 * by initPool; init uses it as the starting rank.
	 */
	private static int[] lowerIndices;
	public static int[] upperIndices;

	private static int defaultCapacity = 100;
	private static int defaultPoolStep = 5;

	/**
	 * Pixel position where draw last placed the unit on screen.
	 */
	public int screenX;
	public int screenY;

	public int verticalOffset;

	public static int idCounter = 1;

	private static int[] spareCounts = new int[3];

	public static boolean[] spareFlags = new boolean[3];

	/**
	 * Free-list links; a popped unit gets nextInPool cleared, and prevInPool stays null because
	 * only the head is ever popped.
	 */
	public Unit prevInPool;
	public Unit nextInPool;

	/**
	 * Makes recycle ignore a unit already in the free list, so the list never holds the same unit
	 * twice.
	 */
	private boolean inPool;

	/**
	 * Links in World's per-layer column and row lists; scans below stop at the first unit past a Y
	 * limit, which only finds every hit if the lists are in ascending Y order.
	 */
	public Unit nextInColumn;
	public Unit nextInRow;

	public Unit spareLinkA;
	public Unit spareLinkB;

	/**
	 * Draw-order key rebuilt at the end of each update from bottom edge, altitude and X; -1 after
	 * init.
	 */
	public int depthKey;

	/**
	 * Role chosen by the spawner. 0 and 1 are walking units (1 checks every lane), 2 is a placed
	 * unit tied to a cell, 3 and 4 are shots from non-placed and placed shooters, 5 is a blast,
	 * and 6 is a shot from type 12 or 15.
	 */
	public int mode;

	public int type;

	public int unitIndex;

	public int posX;
	public int posY;
	public int prevPosY;

	/**
	 * Height above ground in fixed point; draw subtracts it from posY, and advance moves it by
	 * verticalSpeed and gravity.
	 */
	public int altitude;

	public int gravity;
	public int verticalSpeed;

	/**
	 * 0 means no lane change, 1 and 2 a move left or right toward targetX, and 3 and 4 a vertical
	 * move toward targetX read as a Y value.
	 */
	public int moveDirection;

	/**
	 * Direction code passed to Direction.dx and Direction.dy; defaultMoveState is the heading
	 * restored once a sidestep ends.
	 */
	public int moveState;
	public int defaultMoveState;

	public boolean isMoving;
	/**
	 * Set the first time an engageable unit is on the field; after that, leaving the field removes
	 * units of modes other than 0 and 1.
	 */
	public boolean engaged;
	public boolean inUse;
	/**
	 * By use: flags[0] joins body collisions, flags[1] makes the unit hittable or lets a shot
	 * strike, and flags[2 + i] marks weapon slot i as ready to fire.
	 */
	public boolean[] flags;

	private int[] candidateSlots;

	/**
	 * draw skips the unit when false; continuous types start hidden and are shown when they fire
	 * or hit.
	 */
	private boolean visible;

	/**
	 * State machine index. States below 7 and state 14 count as active, 7 and 8 are death
	 * animations, and 9 removes the unit.
	 */
	public int state;

	/**
	 * Linked unit: for a shot, the unit that fired it; for a shooter with a continuous weapon or
	 * of type 4, the child it spawned.
	 */
	public Unit target;
	
	/**
	 * Indices seen here: 0 max health, 2 move speed, 3 reload time of weapon 0, 4 damage, 5
	 * projectile type, 6 weapon reach, and 7 and 8 the width and height of the hit area.
	 */
	public int[] stats;
	/**
	 * Live counters: 0 current health, 1 action timer (negative when idle), 2 current move speed,
	 * and 3 and up weapon reload countdowns.
	 */
	public int[] timers;
	public int healthPercent;

	public int rank;

	/**
	 * For abilityType 3 units, canTarget sets it during a frame's scans and update clears it at
	 * the end of the frame, so it records being aimed at this frame.
	 */
	public boolean hurt;

	/**
	 * Set when a blocked unit starts moving again; draw picks the animation row of types 11 and 15
	 * by it.
	 */
	private boolean attackedFlag;

	/**
	 * Destination on the movement axis for a lane change; tethered units and fire mode 3 use it as
	 * a reference Y.
	 */
	public int targetX;
	/**
	 * abilityType[0] picks behaviour: 2 fights whatever blocks it, 3 winds up and falls back to
	 * idle with no target in reach, and 4 fires on its own when a reload ends.
	 */
	public byte[] abilityType;

	private boolean retargeting;

	/**
	 * Shots left in the current burst of each weapon; it refills when a burst ends or when the
	 * unit leaves the attack state.
	 */
	public int[] shotsLeft;

	public boolean flagged;

	/**
	 * Countdown shown by timerSprite as 1500 minus its value; it runs only while the unit is
	 * active and is not negative.
	 */
	public int cooldown;
	/**
	 * Starts at 750 ms and keeps counting below zero; a type-15 unit can only knock this unit down
	 * once it is negative.
	 */
	private int fireDelay;
	public boolean tracking;
	/**
	 * Once tracking is set, it is cleared after 2500 ms, and the timer then rearms.
	 */
	public int timeoutTimer;

	public int prevRow;
	public int cellX;
	public int cellY;
	/**
	 * Set by updateCell when the grid row changes; this class never clears it.
	 */
	public boolean cellChanged;

	/**
	 * Reads a type's frame rectangles into the geometry tables. The frame key picks the target
	 * row. Key 4 is skipped, key 5 gives the health bar and key 10 the goal reach. Keys 2, 6 and 7
	 * are weapon frames of kinds 0, 1 and 2, stored in rows 2, 3 and so on in the order met. Any
	 * other key is stored in its own row. It also counts weapons per kind in UnitInfo.
	 */
	private static void loadFrameData(TextStyle sprite, int viewIndex) {
		FrameRect[] frames = sprite.getFrames();
		int frameCount = frames.length;
		int slotIdx = 0;
		int frameType = 0;
		for (int j = 0; j < frameCount; j++) {
			int frameKey = frames[j].getKey();
			if (frameKey != 4) {
				if (frameKey == 5) {
					barX[viewIndex] = frames[j].getX();
					barY[viewIndex] = frames[j].getY();
					barWidth[viewIndex] = frames[j].getWidth();
					barHeight[viewIndex] = frames[j].getHeight();
				} else if (frameKey == 10) {
					attackRange[viewIndex - 8] = frames[j].getY();
				} else {
					boolean isSpecial = false;
					// Because && binds tighter than ||, this reads as key 2, or a key from 6 to 7.
					if (frameKey == 2 || frameKey >= 6 && frameKey <= 7) {
						if (frameKey == 2) {
							frameType = 0;
						} else {
							frameType = frameKey - 6 + 1;
							frameKey = 2;
						}
						int slot = slotIdx;
						isSpecial = true;
						// Sends the n-th weapon frame to row 2 + n. With seven rows, at most five
						// weapon frames fit.
						frameKey += slotIdx;
						slotIdx++;
						UnitInfo.slotWeapon[viewIndex][slot] = (byte) frameType;
						UnitInfo.weaponSlotCount[viewIndex][frameType]++;
						// Only the first barrel of each weapon kind sets its first slot and
						// projectile type, so a kind with several barrels counts once in
						// weaponCount.
						if (UnitInfo.weaponFirstSlot[viewIndex][frameType] == -1) {
							UnitInfo.weaponFirstSlot[viewIndex][frameType] = (byte) slot;
							UnitInfo.weaponProjectile[viewIndex][frameType] = (byte) UnitInfo.getBaseStat(viewIndex, 5 + frameType * 5);
							UnitInfo.weaponCount[viewIndex]++;
						}
					}
					// Pixel values are shifted left by 15 into the fixed point used for positions.
					width[frameKey][viewIndex] = frames[j].getWidth() << 15;
					height[frameKey][viewIndex] = frames[j].getHeight() << 15;
					offsetY[frameKey][viewIndex] = frames[j].getY() << 15;
					boolean hasExtra = viewIndex >= 8 && viewIndex <= 15;
					if (hasExtra || viewIndex == 3) {
						offsetX[frameKey][viewIndex] = frames[j].getX() << 15;
					} else {
						// Subtraction binds tighter than >>, so the box is centred in a 48-pixel
						// column: a 20-pixel frame gives (1572864 - 655360) >> 1 = 458752, which
						// is 14 pixels.
						offsetX[frameKey][viewIndex] = 1572864 - width[frameKey][viewIndex] >> 1;
					}
					// For types 8 to 15, weapon rows keep their X extent but get zero height.
					if (isSpecial && hasExtra) {
						height[frameKey][viewIndex] = 0;
					}
				}
			}
		}
		UnitInfo.slotCount[viewIndex] = (byte) slotIdx;
		// Type 2 uses its body box for all seven rows, so any slot query returns the same
		// rectangle.
		if (viewIndex == 2) {
			for (int k = 1; k < 7; k++) {
				width[k][viewIndex] = width[0][viewIndex];
				height[k][viewIndex] = height[0][viewIndex];
				offsetX[k][viewIndex] = offsetX[0][viewIndex];
				offsetY[k][viewIndex] = offsetY[0][viewIndex];
			}
		}
	}

	/**
	 * Matches the second dimension of animTable and the geometry tables and the length of sprites.
	 */
	public static int getSpriteCount() {
		return 39;
	}

	/**
	 * Loads one step of sprite data per call. Step 0 allocates every table and must come first;
	 * each other listed step loads one type's images, fills its animTable column and reads its
	 * geometry. Step numbers are not type numbers, and steps not listed do nothing.
	 */
	public static void initSprite(int loadIndex) {
		if (loadIndex == 0) {
			animTable = new byte[18][39];
			for (int i = 0; i < 18; i++) {
				for (int j = 0; j < 39; j++) {
					animTable[i][j] = -1;
				}
			}
			barX = new int[20];
			barY = new int[20];
			barWidth = new int[20];
			barHeight = new int[20];
			offsetX = new int[7][39];
			offsetY = new int[7][39];
			width = new int[7][39];
			height = new int[7][39];
			attackRange = new int[8];
			UnitInfo.init();
			for (int i = 0; i < 20; i++) {
			}

			sprites = new TextStyle[39];
			timerSprite = new TextStyle(Resources.loadImage(65753, false), true);
			lowerIndices = new int[8];
			upperIndices = new int[8];
		} else if (loadIndex == 1) {
			int m = 8;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65653, 65654, 65655, 65651, 65652 }, false), true);
			// States 7 and 8, the two death states, share one animation in every type loaded here.
			animTable[0][m] = 0;
			animTable[3][m] = 1;
			animTable[4][m] = 2;
			animTable[7][m] = 3;
			animTable[8][m] = 3;
			animTable[6][m] = 4;
			sprites[m].setAnimation(0, -1, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 2) {
			int m = 9;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65659, 65660, 65661, 65630, 65658 }, false), true);
			animTable[0][m] = 0;
			animTable[3][m] = 1;
			animTable[4][m] = 2;
			animTable[7][m] = 3;
			animTable[8][m] = 3;
			animTable[6][m] = 4;
			sprites[m].setAnimation(0, -1, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 3) {
			int m = 10;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65619, 65621, 65622, 65620, 65629, 65618 }, false), true);
			animTable[0][m] = 0;
			animTable[3][m] = 1;
			animTable[4][m] = 2;
			animTable[5][m] = 3;
			animTable[7][m] = 4;
			animTable[8][m] = 4;
			animTable[6][m] = 5;
			sprites[m].setAnimation(0, 0, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 4) {
			int m = 11;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65670, 65673, 65671, 65674, 65672, 65669 }, false), true);
			animTable[0][m] = 0;
			animTable[3][m] = 4;
			animTable[4][m] = 1;
			animTable[7][m] = 5;
			animTable[8][m] = 5;
			animTable[6][m] = 1;
			sprites[m].setAnimation(2, 0, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 5) {
			int m = 12;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65625, 65631, 65632, 65628, 65624, 65626, 65627 }, false), true);
			animTable[0][m] = 0;
			animTable[3][m] = 1;
			animTable[4][m] = 2;
			animTable[7][m] = 3;
			animTable[8][m] = 3;
			animTable[6][m] = 4;
			animTable[1][m] = 5;
			animTable[2][m] = 6;
			sprites[m].setAnimation(0, -1, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 6) {
			int m = 13;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65645, 65647, 65648, 65649, 65651, 65640, 65641, 65644, 65643, 65642, 65646 }, false), true);
			animTable[0][m] = 0;
			animTable[5][m] = 1;
			animTable[3][m] = 2;
			animTable[4][m] = 3;
			animTable[7][m] = 4;
			animTable[8][m] = 4;
			animTable[6][m] = 5;
			animTable[10][m] = 6;
			animTable[11][m] = 7;
			animTable[12][m] = 8;
			animTable[13][m] = 9;
			sprites[m].setAnimation(0, -1, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 7) {
			int m = 14;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65633, 65637, 65636 }, false), true);
			animTable[0][m] = 0;
			animTable[4][m] = 0;
			animTable[3][m] = 1;
			animTable[7][m] = 2;
			animTable[8][m] = 2;
			sprites[m].setAnimation(0, 0, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 8) {
			int m = 15;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65769, 65769, 65760, 65764 }, false), true);
			animTable[0][m] = 0;
			animTable[3][m] = 2;
			animTable[4][m] = 1;
			animTable[7][m] = 3;
			animTable[8][m] = 3;
			animTable[6][m] = 0;
			sprites[m].setAnimation(0, 0, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 12) {
			// Type 0 reads its frames directly instead of through loadFrameData, skipping keys 4
			// and 5 and always centring horizontally.
			int m = 0;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65744, 65743 }, false), false);
			sprites[m].setAnimation(1, 0, false);
			animTable[0][m] = 1;
			animTable[7][m] = 0;
			animTable[8][m] = 0;
			FrameRect[] frames = sprites[m].getFrames();
			int frameCount = frames.length;
			for (int j = 0; j < frameCount; j++) {
				int key = frames[j].getKey();
				if (key != 4 && key != 5) {
					width[key][m] = frames[j].getWidth() << 15;
					height[key][m] = frames[j].getHeight() << 15;
					offsetX[key][m] = 1572864 - width[key][m] >> 1;
					offsetY[key][m] = frames[j].getY() << 15;
				}
			}
			// Row 2 gets the body width and a fixed height; since both widths are equal, the
			// centring term added to offsetX is zero.
			width[2][m] = width[0][m];
			height[2][m] = 353894;
			offsetX[2][m] = offsetX[0][m] + (width[0][m] - width[2][m] >> 1);
			offsetY[2][m] = offsetY[0][m];
		} else if (loadIndex == 13) {
			int m = 5;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65713, 65715, 65714 }, false), false);
			animTable[0][m] = 0;
			animTable[3][m] = 1;
			animTable[7][m] = 2;
			animTable[8][m] = 2;
			sprites[m].setAnimation(1, 0, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 14) {
			int m = 1;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65722, 65729, 65728 }, false), false);
			animTable[0][m] = 0;
			animTable[3][m] = 1;
			animTable[7][m] = 2;
			animTable[8][m] = 2;
			sprites[m].setAnimation(1, 0, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 15) {
			int m = 2;
			// Every state of type 2 maps to row 5 except death; setState then replaces the death
			// animation with the unit's rank.
			for (int i = 0; i < 18; i++) {
				animTable[i][m] = 5;
			}
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65733, 65731, 65762, 65735, 65737, 65732 }, false), false);
			sprites[m].setAnimation(5, 0, false);
			animTable[7][m] = 0;
			sprites[m].setAnimation(5, 0, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 16) {
			int m = 3;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65763, 65766, 65770 }, false), false);
			animTable[0][m] = 0;
			animTable[3][m] = 1;
			animTable[7][m] = 2;
			animTable[8][m] = 2;
			sprites[m].setAnimation(1, 0, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 19) {
			int m = 4;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65738, 65742, 65741 }, false), false);
			animTable[0][m] = 0;
			animTable[3][m] = 1;
			animTable[7][m] = 2;
			animTable[8][m] = 2;
			sprites[m].setAnimation(0, 0, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 21) {
			int m = 7;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65710, 65712, 65711 }, false), false);
			animTable[0][m] = 0;
			animTable[3][m] = 1;
			animTable[7][m] = 2;
			animTable[8][m] = 2;
			sprites[m].setAnimation(0, 0, false);
			loadFrameData(sprites[m], m);
		} else if (loadIndex == 22) {
			// Single-frame types copy frame 0 into all seven rows; only state 7 uses row 0, every
			// other state row 1.
			int m = 22;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65716, 65717 }, false), false);
			sprites[m].setAnimation(1, 0, false);
			FrameRect frame = sprites[m].getFrame(0);
			if (frame != null) {
				for (int j = 0; j < 7; j++) {
					width[j][m] = frame.getWidth() << 15;
					height[j][m] = frame.getHeight() << 15;
					offsetX[j][m] = 1572864 - width[j][m] >> 1;
					offsetY[j][m] = frame.getY() << 15;
				}
			}
			for (int i = 0; i < 18; i++) {
				animTable[i][m] = i == 7 ? (byte) 0 : (byte) 1;
			}
		} else if (loadIndex == 23) {
			int m = 21;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65758, 65768 }, false), false);
			sprites[m].setAnimation(1, 0, false);
			for (int i = 0; i < 18; i++) {
				animTable[i][m] = i == 7 ? (byte) 0 : (byte) 1;
			}
			FrameRect frame = sprites[m].getFrame(0);
			if (frame != null) {
				for (int j = 0; j < 7; j++) {
					width[j][m] = frame.getWidth() << 15;
					height[j][m] = frame.getHeight() << 15;
					offsetX[j][m] = 0;
					offsetY[j][m] = frame.getY() << 15;
				}
			}
		} else if (loadIndex == 25) {
			// Slot 0 is offset by minus half the slot-2 width of type 4, so step 19, which loads
			// type 4, must run before this step.
			int m = 25;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65739, 65740 }, false), false);
			sprites[m].setAnimation(1, 0, false);
			FrameRect frame = sprites[m].getFrame(0);
			for (int j = 0; j < 7; j++) {
				if (j == 0) {
					width[j][m] = frame.getWidth() << 15;
					height[j][m] = 0;
					offsetX[j][m] = -(width[2][4] >> 1);
				} else {
					width[j][m] = width[0][m];
					height[j][m] = 0;
					offsetX[j][m] = 0;
				}
				offsetY[j][m] = 0;
			}
			for (int i = 0; i < 18; i++) {
				animTable[i][m] = 0;
			}
		} else if (loadIndex == 26) {
			// Types 23, 24, 26, 27 and 28 take their box from frame 2 and keep its own X offset
			// instead of centring it.
			int m = 23;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65667, 65617 }, false), false);
			sprites[m].setAnimation(1, 0, false);
			for (int i = 0; i < 18; i++) {
				animTable[i][m] = i == 7 ? (byte) 0 : (byte) 1;
			}
			FrameRect frame = sprites[m].getFrame(2);
			if (frame != null) {
				for (int j = 0; j < 7; j++) {
					width[j][m] = frame.getWidth() << 15;
					height[j][m] = frame.getHeight() << 15;
					offsetX[j][m] = frame.getX() << 15;
					offsetY[j][m] = frame.getY() << 15;
				}
			}
		} else if (loadIndex == 28) {
			int m = 24;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65667, 65668 }, false), false);
			sprites[m].setAnimation(1, 0, false);
			for (int i = 0; i < 18; i++) {
				animTable[i][m] = i == 7 ? (byte) 0 : (byte) 1;
			}
			FrameRect frame = sprites[m].getFrame(2);
			if (frame != null) {
				for (int j = 0; j < 7; j++) {
					width[j][m] = frame.getWidth() << 15;
					height[j][m] = frame.getHeight() << 15;
					offsetX[j][m] = frame.getX() << 15;
					offsetY[j][m] = frame.getY() << 15;
				}
			}
		} else if (loadIndex == 30) {
			int m = 26;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65667, 65639 }, false), false);
			sprites[m].setAnimation(1, 0, false);
			for (int i = 0; i < 18; i++) {
				animTable[i][m] = i == 7 ? (byte) 0 : (byte) 1;
			}
			FrameRect frame = sprites[m].getFrame(2);
			if (frame != null) {
				for (int j = 0; j < 7; j++) {
					width[j][m] = frame.getWidth() << 15;
					height[j][m] = frame.getHeight() << 15;
					offsetX[j][m] = frame.getX() << 15;
					offsetY[j][m] = frame.getY() << 15;
				}
			}
		} else if (loadIndex == 31) {
			int m = 27;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { -1, -1 }, false), false);
			sprites[m].setAnimation(1, 0, false);
			for (int i = 0; i < 18; i++) {
				animTable[i][m] = i == 7 ? (byte) 0 : (byte) 1;
			}
			FrameRect frame = sprites[m].getFrame(2);
			if (frame != null) {
				for (int j = 0; j < 7; j++) {
					width[j][m] = frame.getWidth() << 15;
					height[j][m] = frame.getHeight() << 15;
					offsetX[j][m] = frame.getX() << 15;
					offsetY[j][m] = frame.getY() << 15;
				}
			}
		} else if (loadIndex == 33) {
			int m = 28;
			sprites[m] = new TextStyle(Resources.loadImages(new int[] { 65667, 65756 }, false), false);
			sprites[m].setAnimation(1, 0, false);
			for (int i = 0; i < 18; i++) {
				animTable[i][m] = i == 7 ? (byte) 0 : (byte) 1;
			}
			FrameRect frame = sprites[m].getFrame(2);
			if (frame != null) {
				for (int j = 0; j < 7; j++) {
					width[j][m] = frame.getWidth() << 15;
					height[j][m] = frame.getHeight() << 15;
					offsetX[j][m] = frame.getX() << 15;
					offsetY[j][m] = frame.getY() << 15;
				}
			}
		} else if (loadIndex == 34) {
			int m = 34;
			// Type 34 has only a death animation; step 36 sets its width.
			sprites[m] = new TextStyle(Resources.loadImage(65604, false), false);
			for (int i = 0; i < 18; i++) {
				animTable[i][m] = (byte) (i == 7 ? 0 : -1);
			}
		} else if (loadIndex == 36) {
			// Besides type 31, this step sets boxes for types 20, 32, 33, 34 and 38, which load no
			// sprite here. Type 38 spans Progress.columnCount columns, so Progress must be set up
			// first.
			int m = 31;
			sprites[m] = new TextStyle(Resources.loadImage(65723, false), false);
			FrameRect frame = sprites[m].getFrame(0);
			for (int j = 0; j < 7; j++) {
				width[j][m] = frame.getWidth() << 15;
				offsetX[j][m] = 1572864 - width[j][m] >> 1;
				if (j == 0) {
					height[j][m] = frame.getHeight() << 15;
				} else {
					height[j][m] = 0;
				}
				offsetY[j][m] = 0;
			}
			int m2 = 20;
			for (int j = 0; j < 7; j++) {
				width[j][m2] = 314572;
				height[j][m2] = width[j][m2];
				offsetX[j][m2] = 0;
				// Centres the square box on half a row height (589824 is half of 1179648).
				offsetY[j][m2] = 589824 - height[j][m2] / 2;
			}
			int m3 = 32;
			width[1][m3] = 1179648;
			height[1][m3] = 1179648;
			offsetX[1][m3] = 1179648 - width[1][m3] >> 1;
			offsetY[1][m3] = 0;
			int m4 = 33;
			width[1][m4] = 1179648;
			height[1][m4] = 3538944;
			offsetX[1][m4] = 0;
			offsetY[1][m4] = 0;
			int m5 = 34;
			width[1][m5] = 1572864;
			int m6 = 38;
			width[0][m6] = Progress.columnCount * 1572864;
			height[0][m6] = 1179648;
		}
	}

	/**
	 * Releases every sprite and drops the tables; it assumes initSprite(0) ran, since it calls
	 * timerSprite.release without a null check.
	 */
	public static void releaseAll() {
		animTable = null;
		timerSprite.release();
		timerSprite = null;
		for (int i = 0; i < 39; i++) {
			if (sprites[i] != null) {
				sprites[i].release();
			}
		}
		sprites = null;
		offsetX = null;
		offsetY = null;
		width = null;
		height = null;
		barX = null;
		barY = null;
		barWidth = null;
		barHeight = null;
		attackRange = null;
		UnitInfo.release();
		lowerIndices = null;
		upperIndices = null;
	}

	/**
	 * Creates the 150 units, works out the starting rank tables for the current Progress.level,
	 * then builds the free list; initSprite(0) must already have allocated lowerIndices and
	 * upperIndices.
	 */
	public static void initPool() {
		pool = new Unit[150];
		for (int i = 0; i < 150; i++) {
			pool[i] = new Unit(i);
		}
		for (int row = 0; row < 8; row++) {
			int count = UnitInfo.rankUnlockLevels[row].length;
			int idx;
			// Stops at the first unlock level not below the current level. If that entry equals
			// the level it is counted too: with levels {2, 5, 9} at level 5 the result is 2, and
			// at level 6 it is also 2.
			for (idx = 0; idx < count && UnitInfo.rankUnlockLevels[row][idx] < Progress.level; idx++) {
				;
			}
			if (idx < count && UnitInfo.rankUnlockLevels[row][idx] == Progress.level) {
				lowerIndices[row] = idx + 1;
			} else {
				lowerIndices[row] = idx;
			}
		}
		for (int row = 0; row < 8; row++) {
			int count = UnitInfo.secondaryUnlockLevels[row].length;
			int idx;
			for (idx = 0; idx < count && UnitInfo.secondaryUnlockLevels[row][idx] < Progress.level; idx++) {
				;
			}
			if (idx < count && UnitInfo.secondaryUnlockLevels[row][idx] == Progress.level) {
				upperIndices[row] = idx + 1;
			} else {
				upperIndices[row] = idx;
			}
		}
		linkPool();
	}

	/**
	 * Drops the pool without touching World, so callers must clear World's lists as well.
	 */
	public static void clearPool() {
		pool = null;
		freeHead = null;
	}

	/**
	 * Rebuilds the free list over all 150 units in index order and resets each one, whether live
	 * or not; it does not remove them from World.
	 */
	public static void linkPool() {
		for (int i = 0; i < 150; i++) {
			if (i == 0) {
				pool[i].prevInPool = null;
			} else {
				pool[i].prevInPool = pool[i - 1];
			}
			if (i == 149) {
				pool[i].nextInPool = null;
			} else {
				pool[i].nextInPool = pool[i + 1];
			}
			pool[i].reset();
		}
		freeHead = pool[0];
		listDirty = false;
	}

	/**
	 * Pops the free-list head, initialises it and adds it to World. Returns null when the pool is
	 * empty, so every caller must check.
	 */
	public static Unit obtain(int newType, int newMode, int spawnX, int spawnY) {
		Unit obj = null;
		if (freeHead != null) {
			obj = freeHead;
			freeHead = obj.nextInPool;
			if (freeHead != null) {
				freeHead.prevInPool = null;
			}
			obj.nextInPool = null;
			obj.inPool = false;
			obj.init(newType, newMode, spawnX, spawnY);
			World.add(obj);
		}
		return obj;
	}

	/**
	 * Resets the unit and pushes it onto the front of the free list. It does not remove the unit
	 * from World, which is why callers call World.remove first. A second call on the same unit
	 * does nothing.
	 */
	public static void recycle(Unit unit) {
		if (unit == null) {
			return;
		}
		if (!unit.inPool) {
			unit.reset();
			if (freeHead != null) {
				freeHead.prevInPool = unit;
			}
			unit.nextInPool = freeHead;
			freeHead = unit;
		}
	}

	// Returns {start, length} of the unit's box along x (flag 0) or y (otherwise).
	private static int[] getBounds(int flag, Unit unit, int slot) {
		// For slot 1 on X, the width comes from stats[7], centred in the frame box: a 40-pixel
		// frame with stats[7] of 20 pixels moves the start by 10 pixels.
		int[] obj = new int[2];
		if (flag == 0) {
			int start = unit.getWorldX(slot);
			int size = width[slot][unit.type];
			if (slot == 1) {
				size = unit.stats[7];
				start += width[1][unit.type] - size >> 1;
			}
			obj[0] = start;
			obj[1] = size;
		} else {
			int start = unit.getWorldY(slot);
			int size = height[slot][unit.type];
			// Weapon rows use that weapon's reach stat as height; for stationary units (speed 0)
			// the reach is bottom-aligned to the frame.
			if (slot >= 2 && slot <= 5) {
				int weaponOffset = UnitInfo.weaponOfSlot(unit.type, slot - 2) * 5;
				size = unit.stats[6 + weaponOffset];
				if (unit.stats[2] <= 0) {
					start += height[slot][unit.type] - size;
				}
			} else if (slot == 1) {
				size = unit.stats[8];
				if (!UnitInfo.isContinuous(unit.type) && unit.stats[2] <= 0) {
					start += height[1][unit.type] - size >> 1;
				}
			}
			obj[0] = start;
			obj[1] = size;
		}
		return obj;
	}

	public static boolean collides(int flag, Unit unit1, Unit unit2, int slot) {
		return collidesOffset(flag, unit1, slot, unit2, slot);
	}

	/**
	 * Compares one axis only, so a hit on X alone does not mean the boxes overlap.
	 */
	public static boolean collidesOffset(int flag, Unit unit1, int slot1, Unit unit2, int slot2) {
		int[] arr1 = getBounds(flag, unit1, slot1);
		int[] arr2 = getBounds(flag, unit2, slot2);
		return overlapsRange(arr1[0], arr1[1], arr2[0], arr2[1]);
	}

	/**
	 * Inclusive on both ends, so touching edges count: start 0 length 10 against start 10 length 5
	 * gives 15 >= 0 and 10 <= 10, so true.
	 */
	public static boolean overlapsRange(int start1, int length1, int start2, int length2) {
		return start2 + length2 >= start1 && start2 <= start1 + length1;
	}

	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return (y2 + h2 >= y1 && y2 <= y1 + h1) && (x2 + w2 >= x1 && x2 <= x1 + w1);
	}

	public static boolean collidesSameLevel(Unit unit1, Unit unit2, int slot) {
		return collidesWithLayers(unit1, slot, unit2, slot);
	}

	/**
	 * Builds both axes for each unit and tests full rectangle overlap, with each unit using its
	 * own slot.
	 */
	public static boolean collidesWithLayers(Unit unit1, int slot1, Unit unit2, int slot2) {
		int[] arr1 = getBounds(0, unit1, slot1);
		int[] arr2 = getBounds(1, unit1, slot1);
		int[] arr3 = getBounds(0, unit2, slot2);
		int[] arr4 = getBounds(1, unit2, slot2);
		return rectsOverlap(arr1[0], arr2[0], arr1[1], arr2[1], arr3[0], arr4[0], arr3[1], arr4[1]);
	}

	public static void setLabelValue(int num) {
		timerSprite.setTime(num);
	}

	/**
	 * Arrays are allocated once per unit and reused across recycling; init refills their contents.
	 */
	private Unit(int unitIndex) {
		this.unitIndex = unitIndex;
		flags = new boolean[7];
		stats = new int[9];
		timers = new int[4];
		abilityType = new byte[2];
		shotsLeft = new int[1];
		candidateSlots = new int[1];
		reset();
	}

	/**
	 * Clears only the fields that mark a unit as free; init overwrites the rest on the next
	 * obtain.
	 */
	private void reset() {
		rank = 0;
		inUse = false;
		inPool = true;
		tracking = false;
		timeoutTimer = 2500;
		verticalOffset = 0;
	}

	/**
	 * Takes stats from UnitInfo, places the unit and arms any continuous weapon. Since reset sets
	 * rank to 0, stats and timers start cleared here, and the hit area defaults to the slot-1
	 * frame size.
	 */
	private void init(int newType, int newMode, int spawnX, int spawnY) {
		inUse = true;
		fireDelay = 750;
		if (rank == 0) {
			for (int i = 0; i < 9; i++) {
				stats[i] = 0;
				if (i < 4) {
					timers[i] = 0;
				} else if (i == 7) {
					stats[i] = width[1][newType];
				} else if (i == 8) {
					stats[i] = height[1][newType];
				}
			}
		}
		type = newType;
		mode = newMode;
		if (newType <= 30) {
			// applyStats treats values as percentages only when rank is not 0. Rank-0 stats are
			// therefore applied first as a base, and the rank row then adds to them: a base damage
			// of 10 with +20 at rank 2 gives 12.
			if (newMode == 2) {
				applyStats(UnitInfo.getRankStats(newType, 0));
				rank = MenuScreen.getRank(type);
			} else if (type >= 8 && type <= 15) {
				rank = lowerIndices[type - 8];
				if (rank > 0) {
					applyStats(UnitInfo.getRankStats(newType, 0));
				}
			}
			applyStats(UnitInfo.getRankStats(newType, rank));
		}
		if (newMode == 4) {
			rank = MenuScreen.getRank(type);
		}
		// A negative action timer means idle; update only counts it down while it is 0 or more.
		timers[1] = -1;
		retargeting = false;
		moveDirection = 0;
		verticalSpeed = 0;
		gravity = 0;
		UnitInfo.placeUnit(this, spawnX, spawnY);
		target = null;
		// Units of modes 0 to 2 spawn one child per continuous weapon. The loop runs from the last
		// weapon down and removes each earlier child, so only the child of weapon 0 remains as
		// target.
		if (mode == 0 || mode == 1 || mode == 2) {
			for (int i = UnitInfo.getWeaponCount(type) - 1; i > -1; i--) {
				if (!UnitInfo.isContinuous(stats[5 + i * 5])) {
					continue;
				}
				if (target != null) {
					World.remove(target);
					recycle(target);
					target = null;
				}
				target = spawnUnit(UnitInfo.weaponFirstSlot[type][i]);
				setState(0);
				timers[3] = 1000;
			}

		} else {
			// Every other mode starts one pixel (1 << 15) above the ground.
			altitude = 32768;
		}
		visible = !UnitInfo.isContinuous(type);
		depthKey = -1;
		cooldown = -1;
	}

	/**
	 * Switches state and sets the animation, movement and flags for it. Asking for state 7 while
	 * already inactive is ignored, so a dying unit cannot restart its death. onStateExit runs
	 * first, while state still holds the old value.
	 */
	public void setState(int newState) {
		if (newState == 7 && !isActiveState()) {
			return;
		}
		int m = UnitInfo.getLauncherCount(type);
		onStateExit(m, newState);
		int prevState = state;
		state = newState;
		if (UnitInfo.canChangeLane(type)) {
			retargeting = state == 0 || state == 3;
		}
		// Leaving a lane change without retargeting snaps the heading back to default, so a
		// sidestep cannot continue in another state.
		if (!retargeting && moveState != defaultMoveState) {
			moveState = defaultMoveState;
			moveDirection = 0;
		}
		// Units of abilityType 2 have their weapon slots ready only while attacking, so they fire
		// only at whatever blocks them.
		if (abilityType[0] == 2) {
			for (int i = 0; i < m; i++) {
				flags[2 + i] = state == 3;
			}
		}
		switch (state) {
		case 0: {
			// Sideways lane changes use the animation rows 1 and 2
			int row = state;
			if (!UnitInfo.isStationary(type) && moveState != defaultMoveState) {
				if (moveDirection == 1) {
					row = 1;
				} else if (moveDirection == 2) {
					row = 2;
				}
			}
			animation = animTable[row][type];
			isMoving = stats[2] != 0;
			break;
		}

		case 3: {
			if (prevState != state) {
				actionTime = 0;
			}
			int row = state;
			if (animTable[row][type] != -1) {
				animation = animTable[row][type];
			}
			break;
		}

		case 4:
			actionTime = 0;
			animation = animTable[state][type];
			break;

		case 5:
			isMoving = false;
			animation = animTable[state][type];
			for (int i = 0; i < m; i++) {
				flags[2 + i] = false;
			}

			actionTime = 0;
			break;

		case 6:
			if (animTable[state][type] > -1) {
				isMoving = false;
				animation = animTable[state][type];
				actionTime = 0;
			}
			break;

		case 13:
			animation = animTable[state][type];
			actionTime = 0;
			break;

		case 10:
			actionTime = 0;
			animation = animTable[state][type];
			timers[2] = 0;
			// Starts a drop from the top of the screen, screenHeight/36 rows up. advance lowers
			// the altitude, and below one row it moves to state 11, then 12 and 13, and exiting 13
			// returns to normal with speed and flags restored.
			altitude = MenuScreen2.screenHeight / 36 * 1179648;
			gravity = -4718592;
			verticalSpeed = -9437184;
			isMoving = true;
			for (int i = 0; i < 7; i++) {
				flags[i] = false;
			}

			break;

		case 12:
			animation = animTable[state][type];
			actionTime = 0;
			gravity = -235929;
			verticalSpeed = 0;
			break;

		case 11:
			animation = animTable[state][type];
			actionTime = 0;
			verticalSpeed = 0;
			break;

		case 9:
			actionTime = 0;
			animation = animTable[state][type];
			if (mode == 0 || mode == 1) {
				Battlefield.onUnitEvent(2, this);
				Tracker.report(0, this);
			}
			if (mode == 3 || mode == 4) {
				World.remove(this);
				recycle(this);
			} else if (mode == 2) {
				// A placed unit clears its cell record only if the cell still names this unit, so
				// a unit placed there later is not erased.
				int cell = Battlefield.cellIndexAt(posX, posY);
				if (Progress.cellUnits[cell] == unitIndex) {
					Progress.setCellUnit(-1, cell);
				}
				World.remove(this);
				recycle(this);
				GameUtil.vibrate(200);
			} else {
				World.remove(this);
				recycle(this);
			}
			break;

		case 14:
			isMoving = false;
			actionTime = 0;
			animation = animTable[4][type];
			break;

		case 16:
			isMoving = false;
			actionTime = 0;
			animation = animTable[4][type];
			break;

		// States 8 and 7 run the same code; which one is used depends only on the attacker's death
		// type in applyDamage.
		case 8:
			animation = animTable[state][type];
			isMoving = false;
			for (int i = 0; i < 7; i++) {
				flags[i] = false;
			}

			actionTime = 0;
			if (type == 2) {
				animation = rank;
			} else if (type == 7) {
				Strike.active = false;
			} else if (UnitInfo.hasAttachedChild(type) && target != null) {
				World.remove(target);
				recycle(target);
			}
			if (mode == 0 || mode == 1) {
				Battlefield.onUnitEvent(1, this);
			}
			break;

		case 7:
			animation = animTable[state][type];
			isMoving = false;
			for (int i = 0; i < 7; i++) {
				flags[i] = false;
			}

			actionTime = 0;
			if (type == 2) {
				animation = rank;
			} else if (type == 7) {
				Strike.active = false;
			} else if (UnitInfo.hasAttachedChild(type) && target != null) {
				World.remove(target);
				recycle(target);
			}
			if (mode == 0 || mode == 1) {
				Battlefield.onUnitEvent(1, this);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Undoes what the old state set up before the new one applies. Leaving 5 readies the weapon
	 * slots; leaving 13 ends the drop, restores speed and makes the unit fully active; leaving 3
	 * refills bursts of fire-mode-1 weapons.
	 */
	private void onStateExit(int slotCount, int newState) {
		switch (state) {
		case 5:
			for (int i = 0; i < slotCount; i++) {
				flags[2 + i] = true;
			}

			break;

		case 13:
			gravity = 0;
			verticalSpeed = 0;
			timers[2] = stats[2];
			hurt = true;
			for (int i = 0; i < 7; i++) {
				flags[i] = true;
			}

			break;

		case 3:
			if (newState != 3 && type < 20) {
				for (int i = UnitInfo.getWeaponCount(type) - 1; i > -1; i--) {
					byte firstSlot = UnitInfo.weaponFirstSlot[type][i];
					if (firstSlot > -1 && UnitInfo.getFireMode(type, firstSlot) == 1) {
						shotsLeft[i] = UnitInfo.getBurstSize(type, i);
					}
				}

			}
			break;

		default:
			break;
		}
	}

	public boolean hasFlag(int index) {
		return flags[index];
	}

	/**
	 * data holds (index, value) pairs. If the stat is already nonzero and rank is nonzero, the
	 * value is a percentage increase: 10 with (4, 50) gives 15, and integer division truncates.
	 * Otherwise the value replaces the stat. Indices below 4 also reset the matching timer, so
	 * health and speed start full.
	 */
	public void applyStats(int[] data) {
		int len = data.length;
		for (int i = 0; i < len; i += 2) {
			int k = data[i];
			if (stats[k] != 0 && rank != 0) {
				stats[k] += stats[k] * data[i + 1] / 100;
			} else {
				stats[k] = data[i + 1];
			}
			if (k < 4) {
				timers[k] = stats[k];
			}
		}

	}

	/**
	 * Runs one frame of delta milliseconds: timers, animation, end-of-state changes, movement and
	 * blocking, field events, then the attack scan for the unit's mode, lane-change logic and the
	 * depth key. layerHint is the lane scanned unless mode 1 widens it to every lane.
	 */
	public void update(int delta, int layerHint) {
		if (fireDelay > 0) {
			fireDelay -= delta;
		}
		if (isActiveState() && cooldown >= 0) {
			cooldown -= delta;
		}
		int z_start = layerHint;
		int z_end = layerHint;
		if (mode == 1) {
			z_start = 0;
			z_end = World.laneCount - 1;
		}
		// Reload countdowns run only while slot 0 is ready. When one ends, abilityType 4 units
		// fire on their own (a mine explodes instead), and continuous types become hittable.
		if (flags[2]) {
			for (int idx = UnitInfo.getWeaponCount(type) - 1; idx > -1; idx--) {
				int k = 3 + idx;
				if (timers[k] > 0) {
					timers[k] -= delta;
					if (timers[k] <= 0) {
						if (abilityType[0] == 4) {
							if (isMine()) {
								explode();
							} else {
								spawnUnit(UnitInfo.weaponFirstSlot[type][idx]);
							}
						}
						if (UnitInfo.isContinuous(type)) {
							flags[1] = true;
						}
					}
				}
			}
		}
		animFrame = TextStyle.currentTick;
		boolean canAct = isActiveState();
		if (canAct) {
			canAct = timers[1] >= 0;
			// A tethered unit with an idle timer keeps acting while its partner is not attacking,
			// or once its own animation has ended.
			if (UnitInfo.isTethered(type) && !canAct) {
				canAct = target.state != 3 || sprites[type].getDuration() <= actionTime;
			}
		}
		if (canAct) {
			timers[1] -= delta;
			// For a tethered unit, the else path leads to state 7. It survives only when its
			// animation is still running, timers[3] has just reached stats[3] and timers[1] still
			// has time left.
			if (UnitInfo.isTethered(type)) {
				boolean isDead = true;
				if (sprites[type].getDuration() > actionTime) {
					timers[3] = timers[3] + 1;
					if (timers[3] == stats[3]) {
						isDead = timers[1] <= 0;
					}
				}
				if (isDead) {
					setState(7);
					if (target.isActiveState()) {
						target.setState(0);
					}
				}
			}
		}
		// Type 0 advances its animation only while dying; otherwise draw shows a fixed frame.
		if (animation > -1 && type != 0 || type == 0 && (state == 7 || state == 8)) {
			actionTime += delta;
			sprites[type].setAnimation(animation, -1, false);
			sprites[type].setTick(animFrame);
			sprites[type].setTime(actionTime);
		}
		if (inUse) {
			if (state == 4 && abilityType[0] == 3 && !hurt) {
				setState(0);
			}
			// Finished animations move the state on: 13 to 0, 11 to 12, 7, 8 and 17 to removal, 3
			// back to 0 or 4, and 6 to 0 once its timer ends. At the end of a wind-up (state 5)
			// the unit fires with slot 0.
			if (state == 11 || state == 13) {
				if (sprites[type].getDuration() <= actionTime) {
					if (state == 13) {
						setState(0);
					} else {
						setState(12);
					}
				}
			} else if (state == 7 || state == 8 || state == 17) {
				if (animation == -1 || sprites[type].getDuration() <= actionTime) {
					setState(9);
				}
			} else if (state == 3 && sprites[type].getDuration() <= actionTime && type != 4 && type != 16) {
				if (!UnitInfo.isContinuous(stats[5])) {
					setState(abilityType[0] != 3 ? 0 : 4);
				}
			} else if (state == 6 && timers[1] <= 0) {
				if (animation == -1 || sprites[type].getDuration() <= actionTime) {
					setState(0);
				}
			} else if (state == 5 && (animation == -1 || sprites[type].getDuration() <= actionTime)) {
				spawnUnit(0);
			}
			boolean skipContact = false;
			attackedFlag = false;
			if (isActiveState() || isMoving) {
				int prevY = posY;
				int prevX = posX;
				if (isMoving) {
					advance(delta);
				}
				if (!isActiveState()) {
					skipContact = true;
				} else {
					// Fire mode 3 becomes hittable only after moving more than its hit-area height
					// away from targetX.
					if (!flags[1] && UnitInfo.getFireMode(type, 0) == 3) {
						flags[1] = Math.abs(targetX - posY) > height[1][type];
					}
					if (flags[0]) {
						switch (mode) {
						case 0:
						case 1:
							// Row scan in layer 2: it stops at the first unit whose top is below
							// this unit's bottom, since nothing further down can touch it.
							int bottomY = getWorldY(0) + height[0][type];
							Unit blocker = null;
							for (int lane = z_start; lane <= z_end; lane++) {
								for (Unit other = World.rows[2][lane]; other != null && bottomY >= other.getWorldY(0); other = other.nextInRow) {
									if (!other.flags[0] || !collidesSameLevel(this, other, 0)) {
										continue;
									}
									if (blocker == null) {
										blocker = other;
									}
									if (other.isMine()) {
										other.explode();
									} else if (type != 15) {
										if (mode == 1) {
											int tempX = posX;
											if (collides(0, this, other, 0)) {
												posX = prevX;
											}
											if (collidesSameLevel(this, other, 0)) {
												posX = tempX;
												posY = (other.posY + offsetY[0][other.type]) - height[0][type] - offsetY[0][type];
												bottomY = getWorldY(0) + height[0][type];
											} else if (blocker == other) {
												blocker = null;
											}
										} else {
											posY = (other.posY + offsetY[0][other.type]) - height[0][type] - offsetY[0][type];
											bottomY = getWorldY(0) + height[0][type];
										}
									} else {
										// Type 15 knocks down each active unit it touches once
										// that unit's fireDelay is negative, and leaves a type-34
										// blast the size of one cell in its column and row.
										if (other.isActiveState() && other.fireDelay < 0) {
											other.setState(7);
											int column = other.posX / 1572864;
											int row = other.posY / 1179648;
											Unit slamUnit = obtain(34, 5, Battlefield.columnX(column), Battlefield.rowY(row) + 18);
											if (slamUnit != null) {
												slamUnit.stats[7] = 1572864;
												slamUnit.stats[8] = 1179648;
												slamUnit.stats[4] = 0;
											}
										}
										if (type == 15) {
											posX = prevX;
											setState(4);
										}
									}
								}
							}
							// Blocking drives attack: a free unit stops attacking, a newly blocked
							// one attacks and may sidestep toward the blocker's column, and a
							// blocker that dies moves the unit to state 4.
							if (abilityType[0] == 2) {
								if (blocker == null && state == 3) {
									setState(0);
								} else if (state == 0 && blocker != null) {
									setState(3);
									if (UnitInfo.canChangeLane(type) && moveDirection == 0) {
										targetX = Battlefield.columnX(blocker.posX / 1572864) << 15;
										if (posX > targetX) {
											moveState = UnitInfo.MOVE_LEFT;
											moveDirection = 1;
										} else {
											moveState = UnitInfo.MOVE_RIGHT;
											moveDirection = 2;
										}
									}
								} else if (state == 3 && blocker != null && !blocker.isActiveState()) {
									setState(4);
								} else if (type == 12 && (state == 4 || state == 3) && blocker != null) {
									// Type 12 takes its column from its right edge and sidesteps
									// toward a neighbour column while blocked, snapping once
									// within one pixel of the column's X.
									int column = (posX + width[0][type]) / 1572864;
									if (state == 3) {
										if (retargeting) {
											int columnX = Battlefield.columnX(column) << 15;
											if (Math.abs(columnX - posX) < 32768) {
												moveState = defaultMoveState;
												retargeting = false;
												moveDirection = 0;
												posX = targetX;
											} else {
												int destX = columnX;
												chooseDirection(columnX < posX, columnX > posX, null, null, destX, destX);
												retargeting = true;
											}
										}
									} else {
										chooseDirection(column > Progress.firstColumn, column < Progress.lastColumn, null, null, Battlefield.columnX(column - 1) << 15,
												Battlefield.columnX(column + 1) << 15);
										setState(3);
										retargeting = true;
									}
								}
							}
							Unit next;
							// Units later in this unit's own row list. A contact that stops all Y
							// progress puts the unit in state 4.
							for (Unit other = nextInRow; other != null; other = next) {
								next = other.nextInRow;
								if (!other.flags[0] || !collidesSameLevel(this, other, 0)) {
									continue;
								}
								if (type == 15) {
									posX = prevX;
								} else if (other.type == 15) {
									// A type-15 unit only blocks here when the boxes did not
									// overlap at the previous Y, so only a new contact pushes this
									// unit back.
									if (!rectsOverlap(getWorldX(0), prevY + offsetY[0][type], width[0][type], height[0][type], other.getWorldX(0), other.getWorldY(0),
											width[0][other.type], height[0][other.type])) {
										posY = prevY;
										setState(4);
									}
								} else {
									if (collides(0, this, other, 0)) {
										posX = prevX;
									}
									if (collidesSameLevel(this, other, 0)) {
										posY = (other.posY + offsetY[0][other.type]) - height[0][type] - offsetY[0][type];
									}
									if (state != 4 && state != 3 && posY == prevY) {
										setState(4);
									}
								}
							}

							if (mode == 0) {
								for (Unit other = World.rows[1][0]; other != null; other = other.nextInRow) {
									if (other.flags[0] && collidesSameLevel(this, other, 0)) {
										posY = prevY;
									}
								}

							} else {
								for (int lane = z_start; lane <= z_end; lane++) {
									for (Unit other = World.rows[0][lane]; other != null; other = other.nextInRow) {
										if (!other.flags[0] || !collidesSameLevel(this, other, 0)) {
											continue;
										}
										if (type == 15) {
											if (!rectsOverlap(prevX + offsetX[0][type], getWorldY(0), width[0][type], height[0][type], other.getWorldX(0), other.getWorldY(0),
													width[0][other.type], height[0][other.type])) {
												posX = prevX;
												setState(4);
											}
											continue;
										}
										int tempX = posX;
										if (collides(0, this, other, 0)) {
											posX = prevX;
										}
										if (collidesSameLevel(this, other, 0)) {
											posX = tempX;
											posY = (other.posY + offsetY[0][other.type]) - height[0][type] - offsetY[0][type];
											// A blocked lane-changing unit that is past frontY
											// tries the neighbouring columns, staying inside
											// Progress.firstColumn and lastColumn.
											if (UnitInfo.canChangeLane(type) && moveDirection == 0 && posY > Battlefield.frontY) {
												int column = posX / 1572864;
												chooseDirection(column > Progress.firstColumn, column < Progress.lastColumn, null, null, Battlefield.columnX(column - 1) << 15,
														Battlefield.columnX(column + 1) << 15);
												retargeting = true;
											}
										}
										boolean stuck = state != 4 && posY == prevY && posX == prevX;
										if (stuck && type == 12) {
											stuck = state != 3;
										}
										if (stuck) {
											setState(4);
										}
									}

								}

							}
							// A mobile unit that pushes forward but gains no Y is blocked (state
							// 4); once it moves again it goes back to state 0 and sets
							// attackedFlag.
							if (!UnitInfo.isStationary(type)) {
								if (posY == prevY && UnitInfo.isForwardMove(moveState)) {
									if (state == 0) {
										setState(4);
									}
									break;
								}
								if (state == 4) {
									attackedFlag = true;
									setState(0);
								}
							}
							break;

						default:
							break;
						}
					}
					boolean checkField = true;
					// This goal test indexes attackRange by type minus 8, so it holds only for
					// types 8 to 15.
					if ((mode == 0 || mode == 1) && posY + (attackRange[type - 8] << 15) >= Battlefield.goalY) {
						Battlefield.onUnitEvent(0, this);
						Tracker.report(1, this);
						skipContact = false;
						checkField = false;
					}
					if (checkField) {
						// While on the field: type 15 is removed once its right edge passes the
						// first column's left edge. Units of modes 0 and 1 raise event 5 while
						// their bottom is within one row of the front band (not type 13), and
						// event 3 at the bottom line.
						if (Battlefield.isOnField(posY, height[0][type])) {
							if (!engaged && UnitInfo.isEngageable(type)) {
								engaged = true;
							}
							if (type == 15) {
								if (getWorldX(0) + width[0][type] <= Battlefield.columnX(Progress.firstColumn) << 15) {
									Battlefield.onUnitEvent(1, this);
									Battlefield.onUnitEvent(2, this);
									World.remove(this);
									recycle(this);
								}
							} else if (mode == 0 || mode == 1) {
								int wy = getWorldY(0) + height[0][type];
								int frontTop = Battlefield.frontY - (Battlefield.frontRows << 15);
								if (type != 13 && wy <= frontTop + 1179648 && wy >= frontTop) {
									Battlefield.onUnitEvent(5, this);
								}
								if (wy >= Battlefield.bottomY) {
									Battlefield.onUnitEvent(3, this);
								}
							}
						} else if (engaged) {
							skipContact = true;
							if (mode == 0 || mode == 1) {
								skipContact = false;
							}
							if (skipContact) {
								World.remove(this);
								recycle(this);
							}
						}
					}
				}
			}
			// Falls back to idle when no unit it can hit is within weapon range.
			if (abilityType[0] == 3 && isActiveState()) {
				// Reach runs from the top of weapon slot 2 down by stats[6]; the row scan stops
				// once the next unit's top is below that reach.
				int reachY = getWorldY(2) + stats[6];
				boolean found = false;
				for (int col = z_start; !found && col <= z_end; col++) {
					for (Unit other = World.rows[2][col]; other != null && !found && reachY >= other.getWorldY(1); other = other.nextInRow) {
						if (other.canBeHit() && collidesWithLayers(this, 2, other, 1)) {
							found = true;
						}
					}
				}

				if (!found) {
					setState(0);
				}
			}
			// Attack scan by mode. For modes 0 to 2 the moving unit invites the units in range to
			// fire at it through pickAttackSlot; shots and blasts instead look for what they
			// strike.
			if (!skipContact) {
				int triggerY = getWorldY(1);
				switch (mode) {
				case 0:
				case 1:
					if (canBeHit()) {
						for (int lane = z_start; lane <= z_end; lane++) {
							// Asks each layer-2 unit whose slot-2 bottom is below this unit's
							// hit-area top whether it will shoot.
							for (Unit other = World.columns[2][lane]; other != null && other.getWorldY(2) + height[2][other.type] >= triggerY; other = other.nextInColumn) {
								pickAttackSlot(other);
							}
						}
					}
					break;

				case 5: {
					// A blast damages each overlapping active unit it can hit, first in layer 0
					// and then in layer 1. It keeps going while its own applyDamage reports it
					// intact, and explosive types then enter state 7, so they strike for one frame
					// only.
					boolean goScan = true;
					if (!isActiveState()) {
						break;
					}
					for (int col = 0; col < World.laneCount; col++) {
						Unit next;
						for (Unit other = World.rows[0][col]; goScan && other != null; other = next) {
							next = other.nextInRow;
							if (!other.isActiveState() || !UnitInfo.canHit(this, other) || !collidesWithLayers(this, 1, other, 0)) {
								continue;
							}
							other.applyDamage(this);
							goScan = !applyDamage(other);
						}

					}

					Unit next;
					for (Unit other = World.rows[1][0]; goScan && other != null; other = next) {
						next = other.nextInRow;
						if (!other.isActiveState() || !collidesSameLevel(this, other, 1)) {
							continue;
						}
						other.applyDamage(this);
						goScan = !applyDamage(other);
					}

					if (UnitInfo.isExplosive(type)) {
						setState(7);
						if (type != 35) {
							GameUtil.vibrate(200);
						}
					}
					break;
				}

				case 2:
					if (!canBeHit()) {
						break;
					}
					for (Unit other = World.columns[0][z_start]; other != null; other = other.nextInColumn) {
						pickAttackSlot(other);
					}

					for (Unit other = World.columns[1][0]; other != null; other = other.nextInColumn) {
						pickAttackSlot(other);
					}

					break;

				case 3: {
					// A mode-3 shot scans its own lane in layer 2 down to the bottom of its hit
					// area and stops as soon as tryEngage reports the shot spent.
					boolean continuous = updateContinuous();
					if (flags[1]) {
						int reachY = triggerY + stats[8];
						boolean scanning = true;
						for (Unit other = World.rows[2][z_start]; scanning && other != null && reachY >= other.getWorldY(1);) {
							Unit next = other.nextInRow;
							scanning = tryEngage(continuous, other);
							other = next;
						}

					}
					break;
				}

				case 4: {
					// A mode-4 shot scans layer 0 in its lane first, then layer 1, and stops once
					// it is spent.
					boolean continuous = updateContinuous();
					if (flags[1]) {
						boolean scanning = true;
						Unit other = World.columns[0][z_start];
						Unit next;
						for (; scanning && other != null; other = next) {
							next = other.nextInColumn;
							scanning = tryEngage(continuous, other);
						}

						Unit base = World.columns[1][0];
						Unit nextBase;
						for (; scanning && base != null; base = nextBase) {
							nextBase = base.nextInColumn;
							scanning = tryEngage(continuous, base);
						}

					}
					break;
				}

				case 6: {
					// A mode-6 shot scans every lane in layer 2.
					boolean scanning = true;
					if (isActiveState()) {
						boolean continuous = updateContinuous();
						for (int col = 0; col < World.laneCount; col++) {
							Unit other = World.rows[2][col];
							Unit next;
							for (; scanning && other != null; other = next) {
								next = other.nextInRow;
								scanning = tryEngage(continuous, other);
							}

						}

					}
					break;
				}

				default:
					break;
				}
			}
			if (abilityType[0] == 3) {
				hurt = false;
			}
			if (inUse) {
				if (retargeting) {
					boolean farFromTarget = true;
					if (type == 12 && state == 3) {
						farFromTarget = Math.abs(posX - targetX) > 32768;
					}
					// With no sidestep under way, the unit looks ahead in its column for an active
					// obstacle within one row below its bottom, using its own box stretched by two
					// rows.
					if (moveState == defaultMoveState || !farFromTarget) {
						// Look for an obstacle ahead and pick a free neighbouring lane
						if (state != 3 && !UnitInfo.isStationary(type)) {
							int column = posX / 1572864;
							int scanLimit = getWorldY(0) + height[0][type] + 1179648;
							Unit obstacle = null;
							int topY = getWorldY(0);
							for (Unit other = World.rows[2][column]; obstacle == null && other != null && scanLimit >= other.getWorldY(0); other = other.nextInRow) {
								if (other.isActiveState() && UnitInfo.isObstacle(other.type) && rectsOverlap(getWorldX(0), topY, width[0][type], height[0][type] + 2359296,
										other.getWorldX(0), other.getWorldY(0), width[0][other.type], height[0][other.type])) {
									obstacle = other;
								}
							}
							if (obstacle != null) {
								// A side is closed when its nearest obstacle has at least the
								// stats[4] value of the one ahead; chooseDirection then picks
								// among the open sides.
								boolean canLeft = column > Progress.firstColumn;
								boolean canRight = column < Progress.lastColumn;
								Unit leftObstacle = null;
								Unit rightObstacle = null;
								int obstacleY = obstacle.getWorldY(0);
								int leftX = 0;
								int rightX = 0;
								if (canLeft) {
									leftX = Battlefield.columnX(column - 1) << 15;
									for (Unit other = World.rows[2][column - 1]; leftObstacle == null && other != null && scanLimit >= other.getWorldY(0); other = other.nextInRow) {
										if (other.isActiveState() && UnitInfo.isObstacle(other.type)
												&& rectsOverlap(leftX, topY, width[0][type], obstacleY - topY + height[0][type], other.getWorldX(0), other.getWorldY(0),
														width[0][other.type], height[0][other.type])) {
											leftObstacle = other;
										}
									}

									if (leftObstacle != null && obstacle.stats[4] <= leftObstacle.stats[4]) {
										canLeft = false;
									}
								}
								if (canRight) {
									rightX = Battlefield.columnX(column + 1) << 15;
									for (Unit other = World.rows[2][column + 1]; rightObstacle == null && other != null && scanLimit >= other.getWorldY(0); other = other.nextInRow) {
										if (other.isActiveState() && UnitInfo.isObstacle(other.type)
												&& rectsOverlap(rightX, topY, width[0][type], obstacleY - topY + height[0][type], other.getWorldX(0), other.getWorldY(0),
														width[0][other.type], height[0][other.type])) {
											rightObstacle = other;
										}
									}

									if (rightObstacle != null && obstacle.stats[4] <= rightObstacle.stats[4]) {
										canRight = false;
									}
								}
								chooseDirection(canLeft, canRight, leftObstacle, rightObstacle, leftX, rightX);
								// Re-entering the same state refreshes the animation row for the
								// new heading.
								setState(state);
							}
						}
					} else if (posX <= targetX && moveDirection == 1 || posX >= targetX && moveDirection == 2 || posY <= targetX && moveDirection == 3
							|| posY >= targetX && moveDirection == 4) {
						if (moveDirection == 1 || moveDirection == 2) {
							posX = targetX;
						} else if (moveDirection == 3 || moveDirection == 4) {
							posY = targetX;
						}
						moveState = defaultMoveState;
						moveDirection = 0;
						if (flagged) {
							;
						}
						setState(state);
					}
				}
				int baseHeight = height[0][type];
				int bottom = getWorldY(0) + baseHeight;
				int row = bottom / 1179648;
				int rowFraction = (bottom >> 15) % 36;
				// Shift binds looser than +, so the value is (row + (altitude >> 15) *
				// altitudeWeight) << 15 plus the fraction. For a bottom at 100 px, altitude 0 and
				// 5 columns: row 2 and fraction 28 give 65536 + 25486 = 91022, and 91022 * 240 >>
				// 15 = 666, before X is added.
				depthKey = (int) ((long) ((row + (altitude >> 15) * Progress.altitudeWeight << 15) + (rowFraction << 15) / 36) * (Progress.columnCount * 48) >> 15);
				depthKey += posX >> 15;
				World.updateDepth(this);
			}
		}
		if (timeoutTimer > 0 && tracking) {
			timeoutTimer -= delta;
			if (timeoutTimer <= 0) {
				timeoutTimer = 2500;
				tracking = false;
			}
		}
	}

	/**
	 * With both sides open, it picks at random when neither has an obstacle, otherwise the free
	 * side, otherwise the side whose obstacle has the lower stats[4]; ties go right. With neither
	 * side open, nothing changes.
	 */
	private void chooseDirection(boolean left, boolean right, Unit leftUnit, Unit rightUnit, int leftX, int rightX) {
		if (left && right) {
			if (leftUnit == null && rightUnit == null) {
				left = Util.random(100) < 50;
			} else if (leftUnit == null) {
				left = true;
			} else if (rightUnit == null) {
				left = false;
			} else {
				left = leftUnit.stats[4] < rightUnit.stats[4];
			}
			right = !left;
		}
		if (left) {
			targetX = leftX;
			moveState = UnitInfo.MOVE_LEFT;
			moveDirection = 1;
		} else if (right) {
			targetX = rightX;
			moveState = UnitInfo.MOVE_RIGHT;
			moveDirection = 2;
		}
	}

	/**
	 * Returns false once this shot is spent, so callers stop scanning. Types 25 and 29 only hit
	 * units on one side of their shooter's hit area. A moving shot that overlaps on X but not
	 * fully also counts as a hit if its edge crossed the other's edge since the last step.
	 */
	private boolean tryEngage(boolean continuous, Unit other) {
		boolean keepScanning = true;
		boolean hit = false;
		if (other.canBeHit()) {
			keepScanning = true;
			if (UnitInfo.canHit(this, other)) {
				boolean allowed = true;
				if (type == 25 || type == 29) {
					int[] otherBounds = getBounds(1, other, 1);
					int[] targetBounds = getBounds(1, target, 1);
					if (type == 29 && targetBounds[0] > otherBounds[0] || type == 25 && targetBounds[0] < otherBounds[0]) {
						allowed = false;
					}
				}
				if (allowed) {
					if (collidesSameLevel(this, other, 1)) {
						if (continuous && !visible) {
							visible = true;
							actionTime = 0;
						}
						hit = true;
					} else if (isMoving && collides(0, this, other, 1)) {
						// Check whether the move since the last step passed through the other unit
						if (moveState == UnitInfo.MOVE_DOWN) {
							int prevBottom = getOffsetPos(prevPosY, 1) + height[1][type];
							int otherBottom = other.getWorldY(1) + height[1][other.type];
							// Example moving up: previous bottom 100, bottom now 90 and the other
							// top at 95 gives 90 <= 95 and 100 >= 95, so a hit.
							hit = getWorldY(1) >= otherBottom && prevBottom <= otherBottom;
						} else {
							int bottom = getWorldY(1) + height[1][type];
							int otherTop = other.getWorldY(1);
							int prevBottom = getOffsetPos(prevPosY, 1) + height[1][type];
							hit = bottom <= otherTop && prevBottom >= otherTop;
						}
						if (hit) {
							// Moves the shot back half of its last step.
							posY -= posY - prevPosY >> 1;
						}
					}
				}
				if (hit) {
					other.applyDamage(this);
					keepScanning = !applyDamage(other);
				}
			}
		}
		return keepScanning;
	}

	/**
	 * Returns whether this type is continuous. Once its animation ends, a visible continuous shot
	 * is hidden and its mobile shooter is sent back to state 0.
	 */
	private boolean updateContinuous() {
		boolean flag = UnitInfo.isContinuous(type);
		if (flag && visible && flags[1]) {
			if (animation > -1) {
				visible = sprites[type].getDuration() >= actionTime;
				if (!visible && target != null && target.isActiveState() && !UnitInfo.isStationary(target.type)) {
					target.setState(0);
				}
			} else {
				visible = false;
			}
		}
		return flag;
	}

	/**
	 * The unit target fires at this unit if it can. Its weapons with any barrel box over this
	 * unit's hit area are collected, one is picked at random, and every ready barrel of that
	 * weapon fires.
	 */
	private void pickAttackSlot(Unit target) {
		if (target.canTarget(type)) {
			int j = 0;
			for (int k = UnitInfo.getWeaponCount(target.type) - 1; k > -1; k--) {
				boolean flag = false;
				for (int l = UnitInfo.getBarrelCount(target.type, k) - 1; l >= 0 && !flag; l--) {
					flag = collidesWithLayers(this, 1, target, 2 + l + UnitInfo.weaponFirstSlot[target.type][k]);
				}

				if (flag) {
					candidateSlots[j] = k;
					j++;
				}
			}

			if (j > 0) {
				int k = Util.random(j);
				k = candidateSlots[k];
				for (int l = UnitInfo.getBarrelCount(target.type, k) - 1; l >= 0; l--) {
					if (target.canUseSlot(l + UnitInfo.weaponFirstSlot[target.type][k])) {
						target.spawnUnit(l + UnitInfo.weaponFirstSlot[target.type][k]);
					}
				}

			}
		}
	}

	/**
	 * Moves by timers[2] per second along moveState, with deltaTime in milliseconds. Vertical
	 * motion uses a fixed 50 ms step: gravity -4718592 changes verticalSpeed by -235929 per call.
	 * prevPosY is kept for tryEngage.
	 */
	public void advance(int deltaTime) {
		int moveSpeed = timers[2];
		if (stats[2] > 0 && state >= 0 && state <= 2) {
			animFrame = Util.scaleTick(moveSpeed, stats[2], TextStyle.currentTick);
		}
		posX += (moveSpeed * Direction.dx(moveState) / 1000) * deltaTime;
		prevPosY = posY;
		posY += (moveSpeed * Direction.dy(moveState) / 1000) * deltaTime;
		if (gravity != 0 || verticalSpeed != 0) {
			verticalSpeed += gravity * 50 / 1000;
			int k = verticalSpeed * 50 / 1000;
			altitude += k;
			int tileHeight = 1179648;
			// The drop state stops one row above ground and moves to landing; any other state
			// stops at altitude 0, and state 12 then moves to 13.
			if (state == 10 && altitude < tileHeight) {
				setState(11);
				altitude = tileHeight;
			} else if (altitude < 0) {
				altitude = 0;
				if (state == 12) {
					setState(13);
				}
			}
		}
	}

	public boolean isActiveState() {
		return state < 7 || state == 14;
	}

	public int getWorldX(int slot) {
		return posX + offsetX[slot][type];
	}

	public int getWorldY(int slot) {
		return getOffsetPos(posY, slot);
	}

	/**
	 * For stationary types outside UnitInfo's type range, slot 1 is bottom-aligned and shrunk to
	 * stats[8], matching getBounds.
	 */
	public int getOffsetPos(int pos, int slot) {
		int j = pos + offsetY[slot][type];
		if (slot == 1 && stats[2] <= 0 && (type < UnitInfo.typeRangeStart || type > UnitInfo.typeRangeEnd)) {
			j += height[slot][type] - stats[8];
		}
		return j;
	}

	/**
	 * Also sets hurt for abilityType 3 units as a side effect. Stunned units (state 6) cannot
	 * shoot, and a walking unit cannot shoot while its weapon top is inside the hidden rows.
	 */
	public boolean canTarget(int victimType) {
		if (abilityType[0] == 3) {
			hurt = true;
		}
		boolean flag = state != 6;
		if (flag && (mode == 0 || mode == 1)) {
			int k = getBounds(1, this, 2)[0];
			flag = k >= Battlefield.fieldTop + Progress.hiddenRows * 1179648;
		}
		return stats[4] > 0 && UnitInfo.canShootAt(type, victimType) && flag;
	}

	/**
	 * Burst weapons with a burst delay fire their barrels in turn: with 2 barrels and 3 shots
	 * left, only barrel 1 may fire. Every slot also needs its reload ended and its ready flag set.
	 */
	private boolean canUseSlot(int slotIndex) {
		int k = UnitInfo.weaponOfSlot(type, slotIndex);
		boolean flag = true;
		if (UnitInfo.getFireMode(type, slotIndex) == 1 && UnitInfo.getBurstDelay(type, k) > 0) {
			flag = shotsLeft[k] % UnitInfo.getBarrelCount(type, k) == slotIndex - UnitInfo.weaponFirstSlot[type][k];
		}
		return flag && (timers[3 + k] <= 0) && flags[2 + slotIndex];
	}

	private boolean canBeHit() {
		return UnitInfo.isHittable(type) && flags[1] && getWorldY(0) + height[0][type] >= Battlefield.fieldTop + Progress.hiddenRows * 1179648;
	}

	private boolean isMine() {
		return type == 2;
	}

	/**
	 * Spawns a blast of type stats[5] sized to this unit's hit area and centred on it: pixel
	 * shifts are >> 15, and >> 16 adds half the size difference. Ranks 2 and 3 add the blast that
	 * the comment below describes.
	 */
	private void explode() {
		int offset = height[1][type] - stats[8] >> 1;
		int spawnY = posY + offset + offsetY[1][type] >> 15;
		if (stats[8] != height[1][stats[5]]) {
			spawnY += stats[8] - height[1][stats[5]] >> 16;
		}
		offset = (width[1][type] - stats[7] >> 1) + offsetX[1][type];
		int spawnX = posX + offset >> 15;
		if (stats[7] != width[1][stats[5]]) {
			spawnX += stats[7] - width[1][stats[5]] >> 16;
		}
		Unit unit1 = obtain(stats[5], 5, spawnX, spawnY);
		if (unit1 != null) {
			unit1.stats[7] = stats[7];
			unit1.stats[8] = stats[8];
			unit1.stats[4] = stats[4];
		}
		// Ranks 2 and 3 add a second, rotated blast 36 pixels up; the mine then dies.
		if (type == 2 && rank >= 2 && rank < 4) {
			Unit unit2 = obtain(33, 5, spawnX, spawnY - 36);
			if (unit2 != null) {
				unit2.stats[7] = stats[8];
				unit2.stats[8] = stats[7];
				unit2.stats[4] = stats[4];
			}
		}
		setState(7);
		GameUtil.vibrate(200);
	}

	/**
	 * Fires weapon slot index and returns the new shot, or null. abilityType 3 units first wind up
	 * in state 5 (only at a full burst for fire mode 1), and update calls this again when that
	 * ends.
	 */
	private Unit spawnUnit(int index) {
		if (type == 7 && Strike.remaining == 9999) {
			return null;
		}
		int slot = UnitInfo.weaponOfSlot(type, index);
		boolean flag = abilityType[0] == 3 && state != 5;
		if (flag && UnitInfo.getFireMode(type, index) == 1) {
			flag = shotsLeft[slot] == UnitInfo.getBurstSize(type, slot);
		}
		if (flag) {
			setState(5);
			return null;
		}
		setState(3);
		// Each weapon's attack rows follow one after another, so the weapon number is added to the
		// base attack row.
		animation += slot;
		int projectileType = stats[5 + slot * 5];
		boolean continuous = UnitInfo.isContinuous(projectileType);
		if (continuous && target != null) {
			target.visible = true;
			return target;
		}
		int k = 3 + slot;
		// Burst timing: with a burst of 3, delay 200 and reload 2000, shots go 3 to 2 and 2 to 1
		// with 200 ms waits, and 1 to 0 refills to 3 with a 2000 ms wait.
		if (UnitInfo.getFireMode(type, index) == 1) {
			shotsLeft[slot]--;
			if (shotsLeft[slot] > 0) {
				timers[k] = UnitInfo.getBurstDelay(type, slot);
			} else {
				shotsLeft[slot] = UnitInfo.getBurstSize(type, slot);
				timers[k] = stats[k];
			}
		} else {
			timers[k] = stats[k];
		}
		if (type == 7) {
			int screenX = Camera.scrollX << 15;
			int screenY = Camera.scrollY << 15;
			Strike.launch(Battlefield.originX + (posX + (width[0][type] >> 1) - screenX >> 15), Battlefield.originY + (posY - screenY >> 15), UnitInfo.getMarkerStyle());
			Strike.setDamage(stats[4]);
			Strike.pending = true;
			return null;
		}
		int sub = 2 + index;
		// Puts the shot's body box on the barrel box; non-continuous shots other than types 24 and
		// 28 start one projectile height above it, and placed shooters fire from the barrel's
		// bottom.
		int spawnX = posX + offsetX[sub][type] - offsetX[0][projectileType];
		int spawnY = posY + offsetY[sub][type] - offsetY[0][projectileType];
		if (!continuous && projectileType != 24 && projectileType != 28) {
			spawnY -= height[0][stats[5]];
		}
		if (mode == 2) {
			spawnY += height[sub][type];
		}
		if (type == 0 || type == 31) {
			spawnY = posY;
		}
		int pos;
		if (type == 15 || type == 12) {
			pos = 6;
		} else {
			pos = mode != 2 ? 3 : 4;
		}
		Unit spawned = obtain(stats[5 + slot * 5], pos, spawnX >> 15, spawnY >> 15);
		if (spawned == null) {
			return null;
		}
		spawned.stats[4] = stats[4 + slot * 5];
		if (spawned.type == 20) {
			spawned.animation = -1;
			spawned.stats[8] = stats[6 + slot * 5];
		} else if (type == 1 || type == 4) {
			spawned.animation = 0;
			spawned.stats[8] = stats[6 + slot * 5];
			spawned.stats[7] = width[sub][type];
			if (projectileType == 37) {
				// Writes the type-wide table, so it changes the hit height of every type-37 unit.
				height[1][spawned.type] = spawned.stats[8];
			}
		}
		spawned.target = this;
		if (type == 4) {
			target = spawned;
		}
		return spawned;
	}

	/**
	 * Returns whether this unit was destroyed. Units of modes 0 to 2 take health damage. Shots of
	 * modes 3, 4 and 6 are used up on contact unless explosive, continuous or type 37; tethered
	 * ones stick to the attacker instead.
	 */
	public boolean applyDamage(Unit attacker) {
		boolean destroyed = false;
		switch (mode) {
		case 0:
		case 1:
		case 2:
			int j = 0;
			if (UnitInfo.isTethered(attacker.type)) {
				if (attacker.timers[1] <= 0) {
					timers[1] = 500;
					// Tethered attackers stun the unit for 500 ms and deal damage only after 300
					// ms of their own animation.
					j = attacker.actionTime >= 300 ? attacker.stats[4] + attacker.stats[4] * UnitInfo.getDamageBonus(attacker.type, type) / 100 : 0;
					setState(6);
				}
			} else if (UnitInfo.isPercentDamage(attacker.type)) {
				j = (attacker.stats[4] * stats[0]) / 100;
			} else {
				// Damage plus a per-pair percentage bonus: 20 with a 50% bonus deals 30, capped at
				// remaining health.
				j = attacker.stats[4] + attacker.stats[4] * UnitInfo.getDamageBonus(attacker.type, type) / 100;
			}
			if (j > timers[0]) {
				j = timers[0];
			}
			timers[0] -= j;
			if (timers[0] <= 0) {
				if (UnitInfo.usesAltDeath(attacker.type)) {
					setState(8);
				} else {
					setState(7);
				}
				destroyed = true;
			} else {
				if (attacker.target != null && attacker.target.type == 0) {
					setState(6);
				}
				healthPercent = (timers[0] * 100) / stats[0];
			}
			break;

		case 3:
		case 4:
		case 6:
			if (!UnitInfo.isExplosive(type)) {
				if (UnitInfo.isTethered(type)) {
					destroyed = true;
					posY = attacker.getWorldY(1) + (attacker.stats[8] >> 1);
					prevPosY = posY;
					isMoving = false;
					visible = true;
					if (actionTime >= 300) {
						if (timers[1] <= 0) {
							timers[1] = 500;
							timers[3] = 0;
							stats[3] = 0;
							flags[2] = false;
						}
						stats[3]++;
					}
				} else if (!UnitInfo.isContinuous(type) && type != 37) {
					setState(7);
					destroyed = true;
				}
			}
			break;

		default:
			break;
		}
		return destroyed;
	}

	/**
	 * Turns fixed-point world positions into screen pixels relative to Battlefield's origin and
	 * the vertical scroll, then draws by kind: tethered types as a stretched segment and head,
	 * type 0 as a fixed damaged or whole frame, type 31 stretched to its hit height, and others as
	 * animated sprites.
	 */
	public void draw(Graphics g2) {
		if (type == 38) {
			Battlefield.drawOverlay(g2, 0, false);
		}
		int wx = posX;
		int wy = posY - altitude;
		updateCell();
		if (!visible || animation <= -1) {
			return;
		}
		int x = 0;
		int y = Camera.scrollY << 15;
		int flip = 0;
		int drawX = Battlefield.originX;
		int drawY = Battlefield.originY;
		if (UnitInfo.isTethered(type)) {
			if (isActiveState()) {
				int rx = drawX + (wx + offsetX[0][type] - x >> 15);
				int ry = drawY + (targetX + offsetY[0][type] - y >> 15);
				int hm = targetX - posY >> 15;
				sprites[type].setAnimation(1 + flip, -1, false);
				sprites[type].setTime(actionTime);
				rx += (stats[7] >> 16) + 1;
				Util.drawStretched(g2, sprites[type], rx, ry, sprites[type].getFrameWidth(), hm, sprites[type].getFrameHeight(), true, false);
				if (!isMoving) {
					ry -= hm;
					sprites[type].setAnimation(0, -1, false);
					sprites[type].setTime(actionTime);
					sprites[type].draw(g2, rx, ry);
				}
				screenX = rx;
				screenY = ry;
			}
		} else if (type == 0) {
			drawX = drawX + (wx - x >> 15);
			drawY = drawY + (wy - y >> 15);
			if (state == 7 || state == 8) {
				sprites[type].setAnimation(animation, -1, false);
				sprites[type].setTime(actionTime);
				sprites[type].draw(g2, drawX, drawY);
			} else {
				sprites[type].setAnimation(animation, 0, false);
				sprites[type].setFrame(0);
				// The second frame shows once health is at or below the last damage threshold as a
				// percent of max health.
				if (timers[0] <= (stats[0] * UnitInfo.damageLevels[levelCount - 1]) / 100) {
					sprites[type].setFrame(1);
				}
				sprites[type].draw(g2, drawX, drawY);
			}
			screenX = drawX;
			screenY = drawY;
		} else {
			drawX = drawX + (wx - x >> 15);
			drawY = drawY + (wy - y >> 15);
			if (type == 21 || type == 22) {
				drawX += offsetX[1][type] >> 15;
			}
			if (type == 22 || type == 27) {
				drawX += width[1][type] >> 16;
			}
			if (type != 31) {
				if (type != 11 && type != 15 || state != 3) {
					// The drop states 10 to 13 also draw row 10, moved down by the altitude.
					if (state >= 10 && state <= 13) {
						sprites[type].setAnimation(10, -1, false);
						sprites[type].setTick(animFrame);
						sprites[type].setTime(actionTime);
						sprites[type].draw(g2, drawX, drawY + (altitude >> 15));
					}
				} else {
					int trans2 = flip;
					if (!attackedFlag) {
						trans2++;
					}
					sprites[type].setAnimation(trans2, -1, false);
					sprites[type].setTick(animFrame);
					sprites[type].setTime(actionTime);
					sprites[type].draw(g2, drawX, drawY);
				}
				if (type != 0) {
					sprites[type].setAnimation(animation, -1, false);
					sprites[type].setTick(animFrame);
					sprites[type].setTime(actionTime);
				}
				if (type == 21) {
					drawX += width[0][type] >> 16;
				}
				if (type != 6) {
					if (state == 9 && type == 16) {
						sprites[type].setFrame(11);
						sprites[type].draw(g2, drawX, drawY);
					} else {
						sprites[type].draw(g2, drawX, drawY);
					}
				} else {
					sprites[type].draw(g2, drawX, drawY - verticalOffset);
				}
				if (type == 11 && animation < 2) {
					sprites[type].setAnimation(animation + 2, -1, false);
					sprites[type].setTick(animFrame);
					sprites[type].setTime(actionTime);
					sprites[type].draw(g2, drawX, drawY);
				}
				screenX = drawX;
				screenY = drawY;
			} else {
				drawX += offsetX[0][type] >> 15;
				int v = stats[8] >> 15;
				sprites[type].setAnimation(animation, -1, false);
				sprites[type].setTime(actionTime);
				Util.drawStretched(g2, sprites[type], drawX, drawY, sprites[type].getFrameWidth(), v, height[0][type] >> 15, false, type == 37);
			}
		}
		// The countdown sits centred above the health bar and shows 1500 minus the remaining
		// cooldown.
		if (isActiveState() && cooldown >= 0) {
			timerSprite.setAnimation(0, -1, false);
			timerSprite.setTime(1500 - cooldown);
			timerSprite.draw(g2, drawX + barX[type] + (barWidth[type] >> 1), drawY + barY[type] - timerSprite.getHeight());
		}
	}

	/**
	 * Draws a white box with a red fill in proportion to health, inset by one pixel on each side:
	 * bar width 22 at half health fills 10 pixels. Bars too thin for the inset are filled edge to
	 * edge instead.
	 */
	public void drawHealthBar(Graphics g2) {
		if ((mode == 0 || mode == 1) && isActiveState()) {
			int wx = posX;
			int wy = posY - altitude;
			int x = Camera.scrollX << 15;
			int y = Camera.scrollY << 15;
			int dx = Battlefield.originX + (wx - x >> 15);
			int dy = Battlefield.originY + (wy - y >> 15);
			g2.setColor(0xffffff);
			g2.fillRect(dx + barX[type], dy + barY[type], barWidth[type], barHeight[type]);
			g2.setColor(0xff0000);
			int width2 = (timers[0] * (barWidth[type] - 2)) / stats[0];
			int height2 = barHeight[type] - 2;
			int sx = (dx + 1) + barX[type];
			int sy = (dy + 1) + barY[type];
			if (height2 <= 0) {
				height2 = barHeight[type];
				width2 = (timers[0] * barWidth[type]) / stats[0];
				sx = dx + barX[type];
				sy = dy + barY[type];
			}
			g2.fillRect(sx, sy, width2, height2);
			if (width2 <= 0) {
				g2.fillRect(sx, sy, width2 + 2, height2);
			}
		}
	}

	public void drawLevelBadge(Graphics g2) {
		if (isActiveState() && visible && animation > -1) {
			// Shows 1, 2 or 3 while timers[3] is below 3000 ms, next to the hit area's bottom
			// edge.
			int sec = timers[3] / 1000;
			int level = sec + 1;
			if (level > 0 && level < 4) {
				int wx = posX;
				int wy = posY - altitude;
				int x = Camera.scrollX << 15;
				int y = Camera.scrollY << 15;
				int dx = Battlefield.originX + (wx - x >> 15);
				int dy = Battlefield.originY + (wy - y >> 15);
				int ox = dx + (offsetX[1][type] >> 15);
				int oy = dy + (offsetY[1][type] + height[1][type] >> 15);
				Painter.drawNumber(g2, Painter.numberFont, level, 1, ox + 5, oy, false);
			}
		}
	}

	/**
	 * Counts how many thresholds health is at or below, minus one. With thresholds {50, 25}: 40%
	 * gives 0, 20% gives 1 and 80% gives -1. Inactive units return 0.
	 */
	public int getDamageLevel() {
		int i = 0;
		if (isActiveState()) {
			for (i = 0; i < levelCount && timers[0] <= (stats[0] * UnitInfo.damageLevels[i]) / 100; i++) {
				;
			}
			i--;
		}
		return i;
	}

	/**
	 * Units of modes 0 to 2 record themselves in World's cell grid when both cell indices are
	 * non-negative; any exception while writing is caught and the indices are printed.
	 */
	public void updateCell() {
		if (mode <= 2) {
			int nx = World.toCellX(posX);
			int ny = World.toCellY(posY);
			try {
				if (nx >= 0 && ny >= 0) {
					cellX = nx;
					cellY = ny;
					if (prevRow != cellY) {
						cellChanged = true;
						prevRow = cellY;
					}
					World.cells[ny][nx] = this;
				}
			} catch (Exception e) {
				System.out.println("Limit exceeds  " + nx + " " + ny);
			}
		}
	}
}
