/*
 * Runs the in-level stage screen: a timed intro that scrolls the camera over the map and back,
 * then a control phase. In the control phase a grid cursor moves by number keys, units are bought
 * from a HUD bar using gold and per-slot cooldowns, and placed units can be sold. All state is
 * static and shared, so init(0) must load the sprites before resetState and the first update, and
 * unload releases them again. handleKey only records key bits, and update consumes them each tick
 * while setState runs the exit work of the old state and the entry work of the new one. paint
 * draws column markers for enemies above the view, the cursor with its health bar and edge arrows,
 * the HUD bar and the floating sell messages.
 */
import javax.microedition.lcdui.Graphics;

public class Stage {
    /**
     * Milliseconds. While idleTime is below this value update blinks a two-pixel screen border.
     * resetState sets idleTime to this value, so a new stage starts without blinking.
     */
    public static final int IDLE_TIME = 3000;
    /**
     * The numeric order of the states matters: update treats any state below STATE_SHOW_PLAYER as
     * intro scrolling, and paint draws nothing stage-related until the state is above
     * STATE_SHOW_MAP.
     */
    public static final int STATE_SHOW_ENEMIES = 1;
    public static final int STATE_SHOW_MAP = 2;
    public static final int STATE_SHOW_PLAYER = 3;
    public static final int STATE_CONTROL = 4;
    public static final int STATE_SKIP_INTRO = 5;
    public static final int STATE_PLACE_MACHINE = 6;
    public static final int STATE_TUTORIAL = 7;
    /**
     * Lifetime of a floating message in milliseconds; a slot whose lifetime has reached this value
     * is inactive.
     */
    private static final int MESSAGE_LINE_TIME = 500;
    /**
     * Capacity of the parallel messageLine arrays.
     */
    private static final int MESSAGE_LINE_LIMIT = 20;

    /**
     * Bits of the direction and fire keys held right now. A press sets a bit and a release clears
     * it. update uses bit 0x10 (fire) to skip the intro.
     */
    private static int keyMask;
    /**
     * Last code from a type-3 key event, or the menu command copied by the 0-key shortcut; -1
     * means none. update skips the intro on 14, and handleSelection places on 0 and cancels on 5.
     */
    private static int pkey = -1;
    /**
     * Cursor cell as row * Progress.columnCount + column; handleInput splits it with % and / and rebuilds
     * it after a move.
     */
    private static int cursorCo;
    /**
     * Key bits latched since the last time they were consumed. handleInput and handleSelection
     * read this value and zero it, so each press acts only once.
     */
    private static int keys;
    /**
     * Set one cell left of the starting cursor cell. Tutorial lesson 0 step 4 highlights this cell
     * and lets the fire key enter placement only there.
     */
    public static int tutorialCell;
    public static int state;
    public static boolean active;
    public static boolean showOverlay;
    public static int introEndMode;
    public static int stageNumber;
    /** The level clock: on from the start of a level until its result shows. */
    public static boolean timerRunning;
    /**
     * Cursor animation index: 1 while the cursor is over an occupied cell that passes checkCell(2,
     * ...), and 0 otherwise.
     */
    private static int cursorAnimation;
    private static TextStyle cursorImgs;
    public static TextStyle[] mapMonsterImgs;
    private static TextStyle goldImg;
    public static TextStyle[] playerImgs;
    public static TextStyle itemSlotImgs;
    public static TextStyle counterImg;
    public static int panelHeight;
    public static int panelTop;
    /**
     * Width of the gold icon frame; drawBar uses it as a horizontal layout unit for the gold
     * readout and the slot positions.
     */
    private static int goldWidth;
    /**
     * Per-slot timers advanced by tickCooldowns up to the duration of the HUD_PLACE_FRAMES_INDEX
     * sprite, and reset to 0 when a slot's cooldown completes.
     */
    private static int[] stageFrames;
    public static boolean goldAnimating;
    public static boolean isActionFrame;
    /**
     * 1 while a sell confirmation dialog waits for an answer, -1 otherwise; handleInput sells only
     * when it is 1.
     */
    private static byte sellRequest;
    private static TextStyle placeImgs;
    /**
     * Unit type ids of this level's unlocked slots, in slot order; filled by loadUnits.
     */
    public static int[] units;
    /**
     * Milliseconds since each slot last placed a unit. A slot is ready once this value reaches
     * UnitInfo.cooldowns for its unit type.
     */
    private static int[] unitAllocTime;
    /**
     * Index into units of the slot selected in STATE_PLACE_MACHINE; reset to 0 whenever placement
     * mode is entered or left.
     */
    private static int unitTypeIndex;
    /**
     * Sprite frames for the placement preview, one animation per unit type as chosen through
     * toAnimIndex.
     */
    private static int[] placeFrames = new int[]{65743, 65722, 65732, 65763, 65738, 65713, -1, 65710};
    private static final int[] ITEM_FRAMES = new int[]{65697, 65692, 65694, 65696, 65695, 65690, -1, 65689, 65691, 65693};
    /**
     * The last two ITEM_FRAMES entries are not unit icons. With ten entries, index 8 is drawn in
     * empty HUD slots, and the duration of index 9 bounds tickCooldowns.
     */
    public static final int HUD_EMPTY_FRAMES_INDEX = ITEM_FRAMES.length - 2;
    public static final int HUD_PLACE_FRAMES_INDEX = ITEM_FRAMES.length - 1;
    public static TextStyle hudTileBackImgs;
    public static int labelYOffset;
    /**
     * Per-column time that a target marker has been shown, passed to the marker sprite when it is
     * drawn.
     */
    private static int[] predtime;
    public static int gold;
    public static int idleTime;
    public static int blinkTimer;
    /**
     * Toggles between 0 and 1 every 200 ms while idleTime is below IDLE_TIME; paint draws the
     * border only when it is 1.
     */
    private static byte borderBlink;
    /**
     * Milliseconds of intro scrolling so far, clamped to 3000 when the enemy-view sweep ends.
     */
    private static int preloadTicks;
    /**
     * Countdown in milliseconds before the intro scroll starts. Its untouched value of 2000,
     * together with preloadTicks at 0, marks the first intro tick.
     */
    private static int stageLoadDelay;
    /**
     * Units removed from World and returned to the Unit pool by clearEntities.
     */
    private static Unit[] entityList;
    public static boolean shortcutBlocked;
    public static boolean shortcutEnabled;
    public static boolean mapMenuEnterable;
    private static boolean showHealthBar;
    private static int healthBarW;
    private static int healthBarColor;
    /**
     * Set by setState for every state except STATE_TUTORIAL, so the next update rebuilds the
     * softkeys through resetHUD.
     */
    private static boolean redraw;
    // health bar colours, indexed by unit level + 1
    private static final int[] HEALTH_BAR_COLORS = new int[]{3329330, 16747520, 16711680};
    /**
     * Frames for the column target markers; drawTileTargets selects the animation by enemyType.
     */
    private static int[] hudTileBackFrames = new int[]{65650, 65650, 65616, 65666, 65623, -1, 65634, -1, -1};
    /**
     * Y of the HUD bar during its slide-in, in 15-bit fixed point; panelTop holds its integer
     * part.
     */
    static int scrollOffset;
    /**
     * Countdown restarted at 600 by selection changes and placement, and wrapped back to 600 by
     * update once it goes negative.
     */
    private static int statusTextTime;
    public static boolean hudDrawn;
    public static boolean requestLabelImgDraw = false;
    public static boolean sellDialogShown = false;
    /**
     * While above 0, drawCursor paints the edge arrows. Hitting a cursor bound sets it to 1000
     * (one second), and update counts it down.
     */
    private static int arrowTimer;
    private static int tutorialBlinkTimer;
    private static boolean cursorImgFlash;
    public static boolean drawCounter;
    public static boolean drawGold;
    private static boolean[] slotFlags = new boolean[6];
    /**
     * Per column, the enemy picked by updateTileTargets, or null when there is none.
     */
    private static Unit[] columnTargets;
    /**
     * Per column, the marker animation index (enemy type minus 8), or -1 for no marker.
     */
    private static int[] enemyType;
    /**
     * Number of columns covered by the per-column arrays, equal to Progress.columnCount at the last
     * initTiles.
     */
    private static int columnCount;
    /**
     * Parallel arrays of floating messages. The SY array holds y in 15-bit fixed point so
     * sub-pixel rises accumulate, and messageLineCount is the next slot to write.
     */
    static int[] messageLineX;
    static int[] messageLineY;
    static int[] messageLineSY;
    static int[] messageLineLifeTime;
    static int messageLineCount = 0;
    static String[] messageLineNames;

    // animation index of the placement preview for a unit type
    private static int toAnimIndex(int type) {
        return type;
    }

    /**
     * Always returns at least 1; with the ten entries of ITEM_FRAMES it returns 10.
     */
    public static int getLoadStepCount() {
        return Math.max(1, ITEM_FRAMES.length);
    }

    /**
     * Index 0 allocates the image arrays and loads the shared sprites, each behind a null check so
     * they are loaded once. Every call then loads the HUD icon for its own index. drawBar and
     * unload read playerImgs entries, so every index below ITEM_FRAMES.length must be loaded
     * before the HUD is drawn.
     */
    public static void init(int step) {
        if (step == 0) {
            playerImgs = new TextStyle[ITEM_FRAMES.length];
            stageFrames = new int[ITEM_FRAMES.length];

            mapMonsterImgs = new TextStyle[4];
            // handleInput uses index 0 at the top bound, 1 at the left, 2 at the bottom and 3 at
            // the right. Animation 1 marks a blocked direction and animation 0 is idle.
            mapMonsterImgs[2] = new TextStyle(Resources.loadImages(new int[]{65607, 65608}, false), true);
            mapMonsterImgs[1] = new TextStyle(Resources.loadImages(new int[]{65609, 65610}, false), true);
            mapMonsterImgs[3] = new TextStyle(Resources.loadImages(new int[]{65611, 65612}, false), true);
            mapMonsterImgs[0] = new TextStyle(Resources.loadImages(new int[]{65613, 65614}, false), true);

            if (cursorImgs == null) {
                cursorImgs = new TextStyle(Resources.loadImages(new int[]{65606, 65615}, false), true);
            }

            if (hudTileBackImgs == null) {
                hudTileBackImgs = new TextStyle(Resources.loadImages(hudTileBackFrames, false), true);
                // Vertical offset for labels below the marker row; the gold icon height is added
                // when the gold icon loads.
                labelYOffset = Battlefield.originY + hudTileBackImgs.getAnchorY();
            }

            if (goldImg == null) {
                goldImg = new TextStyle(Resources.loadImage(65705, false), false);

                FrameRect f = goldImg.getFrame(0);
                // The gold icon width becomes goldWidth, the spacing unit drawBar uses for the
                // gold readout and slot positions.
                goldWidth = f.getWidth();
                labelYOffset += f.getHeight();
            }

            if (counterImg == null) {
                counterImg = new TextStyle(Resources.loadImage(65699, false), false);
            }

            if (placeImgs == null) {
                placeImgs = new TextStyle(Resources.loadImages(placeFrames, false), true);
            }

            if (itemSlotImgs == null) {
                itemSlotImgs = new TextStyle(Resources.loadImage(65700, true), false);
                // The slot height plus 5 matches the bar height drawBar fills. update uses
                // panelHeight to place the bar above the softkey strip.
                panelHeight = itemSlotImgs.getHeight() + 5;
            }

            Painter.resetBlink();
        }

        // Indices past the icon table load nothing.
        if (step < ITEM_FRAMES.length) {
            playerImgs[step] = new TextStyle(Resources.loadImage(ITEM_FRAMES[step], false), false);
        }
    }

    /**
     * Releases every sprite and clears the per-level arrays. This expects every playerImgs entry
     * and all shared sprites to be loaded. After this call, init(0) must run again before update
     * or paint.
     */
    public static void unload() {
        for (int i = ITEM_FRAMES.length - 1; i > -1; i--) {
            playerImgs[i].release();
        }
        playerImgs = null;
        stageFrames = null;
        // Placed units are removed from the grid before the sprites go away.
        clearEntities();
        for (int i = 3; i > -1; i--) {
            mapMonsterImgs[i].release();
        }
        mapMonsterImgs = null;
        cursorImgs.release();
        cursorImgs = null;
        hudTileBackImgs.release();
        hudTileBackImgs = null;
        goldImg.release();
        goldImg = null;
        counterImg.release();
        counterImg = null;
        placeImgs.release();
        placeImgs = null;
        itemSlotImgs.release();
        itemSlotImgs = null;
        columnTargets = null;
        enemyType = null;
        predtime = null;
    }

    /**
     * Removes each stored unit from World and returns it to the Unit pool. This is skipped when
     * either the list or World.cells is null, but entityList is always cleared.
     */
    public static void clearEntities() {
        if (entityList != null && World.cells != null) {
            for (int i = 0; i < entityList.length; i++) {
                if (entityList[i] != null) {
                    World.remove(entityList[i]);
                    Unit.recycle(entityList[i]);
                }
            }
        }
        entityList = null;
    }

    public static void restart() {
        resetState();
    }

    /** Asks the next update to rebuild the softkeys. */
    public static void refreshState() {
        redraw = true;
    }

    public static int cursorRow() {
        return cursorCo / Progress.columnCount;
    }

    /**
     * Starts a level. For example, with rows 12, columnCount 6, firstColumn 1 and colSpan 4 the
     * cursor cell is 72 - 30 + 1 + 2 = 45, which is row 7, column 3, and tutorialCell is 44.
     * Progress must already describe the level, and init(0) must have run.
     */
    public static void resetState() {
        // start with the cursor five rows above the bottom, centred horizontally
        cursorCo = Progress.rows * Progress.columnCount - 5 * Progress.columnCount + Progress.firstColumn + (Progress.colSpan >> 1);
        tutorialCell = cursorCo - 1;
        // Starting gold comes from the level table, and difficulty 2 adds the level's bonus on
        // top.
        gold = UnitInfo.startGold[Progress.level];
        if (GameScreen.difficulty == 2) {
            gold += UnitInfo.bonusGold[Progress.level];
        }
        // setState also runs exit work for whatever state was current, so leaving STATE_SHOW_MAP
        // here clears placed entities.
        setState(STATE_SHOW_ENEMIES);
        preloadTicks = 0;
        showOverlay = false;
        stageLoadDelay = 2000;
        idleTime = IDLE_TIME;
        blinkTimer = 0;
        borderBlink = 0;
        initMessages();
        initTiles();
        cursorAnimation = 0;
        // Checked because resetState can run before init has loaded the cursor sprite.
        if (cursorImgs != null) {
            cursorImgs.setAnimation(cursorAnimation, -1, true);
        }
        mapMenuEnterable = false;
        unitTypeIndex = 0;
        // Rebuilds units and unitAllocTime for the current level; update and drawBar index both
        // arrays.
        loadUnits();
        // Puts the bar just below the screen, ready to slide in during STATE_SHOW_PLAYER.
        panelTop = MenuScreen2.screenHeight;
        sellRequest = -1;
        MenuScreen2.sliding = false;
        MenuScreen2.slideDone = false;
        drawCounter = true;
        drawGold = true;
        introEndMode = 0;
        MenuScreen2.levelIndex = 0;
        redraw = false;
        timerRunning = true;
    }

    /**
     * Leaves the current state and enters the given one.
     *
     * @param state the new state
     */
    public static void setState(int state) {
        // Exit actions switch on the old state, which is still in Stage.state because it is only
        // overwritten after both switches.
        switch (Stage.state) {
            case STATE_SHOW_MAP:
                clearEntities();
                Camera.scrollY = Battlefield.scrollY;
                // Leaving the map sweep recentres the cursor with the same formula as resetState,
                // because the sweep may have moved the view.
                cursorCo = Progress.rows * Progress.columnCount - 5 * Progress.columnCount + Progress.firstColumn + (Progress.colSpan >> 1);
                tutorialCell = cursorCo - 1;
                break;
            case STATE_SHOW_PLAYER:
                active = false;
                showOverlay = false;
                Battlefield.active = true;
                break;
            case STATE_SKIP_INTRO:
                cursorCo = Progress.rows * Progress.columnCount - 5 * Progress.columnCount + Progress.firstColumn + (Progress.colSpan >> 1);
                tutorialCell = cursorCo - 1;
                break;
            case STATE_PLACE_MACHINE:
                // Leaving placement mode always resets the selection to the first slot and its
                // preview animation.
                unitTypeIndex = 0;
                placeImgs.setAnimation(toAnimIndex(units[unitTypeIndex]), 0, false);
                break;
            default:
                break;
        }

        // Entry actions for the new state; STATE_SHOW_MAP needs none, and STATE_SHOW_PLAYER falls
        // to the default.
        switch (state) {
            case STATE_SHOW_ENEMIES:
                preloadTicks = 0;
                showOverlay = false;
                stageLoadDelay = 2000;
                break;
            case STATE_SHOW_MAP:
                break;
            case STATE_CONTROL:
                active = true;
                showOverlay = true;
                Battlefield.active = true;
                // Outside a tutorial the player has the level to himself; the slides hand it back
                // themselves.
                if (!MenuScreen2.sliding) {
                    PlayerControl.enabled = true;
                }
                if (MenuScreen2.scrolling) {
                    MenuScreen2.sliding = true;
                }
                break;
            case STATE_SKIP_INTRO:
                if (MenuScreen2.levelGroup == 0 && MenuScreen2.levelIndex == 0) {
                    MenuScreen2.sliding = true;
                }
                break;
            case STATE_PLACE_MACHINE:
                // Placement starts on the first slot. active goes false, so handleInput stops and
                // update routes keys to handleSelection instead, with the camera frozen.
                unitTypeIndex = 0;
                placeImgs.setAnimation(toAnimIndex(units[unitTypeIndex]), 0, false);
                if (MenuScreen2.sliding && MenuScreen2.slideStep == 7) {
                    if (MenuScreen2.levelGroup == 0 && MenuScreen2.levelIndex == 1 || MenuScreen2.levelGroup == 1 && MenuScreen2.levelIndex == 1) {
                        MenuScreen2.nextTutorialStep(true);
                    }
                }
                active = false;
                showOverlay = true;
                Battlefield.active = false;
                break;
            case STATE_TUTORIAL:
                MenuScreen2.sliding = true;
                break;
            default:
                // STATE_SHOW_PLAYER and any unlisted state disable input, the overlay and camera
                // control.
                active = false;
                showOverlay = false;
                Battlefield.active = false;
                break;
        }
        Stage.state = state;
        // Asks the next update to rebuild the softkeys for the new state.
        if (Stage.state != STATE_TUTORIAL)
            redraw = true;
        // Drops held and latched keys, so the press that caused the transition is not acted on
        // again in the new state.
        clearKeys();
    }

    /**
     * Order matters. The intro states and the slide-in return early. Only afterwards come input,
     * cooldowns, placement, idle blinking, column markers and messages. Requires init(0) and
     * resetState.
     */
    public static void update(int delta) {
        // Keeps statusTextTime cycling: when it drops below zero it restarts at 600.
        statusTextTime -= delta;
        if (statusTextTime < 0) {
            statusTextTime = 600;
        }
        if (redraw) {
            resetHUD();
            redraw = false;
        }

        counterImg.update(delta);

        // Intro branch for STATE_SHOW_ENEMIES and STATE_SHOW_MAP. It scrolls unless fire is held
        // or pkey is 14, in which case it jumps to the end.
        if (Stage.state < STATE_SHOW_PLAYER) {
            if (pkey != 14 && (keyMask & 0x10) == 0) {
                // First intro tick only: it sets the vertical scroll offset and shows the stage
                // banner with the stage number plus one.
                if (preloadTicks == 0 && stageLoadDelay == 2000 && Stage.state == STATE_SHOW_ENEMIES) {
                    if (Progress.startRow > 0) {
                        Battlefield.scrollOffsetY = 0;
                    } else {
                        // For example, with startRow 0 and a 20-pixel softkey strip, the offset is
                        // 72 - 20 - 20 + 0 = 32.
                        Battlefield.scrollOffsetY = 72 - GameUtil.getBarHeight() - 20 + Progress.startRow * 36;
                    }
                    MenuScreen2.showMessageBox(GameUtil.formatText(GameUtil.getText(96), new String[]{"" + (stageNumber + 1)}), 3);
                    MenuScreen2.messageHeld = true;
                }

                // Scroll distance in pixels with 36-pixel rows; for example, 12 rows give 7 * 36 +
                // 18 = 270.
                int scrollRange = (Progress.rows - 5) * 36 + 18;
                // The 2000 ms delay runs out first, and only then does preloadTicks start
                // accumulating.
                if (stageLoadDelay <= 0) {
                    preloadTicks += delta;
                } else {
                    stageLoadDelay -= delta;
                }

                if (Stage.state == STATE_SHOW_ENEMIES) {
                    // Linear sweep over 3000 ms. For example, at 1500 ms with a range of 270, the
                    // term is 1500 * 270 / 3000 = 135, so setScroll takes 72 - (135 - screenHeight
                    // / 2).
                    Battlefield.setScroll(72 - (preloadTicks * scrollRange / 3000 - MenuScreen2.screenHeight / 2));
                    Camera.moveTo(0, Battlefield.scrollY, 0, 0);
                    if (preloadTicks > 3000) {
                        // Clamping to 3000 gives the return sweep an exact starting point.
                        preloadTicks = 3000;
                        setState(STATE_SHOW_MAP);
                        MenuScreen2.messageHeld = false;
                    }
                } else {
                    // The return sweep: preloadTicks keeps growing past 3000, so (6000 -
                    // preloadTicks) shrinks. At 3000 it uses the full range, and at 4500 it uses
                    // half, moving the camera back toward the bottom.
                    Battlefield.setScroll(72 - ((3000 - preloadTicks + 3000) * scrollRange / 3000 - MenuScreen2.screenHeight / 2));
                    Camera.moveTo(0, Battlefield.scrollY, 0, Battlefield.scrollOffsetY);
                    // The sweep ends once the camera reaches the bottom of the map, adjusted by
                    // the softkey height.
                    if (Battlefield.scrollY >= Progress.rows * 36 - 72 + GameUtil.getBarHeight()) {
                        // Bar start position just below the screen, in 15-bit fixed point.
                        scrollOffset = MenuScreen2.screenHeight << 15;
                        // Lesson 0, or any listed lesson, at step 0 shows the tutorial first and
                        // records introEndMode 3. Every other case slides in the HUD; lesson 2
                        // shows its slide once play has begun.
                        if (MenuScreen2.levelGroup == 0 && MenuScreen2.levelIndex == 0
                                || (MenuScreen2.levelGroup == 1 || MenuScreen2.levelGroup == 3 || MenuScreen2.levelGroup == 4
                                || MenuScreen2.levelGroup == 5)
                                && MenuScreen2.levelIndex == 0) {
                            setState(STATE_TUTORIAL);
                            introEndMode = STATE_SHOW_PLAYER;
                        } else {
                            setState(STATE_SHOW_PLAYER);
                        }
                        if (MenuScreen2.getSoundMode() == 2) {
                            MenuScreen2.restartSound();
                        }
                        panelTop = MenuScreen2.screenHeight;
                        return;
                    }
                }
                // Nothing else runs during the intro sweep.
                return;
            }

            // intro skipped: jump straight to the end position
            int viewHeight = MenuScreen2.screenHeight - GameUtil.getBarHeight() - panelHeight;
            Battlefield.setScroll(Progress.rows * 36 - 72 - viewHeight / 2 - 36 + GameUtil.getBarHeight() * 2);
            Camera.moveTo(0, Battlefield.scrollY, 0, Battlefield.scrollOffsetY);
            setState(STATE_SKIP_INTRO);
            panelTop = MenuScreen2.screenHeight - panelHeight - GameUtil.getBarHeight();
            clearKeys();
            MenuScreen2.hideMessage();
            if (MenuScreen2.getSoundMode() == 2) {
                MenuScreen2.restartSound();
            }
            // Starts the bottom-edge arrow animation.
            mapMonsterImgs[2].setAnimation(1, -1, true);
            return;
        }

        // Slide-in of the HUD bar, paused while MenuScreen2.dialogOpen is set.
        if (Stage.state == STATE_SHOW_PLAYER && !MenuScreen2.dialogOpen) {
            int viewHeight = MenuScreen2.screenHeight - GameUtil.getBarHeight() - panelHeight;
            Battlefield.setScroll(Progress.rows * 36 - 72 - viewHeight / 2 - 36 + GameUtil.getBarHeight() * 2);
            // slide the bar up, in 15-bit fixed point
            int scrollAdvance = 3276800 * delta / 1000;
            scrollOffset -= scrollAdvance;
            panelTop = scrollOffset >> 15;
            int destY = MenuScreen2.screenHeight - panelHeight - GameUtil.getBarHeight();
            // Once the bar passes its resting y, it snaps there and control begins.
            if (panelTop < destY) {
                Battlefield.setScroll(Progress.rows * 36 - 72 - viewHeight / 2 - 36 + GameUtil.getBarHeight() * 2);
                setState(STATE_CONTROL);
                panelTop = MenuScreen2.screenHeight - panelHeight - GameUtil.getBarHeight();
                return;
            }
            Camera.moveTo(0, Battlefield.scrollY, 0, Battlefield.scrollOffsetY);
            return;
        }

        if (Stage.state == STATE_SKIP_INTRO) {
            // Leaves once Camera.scrollY is Battlefield.scrollY less half the screen height. It uses
            // the same tutorial lesson test as the intro end, but records introEndMode 4.
            if (Camera.scrollY == Battlefield.scrollY - MenuScreen2.screenHeight / 2) {
                if (MenuScreen2.levelGroup == 0 && MenuScreen2.levelIndex == 0) {
                    setState(STATE_TUTORIAL);
                    introEndMode = STATE_CONTROL;
                } else if (MenuScreen2.levelGroup != 1 && MenuScreen2.levelGroup != 3 && MenuScreen2.levelGroup != 4
                        && MenuScreen2.levelGroup != 5
                        || MenuScreen2.levelIndex != 0) {
                    setState(STATE_CONTROL);
                } else {
                    setState(STATE_TUTORIAL);
                    introEndMode = STATE_CONTROL;
                }
            }
            return;
        }

        // One-shot gold animation; when finished it rests on frame 0 and stops updating.
        if (goldAnimating) {
            goldImg.update(delta);
            if (goldImg.isFinished()) {
                goldAnimating = false;
                goldImg.setFrame(0);
            }
        }

        // active is true only after entering STATE_CONTROL.
        if (active) {
            handleInput(delta);
            if (MenuScreen2.background != null) {
                MenuScreen2.background.update(delta);
            }

            // Slot cooldowns pause on level 3 while a tutorial runs.
            if (Progress.level != 3 || !MenuScreen2.sliding) {
                int length = unitAllocTime.length;

                for (int i = 0; i < length; ++i) {
                    if (unitAllocTime[i] < UnitInfo.cooldowns[units[i]]) {
                        unitAllocTime[i] += delta;
                        // At the moment a slot becomes ready, its stageFrames timer restarts.
                        // Tutorial lesson 0 step 3 advances then.
                        if (unitAllocTime[i] >= UnitInfo.cooldowns[units[i]]) {
                            stageFrames[i] = 0;
                            if (MenuScreen2.sliding && MenuScreen2.levelGroup == 0 && MenuScreen2.levelIndex == 3) {
                                MenuScreen2.nextTutorialStep(true);
                            }
                        }
                    }
                }
            }
        }

        // Placement keys are ignored while the view scrolls.
        if (Stage.state == STATE_PLACE_MACHINE && !Camera.isMoving()) {
            handleSelection();
        }

        Painter.advance(delta);
        // The cursor animation and slot timers advance only in STATE_CONTROL.
        if (Stage.state == STATE_CONTROL) {
            cursorImgs.update(delta);
            tickCooldowns(delta);
        }

        // flash the screen border for a while after idleTime was reset
        if (idleTime < IDLE_TIME) {
            idleTime += delta;
            blinkTimer += delta;
            if (blinkTimer > 200) {
                blinkTimer = 0;
                if (borderBlink == 1) {
                    borderBlink = 0;
                } else {
                    borderBlink = 1;
                }
            }
        } else {
            borderBlink = 0;
        }

        // Column markers are recomputed every tick from the current enemy positions, then their
        // timers and the messages advance.
        updateTileTargets();
        updateTargetTimers(delta);
        updateMessages(delta);
        if (arrowTimer > 0) {
            arrowTimer -= delta;
        }
    }

    /**
     * The markers, cursor and bar are drawn only after the map sweep and while no popup is open.
     * hudDrawn records whether the bar was painted this frame.
     */
    public static void paint(Graphics g) {
        hudDrawn = false;
        if (Stage.state > STATE_SHOW_MAP && MenuScreen2.instance.state == 0) {
            drawTileTargets(g);

            // While a tutorial runs, the HUD is shown only in tutorial chapter 7.
            if (!MenuScreen2.sliding || MenuScreen2.sliding && MenuScreen2.slideStep == 7) {

                if (Stage.state >= STATE_SHOW_PLAYER && !MenuScreen2.dialogOpen) {
                    if (showOverlay) {
                        drawCursor(g);
                    }

                    hudDrawn = true;
                    drawBar(g);
                }
            }
        }

        // A two-pixel border drawn while the idle blink is on.
        if (borderBlink == 1) {
            g.setColor(16711680);
            g.drawRect(0, 0, MenuScreen2.screenWidth, MenuScreen2.screenHeight);
            g.drawRect(1, 1, MenuScreen2.screenWidth - 2, MenuScreen2.screenHeight - 2);
        }
    }

    /**
     * Consumes latched keys once. It moves the cursor inside the allowed cells, answers the sell
     * dialog, and handles the fire key. It also picks the cursor animation and health bar for the
     * cell under the cursor.
     */
    private static void handleInput(int delta) {
        int key = 0;
        if (Stage.keys != 0) {
            key = Stage.keys;
            Stage.keys = 0;
        }

        int x = cursorCo % Progress.columnCount;
        int y = cursorCo / Progress.columnCount;
        int oldX = x;
        int oldY = y;

        // start the blocked-edge arrow animations
        if (x <= Progress.firstColumn && mapMonsterImgs[1].getAnimation() == 0) {
            mapMonsterImgs[1].setAnimation(1, -1, true);
        }

        if (x + 1 > Progress.lastColumn && mapMonsterImgs[3].getAnimation() == 0) {
            mapMonsterImgs[3].setAnimation(1, -1, true);
        }

        // Rows are limited to 5 + startRow to rows - 5. For example, rows 12 and startRow 0 allow
        // rows 5 to 7.
        if (y <= 5 + Progress.startRow && mapMonsterImgs[0].getAnimation() == 0) {
            mapMonsterImgs[0].setAnimation(1, -1, true);
        }

        if (y + 1 >= Progress.rows - 4 && mapMonsterImgs[2].getAnimation() == 0) {
            mapMonsterImgs[2].setAnimation(1, -1, true);
        }

        // Bit 1 is left. Moving off the edge is refused and shows the arrows for one second, while
        // a successful move hides them.
        if ((key & 1) != 0) {
            if (x > Progress.firstColumn) {
                --x;
                arrowTimer = 0;
            } else if (x == Progress.firstColumn) {
                arrowTimer = 1000;
            }

            // Moving left stops the right-edge arrow, and in tutorial lesson 0 after step 1 the
            // top arrow as well.
            if (mapMonsterImgs[3].getAnimation() == 1) {
                if (MenuScreen2.sliding && MenuScreen2.levelIndex > 1 && MenuScreen2.levelGroup == 0) {
                    mapMonsterImgs[0].setAnimation(0, -1, true);
                }
                mapMonsterImgs[3].setAnimation(0, -1, true);
            }
        }

        if ((key & 2) != 0) {
            if (x < Progress.lastColumn) {
                ++x;
                if (mapMonsterImgs[1].getAnimation() == 1) {
                    if (MenuScreen2.sliding && MenuScreen2.levelIndex > 1 && MenuScreen2.levelGroup == 0) {
                        mapMonsterImgs[0].setAnimation(0, -1, true);
                    }
                    mapMonsterImgs[1].setAnimation(0, -1, true);
                }
                arrowTimer = 0;
            } else if (x == Progress.lastColumn) {
                arrowTimer = 1000;
            }
        }

        if ((key & 4) != 0) {
            if (y > 5 + Progress.startRow) {
                --y;
                // The camera follows each row step by 27 pixels.
                Battlefield.setScroll(Battlefield.scrollY - 27);
                if (mapMonsterImgs[2].getAnimation() == 1) {
                    mapMonsterImgs[2].setAnimation(0, -1, true);
                }
                arrowTimer = 0;
            } else if (y == 5 + Progress.startRow) {
                arrowTimer = 1000;
            }
        }

        if ((key & 8) != 0) {
            if (y < Progress.rows - 5) {
                ++y;
                Battlefield.setScroll(Battlefield.scrollY + 27);
                if (mapMonsterImgs[0].getAnimation() == 1) {
                    mapMonsterImgs[0].setAnimation(0, -1, true);
                }
                arrowTimer = 0;
            } else if (y == Progress.rows - 5) {
                arrowTimer = 1000;
            }
        }

        if (x != oldX || y != oldY) {
            cursorCo = y * Progress.columnCount + x;
        }

        // answer of the sell dialog
        if (MenuScreen2.dialogResult > -1) {
            if (MenuScreen2.dialogResult == 0 && sellRequest == 1) {
                if (MenuScreen2.sliding && MenuScreen2.levelGroup == 2) {
                    MenuScreen2.nextTutorialStep(true);
                }
                Unit soldUnit = Unit.pool[Progress.cellUnits[cursorCo]];
                // Unit positions are 15-bit fixed point, so the scroll is shifted up before the
                // subtraction. The whole sum is then shifted down, which gives the screen x of the
                // unit's centre.
                int cameraLeft = Camera.scrollX << 15;
                int destX = Battlefield.originX + (soldUnit.posX + (Unit.width[0][soldUnit.type] >> 1) - cameraLeft >> 15);
                int destY = Battlefield.originY + ((soldUnit.getWorldY(0) >> 15) - Camera.scrollY);
                addMessage(destX, destY, UnitInfo.getSellText(soldUnit));

                gold += UnitInfo.getSellValue(soldUnit);
                // Setting the cell to -1 frees it for placement.
                Progress.setCellUnit(-1, cursorCo);
            }
            MenuScreen2.dialogResult = -1;
            setState(STATE_CONTROL);
            resetHUD();
            sellRequest = -1;
        }

        // Fire opens a sell dialog for a sellable cell. Otherwise it enters placement mode; in
        // tutorial lesson 0 step 4 this works only on tutorialCell.
        if ((key & 0x10) != 0) {
            if (Progress.isSellable(cursorCo)) {
                int sellValue = UnitInfo.getSellValue(Unit.pool[Progress.cellUnits[cursorCo]]);
                sellDialogShown = true;
                MenuScreen2.showMessage(GameUtil.getText(75), GameUtil.formatText(GameUtil.getText(65), new String[]{"" + sellValue}));
                MenuScreen2.dialogKind = 3;
                sellRequest = 1;
            } else {
                if (MenuScreen2.sliding && MenuScreen2.levelGroup == 0 && MenuScreen2.levelIndex == 4 && cursorCo != tutorialCell) {
                    return;
                }
                setState(STATE_PLACE_MACHINE);
            }

            clearKeys();
        }

        showHealthBar = false;
        // The health bar is shown only for an occupied cell passing checkCell(2, ...) whose unit
        // has a nonzero maximum hp, so the division below never divides by zero.
        if (Progress.cellUnits[cursorCo] != -1 && Progress.checkCell(2, cursorCo, -9999)) {
            if (cursorAnimation != 1) {
                cursorAnimation = 1;
                cursorImgs.setAnimation(cursorAnimation, -1, true);
            }

            showHealthBar = true;
            Unit unit = Unit.pool[Progress.cellUnits[cursorCo]];
            if (unit.stats[0] == 0) {
                showHealthBar = false;
            } else {
                // The bar spans 70% of the cursor width, minus a 2-pixel border. For example,
                // width 60 gives 42, and hp 30 of 60 fills 30 * 40 / 60 = 20 pixels.
                int barWidth = cursorImgs.getWidth() * 70 / 100;
                healthBarW = unit.timers[0] * (barWidth - 2) / unit.stats[0];
                // Colour indexed by unit level plus one, so levels -1 to 1 are valid.
                healthBarColor = HEALTH_BAR_COLORS[unit.getDamageLevel() + 1];
            }
        } else if (cursorAnimation != 0) {
            cursorAnimation = 0;
            cursorImgs.setAnimation(cursorAnimation, -1, true);
        }

        // The edge arrows animate only here, so they freeze outside STATE_CONTROL.
        for (int i = 0; i < 4; ++i) {
            mapMonsterImgs[i].update(delta);
        }

        // In tutorial lesson 0 step 4 the target cell highlight flips every 500 ms.
        if (MenuScreen2.sliding && MenuScreen2.levelGroup == 0 && MenuScreen2.levelIndex == 4) {
            tutorialBlinkTimer += delta;
            if (tutorialBlinkTimer >= 500) {
                tutorialBlinkTimer = 0;
                cursorImgFlash = !cursorImgFlash;
            }
        }
    }

    public static void drawCursor(Graphics g) {
        // Adding 24 (half of the 48-pixel column width used by drawTileTargets) centres the cursor
        // in its cell.
        int drawX = Battlefield.cellScreenX(cursorCo) + 24;
        int drawY = Battlefield.rowScreenY(cursorCo / Progress.columnCount);
        cursorImgs.draw(g, drawX, drawY);

        // health bar of the unit under the cursor
        if (showHealthBar) {
            // The health bar sits under the cursor sprite: a white 4-pixel strip with the coloured
            // 2-pixel fill inset by one pixel.
            int barY = drawY + cursorImgs.getHeight() - cursorImgs.getAnchorY();
            int barW = cursorImgs.getWidth() * 70 / 100;
            int barX = (cursorImgs.getWidth() - barW) / 2;
            g.setColor(16777215);
            g.fillRect(drawX - cursorImgs.getAnchorX() + barX, barY, barW, 4);
            g.setColor(healthBarColor);
            g.fillRect(drawX + 1 - cursorImgs.getAnchorX() + barX, barY + 1, healthBarW, 2);
        }

        // The edge arrows show only while arrowTimer runs, and the side arrows are skipped if they
        // would leave the screen.
        if (arrowTimer > 0) {
            mapMonsterImgs[0].draw(g, drawX, drawY);
            mapMonsterImgs[2].draw(g, drawX, drawY);

            // left arrow only while it stays on screen
            if (drawX - mapMonsterImgs[1].getAnchorX() > 0) {
                mapMonsterImgs[1].draw(g, drawX, drawY);
            }

            // right arrow only while it stays on screen
            if (drawX - mapMonsterImgs[3].getAnchorX() + mapMonsterImgs[3].getWidth() < MenuScreen2.screenWidth) {
                mapMonsterImgs[3].draw(g, drawX, drawY);
            }
        }

        if (Progress.cellUnits[cursorCo] != -1 && Progress.checkCell(2, cursorCo, -9999)) {

        }

        // The tutorial marks tutorialCell with a blinking 48 by 36 frame and an arrow below it.
        if (MenuScreen2.sliding && MenuScreen2.levelGroup == 0 && MenuScreen2.levelIndex == 4) {
            int targetX = Battlefield.cellScreenX(tutorialCell) + 24;
            int targetY = Battlefield.rowScreenY(tutorialCell / Progress.columnCount);

            if (cursorImgFlash) {
                Painter.drawFrame(g, 65280, targetX - cursorImgs.getAnchorX() + 0, targetY + 0, 48, 36);
            }
            MenuScreen2.background.draw(g, targetX - MenuScreen2.background.getWidth() / 2, targetY + 18);
        }
    }

    /**
     * Two passes over the eight slot entries of the level: the first counts unlocked ids (entries
     * above -1) and the second fills them in order. For example, entries {3,5,-1,7,-1,-1,-1,-1},
     * all unlocked, give units {3,5,7}.
     */
    private static void loadUnits() {
        unitTypeIndex = 0;
        byte[] unitEntries = UnitInfo.levelUnits[UnitInfo.levelSlotSet[Progress.level]];
        int count = 0;

        for (int i = 0; i < 8; ++i) {
            byte unitId = unitEntries[i];
            if (unitId > -1 && UnitInfo.isUnlocked(unitId)) {
                ++count;
            }
        }

        units = new int[count];
        unitAllocTime = new int[count];
        int slot = 0;

        for (int i = 0; i < 8; ++i) {
            byte unitId = unitEntries[i];
            if (unitId > -1 && UnitInfo.isUnlocked(unitId)) {
                units[slot] = unitId;
                unitAllocTime[slot] = 0;
                ++slot;
            }
        }

        // If the first entry is -1, every slot starts ready. Otherwise only slot 0 starts ready
        // and the rest must wait a full cooldown; the example above gives unitAllocTime
        // {cooldowns[3],0,0}.
        if (unitEntries[0] == -1) {
            for (int i = 0; i < count; ++i) {
                unitAllocTime[i] = UnitInfo.cooldowns[units[i]];
            }
        } else {
            unitAllocTime[0] = UnitInfo.cooldowns[units[0]];
        }
    }

    /**
     * Advances the first eight stageFrames timers, each stopping at the place sprite's duration.
     */
    private static void tickCooldowns(int delta) {
        for (int i = 0; i < 8; ++i) {
            if (stageFrames[i] < playerImgs[HUD_PLACE_FRAMES_INDEX].getDuration()) {
                stageFrames[i] += delta;
            }
        }
    }

    /**
     * Right and left move the selection within 0 to units.length - 1. pkey 0 or a fire press
     * places a unit. pkey 5 cancels back to control, and any other pkey does nothing this tick.
     */
    private static void handleSelection() {
        int key = 0;
        if (keys != 0) {
            key = keys;
            keys = 0;
        }

        if ((key & 2) != 0) {
            if (unitTypeIndex < units.length - 1) {
                unitTypeIndex++;
                statusTextTime = 600;
            }
        } else if ((key & 1) != 0 && unitTypeIndex > 0) {
            unitTypeIndex--;
            statusTextTime = 600;
        }

        if (pkey != 0 && (key & 0x10) == 0) {
            if (pkey == 5) {
                setState(STATE_CONTROL);
                if (MenuScreen2.sliding && MenuScreen2.slideStep == 7
                        && (MenuScreen2.levelGroup == 0 && MenuScreen2.levelIndex == 2 || MenuScreen2.levelGroup == 1 && MenuScreen2.levelIndex == 1)) {
                    MenuScreen2.nextTutorialStep(false);
                }
            }
        } else {
            placeUnit();
        }

        // After any key the preview switches to the newly selected unit type.
        if (key > 0) {
            clearKeys();
            placeImgs.setAnimation(toAnimIndex(units[unitTypeIndex]), 0, false);
        }
    }

    /**
     * Places only when gold covers the cost and the slot is ready. Cooldown is tested first, so
     * when both fail the cooldown message is shown. On success the unit spawns at the cursor cell,
     * occupies it, restarts its slot cooldown and returns to control. While every pooled unit is
     * in use, nothing happens.
     */
    private static void placeUnit() {
        statusTextTime = 600;
        if (UnitInfo.costs[units[unitTypeIndex]] <= gold && unitAllocTime[unitTypeIndex] >= UnitInfo.cooldowns[units[unitTypeIndex]] && Unit.freeHead != null) {
            if (MenuScreen2.sliding && MenuScreen2.slideStep == 7) {
                MenuScreen2.nextTutorialStep(true);
            }
            spendGold(units[unitTypeIndex], 0);
            Unit unit = Unit.obtain(units[unitTypeIndex], 2, Battlefield.columnX(cursorCo % Progress.columnCount), Battlefield.rowY(cursorCo / Progress.columnCount));
            Progress.setCellUnit(unit.unitIndex, cursorCo);
            unitAllocTime[unitTypeIndex] = 0;
            setState(STATE_CONTROL);
            unitTypeIndex = 0;
            placeImgs.setAnimation(toAnimIndex(units[unitTypeIndex]), 0, false);
        } else if (unitAllocTime[unitTypeIndex] < UnitInfo.cooldowns[units[unitTypeIndex]]) {
            MenuScreen2.showMessage(GameUtil.getText(83), GameUtil.getText(68));
            setState(STATE_CONTROL);
            if (MenuScreen2.sliding && MenuScreen2.slideStep == 7 && MenuScreen2.levelGroup == 1 && MenuScreen2.levelIndex == 2) {
                MenuScreen2.nextTutorialStep(false);
            }
        } else if (UnitInfo.costs[units[unitTypeIndex]] > gold) {
            MenuScreen2.showMessage(GameUtil.getText(83), GameUtil.getText(67));
            setState(STATE_CONTROL);
            if (MenuScreen2.sliding && MenuScreen2.slideStep == 7 && MenuScreen2.levelGroup == 1 && MenuScreen2.levelIndex == 2) {
                MenuScreen2.nextTutorialStep(false);
            }
        }
    }

    /**
     * Draws the bar at y panelTop: the gold count, six slots and the counter. gap =
     * (screenWidth - usedW) / 9. For example, width 240 with a 20 gold icon, 30 slot and 20
     * counter gives gap 18. Slots then step by 18 + 15 = 33 pixels.
     */
    private static void drawBar(Graphics g) {
        drawMessages(g);
        int left = Battlefield.originX < 0 ? 0 : Battlefield.originX;
        int barY = panelTop;
        // The bar background colour differs while placing.
        if (Stage.state == STATE_PLACE_MACHINE) {
            g.setColor(16749086);
        } else {
            g.setColor(1410508);
        }
        g.fillRect(0, barY, MenuScreen2.screenWidth, itemSlotImgs.getHeight() + 5);
        Painter.drawFrame(g, 0, barY, MenuScreen2.screenWidth, itemSlotImgs.getHeight() + 5);
        int usedW = goldWidth + playerImgs[0].getWidth() + counterImg.getWidth();
        int gap = (MenuScreen2.screenWidth - usedW) / 9;
        int goldX = left + gap;
        int length = units.length;
        if (drawGold) {
            goldImg.draw(g, goldX - goldWidth / 2, barY);
            int textX = goldX / 2 + (gap - Painter.getNumberWidth(Painter.numberFont, gold, Painter.getDigitCount(gold))) / 2;
            Painter.drawNumber(g, Painter.numberFont, gold, Painter.getDigitCount(gold), textX + 0,
                    barY + playerImgs[0].getHeight() + 10 + playerImgs[0].getAnchorY() - 4, false);
        }
        int slotY = barY + (5 + playerImgs[0].getAnchorY());
        int slotX = goldX + (gap + goldWidth / 2 - playerImgs[0].getWidth() / 2);
        for (int i = 0; i < 6; i++) {
            if (i < length) {
                int cost = UnitInfo.costs[units[i]];
                // Frame 0 marks an affordable, ready slot and frame 2 any other slot. Icons are
                // looked up by unit type, so every type in units must have a loaded playerImgs
                // entry.
                if (cost <= gold && unitAllocTime[i] >= UnitInfo.cooldowns[units[i]]) {
                    playerImgs[units[i]].setFrame(0);
                    playerImgs[units[i]].draw(g, slotX, slotY);
                } else {
                    if (MenuScreen2.sliding && MenuScreen2.levelGroup == 0 && MenuScreen2.levelIndex == 3) {
                        MenuScreen2.background.draw(g, slotX + MenuScreen2.background.getWidth() / 2, slotY);
                    }
                    playerImgs[units[i]].setFrame(2);
                    playerImgs[units[i]].draw(g, slotX, slotY);
                }
                // cooldown: reveal the icon from the bottom as the timer fills
                if (unitAllocTime[i] < UnitInfo.cooldowns[units[i]]) {
                    int slotH = playerImgs[0].getHeight();
                    // For example, cooldown 4000, elapsed 1000 and slot height 32 give filled = 8.
                    // Frame 1 covers the top 24 rows, and a one-pixel line marks the fill edge.
                    int filled = unitAllocTime[i] * slotH / UnitInfo.cooldowns[units[i]];
                    g.setClip(slotX - playerImgs[0].getAnchorX(), slotY - playerImgs[0].getAnchorY(), slotH, slotH - filled);
                    playerImgs[units[i]].setFrame(1);
                    playerImgs[units[i]].draw(g, slotX, slotY);
                    // Restores a full-screen clip so later drawing is not cut off.
                    g.setClip(0, 0, MenuScreen2.screenWidth, MenuScreen2.screenHeight);
                    g.setColor(12970876);
                    g.fillRect(slotX - playerImgs[0].getAnchorX(), slotY + (slotH - filled) - playerImgs[0].getAnchorY(), playerImgs[0].getWidth() - 1, 1);
                }
                int costX = slotX + (playerImgs[0].getWidth() - Painter.getNumberWidth(Painter.numberFont, cost, Painter.getDigitCount(cost))) / 2 + 1 - playerImgs[0].getAnchorX();
                Painter.drawNumber(g, Painter.numberFont, cost, Painter.getDigitCount(cost), costX, slotY + playerImgs[0].getHeight() + 5, false);
            } else {
                playerImgs[HUD_EMPTY_FRAMES_INDEX].draw(g, slotX, slotY);
            }
            slotX += gap + playerImgs[0].getWidth() / 2;
        }
        // The counter shows counterTotal minus counterUsed. The softkey strip is then filled with
        // black under the bar.
        if (drawCounter) {
            counterImg.draw(g, slotX + counterImg.getWidth() + 4, slotY + 5 + counterImg.getAnchorY());
            int remaining = Battlefield.counterTotal - Battlefield.counterUsed;
            int textX = slotX + (counterImg.getWidth() - Painter.getNumberWidth(Painter.numberFont, remaining, Painter.getDigitCount(remaining))) / 2 - playerImgs[0].getAnchorX() - 6;
            Painter.drawNumber(g, Painter.numberFont, remaining, Painter.getDigitCount(remaining), textX, slotY + playerImgs[0].getHeight() + 5, false);
            g.setColor(0);
            g.fillRect(0, MenuScreen2.screenHeight - GameUtil.getBarHeight(), MenuScreen2.screenWidth, GameUtil.getBarHeight());
        }
        if (Stage.state == STATE_PLACE_MACHINE) {
            // The placement preview is drawn only when the selected unit could be placed now.
            if (UnitInfo.costs[units[unitTypeIndex]] <= gold && unitAllocTime[unitTypeIndex] >= UnitInfo.cooldowns[units[unitTypeIndex]]) {
                int previewX = Battlefield.cellScreenX(cursorCo);
                int previewY = Battlefield.rowScreenY(cursorCo / Progress.columnCount);
                placeImgs.draw(g, previewX, previewY);
            }
            // The selection box x is derived from the slot index with the same step as the slot
            // loop.
            Painter.drawSelection(g, (gap + playerImgs[0].getWidth() / 2) * (unitTypeIndex + 1) + goldWidth - playerImgs[0].getWidth() / 2 + playerImgs[0].getAnchorX() + 10, slotY, playerImgs[0].getWidth(),
                    playerImgs[0].getHeight() - playerImgs[0].getAnchorY());
        }
    }

    /**
     * Charges the level's cost from UnitInfo.getCost. When gold is short it returns false and
     * leaves gold unchanged.
     */
    public static boolean spendGold(int type, int level) {
        int cost = UnitInfo.getCost(type, level);
        if (cost <= gold) {
            gold -= cost;
            drawGold = true;
            return true;
        }
        return false;
    }

    /**
     * Caps gold at 9999; for example, 9950 + 100 gives 9999. There is no lower bound.
     */
    public static void addGold(int add) {
        gold += add;
        if (gold > 9999) {
            gold = 9999;
        }
        drawGold = true;
    }

    /**
     * Sizes the per-column marker arrays from Progress.columnCount, so it must run after Progress
     * describes the level.
     */
    public static void initTiles() {
        columnTargets = new Unit[Progress.columnCount];
        enemyType = new int[Progress.columnCount];
        predtime = new int[Progress.columnCount];
        columnCount = enemyType.length;
        for (int i = 0; i < columnCount; ++i) {
            enemyType[i] = -1;
            predtime[i] = 0;
        }
    }

    /**
     * For each column, the first enemy in lane 0 whose bottom edge is above the view top becomes
     * its target. Lane 1 is then scanned and each enemy there is placed by its x. Marker animation
     * index is the enemy type minus 8.
     */
    public static void updateTileTargets() {
        for (int i = 0; i < columnCount; ++i) {
            enemyType[i] = -1;
            columnTargets[i] = null;

            for (Unit unit = World.columns[0][i]; unit != null; unit = unit.nextInColumn) {
                // enemy still above the visible area
                if (UnitInfo.isEnemy(unit) && unit.getWorldY(0) + Unit.height[0][unit.type] < Camera.scrollY << 15) {
                    columnTargets[i] = unit;
                    enemyType[i] = unit.type - 8;
                    break;
                }
            }
        }

        for (Unit unit = World.columns[1][0]; unit != null; unit = unit.nextInColumn) {
            if (UnitInfo.isEnemy(unit) && unit.getWorldY(0) + Unit.height[0][unit.type] < Camera.scrollY << 15) {
                // column width is 48 pixels in 15-bit fixed point
                int column = unit.posX / 1572864;
                // A lane-1 enemy replaces the column target only if the slot is empty or the new
                // enemy has greater depth, and the marker type then follows the kept target.
                if (columnTargets[column] == null || columnTargets[column].depthKey < unit.depthKey) {
                    columnTargets[column] = unit;
                }
                enemyType[column] = columnTargets[column].type;
                enemyType[column] -= 8;
            }
        }
    }

    /**
     * A column's timer grows while it has a marker and is zeroed in placement mode.
     */
    private static void updateTargetTimers(int delta) {
        for (int i = 0; i < columnCount; ++i) {
            if (enemyType[i] > -1) {
                predtime[i] += delta;
            } else {
                predtime[i] += 0;
            }

            if (Stage.state == STATE_PLACE_MACHINE) {
                predtime[i] = 0;
            }
        }
    }

    /**
     * Markers sit at the top of the screen, one per 48-pixel column, centred at +24. The shared
     * sprite is set to each column's animation and advanced by that column's time before painting.
     */
    public static void drawTileTargets(Graphics g) {
        int x = Battlefield.originX - Camera.scrollX;
        for (int i = 0; i < columnCount; ++i) {
            if (enemyType[i] > -1) {
                hudTileBackImgs.setAnimation(enemyType[i], -1, false);
                hudTileBackImgs.update(predtime[i]);
                hudTileBackImgs.draw(g, x + 24, hudTileBackImgs.getAnchorY());
            }
            x += 48;
        }
    }

    /**
     * Type 3 only records pkey. Type 0 sets the mapped bit in keyMask and keys. Type 1 clears it
     * from keyMask, except key code -8 mapped to 53, which counts as a press. Bits 1, 2, 4, 8 and
     * 16 are left, right, up, down and fire.
     */
    public static void handleKey(int keyCode, int type) {
        if (type != 0 && type != 1) {
            if (type == 3) {
                pkey = keyCode;
            }
        } else {
            int action = GameUtil.keyToChar(keyCode);
            int bit = 0;
            // number keys 2/4/5/6/8: up, left, fire, right, down
            switch (action) {
                case 50:
                    bit = 4;
                    break;
                case 52:
                    bit = 1;
                    break;
                case 53:
                    bit = 16;
                    break;
                case 54:
                    bit = 2;
                    break;
                case 56:
                    bit = 8;
                    break;
                default:
                    break;
            }
            if (type != 0 && (keyCode != -8 || action != 53)) {
                keyMask &= ~bit;
            } else {
                keyMask |= bit;
                keys |= bit;
                // Key 48 copies MenuScreen2.menuCommand into pkey when the shortcut is enabled and
                // not blocked.
                if (keyCode == 48 && !shortcutBlocked && shortcutEnabled) {
                    pkey = MenuScreen2.menuCommand;
                }
                // With GameScreen.cheatActivated, key 49 adds 100 gold, 51 completes the selected
                // slot's cooldown, and 55 sets Battlefield.cheatFlag.
                if (GameScreen.cheatActivated) {
                    if (keyCode == 49) {
                        addGold(100);
                    }
                    if (keyCode == 51) {
                        unitAllocTime[unitTypeIndex] = UnitInfo.cooldowns[units[unitTypeIndex]];
                    }
                    if (keyCode == 55) {
                        Battlefield.cheatFlag = true;
                    }
                }
            }
            // Tutorial lesson 0 step 1: any held direction key shows all four arrows for one
            // second and discards the keys.
            if (MenuScreen2.sliding && MenuScreen2.levelIndex == 1 && MenuScreen2.levelGroup == 0 && keyMask > 0 && (keyMask & 0x10) == 0) {
                mapMonsterImgs[0].setAnimation(1, -1, true);
                mapMonsterImgs[2].setAnimation(1, -1, true);
                mapMonsterImgs[1].setAnimation(1, -1, true);
                mapMonsterImgs[3].setAnimation(1, -1, true);
                arrowTimer = 1000;
                clearKeys();
            }
        }
    }

    /**
     * Forgets pkey, held and latched keys here and in MenuScreen2.
     */
    private static void clearKeys() {
        pkey = -1;
        keyMask = 0;
        keys = 0;
        MenuScreen2.clearInput();
    }

    /**
     * Rebuilds the softkeys for the current state: one for control, two for placement, none
     * otherwise.
     */
    public static void resetHUD() {
        GameUtil.resetCommands();
        switch (Stage.state) {
            case STATE_CONTROL:
                GameUtil.sendEvent(9, 0);
                break;
            case STATE_PLACE_MACHINE:
                GameUtil.sendEvent(0, 0);
                GameUtil.sendEvent(5, 0);
                break;
            default:
                break;
        }
        drawCounter = true;
    }

    /**
     * Allocates the message arrays once and marks every slot expired by setting its lifetime to
     * MESSAGE_LINE_TIME.
     */
    public static void initMessages() {
        if (messageLineX == null) {
            messageLineX = new int[MESSAGE_LINE_LIMIT];
            messageLineY = new int[MESSAGE_LINE_LIMIT];
            messageLineSY = new int[MESSAGE_LINE_LIMIT];
            messageLineLifeTime = new int[MESSAGE_LINE_LIMIT];
            messageLineNames = new String[MESSAGE_LINE_LIMIT];
        }
        for (int i = 0; i < MESSAGE_LINE_LIMIT; ++i) {
            messageLineX[i] = 0;
            messageLineY[i] = 0;
            messageLineSY[i] = 0;
            messageLineLifeTime[i] = MESSAGE_LINE_TIME;
            messageLineCount = 0;
        }
    }

    /**
     * Starts a message at the given screen point. The write index wraps with % 19, so after index
     * 18 the next message overwrites index 0.
     */
    public static void addMessage(int cursorX, int cursorY, String s) {
        messageLineX[messageLineCount] = cursorX;
        messageLineY[messageLineCount] = cursorY;
        messageLineSY[messageLineCount] = cursorY << 15;
        messageLineLifeTime[messageLineCount] = 0;
        messageLineNames[messageLineCount] = s;
        messageLineCount = (messageLineCount + 1) % 19;
    }

    public static void updateMessages(int delta) {
        for (int i = 0; i < MESSAGE_LINE_LIMIT; ++i) {
            if (messageLineLifeTime[i] < MESSAGE_LINE_TIME) {
                // float upwards, in 15-bit fixed point
                messageLineSY[i] -= 983040 * delta / 1000;
                messageLineY[i] = messageLineSY[i] >> 15;
                messageLineLifeTime[i] += delta;
            }
        }
    }

    public static void drawMessages(Graphics g) {
        for (int i = 0; i < MESSAGE_LINE_LIMIT; ++i) {
            if (messageLineLifeTime[i] < MESSAGE_LINE_TIME) {
                MenuScreen2.smallFont.drawText(g, messageLineNames[i], messageLineX[i],
                        messageLineY[i], Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Returns any edge arrow showing animation 1 to its idle animation 0.
     */
    public static void resetArrows() {
        if (mapMonsterImgs[2].getAnimation() == 1) {
            mapMonsterImgs[2].setAnimation(0, -1, true);
        }
        if (mapMonsterImgs[0].getAnimation() == 1) {
            mapMonsterImgs[0].setAnimation(0, -1, true);
        }
        if (mapMonsterImgs[1].getAnimation() == 1) {
            mapMonsterImgs[1].setAnimation(0, -1, true);
        }
        if (mapMonsterImgs[3].getAnimation() == 1) {
            mapMonsterImgs[3].setAnimation(0, -1, true);
        }
    }
}
