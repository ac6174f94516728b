/*
 * Runs a result panel: chooseOption picks a mode from phase, bonus and the current page's flags,
 * layoutRows wraps and places two text rows, and paint draws the panel and any open dialog. onKey
 * folds keypad presses into keyFlags and softkey commands into pendingKey. update, stepped at
 * least every 16 ms, turns those into a return code of 13, 14, 15, 21 or 0, bumping the selected
 * level score and index on the current page. checkSlots can hold a code behind a message dialog,
 * and update returns it once the dialog closes. setState(2) must run before layoutRows or paint,
 * since it fills labels and rowY; reset drops them.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
	/**
	 * Command stored by onKey in state 3; -1 means none, and 15 sends update down the action path.
	 */
	private static int pendingKey = -1;
	/**
	 * Accumulates dt until at least 16 ms have passed, then update takes one step with the total.
	 */
	private static int elapsedTime;
	public static int phase;
	private static boolean needsRefresh;
	/**
	 * Maps columnIndex to the saveBuffer slot that onKey writes when key 49 is pressed.
	 */
	private static final int[] columnOrder = new int[] {3, 0, 6, 2, 1, 4, 5};
	private static final int[] bgColors = new int[] {624564, 624564, 624564, 624564, 624564, 624564};
	private static final int[] fgColors = new int[] {215907, 215907, 215907, 215907, 215907, 215907};
	private static String[] labels;
	/**
	 * Text ids loaded into labels by setState(2), index for index; a row's textId indexes both
	 * arrays.
	 */
	private static int[] labelKeys = new int[] {81, 69, 88, 70, 63, 82, -2, 84, 71, 72, 78, 80};
	public static int mode;
	public static int direction;
	private static boolean pendingRestart;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int[] rowY;
	private static String[] titleLines;
	private static String[] valueLines;
	private static int columnIndex;
	public static int cursorRow;
	public static int cursorColumn;
	public static int cursorSlot;
	/**
	 * Per mode, the labels index used as the panel title.
	 */
	private static int[] panelTitles = new int[] { 10, 0, 0, 1, 1, 7 };
	/**
	 * Per mode, the textId of row 0 (title) and row 1 (value); -1 leaves the row out, except that
	 * row 1 still shows when isOptionAvailable is true.
	 */
	private static int[][] rowOptions = new int[][] { new int[] { -1, 4 }, new int[] { 2, -1 }, new int[] { 11, -1 }, new int[] { 3, 5 }, new int[] { 6, 5 }, new int[] { -1, -1 } };
	/**
	 * Set together with pendingResult by checkSlots; update returns pendingResult once the message
	 * dialog closes.
	 */
	private static boolean resultPending;
	private static int pendingResult;
	public static boolean actionTaken;
	public static boolean isBusy;
	/** Time since the result panel opened; the win menu waits until it has settled. */
	private static int shownTime;

	/**
	 * True for 500 ms after chooseOption zeroes shownTime, since update adds each dt to it.
	 */
	public static boolean isAnimating()
	{
		return shownTime < 500;
	}

	public static int getLoadStepCount()
	{
		return 3;
	}

	/**
	 * Type 1 clears phase to -1. Type 2 loads the 12 labels and allocates rowY once, keeping them
	 * until reset. Any other type does nothing.
	 */
	public static void setState(int type)
	{
		if (type != 0)
		{
			if (type == 1)
			{
				phase = -1;
			}
			else 
			{
				if (type != 2)
				{
					return;
				}
				if (labels == null)
				{
					labels = new String[12];
					for (int i = 0; i < 12; i++)
						labels[i] = GameUtil.getText(labelKeys[i]);
					rowY = new int[2];
				}
			}

		}
	}

	public static void reset()
	{
		labels = null;
		rowY = null;
	}

	/**
	 * Codes 21, 22, 25 and 31 are remapped to table indices 3, 5, 4 and 1, and other codes of 8 or
	 * more give 0. Codes below 8 read KeyTable.ranks directly. Example: getRank(25) returns
	 * KeyTable.ranks[4].
	 */
	public static int getRank(int key)
	{
		if (key >= 8)
		{
			switch (key)
			{
			case 21: 
				key = 3;
				break;
			case 22: 
				key = 5;
				break;
			case 25: 
				key = 4;
				break;
			case 31: 
				key = 1;
				break;
			case 23:
			case 24:
			case 26:
			case 27:
			case 28:
			case 29: 
			case 30:
			default: 
				return 0;
			}
		}

		if (key < 8)
			return KeyTable.ranks[key];
		return 0;
	}

	public static int update(int dt)
	{
		// Painter and shownTime advance on every call, before the throttle, so animation and
		// isAnimating keep real time even on skipped steps.
		Painter.advance(dt);
		shownTime += dt;

		// Runs on the call after a dialog closed, when dialogOpen is already false, so applyInput
		// picks its event from mode.
		if (needsRefresh)
		{
			applyInput();
			needsRefresh = false;
		}

		elapsedTime = elapsedTime + dt;
		// Returns 0 until 16 ms have built up. The step is capped at 333, so a 1000 ms stall moves
		// the dialog on by only 333.
		if (elapsedTime < 16) return 0;
		int tick = elapsedTime;
		if (tick > 333) tick = 333;
		elapsedTime = 0;

		// While a dialog is open only it runs. Closing it, by its own result or a held select,
		// clears keys and hands back any code that checkSlots deferred.
		if (MenuScreen2.dialogOpen)
		{
			if ((MenuScreen2.dialog.update(tick) != null) || ((keyFlags & 0x10) != 0))
			{
				MenuScreen2.dialogOpen = false;
				needsRefresh = true;
				resetKeyState();
				if (resultPending)
				{
					resultPending = false;
					return pendingResult;
				}
			}
			return 0;
		}

		// Select in phase 1 always leaves with 21. In phase 0 it leaves only when the bonus was not
		// won and no option, action or busy state applies.
		if ((MenuScreen2.menuResult == 0) && (phase == 1) && ((keyFlags & 0x10) != 0))
		{
			phase = -1;
			MenuScreen2.mainMenu.canScroll(0);
			return 21;
		}

		if ((MenuScreen2.menuResult == 0) && (phase == 0) && (!Battlefield.isBonusWon()) && ((keyFlags & 0x10) != 0))
			if ((!isOptionAvailable()) && (!actionTaken) && (!isBusy))
			{
				phase = -1;
				MenuScreen2.mainMenu.canScroll(0);
				return 21;
			}

		// Taken unless pendingKey is 15 or select is held in phase 0; those cases fall through to
		// the action path below. Inside, only menuResult 1 with select does any work.
		if ((pendingKey != 15) && (((keyFlags & 0x10) == 0) || (phase != 0)))
		{
			if ((MenuScreen2.menuResult == 1) && (((keyFlags & 0x10) != 0)))
			{
				MenuScreen2.mainMenu.canScroll(0);
				// Pages 0, 1 and 2 use levelScoresA, B and C. In phase 0 with a score below 10,
				// direction 1 adds one, and passing 9 with selectedIndex below 3 advances the
				// index and resets the level for code 14, or gives 15 at index 3. Example: score
				// 9, index 1 gives score 10, index 2, code 14. Direction 0 gives 15, anything else
				// 13. Each code goes through checkSlots and becomes 0 if a message was shown.
				if (MenuScreen2.getPageIndex() == 0)
				{
					if (phase == 0)
					{
						if (GameScreen.levelScoresA[GameScreen.selectedIndex] < 10)
						{
							if (direction == 1)
							{
								GameScreen.levelScoresA[GameScreen.selectedIndex] = GameScreen.levelScoresA[GameScreen.selectedIndex] + 1;
								if (GameScreen.levelScoresA[GameScreen.selectedIndex] > 9)
								{
									if ((GameScreen.selectedIndex < 3))
									{
										GameScreen.selectedIndex = GameScreen.selectedIndex + 1;
										GameScreen.savedIndex = GameScreen.selectedIndex;
										GameScreen.selectedLevel = 0;
										if (!checkSlots(14)) return 14;
										return 0;
									}

									if (!checkSlots(15)) return 15;
									return 0;

								}

							} else if (direction == 0) {
								if (!checkSlots(15)) return 15;
								return 0;
							}

							if (!checkSlots(13)) return 13;
							return 0;
						}
					}
				}
				else if (MenuScreen2.getPageIndex() == 1)
				{
					if (phase == 0)
					{
						if (GameScreen.levelScoresB[GameScreen.selectedIndex] < 10)
						{
							if (direction == 1)
							{
								GameScreen.levelScoresB[GameScreen.selectedIndex] = GameScreen.levelScoresB[GameScreen.selectedIndex] + 1;
								if (GameScreen.levelScoresB[GameScreen.selectedIndex] > 9)
								{
									if ((GameScreen.selectedIndex < 3))
									{
										GameScreen.selectedIndex = GameScreen.selectedIndex + 1;
										GameScreen.savedIndex = GameScreen.selectedIndex;
										GameScreen.selectedLevel = 0;
										if (!checkSlots(14)) return 14;
										return 0;
									}

									if (!checkSlots(15)) return 15;
									return 0;

								}

							} else if (direction == 0) {
								if (!checkSlots(15)) return 15;
								return 0;
							}


							if (!checkSlots(13)) return 13;
							return 0;
						}
					}
				}
				else if (MenuScreen2.getPageIndex() == 2)
				{
					if (phase == 0)
					{
						if (GameScreen.levelScoresC[GameScreen.selectedIndex] < 10)
						{
							if (direction == 1)
							{
								GameScreen.levelScoresC[GameScreen.selectedIndex] = GameScreen.levelScoresC[GameScreen.selectedIndex] + 1;
								if (GameScreen.levelScoresC[GameScreen.selectedIndex] > 9)
								{
									if ((GameScreen.selectedIndex < 3))
									{
										GameScreen.selectedIndex = GameScreen.selectedIndex + 1;
										GameScreen.savedIndex = GameScreen.selectedIndex;
										GameScreen.selectedLevel = 0;
										if (!checkSlots(14)) return 14;
										return 0;
									}

									if (!checkSlots(15)) return 15;
									return 0;

								}

							} else if (direction == 0) {
								if (!checkSlots(15)) return 15;
								return 0;
							}

							if (!checkSlots(13)) return 13;
							return 0;
						}
					}
				}

				// Reached when phase is not 0, the score is already 10 or more, or the page index
				// is none of 0 to 2.
				phase = -1;
				return 15;
			}

			return 0;
		}
		// Marks the action taken and clears phase and keys before scoring, so a held select or
		// pending command does not fire again on the next step.
		actionTaken = true;
		phase = -1;
		resetKeyState();
		// Same scoring as above but without the below-10 check. Direction 0 stops scrolling and
		// gives 15; a direction 1 score that stays at 9 or below, or any other direction, gives
		// 13.
		if (direction == 1)
		{
			if (MenuScreen2.getPageIndex() == 0)
			{
				GameScreen.levelScoresA[GameScreen.selectedIndex] = GameScreen.levelScoresA[GameScreen.selectedIndex] + 1;

				if (GameScreen.levelScoresA[GameScreen.selectedIndex] > 9)
				{
					if ((GameScreen.selectedIndex < 3))
					{
						GameScreen.selectedIndex = GameScreen.selectedIndex + 1;
						GameScreen.savedIndex = GameScreen.selectedIndex;
						GameScreen.selectedLevel = 0;
						if (!checkSlots(14)) return 14;
						return 0;
					}

					if (!checkSlots(15)) return 15;
					if ((GameScreen.levelScoresA[GameScreen.selectedIndex] > 9) && (GameScreen.selectedIndex > 3) && (!checkSlots(15))) return 3;
					return 0;
				}
			}
			else if (MenuScreen2.getPageIndex() == 1)
			{
				GameScreen.levelScoresB[GameScreen.selectedIndex] = GameScreen.levelScoresB[GameScreen.selectedIndex] + 1;
				if (GameScreen.levelScoresB[GameScreen.selectedIndex] > 9)
				{
					if ((GameScreen.selectedIndex < 3))
					{
						GameScreen.selectedIndex = GameScreen.selectedIndex + 1;
						GameScreen.savedIndex = GameScreen.selectedIndex;
						GameScreen.selectedLevel = 0;
						if (!checkSlots(14)) return 14;
						return 0;
					}

					if (!checkSlots(15)) return 15;
					if ((GameScreen.levelScoresB[GameScreen.selectedIndex] > 9) && (GameScreen.selectedIndex > 3) && (!checkSlots(15))) return 3;
					return 0;
				}
			}
			else if (MenuScreen2.getPageIndex() == 2)
			{
				GameScreen.levelScoresC[GameScreen.selectedIndex] = GameScreen.levelScoresC[GameScreen.selectedIndex] + 1;
				if (GameScreen.levelScoresC[GameScreen.selectedIndex] > 9)
				{
					if ((GameScreen.selectedIndex < 3))
					{
						GameScreen.selectedIndex = GameScreen.selectedIndex + 1;
						GameScreen.savedIndex = GameScreen.selectedIndex;
						GameScreen.selectedLevel = 0;
						if (!checkSlots(14)) return 14;
						return 0;
					}

					if (!checkSlots(15)) return 15;
					if ((GameScreen.levelScoresC[GameScreen.selectedIndex] > 9) && (GameScreen.selectedIndex > 3) && (!checkSlots(15))) return 3;
					return 0;
				}
			}
		} else if (direction == 0) {
			if (!checkSlots(15)) {
				MenuScreen2.mainMenu.canScroll(0);
				return 15;
			}

			return 0;
		}

		if (!checkSlots(13)) return 13;
		return 0;
	}

	/**
	 * Scans the 40 flags of the current page (unlockedFlags, clearedFlags or seenFlags), counting
	 * set ones. At stage number 39 the first unset flag shows message 82/88, once while paused
	 * stays set. With all 40 set, message 73/74 shows, once while busy stays set. When a message
	 * shows, child is stored and true returned, so callers return 0 and update returns child after
	 * the dialog closes; false means the caller returns child now.
	 */
	private static boolean checkSlots(int child)
	{
		int slotFlag = 0;

		for (int i = 0; i < 40; i++)
		{
			if (MenuScreen2.getPageIndex() == 0)
			{
				if (GameScreen.unlockedFlags[i] == false) {

					if ((Stage.stageNumber == 39))
					{
						if (!MenuScreen2.paused)
						{  
							MenuScreen2.showMessage(GameUtil.getText(82), GameUtil.getText(88));
							MenuScreen2.paused = true;
							resultPending = true;
							pendingResult = child;
							return true;
						}
					}

				} else {
					slotFlag += 1;
				}

			}
			else if (MenuScreen2.getPageIndex() == 1)
			{
				if (GameScreen.clearedFlags[i] == false) {

					if ((Stage.stageNumber == 39))
					{
						if (!MenuScreen2.paused)
						{  
							MenuScreen2.showMessage(GameUtil.getText(82), GameUtil.getText(88));
							MenuScreen2.paused = true;
							resultPending = true;
							pendingResult = child;
							return true;
						}
					}


				} else {
					slotFlag += 1;
				}
			}
			else if (MenuScreen2.getPageIndex() == 2)
			{
				if (GameScreen.seenFlags[i] == false) {

					if ((Stage.stageNumber == 39))
					{
						if (!MenuScreen2.paused)
						{  
							MenuScreen2.showMessage(GameUtil.getText(82), GameUtil.getText(88));
							MenuScreen2.paused = true;
							resultPending = true;
							pendingResult = child;
							return true;
						}
					}

				} else {
					slotFlag += 1;
				}

			}
		}

		// Reached only when no stage-39 message was shown during the scan.
		if ((!MenuScreen2.busy) && 
				(slotFlag == 40))
		{
			MenuScreen2.showMessage(GameUtil.getText(73), GameUtil.getText(74));
			MenuScreen2.busy = true;
			resultPending = true;
			pendingResult = child;
			return true;
		}




		return false;
	}

	/**
	 * Mode 5 draws no panel and no rows, only the overlay. The mode 0 panel uses its own fixed
	 * colours; other modes take theirs from bgColors and fgColors.
	 */
	public static void paint(Graphics g)
	{
		if (mode != 5)
		{
			if (mode == 0)
			{
				Painter.drawPanel(g, panelX, panelY, panelWidth, panelHeight, labels[panelTitles[mode]], MenuScreen2.smallFont, 8744, 0, 8744, 0);
			}
			else
				Painter.drawPanel(g, panelX, panelY, panelWidth, panelHeight, labels[panelTitles[mode]], MenuScreen2.smallFont, 624564, 215907, bgColors[mode], fgColors[mode]);
		}

		// Rows use titleLines, valueLines and rowY from layoutRows, so the textId choice here must
		// match the one made there.
		int rowH = MenuScreen2.smallFont.getHeight();
		if (mode != 5)
			for (int row = 0; row < 2; row++)
				if ((rowOptions[mode][row] != -1) || (isOptionAvailable()))
				{
					int textId = rowOptions[mode][row];
					// In mode 4, a level below 4 borrows the mode-3 text. The option row shows
					// label 8 below level 3 and label 9 at level 3.
					if (row == 0)
						if ((mode == 4) && (Progress.level < 4))
							textId = rowOptions[3][row];
					// Row 1 shows text 8 below level 3 and text 9 at level 3 when the option
					// applies; otherwise mode 4 borrows the mode-3 value.
					if (row == 1)
						if (isOptionAvailable())
						{
							if (Progress.level < 3) textId = 8;
							else if (Progress.level == 3) textId = 9;
						} else if (mode == 4) {
							textId = rowOptions[3][row];
						}
					if (labelKeys[textId] != -1)
						if (row == 0)
						{
							for (int line = 0; line < titleLines.length; line++)
							{
								// Centres each line: for example, a 240-pixel screen and 100-pixel
								// text give x = 70.
								int x = (MenuScreen2.screenWidth - MenuScreen2.smallFont.stringWidth(titleLines[line])) / 2;
								MenuScreen2.smallFont.drawText(g, titleLines[line], x, rowY[row] + rowH * line, Graphics.TOP | Graphics.LEFT);
							}

						} else { for (int line = 0; line < valueLines.length; line++)
						{
							int x = (MenuScreen2.screenWidth - MenuScreen2.smallFont.stringWidth(valueLines[line])) / 2;
							// Mode 0 value lines are raised by half a font height, then lowered by
							// 4 or 2 pixels when screenArea falls within the listed bounds.
							if (mode == 0) {
								int adj = 0;
								if ((MenuScreen2.screenArea >= 36080)
										&& (MenuScreen2.screenArea < 76800))
									adj = 4;
								else if (MenuScreen2.screenArea >= 200400) {
									adj = 2;
								}
								MenuScreen2.smallFont.drawText(g, valueLines[line], x, rowY[row] + line * rowH - (MenuScreen2.smallFont.getHeight() >> 1) + adj, Graphics.TOP | Graphics.LEFT);
							}
							else
								MenuScreen2.smallFont.drawText(g, valueLines[line], x, rowY[row] + rowH * line, Graphics.TOP | Graphics.LEFT);
						}
						}
				}
		// The dialog is drawn last so it covers the panel.
		if (MenuScreen2.dialogOpen) {
			MenuScreen2.paintOverlay(g);
		}
	}

	// held keys as bits: 1 left, 2 right, 4 up, 8 down, 16 select
	public static int keyFlags = 0;

	/**
	 * Every key goes to the menu and dialog first. States 0 and 1 update keyFlags for keypad
	 * characters 2, 4, 6, 8 and 5: state 0 sets the bit, and state 1 clears it unless the key is
	 * -8 with '5', or key 1 or 6, which set it. State 3 stores the key as pendingKey for update.
	 */
	public static void onKey(int key, int state)
	{
		if (MenuScreen2.mainMenu != null) {
			MenuScreen2.mainMenu.handleKey(key, state);
		}

		if (MenuScreen2.dialogOpen) {
			MenuScreen2.dialog.handleKey(key, state);
		}

		if ((state == 0) || (state == 1)) {
			int ch = GameUtil.keyToChar(key);
			int mask = 0;
			switch (ch) {
			case '2':
				mask = 4; break;
			case '4':
				mask = 1; break;
			case '6':
				mask = 2; break;
			case '8':
				mask = 8; break;
			case '5':
				mask = 16; break;
			// Only flags a restart when the cheat is active; mask stays 0, so keyFlags is left
			// unchanged.
			case '0': if (GameScreen.cheatActivated) pendingRestart = true;
			}
			if ((state == 0) || ((key == -8) && (ch == '5')) || (key == 1) || (key == 6)) {
				keyFlags |= mask;
				// Key 49, when setting bits, writes 4 into the saveBuffer slot chosen by
				// columnOrder[columnIndex].
				if (key == 49)
					GameScreen.saveBuffer[columnOrder[columnIndex]] = 4;
			}
			else
			{
				keyFlags &= ~mask;
			}
		} else if (state == 3) {
			pendingKey = key;
		}
	}

	/**
	 * Needs a level below 4, a mode other than 0 and a direction other than 0; when true, row 1
	 * shows even where rowOptions holds -1.
	 */
	public static boolean isOptionAvailable()
	{
		return (Progress.level < 4) && (mode != 0) && (direction != 0);
	}

	/**
	 * Needs mode set and rowY allocated by setState(2). Wraps row 0 in the small font, and row 1
	 * in the medium font for mode 0 or the small font with text 61 appended otherwise, all to 90%
	 * of screen width.
	 */
	public static void layoutRows()
	{
		int h = MenuScreen2.screenHeight - GameUtil.getBarHeight();
		int arrowH = MenuScreen2.smallFont.getHeight();
		panelWidth = MenuScreen2.screenWidth * 9 / 10;
		titleLines = null;
		valueLines = null;
		for (int row = 0; row < 2; row++)
		{
			int textId = rowOptions[mode][row];
			if (row == 0)
				if ((mode == 4) && (Progress.level < 4))
					textId = rowOptions[3][row];
			if (row == 1)
				if (isOptionAvailable())
				{
					if (Progress.level < 3) textId = 8;
					else if (Progress.level == 3) textId = 9;

				}
				else if (mode == 4)
					textId = rowOptions[3][row];
			if (textId > -1)
				if (labelKeys[textId] != -1)
					if (row == 0)
					{
						titleLines = TextWrapper.wrap(labels[textId], MenuScreen2.smallFont, panelWidth);
					}
					else
					{
						if (mode == 0)
							valueLines = TextWrapper.wrap(labels[textId], MenuScreen2.mediumFont, panelWidth);
						else
							valueLines = TextWrapper.wrap(labels[textId] + GameUtil.getText(61), MenuScreen2.smallFont, panelWidth);
					}
		}
		// Height is one spare line plus the wrapped lines, times the font height, plus padding of
		// two font heights, cut to leave a 10-pixel margin when space is short. Example: font 12,
		// two title lines and one value line give 4 lines, 48, pad 24, panel 72, and gap h = 24 /
		// 5 = 4.
		int totalLines = 1;
		if (rowOptions[mode][0] != -1)
			totalLines += titleLines.length;
		if ((rowOptions[mode][1] != -1) || (isOptionAvailable()))
			totalLines += valueLines.length;
		panelHeight = totalLines * arrowH;
		rowY[1] = 0;

		int pad = 2 * arrowH;

		if (h - panelHeight < pad)
			pad = h - panelHeight - 10;
		panelHeight += pad;
		h = pad / (totalLines + 1);
		// The panel is centred across the screen and in the height above the bar. rowY[0] drops a
		// header line plus gap when a title row exists, and rowY[1] sits below the title lines
		// plus gap. Continuing the example: rowY[0] = panelY + 16, rowY[1] = rowY[0] + 28.
		panelX = MenuScreen2.screenWidth - panelWidth >> 1;
		panelY = MenuScreen2.screenHeight - panelHeight - GameUtil.getBarHeight() >> 1;
		rowY[0] = panelY;
		if (rowOptions[mode][0] != -1)
			rowY[0] += arrowH + h;
		int lines = 1;
		if (titleLines != null)
			lines = titleLines.length;
		rowY[1] += rowY[0] + arrowH * lines + h;
	}

	/**
	 * Phase 0 with the bonus won marks the current level's flag for the page and shows mode 3.
	 * Without the bonus, an unset flag at level 4 or more gives mode 1, otherwise mode 2. Any other
	 * phase gives mode 0.
	 */
	public static void chooseOption()
	{
		// Clears keys so a press held while the panel opens does not act, and zeroes shownTime to
		// restart the isAnimating window.
		resetKeyState();
		shownTime = 0;

		if (phase == 0)
		{
			if (Battlefield.isBonusWon())
			{
				actionTaken = true;
				if (MenuScreen2.getPageIndex() == 0) {
					if (GameScreen.unlockedFlags[Progress.level] == false) {
						GameScreen.unlockedFlags[Progress.level] = true;
						mode = 3;
					} else
						mode = 3;
				} else if (MenuScreen2.getPageIndex() == 1) {
					if (GameScreen.clearedFlags[Progress.level] == false) {
						GameScreen.clearedFlags[Progress.level] = true;
						mode = 3;
					} else {
						mode = 3;
					}
				}
				else if (MenuScreen2.getPageIndex() == 2) {
					if (GameScreen.seenFlags[Progress.level] == false) {
						GameScreen.seenFlags[Progress.level] = true;
						mode = 3;
					} else {
						mode = 3;
					}
				}

			}
			else
			{
				isBusy = true;
				if (MenuScreen2.getPageIndex() == 0) {
					if ((GameScreen.unlockedFlags[Progress.level] == false) && (Progress.level >= 4))
						mode = 1;
					else
						mode = 2;
				} else if (MenuScreen2.getPageIndex() == 1) {
					if ((GameScreen.clearedFlags[Progress.level] == false) && (Progress.level >= 4))
						mode = 1;
					else
						mode = 2;
				} else if (MenuScreen2.getPageIndex() == 2) {
					if ((GameScreen.seenFlags[Progress.level] == false) && (Progress.level >= 4))
						mode = 1;
					else
						mode = 2;
				}

			}

		}
		else
		{
			mode = 0;
		}
		// Layout runs last because the row text depends on the mode just chosen.
		layoutRows();
	}

	private static void resetKeyState()
	{
		pendingKey = -1;
		keyFlags = 0;
	}

	/**
	 * Called once by update after a dialog closes. Resets commands, then sends event 1,0 if a
	 * dialog is open, or 15,1 for any mode other than 0 and 1.
	 */
	public static void applyInput()
	{
		GameUtil.resetCommands();

		if (MenuScreen2.dialogOpen)
			GameUtil.sendEvent(1, 0);
		else if ((mode != 0) && (mode != 1))
			GameUtil.sendEvent(15, 1);
	}
}
