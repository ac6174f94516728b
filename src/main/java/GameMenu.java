/*
 * Runs a modal menu panel over a game screen, using static state shared by all its methods.
 * initPhase(2) loads the label texts and the rowY array, which layout and render need. layout then
 * picks menuState from mode, the selected tab and Progress.level, wraps the row texts and places
 * the panel, and render draws the result. onKey collects held-key bits and a pending key. tick
 * throttles itself, serves an open dialog, and turns that input into an integer result code,
 * updating Board counters and calling tryFinish, which can defer the code behind a message dialog.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu {
    private static final class Slot {
        private static final int[] SEQUENCE = new int[] {
                3, 0, 6, 2, 1, 4, 5
        };
    }

    private static final class Theme {
        /**
         * Indexed by menuState in render for states 1 to 4; state 0 uses its own colours and state
         * 5 draws no panel.
         */
        private static final int[] MODAL_FILL = new int[] {
                624564, 624564, 624564, 624564, 624564,
                624564
        };
        private static final int[] MODAL_BORDER = new int[] {
                215907, 215907, 215907, 215907, 215907,
                215907
        };
    }

    /**
     * Maps menuState (0 to 5) to the labels index of the panel title; for example, state 3 gives
     * labels[1], the text loaded for labelIds[1].
     */
    private static final int[] LABEL_BY_STATE = new int[] {
            10, 0, 0, 1, 1, 7
    };

    /**
     * Per menuState, the labels index of the top row (0) and bottom row (1); -1 leaves that row
     * empty unless hasSecondRow supplies text. For example, state 3 is {3, 5}, so the rows show
     * labels[3] and labels[5].
     */
    private static final int[][] ROW_BY_STATE = new int[][] {
            new int[] {
                    -1, 4
            },
            new int[] {
                    2, -1
            },
            new int[] {
                    11, -1
            },
            new int[] {
                    3, 5
            },
            new int[] {
                    6, 5
            },
            new int[] {
                    -1, -1
            }
    };
    
    /**
     * Text ids passed to Renderer.text, in the order they appear in labelIds.
     */
    private static final int MI = 78;
    private static final int MO = 66;
    private static final int MKG = 85;
    private static final int MLG = 67;
    private static final int MM = 60;
    private static final int MMS = 79;
    private static final int MT = -2;
    private static final int MU = 81;
    private static final int MQ = 68;
    private static final int MS = 69;
    private static final int MA = 75;
    private static final int MG = 77;

    /**
     * Parallel to labelIds; built once by initPhase(2) and set to null by releaseLabels.
     */
    private static String[] labels;
    /**
     * Y positions of the top and bottom text rows, written by layout and read by render.
     */
    private static int[] rowY;

    /**
     * Set to -1 by initPhase(1) and whenever tick consumes a key; layout and tick branch on 0
     * versus other values, and tick also tests 1.
     */
    public static int mode;
    /**
     * 1 makes tick increment the current Board column counter, 0 sends tick straight to
     * tryFinish(15), and any nonzero value can enable hasSecondRow.
     */
    public static int direction;
    public static int actionCode;
    public static int lastAction;
    public static int selectedPage;
    /**
     * Ranges 0 to 5 and indexes the per-state tables; 5 means no panel is drawn. layout only
     * assigns 0 to 3.
     */
    public static int menuState;

    /**
     * Panel rectangle computed by layout and read by render.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;

    /**
     * Wrapped lines of the top and bottom rows, or null when layout finds no text for that row.
     */
    private static String[] leftItems;
    private static String[] rightItems;

    private static int[] labelIds = new int[] {
            MI, MO, MKG, MLG, MM, MMS, MT,
            MU, MQ, MS, MA, MG
    };

    /**
     * Last key delivered by onKey with state 3; -1 means none, and resetInput restores that value.
     */
    private static int pendingKey = -1;
    /**
     * Bitmask set on key press and cleared on release; tick treats bit 0x10 (category 53) as a
     * confirm.
     */
    private static int heldKeys;
    /**
     * Time added up by tick until at least 16 ms have passed.
     */
    private static int elapsedMs;

    /**
     * Set when a dialog closes so that the next tick calls notifyState before anything else.
     */
    private static boolean refreshPending;
    /**
     * Filled by tryFinish when it opens a message; tick returns resultCode once, when that dialog
     * is dismissed.
     */
    private static boolean pendingResult;
    private static int resultCode;

    /**
     * Phase 1 resets mode, phase 2 loads the labels only if they are absent, and other phases do
     * nothing.
     */
    public static void initPhase(int phase) {
        if(phase == 1) {
            mode = -1;
        }
        else if(phase == 2) {
            if(labels == null) {
                labels = new String[labelIds.length];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = Renderer.text(labelIds[i]);
                }
                // Allocated together with labels so that layout can write rowY[0] and rowY[1].
                rowY = new int[2];
            }
        }
    }

    /**
     * After this call, layout and render cannot run until initPhase(2) reloads both arrays.
     */
    public static void releaseLabels() {
        labels = null;
        rowY = null;
    }

    /**
     * Keys 0 to 7 index KeyTable.values directly. Four keys at or above 8 are first remapped to a
     * low index, for example 21 becomes 3 and returns KeyTable.values[3]; any other key at or
     * above 8 yields 0.
     */
    public static int keyToCode(int key) {
        if (key >= 8) {
            switch (key) {
                case 21: {
                    key = 3;
                    break;
                }
                case 22: {
                    key = 5;
                    break;
                }
                case 25: {
                    key = 4;
                    break;
                }
                case 31: {
                    key = 1;
                    break;
                }
                default: {
                    return 0;
                }
            }
        }
        return (key < 8) ? KeyTable.values[key] : 0;
    }

    /**
     * Returns 0 when there is nothing to report, otherwise a result code for the caller.
     * Painter.advance runs on every call, even throttled ones.
     */
    public static int tick(int deltaMs) {
        Painter.advance(deltaMs);
        // Handled before the throttle so the Renderer state refreshes on the very next call after
        // a dialog closes.
        if (refreshPending) {
            notifyState();
            refreshPending = false;
        }
        elapsedMs += deltaMs;
        // Calls arriving within 16 ms are merged; for example, three 6 ms calls total 6, 12 and
        // then 18, so only the third proceeds, with dt = 18.
        if (elapsedMs < 16) {
            return 0;
        }
        int dt = elapsedMs;
        // A long gap, say 1000 ms, reaches the dialog as 333.
        if (dt > 333) {
            dt = 333;
        }
        elapsedMs = 0;
        // While a dialog is open, only the dialog is served. It closes when buttonAt returns a
        // button or bit 0x10 is held; resetInput then drops the input so it does not also act on
        // the menu.
        if (Display.dialogOpen) {
            if (Display.dialog.buttonAt(dt) != null || (heldKeys & 0x10) != 0) {
                Display.dialogOpen = false;
                refreshPending = true;
                resetInput();
                if (pendingResult) {
                    pendingResult = false;
                    return resultCode;
                }
            }
            return 0;
        }
        // Key 23 or 2, or a confirm while mode is 1, yields 21.
        if (pendingKey == 23 || pendingKey == 2 || ((heldKeys & 0x10) != 0 && mode == 1)) {
            mode = -1;
            return 21;
        }
        // Key 15, or a confirm while mode is 0. With direction 1, the selected tab's counter at
        // Board.currentIndex is incremented. For example, columnA[1] going from 9 to 10 moves
        // currentIndex to 2, copies it to Board.menuState and returns 14, unless tryFinish opened
        // a message, in which case 0 is returned and 14 is deferred.
        if (pendingKey == 15 || ((heldKeys & 0x10) != 0 && mode == 0)) {
            mode = -1;
            resetInput();
            if (direction == 1) {
                if (Display.selectedTab() == 0) {
                    ++Board.columnA[Board.currentIndex];
                    if (Board.columnA[Board.currentIndex] > 9 && Board.currentIndex < 3) {
                        Board.menuState = ++Board.currentIndex;
                        Board.mode = 0;
                        if (!tryFinish(14)) {
                            return 14;
                        }
                        return 0;
                    }
                    else if (Board.columnA[Board.currentIndex] > 9) {
                        if (!tryFinish(15)) {
                            return 15;
                        }
                        if (Board.columnA[Board.currentIndex] > 9 && Board.currentIndex > 3 && !tryFinish(15)) {
                            return 3;
                        }
                        return 0;
                    }
                }
                else if (Display.selectedTab() == 1) {
                    ++Board.columnB[Board.currentIndex];
                    if (Board.columnB[Board.currentIndex] > 9 && Board.currentIndex < 3) {
                        Board.menuState = ++Board.currentIndex;
                        Board.mode = 0;
                        if (!tryFinish(14)) {
                            return 14;
                        }
                        return 0;
                    }
                    else if (Board.columnB[Board.currentIndex] > 9) {
                        if (!tryFinish(15)) {
                            return 15;
                        }
                        if (Board.columnB[Board.currentIndex] > 9 && Board.currentIndex > 3 && !tryFinish(15)) {
                            return 3;
                        }
                        return 0;
                    }
                }
                else if (Display.selectedTab() == 2) {
                    ++Board.columnC[Board.currentIndex];
                    if (Board.columnC[Board.currentIndex] > 9 && Board.currentIndex < 3) {
                        Board.menuState = ++Board.currentIndex;
                        Board.mode = 0;
                        if (!tryFinish(14)) {
                            return 14;
                        }
                        return 0;
                    }
                    else if (Board.columnC[Board.currentIndex] > 9) {
                        if (!tryFinish(15)) {
                            return 15;
                        }
                        if (Board.columnC[Board.currentIndex] > 9 && Board.currentIndex > 3 && !tryFinish(15)) {
                            return 3;
                        }
                        return 0;
                    }
                }
            }
            else if (direction == 0) {
                if (!tryFinish(15)) {
                    return 15;
                }
                return 0;
            }
            // Reached when the counter stays at 9 or below, or when direction or the tab is
            // outside the handled values.
            if (!tryFinish(13)) {
                return 13;
            }
            return 0;
        }
        else if (pendingKey == 7) {
            if (Display.selectedTab() == 0) {
                if (mode != 0 || Board.columnA[Board.currentIndex] >= 10) {
                    mode = -1;
                    return 15;
                }
                if (direction == 1) {
                    ++Board.columnA[Board.currentIndex];
                    if (Board.columnA[Board.currentIndex] > 9 && Board.currentIndex < 3) {
                        Board.menuState = ++Board.currentIndex;
                        Board.mode = 0;
                        if (!tryFinish(14)) {
                            return 14;
                        }
                        return 0;
                    }
                    else if (Board.columnA[Board.currentIndex] > 9) {
                        if (!tryFinish(15)) {
                            return 15;
                        }
                        return 0;
                    }
                }
                else if (direction == 0) {
                    if (!tryFinish(15)) {
                        return 15;
                    }
                    return 0;
                }
                if (!tryFinish(13)) {
                    return 13;
                }
                return 0;
            }
            else {
                if (Display.selectedTab() == 1) {
                    if (mode != 0 || Board.columnB[Board.currentIndex] >= 10) {
                        mode = -1;
                        return 15;
                    }
                    if (direction == 1) {
                        ++Board.columnB[Board.currentIndex];
                        if (Board.columnB[Board.currentIndex] > 9 && Board.currentIndex < 3) {
                            Board.menuState = ++Board.currentIndex;
                            Board.mode = 0;
                            if (!tryFinish(14)) {
                                return 14;
                            }
                            return 0;
                        }
                        else if (Board.columnB[Board.currentIndex] > 9) {
                            if (!tryFinish(15)) {
                                return 15;
                            }
                            return 0;
                        }
                    }
                    else if (direction == 0) {
                        if (!tryFinish(15)) {
                            return 15;
                        }
                        return 0;
                    }
                    if (!tryFinish(13)) {
                        return 13;
                    }
                    return 0;
                }
                else if (Display.selectedTab() == 2) {
                    if (mode != 0 || Board.columnC[Board.currentIndex] >= 10) {
                        mode = -1;
                        return 15;
                    }
                    if (direction == 1) {
                        ++Board.columnC[Board.currentIndex];
                        if (Board.columnC[Board.currentIndex] > 9 && Board.currentIndex < 3) {
                            Board.menuState = ++Board.currentIndex;
                            Board.mode = 0;
                            if (!tryFinish(14)) {
                                return 14;
                            }
                            return 0;
                        }
                        else if (Board.columnC[Board.currentIndex] > 9) {
                            if (!tryFinish(15)) {
                                return 15;
                            }
                            return 0;
                        }
                    }
                    else if (direction == 0) {
                        if (!tryFinish(15)) {
                            return 15;
                        }
                        return 0;
                    }
                    if (!tryFinish(13)) {
                        return 13;
                    }
                    return 0;
                }
                else {
                    mode = -1;
                    return 15;
                }
            }
        }
        return 0;
    }

    /**
     * Scans the 40 filled flags of the selected tab. At level 39, the first unfilled slot opens
     * one message; if all 40 are filled, a different message opens once. Either way the code is
     * stored for tick and true is returned, so the caller returns 0. A tab outside 0 to 2 counts
     * nothing and returns false.
     */
    private static boolean tryFinish(int code) {
        int filledCount = 0;
        for (int i = 0; i < 40; ++i) {
            if (Display.selectedTab() == 0) {
                if (!Board.filledA[i]) {
                    if (Config.level == 39 && !Display.notified) {
                        Display.showMessage(Renderer.text(MMS), Renderer.text(MKG));
                        Display.notified = true;
                        pendingResult = true;
                        resultCode = code;
                        return true;
                    }
                }
                else {
                    ++filledCount;
                }
            }
            else if (Display.selectedTab() == 1) {
                if (!Board.filledB[i]) {
                    if (Config.level == 39 && !Display.notified) {
                        Display.showMessage(Renderer.text(MMS), Renderer.text(MKG));
                        Display.notified = true;
                        pendingResult = true;
                        resultCode = code;
                        return true;
                    }
                }
                else {
                    ++filledCount;
                }
            }
            else if (Display.selectedTab() == 2) {
                if (!Board.filledC[i]) {
                    if (Config.level == 39 && !Display.notified) {
                        Display.showMessage(Renderer.text(MMS), Renderer.text(MKG));
                        Display.notified = true;
                        pendingResult = true;
                        resultCode = code;
                        return true;
                    }
                }
                else {
                    ++filledCount;
                }
            }
        }
        // Display.notifiedFull limits this message to once while the flag stays set.
        if (!Display.notifiedFull && filledCount == 40) {
            Display.showMessage(Renderer.text(70), Renderer.text(71));
            Display.notifiedFull = true;
            pendingResult = true;
            resultCode = code;
            return true;
        }
        return false;
    }

    /**
     * The row choice below must match layout, because leftItems and rightItems were built from the
     * same choice. The dialog is drawn last so it sits on top of the panel.
     */
    public static void render(Graphics graphics) {
        if (menuState != 5) {
            if (menuState == 0) {
                Painter.draw(graphics, panelX, panelY, panelWidth, panelHeight, labels[LABEL_BY_STATE[menuState]], Display.font, 8744, 0, 8744, 0);
            }
            else {
                Painter.draw(graphics, panelX, panelY, panelWidth, panelHeight, labels[LABEL_BY_STATE[menuState]], Display.font, 624564, 215907, Theme.MODAL_FILL[menuState], Theme.MODAL_BORDER[menuState]);
            }
        }
        int lineHeight = Display.font.height();
        int overlap = 0;
        if (menuState != 5) {
            for (int row = 0; row < 2; ++row) {
                // A row whose table entry is -1 is skipped unless hasSecondRow supplies text for
                // it.
                if (ROW_BY_STATE[menuState][row] == -1 && !hasSecondRow()) {
                    continue;
                }
                int itemId = ROW_BY_STATE[menuState][row];
                // In state 4 below level 4, the top row borrows state 3's text.
                if (row == 0 && menuState == 4 && Progress.level < 4) {
                    itemId = ROW_BY_STATE[3][row];
                }
                if (row == 1) {
                    if (hasSecondRow()) {
                        if (Progress.level < 3) {
                            itemId = 8;
                        }
                        else if (Progress.level == 3) {
                            itemId = 9;
                        }
                    }
                    else if (menuState == 4) {
                        itemId = ROW_BY_STATE[3][row];
                    }
                }
                if (labelIds[itemId] == -1) {
                    continue;
                }
                if (row == 0) {
                    for (int j = 0; j < leftItems.length; ++j) {
                        int x = (Display.width - Display.font.width(leftItems[j])) / 2;
                        Display.font.draw(graphics, leftItems[j], x, rowY[row] + lineHeight * j, 20);
                    }
                }
                else {
                    for (int j = 0; j < rightItems.length; ++j) {
                        int x = (Display.width - Display.font.width(rightItems[j])) / 2;
                        if (menuState == 0) {
                            int yNudge = 0;
                            // Bottom-row boxes in state 0 are shifted 4 px for pixel areas from
                            // 36080 up to 76800, and 2 px from 200400 up; for example, 320x240 =
                            // 76800 gets no shift.
                            if (Display.pixelArea >= 36080 && Display.pixelArea < 76800) {
                                yNudge = 4;
                            }
                            else if (Display.pixelArea >= 200400) {
                                yNudge = 2;
                            }
                            graphics.setColor(12088);
                            // Each box is 1.5 font heights tall, starts 0.75 font heights above
                            // the line and spans the panel width less 5 px on each side.
                            graphics.fillRoundRect(panelX + 5, rowY[row] + lineHeight * j - (Display.font.height() * 3 >> 2) + yNudge + 20, panelWidth - 10, Display.font.height() * 3 >> 1, Display.font.height(), Display.font.height());
                            graphics.setColor(3107699);
                            graphics.drawRoundRect(panelX + 5, rowY[row] + lineHeight * j - (Display.font.height() * 3 >> 2) + yNudge + 20, panelWidth - 10, Display.font.height() * 3 >> 1, Display.font.height(), Display.font.height());
                            Display.font.draw(graphics, rightItems[j], x, rowY[row] + lineHeight * j - (Display.font.height() >> 1) + yNudge + 20, 20);
                        }
                        else {
                            Display.font.draw(graphics, rightItems[j], x, rowY[row] + lineHeight * j, 20);
                        }
                    }
                }
            }
        }
        if (Display.dialogOpen) {
            Display.drawDialog(graphics);
        }
    }

    /**
     * The dialog receives the key first, but the menu still records it. State 0 sets a bit and
     * state 1 clears it; category 48 and unknown categories map to no bit. State 3 stores the key
     * for tick.
     */
    public static void onKey(int mapped, int state) {
        if (Display.dialogOpen) {
            Display.dialog.onKey(mapped, state);
        }
        if (state == 0 || state == 1) {
            int category = Renderer.keyAction(mapped);
            int bit = 0;
            switch (category) {
                case 48: {
                    if (Board.done) {}
                    break;
                }
                case 50: {
                    bit = 4;
                    break;
                }
                case 52: {
                    bit = 1;
                    break;
                }
                case 56: {
                    bit = 8;
                    break;
                }
                case 53: {
                    bit = 16;
                    break;
                }
                case 54: {
                    bit = 2;
                    break;
                }
            }
            if (state == 0) {
                heldKeys |= bit;
                if (mapped == 49) {
                    // writes through a null array, which throws a NullPointerException
                    ((byte[]) null)[Slot.SEQUENCE[0]] = 4;
                    return;
                }
            }
            else {
                heldKeys &= ~bit;
            }
        }
        else if (state == 3) {
            pendingKey = mapped;
        }
    }

    /**
     * True below level 4 when menuState and direction are both nonzero; row 1 then shows labels[8]
     * below level 3 and labels[9] at level 3.
     */
    private static boolean hasSecondRow() {
        return Progress.level < 4 && menuState != 0 && direction != 0;
    }

    /**
     * Drops pending input first. In mode 0 a fire press marks the selected tab's slot at
     * Progress.level as filled and picks state 3. Without fire it picks state 1 if that slot is
     * unfilled and the level is 4 or more, otherwise state 2. Any other mode picks state 0.
     */
    public static void layout() {
        resetInput();
        if (mode == 0) {
            if (Input.fire()) {
                if (Display.selectedTab() == 0) {
                    if (!Board.filledA[Progress.level]) {
                        Board.filledA[Progress.level] = true;
                        menuState = 3;
                    }
                    else {
                        menuState = 3;
                    }
                }
                else if (Display.selectedTab() == 1) {
                    if (!Board.filledB[Progress.level]) {
                        Board.filledB[Progress.level] = true;
                        menuState = 3;
                    }
                    else {
                        menuState = 3;
                    }
                }
                else if (Display.selectedTab() == 2) {
                    if (!Board.filledC[Progress.level]) {
                        Board.filledC[Progress.level] = true;
                        menuState = 3;
                    }
                    else {
                        menuState = 3;
                    }
                }
            }
            else if (Display.selectedTab() == 0) {
                if (!Board.filledA[Progress.level] && Progress.level >= 4) {
                    menuState = 1;
                }
                else {
                    menuState = 2;
                }
            }
            else if (Display.selectedTab() == 1) {
                if (!Board.filledB[Progress.level] && Progress.level >= 4) {
                    menuState = 1;
                }
                else {
                    menuState = 2;
                }
            }
            else if (Display.selectedTab() == 2) {
                if (!Board.filledC[Progress.level] && Progress.level >= 4) {
                    menuState = 1;
                }
                else {
                    menuState = 2;
                }
            }
        }
        else {
            menuState = 0;
        }
        int availHeight = Display.height - Renderer.lineHeight();
        int lineHeight = Display.font.height();
        // For example, a width of 240 gives a 216 px panel.
        panelWidth = Display.width * 9 / 10;
        int count = 0;
        leftItems = null;
        rightItems = null;
        for (int i = 0; i < 2; ++i) {
            int itemId = ROW_BY_STATE[menuState][i];
            if (i == 0 && menuState == 4 && Progress.level < 4) {
                itemId = ROW_BY_STATE[3][i];
            }
            if (i == 1) {
                if (hasSecondRow()) {
                    if (Progress.level < 3) {
                        itemId = 8;
                    }
                    else if (Progress.level == 3) {
                        itemId = 9;
                    }
                }
                else if (menuState == 4) {
                    itemId = ROW_BY_STATE[3][i];
                }
            }
            if (itemId > -1 && labelIds[itemId] != -1) {
                if (i == 0) {
                    leftItems = TextWrap.wrap(labels[itemId], Display.font, panelWidth);
                }
                else {
                    rightItems = TextWrap.wrap(labels[itemId], Display.font, panelWidth);
                }
            }
        }
        // One line for the title, plus the wrapped lines of each row that is present.
        int rows = 1;
        if (ROW_BY_STATE[menuState][0] != -1) {
            rows += leftItems.length;
        }
        if (ROW_BY_STATE[menuState][1] != -1 || hasSecondRow()) {
            rows += rightItems.length;
        }
        panelHeight = rows * lineHeight;
        rowY[1] = 0;
        // Vertical padding of two line heights, cut when the panel would not fit. For example,
        // with lineHeight 16 and 4 rows, the height is 64 plus 32 padding, so 96, and the spacing
        // is 32 / 5 = 6.
        int pad = lineHeight << 1;
        if (availHeight - panelHeight < pad) {
            pad = availHeight - panelHeight - 10;
        }
        panelHeight += pad;
        int spacing = pad / (rows + 1);
        // Subtraction binds tighter than the shift, so this is (240 - 216) >> 1 = 12 in the
        // example above; panelY is centred the same way in the space above Renderer.lineHeight().
        panelX = Display.width - panelWidth >> 1;
        panelY = Display.height - panelHeight - Renderer.lineHeight() >> 1;
        rowY[0] = panelY;
        if (ROW_BY_STATE[menuState][0] != -1) {
            // The top row starts below the title line when it is present.
            rowY[0] += lineHeight + spacing;
        }
        // A missing top row still reserves one line before the bottom row.
        int lines0 = (leftItems == null) ? 1 : leftItems.length;
        rowY[1] += rowY[0] + lineHeight * lines0 + spacing;
    }

    /**
     * Clears the pending key and all held bits; layout and tick rely on this so that old input
     * does not fire twice.
     */
    private static void resetInput() {
        pendingKey = -1;
        heldKeys = 0;
    }

    /**
     * Clears the Renderer state and sets it from the current situation: an open dialog, states 0
     * and 1, or every other state.
     */
    public static void notifyState() {
        Renderer.clear();
        if (Display.dialogOpen) {
            Renderer.setState(1, 0);
            return;
        }
        if (menuState == 0 || menuState == 1) {
            Renderer.setState(2, 1);
            Renderer.setState(7, 3);
            return;
        }
        Renderer.setState(15, 1);
    }
}
