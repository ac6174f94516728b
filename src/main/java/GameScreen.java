/*
 * Runs a screen-driven game through the GameView callbacks. update and paintScreen switch on the
 * screen number and pass work to the popup, intro, board, HUD or menu manager, and their results
 * come back to the caller as return codes. handleKey records a menu key bit and then routes the
 * key the same way. entered, select, setUpMenu and the item and layout callbacks set up menus and
 * act on choices. Loading runs per target through getLoadSteps, loadStep and unload, and
 * updateMusic keeps the music matched to the screen. Progress lives in static fields that saveGame
 * writes to the "gamedata" record and loadGame reads back, while slot, volume, vibration and intro
 * state go to a separate "settings" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameView {

    public static boolean paused = false;
    public static int pauseEvent = 800;
    public static int resumeEvent = 801;
    /**
     * saveGame writes savedIndex, not selectedIndex. loadGame copies the stored value into both,
     * and entering screen 44 from screen 54 restores selectedIndex from it.
     */
    public static int savedIndex;
    public static int lastValue;
    public static int selectedIndex;
    public static int pendingMode;
    public static int selectedLevel;
    /**
     * -1 means no difficulty has been chosen. isEnabled(57) tests for it, select code 7 fills it
     * only in that case, and resetGame sets it to 1 rather than back to -1.
     */
    public static int difficulty = -1;
    public static boolean gameStarted;
    public static boolean gameActive;
    public static int currentScreen;
    public static boolean gameReset;
    public static boolean savedFlag;
    public static boolean specialUnlocked;
    /**
     * Set once the seven-key sequence matches on screen 0. While it is true, saveGame returns
     * without writing, and key 48 on screens 18 and 24 sets every score to 10.
     */
    public static boolean cheatActivated;
    public static int activeState;
    public static byte[] saveBuffer;
    /**
     * Each array holds forty flags that saveGame and loadGame write and read in this order.
     * Changing a length shifts every later field of the gamedata record.
     */
    public static boolean[] unlockedFlags = new boolean[40];
    public static boolean[] clearedFlags = new boolean[40];
    public static boolean[] seenFlags = new boolean[40];
    /**
     * Four scores per page. Page index 0, 1 or 2 from MenuScreen2 picks A, B or C, and
     * selectedIndex picks the entry, so selectedIndex must stay between 0 and 3.
     */
    public static int[] levelScoresA = new int[4];
    public static int[] levelScoresB = new int[4];
    public static int[] levelScoresC = new int[4];

    private static TextLabel defaultStyle;
    private static TextLabel labelStyle;
    /**
     * Seven mapped key codes, compared in order against the last seven keys typed on screen 0.
     */
    private static final int[] cheatCode = new int[]{52, 50, 56, 54, 56, 51, 51};
    /**
     * update sets this on the first tick after resume unless the screen is an idle board. The next
     * handleKey consumes it and reapplies the music for that screen.
     */
    private boolean pendingRefresh;
    /**
     * A ring buffer of the last seven mapped keys, created on first use. historyIndex is the
     * running write position, and it is reduced modulo seven when used.
     */
    private int[] inputHistory;
    private int lastIconId;
    private TextLabel textStyle;
    private MenuManager menuManager;
    private SaveSlots saveSlots;
    private MenuScreen2 boardState;
    /**
     * Countdown for screen 28, reduced by update's step argument. It starts at 20000, and update
     * returns -2 once it drops below zero.
     */
    private int idleTimeout;
    private boolean backRequested;
    /**
     * Built from an image by loadStep(4, 0) and released by unload(4). Screen 27 updates and draws
     * it.
     */
    private TextStyle popup;
    /**
     * Text 62 wrapped to the screen width, filled by loadStep for targets 0 and 4 and drawn on
     * screen 28.
     */
    private String[] messageLines;
    private TextWrapper currentMenu;
    private boolean exited;
    private boolean startPending;
    public static boolean skipTransition;
    private boolean introSeen;
    private int previousScreen;
    private int historyIndex;
    private TextWrapper helpOverlay;
    private boolean hintShown;
    private boolean flagV;
    private boolean hasIntro;
    private Hud hud;
    private boolean extraFeature;
    private boolean backPressed;
    private TextLabel highlightStyle;
    private boolean loadingDone;
    private boolean exitRequested;
    private TextStyle helpDialog;
    /**
     * Set to 100 each time handleKey stores a key bit. update reduces it by its step argument
     * while an input mode is active.
     */
    private int repeatDelay;
    /**
     * The latest key bit stored by handleKey (1, 2, 4, 8 or 0x10). entered resets it to 0.
     */
    private int pendingKeyAction;

    public GameScreen(SaveSlots saveSlots, TextLabel textStyle,
            TextLabel percentStyle, TextLabel dialogStyle) {
        this.idleTimeout = 20000;
        this.pendingRefresh = false;
        this.exited = false;
        this.historyIndex = 0;
        this.hintShown = false;
        this.isDemo = false;
        // -1 means no slot has been chosen. loadSettings may replace it, and isEnabled(46) checks
        // for it.
        this.selectedSlot = -1;
        this.saveSlots = saveSlots;
        this.boardState = new MenuScreen2(textStyle,
                percentStyle, dialogStyle);
        defaultStyle = dialogStyle;
        this.textStyle = textStyle;
        this.hintShown = false;
        // True when resource 5 exists. isItemEnabled uses it to show menu 0 item 1 or item 7.
        this.hasIntro = GameUtil.getResource(5) != null;
        this.flagV = false;
        this.hud = GameUtil.getHud();
        // hud must be fetched first because isDemo reads its mode. update later sets isDemo again
        // from the HUD's command.
        this.isDemo = this.hud.getMode() == 4;
        this.extraFeature = this.hud.hasFeature(2);
        // If building the small monospace label throws, labelStyle keeps its previous value, which
        // is null the first time.
        try {
            labelStyle = new TextLabel(null, null,
                    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }
        TextWrapper.setOwner(this);
        // Progress is loaded before settings. A missing or unreadable gamedata record resets
        // progress to its defaults.
        loadGame();
        this.lastIconId = -1;
        loadSettings();
        resetCursor();
        TextWrapper.init();
    }

    private void resetCursor() {
    }

    private static int frameCounter = 0;
    private static int tickCounter = 0;
    /**
     * Releases the help overlay and nulls it so paintMenu stops drawing it. It does nothing when
     * no overlay is shown.
     */
    private void releaseHelp() {
        if (helpOverlay != null) {
            helpOverlay.release();
            helpOverlay = null;
        }
    }

    /**
     * Centres a box of three quarters of the width, and of the height less a quarter and the bar
     * height. For 240x320 with a 40 bar, the box is 180x200 at (30, 60).
     */
    private void showHelp() {
        int w = GameUtil.getWidth()
                - (GameUtil.getWidth() >> 2);
        int h = GameUtil.getHeight()
                - (GameUtil.getHeight() >> 2)
                - GameUtil.getBarHeight();
        int x = GameUtil.getWidth() - w >> 1;
        int y = GameUtil.getHeight() - h >> 1;
        // update counts this down by its step argument and releases the overlay once the value
        // reaches zero or less.
        helpTimer = 2000;
        helpOverlay = new TextWrapper();
        helpOverlay.setLayout(1, 1, 3);
        helpOverlay.addItem(0, 1,
                GameUtil.getText(28), null, -1);
        helpOverlay.setSize(1, 0);
        helpOverlay.setAlign(Graphics.LEFT);
        helpOverlay.setBounds(x, y, w, h);
    }

    /**
     * Arms the first-tick handling in update and clears the cached music id, so the music is
     * applied again.
     */
    public void resume() {
        startPending = true;
        lastIconId = -1;
    }

    /**
     * Advances the component for screen x by step y. It returns -1 when nothing ends, 0 once after
     * clear, and -2 or -3 when a screen finishes. The board returns 11, and the board and menu
     * manager can also pass up their own nonzero commands.
     */
    public int update(int x, int y) {
        activeState = x;
        // Session.flush runs while the board state is nonzero, a dialog is open or a slide is
        // before step 7. It also runs on every screen other than 34, so on the board it runs only
        // in those cases.
        if (boardState.state != 0
                || MenuScreen2.dialogOpen
                || (MenuScreen2.sliding
                        && MenuScreen2.slideStep < 7)) {
            Session.flush();
        }
        if (currentScreen != 34) {
            Session.flush();
        }
        if (backPressed) {
            backPressed = false;
            return 0;
        }
        // On the first tick after resume(), an idle board screen (34 with no dialog) returns 11 at
        // once. Otherwise the music is restarted on the next key and the transition is
        // restarted.
        if (startPending) {
            startPending = false;
            if (x == 34 && boardState.state == 0
                    && !MenuScreen2.dialogOpen) {
                return 11;
            }
            pendingRefresh = true;
            lastIconId = -1;
            MenuScreen2.transitionPhase = 1;
        }
        if (MenuScreen2.transitionPhase == 2) {
            updateMusic(x);
        }
        // The repeat delay only counts down while handleKey is recording key bits for the active
        // menu.
        if (inputMode != MODE_NONE) {
            repeatDelay -= y;
        }
        switch (x) {
            case 27:
                // Screen 27 keeps updating the popup until it finishes or a confirm key sets
                // backRequested. Either way the screen ends with -2 and the request is cleared.
                if (!backRequested && !popup.isFinished()) {
                    popup.update(y);
                } else {
                    backRequested = false;
                    return -2;
                }
                break;
            case 29:
            case 30:
                int introCmd = IntroScreen.update(y);
                if (introCmd != 0) {
                    // Intro command 1 makes updateMusic leave the music unchanged for screen 30
                    // and for the screen entered right after it.
                    skipTransition = introCmd == 1;
                    return -3;
                }
                break;
            case 34:
                int boardCmd = boardState.update(y);
                if (boardCmd == 1) {
                    return 11;
                }
                if (boardCmd != 0) {
                    // Board commands 0xf and 0xe save progress before they are passed up to the
                    // caller.
                    if (boardCmd == 0xf || boardCmd == 0xe) {
                        saveGame();
                    }
                    return boardCmd;
                }
                break;
            case 31:
            case 32:
            case 33:
            case 35:
            case 36:
                int hudCmd = hud.update(y);
                if (hudCmd != 0) {
                    // HUD command 4 turns demo labelling and blinking on, and any other nonzero
                    // command turns it off. Screen 33 then returns -3 and the other HUD screens
                    // return -2.
                    isDemo = hudCmd == 4;
                    if (x == 33) {
                        return -3;
                    }
                    return -2;
                }
                break;
            case 43:
            case 44:
                int menuCmd = menuManager.update(y);
                if (menuCmd != 0) {
                    // Menu command 7 starts play on the board before the command is returned.
                    if (menuCmd == 7) {
                        boardState.beginPlay();
                    }
                    return menuCmd;
                }
                break;
            case 28:
                // Only screen 28 spends idleTimeout, and a confirm key on that screen also ends it
                // with -2.
                idleTimeout -= y;
                if (idleTimeout < 0) {
                    return -2;
                }
                if (backRequested) {
                    return -2;
                }
                break;
            default:
                break;
        }
        // The help timer and the update after it run only when no case above returned early.
        if (helpTimer > 0) {
            helpTimer -= y;
            if (helpTimer <= 0) {
                releaseHelp();
            }
        }
        if (currentScreen == 0
                && DCHaunted.instance != null) {
            DCHaunted.instance.update(y);
        }
        return -1;
    }

    private void drawMessageList(Graphics g, boolean isBoard) {
        g.setColor(16777215);
        g.fillRect(0, 0,
                GameUtil.getWidth(), GameUtil.getHeight());
        int lineH = textStyle.getHeight();
        TextWrapper.fillGradient(g, 0, 0, GameUtil.getWidth(),
                GameUtil.getHeight(), -15856625, -13091524, 1);
        // Lines are centred as a block. The top is (height - lines*lineH) / 2, and each line steps
        // by lineH + 1.
        for (int i = 0; i < messageLines.length; i++) {
            textStyle.drawText(g, messageLines[i],
                    GameUtil.getWidth() >> 1, (GameUtil.getHeight() - messageLines.length * lineH >> 1) + i * (lineH + 1), Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws screen type with the same grouping update uses, so each component that is updated for
     * a screen is also the one painted for it.
     */
    public void paintScreen(int type, Graphics g) {
        switch (type) {
            case 28:
                drawMessageList(g, true);
                break;
            case 27:
                g.setColor(16777215);
                g.fillRect(0, 0, GameUtil.getWidth(),
                        GameUtil.getHeight());
                popup.draw(g, GameUtil.getWidth() >> 1, GameUtil.getHeight() >> 1);
                break;
            case 29:
            case 30:
                TextWrapper.fillGradient(g, 0, 0, GameUtil.getWidth(),
                        GameUtil.getHeight(), 624564, 215907, 2);
                IntroScreen.paint(g);
                break;
            case 34:
                boardState.paint(g);
                break;
            case 31:
            case 32:
            case 33:
            case 35:
            case 36:
                drawBackground(g, type);
                hud.paint(g);
                break;
            case 43:
            case 44:
                menuManager.paint(g);
                break;
            // Screens 37 to 40 are cleared with a plain fill. Screens 37 to 39 still pass keys to
            // the board in handleKey.
            case 38:
            case 39:
            case 37:
            case 40:
                g.setColor(0);
                g.fillRect(0, 0,
                        GameUtil.getWidth(), GameUtil.getHeight());
                break;
            default:
                break;
        }
    }

    /**
     * Called when screen type becomes active after prevType. It resets the key state, places the
     * menu cursor for some screens, saves when needed, and picks the music before recording the
     * new screen.
     */
    public void entered(int prevType, int type, TextWrapper menu) {
        this.backRequested = false;
        this.pendingKeyAction = 0;
        this.inputMode = MODE_NONE;
        // Menu id 0x65 selects input mode 5. In that mode handleKey records only bits 1, 2 and
        // 0x10.
        if (menu != null && menu.getId() == 0x65) {
            this.inputMode = 5;
        }
        // Types 0, 18 and 26 call menu.setOption, so menu must be non-null on those types.
        switch (type) {
            case 0:
                if (prevType == 30) {
                    menu.setOption(7);
                }
                break;
            case 18:
                // The cursor follows the stored difficulty. Difficulty 2 gives option 2 and 1
                // gives option 1, while -1 or 0 give option 0.
                if (difficulty == 2) {
                    menu.setOption(2);
                } else if(difficulty == 1) {
                    menu.setOption(1);
                } else {
                    menu.setOption(0);
                }
                break;
            case 26:
                if (prevType == 22) {
                    menu.setOption(5);
                }
                break;
            case 40:
                saveGame();
                // Entering screen 40 saves progress and tells the session to skip the next
                // transition.
                Session.getSession().skipTransition = true;
                break;
            case 43:
                // Coming back from 44 or 41, the level is read from the score at selectedIndex on
                // the current page.
                if (prevType == 44 || prevType == 41) {
                    if (MenuScreen2.getPageIndex() == 0) {
                        selectedLevel = levelScoresA[selectedIndex];
                    } else if (MenuScreen2.getPageIndex() == 1) {
                        selectedLevel = levelScoresB[selectedIndex];
                    } else if (MenuScreen2.getPageIndex() == 2) {
                        selectedLevel = levelScoresC[selectedIndex];
                    }
                }
                // Scores can reach 10 after the key-48 path, and the clamp keeps the level at 9 or
                // below. A score of 10, for example, gives level 9.
                if (selectedLevel >= 10) {
                    selectedLevel = 9;
                }
                this.menuManager.setState((byte) 1);
                break;
            case 44:
                if (prevType == 54) {
                    selectedIndex = savedIndex;
                }
                this.menuManager.setState((byte) 0);
                break;
        }
        // Leaving screen 26 stores the settings record, so changes made there are kept.
        if (prevType == 26) {
            saveSettings();
        }
        // previousScreen must be set before updateMusic, because updateMusic's skip check reads
        // it. currentScreen only changes after the music is chosen.
        this.previousScreen = prevType;
        if (!skipTransition || prevType != 30) {
            updateMusic(type);
        }
        this.currentMenu = menu;
        currentScreen = type;

    }

    /**
     * Only flag 0 builds anything. If the bold label cannot be built, highlightStyle falls back to
     * defaultStyle. Setting loadingDone makes getLoadSteps(0) report no further steps.
     */
    private void createPopup(int flag) {
        if (flag == 0) {
            this.highlightStyle = defaultStyle;
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
            try {
                this.highlightStyle = new TextLabel(null, null,
                        font, 0, 0xff0000);
            } catch (IOException e) {
            }
            this.helpDialog = new TextStyle(-1);
            this.loadingDone = true;
        }
    }

    /**
     * Needs a prior createPopup(0), because helpDialog is released without a null check. Clearing
     * loadingDone makes target 0 load again next time.
     */
    private void destroyPopup() {
        this.highlightStyle = null;
        if (DCHaunted.instance != null) {
        }
        this.helpDialog.release();
        this.loadingDone = false;
    }

    private boolean isDemo = false;

    /**
     * Maps the key, records a key bit for the active menu, and then routes the key by screen type.
     */
    public void handleKey(int type, int key, int action) {
        int mapped = GameUtil.keyToChar(key);
        // A confirm is either a press (action 0) that maps to 53, or an action 3 whose key type is
        // 0.
        boolean conf = false;
        if ((action == 0 && mapped == 53)
                || action == 3
                        && GameUtil.getKeyType(key) == 0) {
            conf = true;
        }
        // The music held back by update after resume is applied on the first key that follows.
        if (pendingRefresh) {
            pendingRefresh = false;
            updateMusic(type);
        }
        // Key actions are stored as bits (1, 2, 4, 8, 0x10) for the active menu, with a 100-step
        // repeat delay that update counts down. Bits 4 and 8 are only produced in input modes 3
        // and 4.
        if (inputMode != MODE_NONE && currentMenu != null) {
            if (action == 0 && mapped == 50) {
                if (inputMode == 3 || inputMode == 4) {
                    pendingKeyAction = 4;
                    repeatDelay = 100;
                }
            } else if (action == 0 && mapped == 56) {
                if (inputMode == 3 || inputMode == 4) {
                    pendingKeyAction = 8;
                    repeatDelay = 100;
                }
            } else {
                if (action == 0 && mapped == 52) {
                    pendingKeyAction = 1;
                    repeatDelay = 100;
                } else if (action == 0 && mapped == 54) {
                    pendingKeyAction = 2;
                    repeatDelay = 100;
                } else if (conf) {
                    pendingKeyAction = 0x10;
                    repeatDelay = 100;
                }
            }
        }
        switch (type) {
            case 0:
                if (action == 0 && GameUtil.getResource(16) != null) {
                    if (inputHistory == null) {
                        inputHistory = new int[cheatCode.length];
                    }
                    // The newest key goes in slot historyIndex mod 7, and the check starts one
                    // slot past it, at the oldest key. For example, after the seventh key
                    // (historyIndex 6), slots 0 to 6 are compared in typing order.
                    inputHistory[historyIndex % cheatCode.length] = mapped;
                    int matched = 0;
                    for (int i = 0; i < cheatCode.length && matched == 0; i++) {
                        if (inputHistory[(historyIndex + i + 1)
                                % cheatCode.length] != cheatCode[i]) {
                            matched = 1;
                        }
                    }
                    // matched becomes 1 at the first mismatch, so 0 means all seven keys agree.
                    // Only then is the cheat flag set, the board stopped and the help box shown.
                    if (matched == 0) {
                        cheatActivated = true;
                        this.boardState.stop();
                        showHelp();
                    }
                    historyIndex++;
                }
                break;
            case 7:
                if (action == 0 && (mapped == 50 || mapped == 56)) {
                    // On screen 7, presses mapped to 50 or 56 load the language of the selected
                    // row, using column 1 of the language table.
                    int language = this.currentMenu.getSelected();
                    GameUtil.loadLanguage(0, GameUtil.getLanguages()[language][1]);
                }
                break;
            case 18:
            case 24:
                // A confirm on screen 18 or 24 sets specialUnlocked, which saveGame then stores.
                if (conf && !specialUnlocked) {
                    specialUnlocked = true;
                }
                // The inner switch tests the raw key, not the mapped code. Both branches return,
                // so screens 18 and 24 never reach the cases below.
                switch (key) {
                    // Once cheatActivated is set, key 48 sets every score to 10. entered clamps
                    // selectedLevel to 9 when it reads such a score, and isEnabled(59) turns false
                    // once index 3 of A or B exceeds 9.
                    case 48:
                        if (cheatActivated
                                && action == 0) {
                            for (int i = 0; i < levelScoresA.length; i++) {
                                levelScoresA[i] = 10;
                            }
                            for (int i = 0; i < levelScoresB.length; i++) {
                                levelScoresB[i] = 10;
                            }
                            for (int i = 0; i < levelScoresC.length; i++) {
                                levelScoresC[i] = 10;
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 27:
            case 28:
            case 42:
                // A confirm on 27, 28 or 42 only raises backRequested. update turns it into -2 on
                // 27 and 28.
                if (conf) {
                    this.backRequested = true;
                }
                break;
            case 29:
            case 30:
                IntroScreen.onKey(key, action);
                break;
            case 31:
            case 32:
            case 33:
            case 35:
            case 36:
                hud.onKey(key, action);
                break;
            case 34:
            case 37:
            case 38:
            case 39:
                boardState.handleKey(key, action);
                break;
            case 43:
            case 44:
                menuManager.onKey(key, action);
                break;
            case 45:
                // Screen 45 passes the type and raw key to KeyState.resetOnKey.
                KeyState.resetOnKey(type, key, action);
                break;
        }
    }

    /**
     * Reports whether menu entry value is shown. Entry 46 is shown only while no slot is chosen,
     * 57 only while difficulty is -1, and 49, 50 and 47 follow HUD features. Any unlisted value is
     * false.
     */
    public boolean isEnabled(int value) {
        switch (value) {
            case 46:
                return this.selectedSlot == -1;
            case 47:
                return this.extraFeature;
            case 48:
                return true;
            case 49:
                return this.hud.hasFeature(3);
            case 50:
                return this.hud.hasFeature(5);
            case 51:
            case 52:
                return false;
            case 53:
                return true;
            case 54:
            case 55:
                return false;
            case 57:
                return difficulty == -1;
            case 58:
                return false;
            case 59:
                return levelScoresA[3] <= 9 && levelScoresB[3] <= 9;
            case 60:
            case 61:
                return true;
            case 62:
            case 63:
            default:
                return false;
        }
    }

    /**
     * Draws the background, then the menu. The help overlay is drawn on top only for type 0, which
     * is the only screen where the cheat can show it.
     */
    public void paintMenu(int type, Graphics g, TextWrapper menu) {
        drawBackground(g, type);
        menu.paint(g);
        if (type == 0 && this.helpOverlay != null) {
            this.helpOverlay.paint(g);
        }
    }

    /**
     * Reads currentScreen rather than the type passed in. Screens 6 and 7 get a plain fill, and
     * all others get the gradient also used behind the message list.
     */
    private void drawBackground(Graphics g, int type) {
        if (currentScreen == 0) {
        }
        if (currentScreen != 6 && currentScreen != 7) {
        }
        if (currentScreen != 6
                && currentScreen != 7) {
            TextWrapper.fillGradient(g, 0, 0, GameUtil.getWidth(),
                    GameUtil.getHeight(), -15856625, -13091524, 1);
        } else {
            g.setColor(16777215);
            g.fillRect(0, 0,
                    GameUtil.getWidth(), GameUtil.getHeight());
        }
    }

    /**
     * Carries out menu action code action. Several codes change persistent state and write the
     * gamedata or settings record right away.
     */
    public void select(int screen, int action) {
        switch (action) {
            case -256:
                // Levels 0 and 4 set lastMenuItem to 1, which stops unload(2) from resetting the
                // board. Any other level sets it to 0.
                if (selectedLevel == 0) {
                    MenuScreen2.lastMenuItem = 1;
                } else if (selectedLevel == 4) {
                    MenuScreen2.lastMenuItem = 1;
                } else {
                    MenuScreen2.lastMenuItem = 0;
                }
                break;
            case 2:
                introSeen = true;
                break;
            case 3:
                // Re-applies the stored difficulty as the board's page index.
                boardState.setPageIndex(difficulty);
                break;
            case 4:
                gameStarted = true;
                gameActive = true;
                // The selected row becomes the difficulty and the board page before saving. Code 7
                // does the same only when no difficulty has been set yet.
                difficulty = this.currentMenu.getSelected();
                this.boardState.setPageIndex(difficulty);
                saveGame();
                break;
            case 7:
                if (!gameStarted) {
                    gameStarted = true;
                }
                if (!gameActive) {
                    gameActive = true;
                }
                if (difficulty == -1) {
                    difficulty = this.currentMenu.getSelected();
                    this.boardState.setPageIndex(difficulty);
                    saveGame();
                }
                break;
            case 13:
                // The level comes from the score at selectedIndex on the current page. The save
                // runs before stageNumber is set, and stageNumber is not part of the record.
                if (MenuScreen2.getPageIndex() == 0) {
                    selectedLevel = levelScoresA[selectedIndex];
                } else if (MenuScreen2.getPageIndex() == 1) {
                    selectedLevel = levelScoresB[selectedIndex];
                } else if (MenuScreen2.getPageIndex() == 2) {
                    selectedLevel = levelScoresC[selectedIndex];
                }
                saveGame();
                // Stage.stageNumber packs index and level as index*10 + level. For example, index 2 and
                // level 3 give stage 23.
                Stage.stageNumber = selectedIndex
                        * 10 + selectedLevel;
                break;
            case 14:
                saveGame();
                break;
            case 16:
                this.boardState.refresh();
                break;
            case 17:
            case 18:
            case 25:
            case 26:
                // Volume sits in option 1 for code 26 and in option 2 otherwise, matching the
                // indices setUpMenu fills for targets 26 and 9.
                int flag = action == 26 ? 1 : 2;
                int level = this.currentMenu.getValue(flag);
                // The chosen volume is kept in pendingMode and sound 65579 is played at it before
                // the settings record is written.
                pendingMode = level;
                GameUtil.setVolume(level);
                GameUtil.playSound(65579, 1);
                saveSettings();
                break;
            case 19:
            case 28:
            case 30:
                // Clears all progress and sets gameReset.
                resetGame();
                gameReset = true;
                break;
            case 20:
            case 27:
                // Option 2 or 4 is read here, the indices setUpMenu writes the vibration flag to
                // for targets 26 and 9. A level of 0 turns vibration off.
                int soundLevel = this.currentMenu.getValue(action == 27 ? 2 : 4);
                lastValue = soundLevel;
                GameUtil.setVibration(soundLevel != 0);
                saveSettings();
                GameUtil.vibrate(200);
                break;
            case 21:
                // Resets the board without the flag, stops the sound and clears the cached id, so
                // the next updateMusic restarts the music.
                this.boardState.resetGame(false);
                GameUtil.stopSound();
                this.lastIconId = -1;
                break;
            case 22:
                MenuScreen2.lastMenuItem = 0;
                break;
            case 24:
                // resetGame writes an empty gamedata record. saveGame then stores the fresh
                // defaults unless the HUD mode or the cheat flag blocks saving.
                resetGame();
                saveGame();
                break;
            case 29:
                // Code 29 switches slots only when the chosen row differs from the current
                // language. Code 33 always switches.
                this.selectedSlot = this.currentMenu.getSelected();
                if (this.selectedSlot != GameUtil.getLanguage()) {
                    this.saveSlots.selectSlot(this.selectedSlot);
                    saveSettings();
                    resetCursor();
                }
                break;
            case 31:
                // Turning sound on restores volume 3 only if it was 0. pendingMode records 1 or 0.
                setSoundMode(true);
                pendingMode = 1;
                break;
            case 32:
                setSoundMode(false);
                pendingMode = 0;
                break;
            case 33:
                this.selectedSlot = this.currentMenu.getSelected();
                this.saveSlots.selectSlot(this.selectedSlot);
                saveSettings();
                resetCursor();
                break;
        }
    }

    /**
     * Returns the label for entry idx of menu type, based on text id val. Type 3 entry 0 uses text
     * 27 in demo mode. Type 0 entry 0 shows the HUD title and entry 4 shows text 32.
     */
    public String getLabel(int type, int val, int idx) {
        if (type == 3) {
            if (idx == 0 && this.isDemo) {
                val = 27;
            }
        } else if (type == 0) {
            if (idx == 0) {
                return this.hud.getTitle();
            }
            if (idx == 12 || idx == 5) {
            } else if (idx == 4) {
                return GameUtil.getText(32);
            }
        } else if (val == -2
                && ((type == 26 && idx == 3) || (type == 9 && idx == 3))) {
        } else if (val == 96) {
            return GameUtil.formatText(GameUtil.getText(val), new String[]{
                idx + ""
            });
        }
        // Text that comes back empty is returned as null. A null text passes through unchanged.
        String t = GameUtil.getText(val);
        if (t != null && t.length() == 0) {
            return null;
        }
        return t;
    }

    /**
     * Phase 1 sets the styles for screens 6 and 7. Phase 2 loads the current volume and vibration
     * into the options that select reads back later.
     */
    public void setUpMenu(int target, TextWrapper w, int phase) {
        if (phase == 1) {
            switch (target) {
                case 6:
                    w.setStyles(null, defaultStyle, defaultStyle);
                    break;
                case 7:
                    w.setStyles(null, defaultStyle, defaultStyle);
                    break;
            }
        } else if (phase == 2) {
            int volume = GameUtil.getVolume();
            switch (target) {
                case 9:
                    w.setOption(2, volume);
                    w.setOption(4, GameUtil.isVibrationOn() ? 1 : 0);
                    break;
                case 26:
                    w.setOption(1, volume);
                    w.setOption(2, GameUtil.isVibrationOn() ? 1 : 0);
                    break;
            }
        }
    }

    /**
     * The language screen, 8, cannot be entered when only one language exists.
     */
    public boolean canEnter(int a) {
        if (a == 8 && GameUtil.getLanguages().length == 1) {
            return false;
        }
        return true;
    }

    /**
     * True when either argument is 1.
     */
    public boolean isHit(int a, int t) {
        if (t == 1 || a == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns how many loadStep calls target needs. Target 0 needs one call until createPopup has
     * run, and the board decides the count for target 2.
     */
    public int getLoadSteps(int target) {
        switch (target) {
            case 0:
                return this.loadingDone ? 0 : 1;
            case 2:
                return this.boardState.getItemCount();
            case 3:
                return 3;
            case 4:
                return TARGET_TOTAL_BAR;
            case 5:
                return TARGET_PAGES;
            case 7:
                return TARGET_ROWS;
            default:
                return 0;
        }
    }

    /**
     * Performs step val of target. getLoadSteps gives the number of steps, and steps run in
     * increasing order.
     */
    public void loadStep(int target, int val) {
        switch (target) {
            case 0:
                // Target 0 wraps the message text, starts the game state and builds the popup
                // styles with val, which is 0 for its single step.
                reloadMessages(false);
                DCHaunted.initGame();
                createPopup(val);
                break;
            case 2:
                boardState.activateItem(val);
                break;
            case 3:
                if (val == 0) {
                    if (this.extraFeature) {
                        this.hud.reset();
                        break;
                    }
                }
                break;
            case 4:
                if (val == 0) {
                    // Step 0 loads the popup image, step 1 wraps the level text and step 3
                    // brackets an empty Painter pass.
                    this.popup = new TextStyle(
                            Resources.loadImage(65586, false), false);
                } else if (val == 1) {
                    loadLevelText(false);
                } else if (val == 2) {
                    initSession();
                } else if (val == 3) {
                    Painter.begin();
                    Painter.end();
                }
                break;
            case 5:
                // Step 0 must run first, because it creates the menu manager that each step,
                // including this one, forwards to.
                if (val == 0) {
                    this.menuManager = new MenuManager();
                }
                this.menuManager.loadStep(val);
                break;
        }
    }

    /**
     * Undoes loadStep for target. Target 0 drops the popup styles, and target 2 resets the board
     * only when lastMenuItem is 0.
     */
    public void unload(int target, int val) {
        switch (target) {
            case 0:
                destroyPopup();
                break;
            case 2:
                if (MenuScreen2.lastMenuItem == 0) {
                    this.boardState.reset();
                }
                break;
            // After this, popup and messageLines are null. Screens 27 and 28 must not be updated
            // or drawn until loadStep rebuilds them.
            case 4:
                this.popup.release();
                this.popup = null;
                this.messageLines = null;
                this.exitRequested = true;
                break;
        }
    }

    /**
     * Number of entryStep calls a screen needs. It is 100 for intro and screens 33 and 39,
     * whatever the board reports for 34, one for 45, and none otherwise.
     */
    public int getEntrySteps(int type) {
        switch (type) {
            case 29:
            case 30:
            case 33:
            case 39:
                return TARGET_PER_PAGE;
            case 34:
                return this.boardState.getMenuState();
            case 45:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Every type reports the same share, 75.
     */
    public int getLoadShare(int type) {
        return 75;
    }

    /**
     * true stops the sound and clears the cached id so the next update restarts it. false hands
     * control back to the session.
     */
    public void setHidden(int type, boolean hidden) {
        if (hidden) {
            GameUtil.stopSound();
            this.lastIconId = -1;
        } else {
            Session.getSession().onResume();
        }
    }

    /**
     * On intro screens, dir 1 resets the intro and dir 2 stores the settings. Screen 33 resets the
     * HUD on dir 1, and screens 34 and 39 pass dir to the board.
     */
    public void entryStep(int type, int dir) {
        switch (type) {
            case 29:
            case 30:
                if (dir == 1) {
                    IntroScreen.reset();
                } else if (dir == 2) {
                    saveSettings();
                }
                break;
            case 33:
                if (dir == 1) {
                    // The feature query result is discarded, and only the reset that follows
                    // changes state.
                    this.hud.hasFeature(4);
                    this.hud.reset();
                }
                break;
            case 34:
            case 39:
                this.boardState.handleCommand(dir);
                break;
        }
    }

    private void initSession() {
    }

    /**
     * Both wrappers leave a 14-pixel margin. On a 240-wide screen, for example, lines wrap at 226
     * pixels.
     */
    private void loadLevelText(boolean flag) {
        this.messageLines = TextWrapper.wrap(
                GameUtil.getText(62), this.textStyle,
                GameUtil.getWidth() - 14);
    }

    private void reloadMessages(boolean flag) {
        this.messageLines = TextWrapper.wrap(
                GameUtil.getText(62), this.textStyle,
                GameUtil.getWidth() - 14);
    }

    public void leave(int target, int val) {
        switch (target) {
        }
    }

    /**
     * Turning on with volume 0 sets 3, and turning on with volume 2 keeps 2. Turning off always
     * sets 0.
     */
    private void setSoundMode(boolean on) {
        int current = GameUtil.getVolume();
        if (on) {
            if (current == 0) {
                current = 3;
            }
        } else {
            current = 0;
        }
        GameUtil.setVolume(current);
    }

    /**
     * Music ids are cached in lastIconId, so GameUtil.playSound is only called when the id
     * changes. Setting lastIconId to -1 elsewhere forces the next call to restart the music.
     * transitionPhase is cleared first so update stops requesting this update.
     */
    private void updateMusic(int type) {
        MenuScreen2.transitionPhase = 0;
        // When the intro transition is being skipped, screen 30 and the screen entered right after
        // it keep whatever music is already playing.
        if (skipTransition && (type == 30 || this.previousScreen == 30)) {
            return;
        }
        // mode stays -1 unless the board is in phase 0 or 1 of state 2, where 0 is passed to
        // playSound.
        int music = -1;
        int mode = -1;
        switch (type) {
            case 0:
            case 3:
            case 14:
            case 16:
            case 21:
            case 25:
            case 42:
            case 44:
                music = 65578;
                break;
            case 1:
            case 15:
            case 17:
            case 24:
            case 28:
            case 41:
            case 43:
                music = 65578;
                break;
            case 2:
            case 4:
            case 18:
                music = 65578;
                break;
            case 34:
                // In board state 2 with a mode other than 5 and a phase other than 0 or 1, music
                // stays -1 and the sound is stopped.
                if (boardState.state == 2) {
                    if (MenuScreen.mode == 5) {
                        music = 65578;
                    } else if (MenuScreen.phase == 0) {
                        music = 65581;
                        mode = 0;
                    } else if (MenuScreen.phase == 1) {
                        music = 65582;
                        mode = 0;
                    }
                } else {
                    music = 65580;
                }
                break;
            case 45:
                music = 65578;
                break;
        }
        // Types with no mapping stop the sound. lastIconId is then stored as -1, so the next
        // mapped type always reapplies.
        if (music == -1) {
            GameUtil.stopSound();
        } else if (music != this.lastIconId) {
            GameUtil.playSound(music, mode);
        }
        this.lastIconId = music;
    }

    /**
     * 0 (MODE_NONE) turns key-bit recording off. entered sets 0 or 5, and bits 4 and 8 are
     * recorded only in modes 3 and 4.
     */
    public int inputMode;
    private static final int MODE_NONE = 0;
    private int selectedSlot;
    private int helpTimer;

    /**
     * Stores four bytes: the slot, the volume, vibration as 1 or 0, and introSeen as 1 or 0.
     * loadSettings reads them back in the same order.
     */
    private void saveSettings() {
        byte[] buf = new byte[4];
        // A slot of -1 is stored as byte -1 and read back as -1, because Java bytes are signed.
        buf[0] = (byte) this.selectedSlot;
        buf[1] = (byte) GameUtil.getVolume();
        buf[2] = GameUtil.isVibrationOn() ? (byte) 1 : (byte) 0;
        buf[3] = this.introSeen ? (byte) 1 : (byte) 0;
        GameUtil.saveRecord("settings", buf, 1);
    }

    private static final int TARGET_PAGES = 2;
    private static final int TARGET_TOTAL_BAR = 20;
    private static final int TARGET_PER_PAGE = 100;
    private static final int TARGET_ROWS = 100;

    /**
     * Chooses a default slot, then lets a stored settings record replace the slot, volume,
     * vibration and intro state.
     */
    private void loadSettings() {
        // Resource 7 supplies a default slot. With a single language, slot 0 is the default.
        // Otherwise selectedSlot stays -1 from the constructor.
        if (GameUtil.getResource(7) != null) {
            this.selectedSlot = GameUtil.getLanguage();
        } else if (GameUtil.getLanguages().length == 1) {
            this.selectedSlot = 0;
        }
        // A stored settings record overrides the defaults chosen above, including the slot taken
        // from resource 7 or the single-language default. This method relies on saveSlots already
        // being set by the constructor.
        byte[] buf = GameUtil.loadRecord("settings");
        if (buf != null) {
            // The stored record must hold at least four bytes. The slot is sent to saveSlots
            // straight away so it takes effect.
            this.selectedSlot = buf[0];
            this.saveSlots.selectSlot(this.selectedSlot);
            GameUtil.setVolume(buf[1]);
            GameUtil.setVibration(buf[2] == 1);
            lastValue = buf[2];
            this.introSeen = buf[3] == 1;
        }
    }

    /**
     * Clears every score, index and flag, resets the board unlocks, pause, busy flags and cursors
     * to their starting values, and writes an empty gamedata record.
     */
    private void resetGame() {
        for (int i = 0; i < 4; i++) {
            levelScoresA[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            levelScoresB[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            levelScoresC[i] = 0;
        }
        selectedIndex = 0;
        savedIndex = 0;
        selectedLevel = 0;
        MenuScreen2.initUnlocks();
        for (int j = 0; j < unlockedFlags.length; j++) {
            unlockedFlags[j] = false;
        }
        for (int j = 0; j < clearedFlags.length; j++) {
            clearedFlags[j] = false;
        }
        for (int j = 0; j < seenFlags.length; j++) {
            seenFlags[j] = false;
        }
        // After a reset, difficulty is 1, so isEnabled(57) is false and select code 7 keeps the
        // value.
        difficulty = 1;
        MenuScreen2.paused = false;
        MenuScreen2.busy = false;
        MenuScreen.cursorRow = 2;
        MenuScreen.cursorColumn = 2;
        MenuScreen.cursorSlot = 2;
        Stage.stageNumber = 0;
        specialUnlocked = false;
        gameStarted = false;
        gameActive = false;
        savedFlag = false;
        GameUtil.saveRecord("gamedata", null, 1);
    }

    private static final int MODE_HUD = 4;

    /**
     * Nothing is written in HUD mode 4 or once the cheat is active. The field order here must
     * match loadGame exactly, because the record carries no field tags.
     */
    private void saveGame() {
        if (GameUtil
                .getHud().getMode() == MODE_HUD) {
            return;
        }
        if (cheatActivated) {
            return;
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            // A leading byte of 0 comes first, and loadGame skips it.
            out.write(0);
            for (int i = 0; i < 4; i++) {
                out.writeInt(levelScoresA[i]);
            }
            for (int i = 0; i < 4; i++) {
                out.writeInt(levelScoresB[i]);
            }
            for (int i = 0; i < 4; i++) {
                out.writeInt(levelScoresC[i]);
            }
            // Twelve ints of scores come first, then savedIndex and selectedLevel. MenuScreen2
            // writes its own block next, so its layout must match loadProgress.
            out.writeInt(savedIndex);
            out.writeInt(selectedLevel);
            MenuScreen2.saveProgress(out);
            for (int j = 0; j < unlockedFlags.length; j++) {
                out.writeBoolean(unlockedFlags[j]);
            }
            for (int j = 0; j < clearedFlags.length; j++) {
                out.writeBoolean(clearedFlags[j]);
            }
            for (int j = 0; j < seenFlags.length; j++) {
                out.writeBoolean(seenFlags[j]);
            }
            out.writeBoolean(MenuScreen2.paused);
            out.writeBoolean(MenuScreen2.busy);
            out.writeInt(MenuScreen.cursorRow);
            out.writeInt(difficulty);
            out.writeBoolean(specialUnlocked);
            out.writeBoolean(gameStarted);
            out.writeBoolean(gameActive);
            out.writeInt(MenuScreen.cursorColumn);
            out.writeInt(MenuScreen.cursorSlot);
            out.writeBoolean(savedFlag);
            // If a write throws, the exception is ignored and no record is written, so the
            // previous gamedata stays in place.
            out.close();
            GameUtil.saveRecord("gamedata", byteStream.toByteArray(), 0);
        } catch (IOException e) {
        }
    }

    /**
     * Restores progress in the order saveGame wrote it. A missing record, or any failure partway
     * through, resets progress instead.
     */
    private void loadGame() {
        byte[] data = GameUtil.loadRecord("gamedata");
        if (data != null) {
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(byteStream);
                // Skips the leading byte written by saveGame.
                in.read();
                for (int i = 0; i < 4; i++) {
                    levelScoresA[i] = in.readInt();
                }
                for (int i = 0; i < 4; i++) {
                    levelScoresB[i] = in.readInt();
                }
                for (int i = 0; i < 4; i++) {
                    levelScoresC[i] = in.readInt();
                }
                // The one stored index sets both selectedIndex and savedIndex.
                selectedIndex = in.readInt();
                savedIndex = selectedIndex;
                selectedLevel = in.readInt();
                MenuScreen2.loadProgress(in);
                for (int j = 0; j < unlockedFlags.length; j++) {
                    unlockedFlags[j] = in.readBoolean();
                }
                for (int j = 0; j < clearedFlags.length; j++) {
                    clearedFlags[j] = in.readBoolean();
                }
                for (int j = 0; j < seenFlags.length; j++) {
                    seenFlags[j] = in.readBoolean();
                }
                MenuScreen2.paused = in.readBoolean();
                MenuScreen2.busy = in.readBoolean();
                MenuScreen.cursorRow = in.readInt();
                difficulty = in.readInt();
                specialUnlocked = in.readBoolean();
                gameStarted = in.readBoolean();
                gameActive = in.readBoolean();
                MenuScreen.cursorColumn = in.readInt();
                MenuScreen.cursorSlot = in.readInt();
                savedFlag = in.readBoolean();
            } catch (Exception e) {
                resetGame();
            }
        } else {
            resetGame();
        }
    }

    /**
     * This is consumed once by the next update call, which returns 0.
     */
    public void clear() {
        backPressed = true;
    }

    /**
     * Menu types 4 and 5 are sized to their content and centred by setMenuBounds, while other
     * menus fill the screen.
     */
    private boolean isTerminalMenu(TextWrapper w) {
        return w.getType() == 4 || w.getType() == 5;
    }

    /**
     * Decides whether item itemId is added to menu menuId. Items and menus without a rule return
     * true.
     */
    private boolean isItemEnabled(int menuId, int itemId) {
        switch (menuId) {
            case 0:
                if (itemId == 8) {
                    return false;
                } else if (itemId == 1) {
                    // With an intro, item 1 shows until the intro is seen and item 7 shows
                    // afterwards, so exactly one of the two appears. Without an intro, neither
                    // appears.
                    return this.hasIntro && !this.introSeen;
                } else if (itemId == 7) {
                    return this.hasIntro && this.introSeen;
                } else if (itemId == 0) {
                    return this.hud.getTitle() != null;
                } else if (itemId == 12) {
                    return false;
                } else if (itemId == 5) {
                    return false;
                } else if (itemId == 10) {
                    return false;
                } else if (itemId == 3) {
                    return false;
                } else if (itemId == 4) {
                    return false;
                } else if (itemId == 2) {
                    return true;
                }
                // Menu 0 items not listed above fall through to the final true.
                break;
            case 2:
                if (itemId == 4) {
                    return false;
                } else if (itemId == 6) {
                    return false;
                } else {
                    return true;
                }
            case 9:
                if (itemId == 1) {
                    return false;
                } else if (itemId == 2) {
                    return true;
                } else if (itemId == 4) {
                    return true;
                } else if (itemId == 3) {
                    return false;
                } else {
                    return true;
                }
            case 26:
                if (itemId == 0) {
                    return false;
                } else if (itemId == 1) {
                    return true;
                } else if (itemId == 2) {
                    return true;
                } else if (itemId == 4) {
                    // The language item of menu 26 appears only when more than one language
                    // exists.
                    return GameUtil.getLanguages().length > 1;
                } else if (itemId == 6) {
                    return false;
                } else if (itemId == 3) {
                    return false;
                } else {
                    return true;
                }
        }
        return true;
    }

    /**
     * Language menus (targets 7 and 8) size their rows from the language table instead of count
     * and add one item per language, using each language's name.
     */
    public void setMenuLayout(int target, TextWrapper w, int type, int count, int param) {
        if (target != 7 && target != 8) {
            w.setLayout(type, count, param);
            return;
        }
        String[][] languages = GameUtil.getLanguages();
        w.setLayout(type, languages.length, param);
        // Language rows on screen 7 select action 33 and those on screen 8 select 29. In select,
        // 29 skips reloading when the row matches the current language.
        int action = target == 7 ? 33 : 29;
        for (int i = 0; i < languages.length; i++) {
            w.addItem(i, 0, languages[i][0], null, action);
        }
    }

    /**
     * When an image is given, the label is dropped and only the image is added.
     */
    public void addImageItem(int target, TextWrapper w, String label, Image image, int action) {
        w.addImageItem(image == null ? label : null, image, action);
    }

    public void setMenuSize(int target, TextWrapper w, int width, int height) {
        w.setSize(width, height);
    }

    /**
     * Adds item type only when isItemEnabled allows it. On menu 0 it can also give the item a
     * blink pattern and the highlight style.
     */
    public void addItem(int target, TextWrapper w, int type, int option, String label, TextStyle font, Image[] img,
            int extra) {
        if (isItemEnabled(target, type)) {
            w.addItem(type, option, label, img, extra);
            if (target == 0) {
                boolean blink = false;
                // Item 1 was just found enabled, so the first test is false and item 1 blinks only
                // outside demo mode. Item 0 blinks only in demo mode.
                if (type == 1) {
                    if (!isItemEnabled(0, 1) || !this.isDemo) {
                        blink = true;
                    }
                } else if (type == 0 && this.isDemo) {
                    blink = true;
                }
                if (blink) {
                    // Six delays drive the blink. The highlight style comes from createPopup and
                    // is null until target 0 has been loaded.
                    w.setDelays(type, new int[]{300, 300, 300, 300, 1000, 300});
                    w.setStyle(type, highlightStyle);
                }
            }
        }
    }

    /**
     * Added only when enabled. The icon and value-icon styles are not passed on.
     */
    public void addFullItem(int target, TextWrapper w, int id, String label, TextStyle icon, Image[] images, String[] values, TextStyle valueIcon,
            Image[] valueImages,
            int action) {
        if (isItemEnabled(target, id)) {
            w.addFullItem(id, label, images, values, valueImages, action);
        }
    }

    /**
     * Added only when enabled, with its min to max range. The icon style is not passed on.
     */
    public void addStyledItem(int target, TextWrapper w, int id, String label, TextStyle icon, Image[] images, int min,
            int max, int action) {
        if (isItemEnabled(target, id)) {
            w.addStyledItem(id, label, images, min, max, action);
        }
    }

    public void setMenuAlign(int target, TextWrapper w, int align) {
        w.setAlign(align);
    }

    /**
     * Content-sized menus are centred above the bar, and others fill the screen. For example, a
     * width of 200 and a height of 100 on a 240x320 screen with a 40 bar give x 20 and y 90.
     */
    public void setMenuBounds(int target, TextWrapper w) {
        int x = 0;
        int y = 0;
        int w2 = GameUtil.getWidth();
        int h = GameUtil.getHeight();
        if (this.isTerminalMenu(w)) {
            w2 = GameUtil.getWidth();
            h = GameUtil.getHeight() - GameUtil.getBarHeight();
            w2 = w.fitWidth(w2);
            h = w.measureHeight(w2, h);
            x = GameUtil.getWidth() - w2 >> 1;
            y = GameUtil.getHeight() - GameUtil.getBarHeight() - h >> 1;
        }
        w.setBounds(x, y, w2, h);
    }

    /**
     * Soft keys are hidden on screens 6, 7, 27, 28 and 42.
     */
    public boolean showsSoftkeys(int val) {
        switch (val) {
            case 6:
            case 7:
            case 27:
            case 28:
            case 42:
                return false;
            default:
                return true;
        }
    }

    public void paintLoading(Graphics g, int percent) {
        int width = GameUtil.getWidth();
        int height = GameUtil.getHeight();
        // Painting the loading bar replaces whatever screen image was shown, so the cached id is
        // cleared to force updateMusic to reapply.
        this.lastIconId = -1;
        g.setColor(1052687);
        g.fillRect(0, 0, width, height);
        // The bar is half the width and one sixty-fourth of the height, but at least 10. On
        // 240x320 it is 120x10 at (60, 155), and 50 percent fills 58 pixels.
        int fullWidth = width >> 1;
        int fullHeight = Math.max(height >> 6, 10);
        int x = width - fullWidth >> 1;
        int y = height - fullHeight >> 1;
        int fillWidth = (fullWidth - 4) * percent / 100;
        g.setColor(16776960);
        // MIDP drawRect covers width+1 by height+1 pixels, so 1 is subtracted to keep the outline
        // inside the bar. The fill is inset by 2 on each side.
        g.drawRect(x, y, fullWidth - 1, fullHeight - 1);
        g.setColor(13395456);
        g.fillRect(x + 2, y + 2, fillWidth, fullHeight - 4);
    }
}
