/*
 * Runs the in-level screen: it ticks and paints the battlefield and stage, a timed message banner,
 * a modal dialog, a scripted slide-in tutorial for some stages and a follow-up menu screen, and it
 * keeps per-page unlock flags. The host calls handleKey to record input in keyState and
 * pendingKey, calls update each tick to act on that input before clearInput wipes it, and then
 * calls paint to draw the layers. Almost all state is static and shared with Stage, Battlefield,
 * MenuScreen and GameScreen. The constructor must run before any static dialog or message call,
 * and initUnlocks or loadProgress must fill the unlock arrays before unlockCurrent reads them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen2 {

	public static int getPageIndex() {
		return selectedPage;
	}
	public static TextWrapper mainMenu;
	public static boolean menuPainting = false;
	/**
	 * Bit mask of held keypad keys set by handleKey: 0x1 '4', 0x2 '6', 0x4 '2', 0x8 '8', 0x10 '5',
	 * 0x40 '*', 0x80 '0'. clearInput sets it to zero.
	 */
	public static int keyState;
	/**
	 * Key code of the last type-3 key event, or -1 when there is none; when no dialog is open,
	 * update returns 1 for code 9.
	 */
	private static int pendingKey = -1;
	/**
	 * In states 0 and 1, update ticks Battlefield and Stage; in state 2, MenuScreen updates and
	 * paints.
	 */
	public int state;
	/**
	 * A value other than -1 is a pending state change; update applies it through advanceState and
	 * skips the rest of that tick.
	 */
	private int nextState;
	private int frameTime;
	public static TextWrapper dialog;
	public static boolean dialogOpen;
	/**
	 * Set to -1 by showMessageWithImage and to the caller's kind by showDialog; with kind 3,
	 * accepting copies mainMenu's choice into dialogResult and paintOverlay also draws mainMenu.
	 */
	public static int dialogKind;
	public static int dialogResult;
	public static int dialogX;
	public static int dialogY;
	public static int selectedPage;
	public static int lastMenuItem;
	/**
	 * Computed once when the class loads; at 200400 pixels or more, dialogs get 40 extra pixels of
	 * height and message frames get 4 extra pixels of width.
	 */
	public static int screenArea = GameUtil.getWidth() * GameUtil.getHeight();
	/**
	 * Image resource ids that activateItem loads into textStyles, indexed by unlock slot like
	 * textIds; unlockCurrent shows no message for slot 6, where both tables hold negative entries.
	 */
	public static final int[] commandCodes = {65688, 65680, 65682, 65686, 65684,
			65678, -1, 65676};
	private static TextStyle[] textStyles;
	private boolean stopped;
	public static boolean repaintNeeded;

	public static MenuScreen2 instance;


	public static int screenWidth;

	public static int screenHeight;

	public static TextLabel largeFont;

	public static TextLabel mediumFont;

	public static TextLabel smallFont;
	public static boolean[] unlockedMode0;
	public static boolean[] unlockedMode1;
	public static boolean[] unlockedMode2;
	public static boolean needsRedraw;

	private static final int[] textIds =
	{
		106, 114, 118, 122, 126, 110, -2, 130
	};
	/**
	 * Stage numbers that run the tutorial sequence; the index of a match becomes levelGroup, which
	 * picks the rows of levelTextIds and levelTypes.
	 */
	private static int[] stageIds;
	
	/**
	 * Value 1 is moved to 2 when a dialog or tutorial step is dismissed, and getSoundMode reports
	 * 2 while it is 1.
	 */
	public static int transitionPhase;
	public static boolean paused;
	public static boolean busy;
	public static MenuItem[] items;
	public static int menuResult;

	private static String[] wrappedLines;
	/**
	 * -1 when no message is shown and 2 while one is; showMessageBox does nothing unless this is
	 * -1.
	 */
	private static int messageState;
	private static int messageTimer;
	private static int messageHeight;
	private static int messageWidth;
	private static int messageX;
	private static int messageY;
	/**
	 * Set by update to 2 for a loss and 1 for a win; paintMessage uses its other colour pair only
	 * for type 4.
	 */
	private static int messageType;
	public static boolean messageHeld;
	/**
	 * One text id per tutorial step for each group; each row must be as long as the matching row
	 * of levelTypes.
	 */
	private static final int[][] levelTextIds;
	/**
	 * Per step, the slideStep a step starts at: 0 opens a dialog and runs the full slide, while 7
	 * goes straight to the scrolling label.
	 */
	private static final int[][] levelTypes;
	public static boolean sliding;
	public static boolean slideDone;
	public static int slideStep;
	public static int levelIndex;
	public static int levelGroup;
	public static boolean scrolling;
	/**
	 * The band's horizontal offset, with slideY as its top edge, slideSize as its height and
	 * slideOffsetX as a counter for steps 2 and 4, all in the fixed-point form noted in
	 * buildLevelMenu.
	 */
	private int slideX;
	private int slideY;
	private int slideSize;
	private int slideOffsetX;
	private static String[] levelLabels;
	/**
	 * Pixel width of the current label, or -1 when no label is drawn.
	 */
	private static int labelWidth;
	private static int labelX;
	/**
	 * Milliseconds left before a label wider than the screen starts to scroll.
	 */
	private static int labelTimer;
	/**
	 * Loaded only for tutorial group 0 and freed by releaseBackground.
	 */
	public static TextStyle background;



	public static boolean ready;
	/** The command the '0' key copies in a level; the game gives it none (-1). */
	public static int menuCommand = -1;

	public boolean initialized;

	static {
		menuResult = -1;
		// Filled one entry at a time by activateItem; unlockCurrent reads these images as message
		// icons.
		textStyles = new TextStyle[commandCodes.length];
		stageIds = new int[] {
				0,1,2,6,10,30
		};
		levelTextIds = (new int[][] {
				new int[] {
						148, 164, 165, 168, 166
				}, new int[] {
						149, 167
				}, new int[] {
						150
				}, new int[] {
						153
				}, new int[] {
						155
				}, new int[] {
						161
				}
		});
		levelTypes = (new int[][] {
				new int[] {
						0, 7, 7, 7, 7
				}, new int[] {
						0, 7
				}, new int[] {
						0
				}, new int[] {
						0
				}, new int[] {
						0
				}, new int[] {
						0
				}
		});
		// Starts one below the first step, so the first nextTutorialStep(true) lands on step 0.
		levelIndex = -1;
		ready = false;
	}

	/**
	 * Order matters: initMenus sizes mainMenu from screenHeight, which updateScreenSize sets, and
	 * initMenus also uses the fonts stored just above.
	 */
	public MenuScreen2(TextLabel font1, TextLabel font2, TextLabel font3) {
		initialized = false;
		instance = this;
		largeFont = font1;
		mediumFont = font2;
		smallFont = font3;
		Painter.init();
		updateScreenSize();
		initMenus();
		needsRedraw = true;
	}

	public void setPageIndex(int page) {
		selectedPage = page;
	}

	/**
	 * Resetting loadedLevel to -1 makes getMenuState return 5 until activateItem(0) records the
	 * stage. The extra 8 covers the trailing steps 0 to 7 of activateItem, of which steps 0 and 6
	 * do nothing.
	 */
	public int getItemCount() {
		Progress.loadedLevel = -1;
		needsRedraw = true;

		return MenuScreen.getLoadStepCount() + Stage.getLoadStepCount() + Unit.getSpriteCount() +
			commandCodes.length + 8;
	}

	/**
	 * Returns 0 when the level already loaded is the current stage, and 5 otherwise.
	 */
	public int getMenuState() {
		needsRedraw = true;

		if (Progress.loadedLevel == Stage.stageNumber) {
			return 0;
		}

		return 5;
	}

	/**
	 * Commands 0 to 4 repeat the trailing steps 1 to 5 of activateItem. Command 4 also starts play
	 * at once: beginPlay queues state 0 and advanceState applies it immediately.
	 */
	public void handleCommand(int cmd) {
		if (cmd == 0) {
			dialogResult = -1;
			Unit.initPool();
			sliding = false;
			slideDone = true;
			scrolling = false;
		}

		else if (cmd == 1) {
			Progress.loadLevel(Stage.stageNumber);
		}

		else if (cmd == 2) {
			Stage.resetState();
		}

		else if (cmd == 3) {
			hideMessage();
		}

		else if (cmd == 4) {
			// For example, with 10 rows and start row 2 the scroll is (10-2)*36-72 = 216, and the
			// camera gets a 72 offset only when play starts at row 0.
			Battlefield.setScroll((Progress.rows - Progress.startRow) * 36 - 72);

			if (Progress.startRow == 0) {
				Camera.moveTo(0, Battlefield.scrollY, 0, 72);
			} else {
				Camera.moveTo(0, Battlefield.scrollY, 0, 0);
			}

			repaintNeeded = true;
			beginPlay();
			Stage.setState(Stage.STATE_SHOW_ENEMIES);
			advanceState();
			GameUtil.resetCommands();
			MenuScreen.phase = -1;
		}
		Stage.refreshState();
	}

	/**
	 * The index is one flat position across consecutive ranges: MenuScreen's load steps, then
	 * Stage's images, then unit sprites, then commandCodes, then eight trailing steps numbered 0 to 7.
	 * getItemCount returns the same sum plus 8, so these ranges must stay in the same order in
	 * both methods. For example, with 2 types, 3 resources and 4 sprites, index 9 becomes 9-2-3-4
	 * = 0 and loads textStyles[0].
	 */
	public void activateItem(int index) {
		// Flat index 0 is also the first MenuScreen load step, so both this block and
		// MenuScreen.setState(0) run for it.
		if (index == 0) {
			Progress.loadedLevel = Stage.stageNumber;
			sliding = false;
			slideDone = true;
			scrolling = false;
			
		}

		int listCount = MenuScreen.getLoadStepCount();

		if (index < listCount) {
			MenuScreen.setState(index);
			return;
		}

		index -= listCount;
		listCount = Stage.getLoadStepCount();

		if (index < listCount) {
			Stage.init(index);
			return;
		}

		index -= listCount;
		listCount = Unit.getSpriteCount();

		if (index < listCount) {
			Unit.initSprite(index);
			return;
		}

		index -= listCount;
		listCount = commandCodes.length;

		if (index < listCount) {
			textStyles[index] = new TextStyle(
				Resources.loadImage(commandCodes[index], false), false);

			return;
		}

		index -= listCount;


		// Of the trailing steps, 0 and 6 do nothing; step 7 sets nextState to 0, so the next
		// update applies state 0 through advanceState.
		if (index != 0) {

			if (index == 1) {
				dialogResult = -1;
				Unit.initPool();
			}

			else if (index == 2) {
				Progress.loadLevel(Stage.stageNumber);
			}

			else if (index == 3) {
				Stage.resetState();
			}

			else if (index == 4) {
				hideMessage();
			}

			else if (index == 5) {
				Battlefield.setScroll((Progress.rows - Progress.startRow) * 36 - 72);

				if (Progress.startRow == 0) {
					Camera.moveTo(0, Battlefield.scrollY, 0, 72);
				} else {
					Camera.moveTo(0, Battlefield.scrollY, 0, 0);
				}
			}
			
			else if (index == 7) {
				nextState = 0;
				state = 0;
			}
		}

		
	}

	public void reset() {
		Progress.unload();
		Stage.unload();
		Unit.releaseAll();
		Unit.clearPool();
		MenuScreen.reset();
		Progress.clear();
	}

	private void setNextState(int state) {
		nextState = state;
	}

	/**
	 * Applies nextState: state 0 may start the tutorial, and state 2 lets MenuScreen choose and
	 * plays the sound for its phase. Afterward, nextState becomes -1 and refreshMenu rebuilds the
	 * commands for the new state.
	 */
	private void advanceState() {
		switch (nextState) {
			case 0:
				if (tryEnterLevel()) {
					buildLevelMenu();
				}

				break;

			case 2:
				MenuScreen.chooseOption();
				GameUtil.stopSound();

				if (MenuScreen.phase == 0) {
					GameUtil.playSound(65581, 1);
				} else if (MenuScreen.phase == 1) {
					GameUtil.playSound(65582, 1);
				}

				break;
		}

		state = nextState;
		nextState = -1;
		clearInput();
		refreshMenu();
	}

	/**
	 * Returns a non-zero result from MenuScreen in state 2, returns 1 when pendingKey is 9 with no
	 * dialog open, and otherwise returns 0.
	 */
	public int update(int delta) {
		if (nextState != -1) {
			advanceState();

			return 0;
		}

		if (repaintNeeded) {
			refreshMenu();
			repaintNeeded = false;
		}

		// Ticks are batched. Deltas of 10 ms and then 10 ms make the second call run with a step
		// of 20, and a 500 ms delta is capped to 333.
		frameTime += delta;

		if (frameTime < 16) {
			return 0;
		}

		int step = frameTime;

		if (step > 333) {
			step = 333;
		}

		frameTime = 0;

		if (state == 2) {
			menuResult = mainMenu.getSelected();

			if (mainMenu != null) {
				mainMenu.update(step);
			}

			int result = MenuScreen.update(step);

			if (result != 0) {
				return result;
			}

			// Input has been used by MenuScreen here, so the block below finds pendingKey at -1,
			// and its state check skips the battlefield.
			clearInput();
		}

		if (!dialogOpen) {

			if (pendingKey == 9) {
				clearInput();
				return 1;
			}

			if (sliding) {
				updateTransition(step);
			}

			if (state < 2) {
				Battlefield.update(step);
				Stage.update(step);

				// Runs only while no banner is up and MenuScreen.phase is -1, so a loss or win is
				// handled once; setting the phase to 0 or 1 blocks a second run.
				if (messageState == -1 && MenuScreen.phase == -1) {
					if (Battlefield.isLost()) {
						showMessageBox(GameUtil.getText(77), 2);
						MenuScreen.phase = 1;
						Battlefield.active = false;
						Stage.active = false;
						Stage.showOverlay = false;
					} else if (Battlefield.isWon()) {
						GameUtil.vibrate(200);
						
						if (Stage.stageNumber == 39) {
							if(GameScreen.savedFlag == false) {
								
							}

						}
						
						showMessageBox(GameUtil.getText(76), 1);
						MenuScreen.direction = 1;
						
						
						// Direction stays 1 only when the loaded level equals the page's score
						// entry plus selectedIndex*10; for example, entry 3 with index 2 needs
						// level 23. paint turns direction 0 into actionTaken.
						if (getPageIndex() == 0) {
							if (Progress.loadedLevel != GameScreen.levelScoresA[GameScreen.selectedIndex] + GameScreen.selectedIndex * 10) {
								MenuScreen.direction = 0;
							}
						}
						 else if (getPageIndex() == 1) {
							if (Progress.loadedLevel != GameScreen.levelScoresB[GameScreen.selectedIndex] + GameScreen.selectedIndex * 10) {
								MenuScreen.direction = 0;
							}
						} else if (getPageIndex() == 2) {
							if (Progress.loadedLevel != GameScreen.levelScoresC[GameScreen.selectedIndex] + GameScreen.selectedIndex * 10) {
								MenuScreen.direction = 0;
							}
						}
						
						
						Battlefield.active = false;
						Stage.active = false;
						Stage.showOverlay = false;
						MenuScreen.phase = 0;
					}

					if (MenuScreen.phase != -1) {
						repaintNeeded = true;
					}
				}

				if (messageState > -1) {
					updateMessage(step);

					// When the banner expires, a win queues state 2 for the next update, while a
					// loss applies state 2 at once.
					if (messageState == -1) {
						if (messageType == 1){
							setNextState(2);
							Stage.timerRunning = false;
						}
						
						else if (messageType == 2) {
							setNextState(2);
							Stage.timerRunning = false;
							advanceState();
						}
					}
				}
			}

			clearInput();
		} else {
			dialog.update(step);

			menuResult = mainMenu.getSelected();

			if (mainMenu != null) {
				mainMenu.update(step);
			}

			// Either a held '5' or any type-3 key closes the dialog.
			boolean accept = ((keyState & 0x10) != 0 || pendingKey > -1);

			if (accept) {
				if (dialogKind == 3) {
					if (menuResult == 0) {
						dialogResult = 0;
					}

					else if (menuResult == 1) {
						dialogResult = 1;
					}
				}

				dialogOpen = false;
				repaintNeeded = true;

				if (transitionPhase == 1) {
					transitionPhase = 2;
				}

				clearInput();
			}
		}

		return 0;
	}

	public void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// The battlefield and stage are drawn under an open dialog only while needsRedraw is set.
		// The layers go from the bottom up: field, banner, menu screen, tutorial band and dialog.
		if (!dialogOpen || needsRedraw) {
			Battlefield.paint(g);
			Stage.paint(g);
			
			if (messageState == 2 && state != 1) {
				paintMessage(g);
			}
		}

		if (state == 2) {
			MenuScreen.paint(g);
			
			if (MenuScreen.direction == 0) {
				MenuScreen.actionTaken = true;
			}else {
				MenuScreen.actionTaken = false;
			}
			
			if (Battlefield.isAnimating() == false && MenuScreen.actionTaken == false) {
				MenuScreen.isBusy = false;
			}
			
			// mainMenu is drawn at once after a loss, but after a win only once the battlefield
			// and MenuScreen have settled and direction is not 0.
			if ((MenuScreen.phase == 1 || (MenuScreen.phase == 0 &&
				Battlefield.isAnimating() == false && MenuScreen.isAnimating() == false && MenuScreen.isBusy == false && MenuScreen.actionTaken == false)) &&
				mainMenu != null) {

				menuPainting = true;
				mainMenu.paint(g, 1, screenHeight / 3 + 60);
				menuPainting = false;
			}
		}

		if (sliding) {
			paintTransition(g);
		}

		if (dialogOpen) {
			paintOverlay(g);
		}
	}

	/**
	 * A negative slot from LevelData.unlockSlot means the stage unlocks nothing. Each page keeps
	 * its own array, so a slot gets one message per page, and its icon comes from textStyles as
	 * loaded by activateItem.
	 */
	public static void unlockCurrent() {
		byte slot = LevelData.unlockSlot[Stage.stageNumber];
		
		
		
		if (getPageIndex() == 0) {

			if (slot > -1 && !unlockedMode0[slot]) {
				if (slot != 6) {
					showMessageWithImage(GameUtil.getText(66), GameUtil.getText(textIds[slot]),
							textStyles[slot]);
				}

				unlockedMode0[slot] = true;
			}

		}
		
		else if (getPageIndex() == 1) {
			if (slot > -1 && !unlockedMode1[slot]) {
				if (slot != 6) {
					showMessageWithImage(GameUtil.getText(66), GameUtil.getText(textIds[slot]),
							textStyles[slot]);
				}

				unlockedMode1[slot] = true;
			}
		}
		
		else if (getPageIndex() == 2) {
			if (slot > -1 && !unlockedMode2[slot]) {
				if (slot != 6) {
					showMessageWithImage(GameUtil.getText(66), GameUtil.getText(textIds[slot]),
							textStyles[slot]);
				}

				unlockedMode2[slot] = true;
			}
		}

	}

	/**
	 * Both widgets are built once here: dialog holds message text, and mainMenu holds two entries,
	 * texts 16 and 17.
	 */
	private void initMenus() {
		dialog = new TextWrapper();
		
		dialog.setLayout(1, 4, 3);
		dialog.setSpacing(5);
		dialog.setStyles(mediumFont, smallFont, smallFont);
		dialog.highlightColor = 0xa118e;
		
		mainMenu = new TextWrapper();

		mainMenu.setLayout(0, 2, 3);
		mainMenu.setTitle((String)null, (Image) null, 1);
		mainMenu.addItem(0, 0, GameUtil.getText(16), null, 0);
		mainMenu.addItem(1, 0, GameUtil.getText(17), null, -3);
		mainMenu.setSize(GameUtil.getWidth(), screenHeight / 3 + 60);
		mainMenu.setItemState(-1, 0);
		mainMenu.setItemState(-1, 1);
		mainMenu.layout();
	}


	/**
	 * Does not set dialogOpen; the tutorial paints this dialog itself during slide step 3.
	 */
	public static void showDialog(String message, int kind) {
		String okLabel = GameUtil.getText(61);
		dialog.setHeader((String) null, (TextStyle) null, 3);
		dialog.setLine(0, 1, message, (TextStyle) null, 0);
		dialog.setLine(1, 1, okLabel, (TextStyle) null, 0);
		dialog.setLine(2, 1, (String) null, (TextStyle) null, 0);
		dialog.setLine(3, 1, (String) null, (TextStyle) null, 0);

		int dialogWidth = screenWidth * 9 / 10;
		dialog.setSize(dialogWidth, screenHeight);

		int height = 0;

		int minHeight = screenHeight / 4;
		int listHeight = TextWrapper.selector.getItemHeight() * 2 + smallFont.getHeight() * 2;
		// The height is at least a quarter of the screen, and at least two selector rows plus two
		// small-font lines.
		minHeight = Math.max(minHeight, listHeight);

		// Get preferred size for dialog

		height = dialog.measureHeight(dialogWidth, minHeight);

		// Set dialog coordinates

		dialogX = (screenWidth - dialogWidth) / 2;
		dialogY = screenHeight - height;
		dialogY >>= 1;

		// Moves the dialog up so its bottom clears the bar. With a screen of 320, a bar of 20 and
		// a height of 300, dialogY is 10, then 310 > 300 moves it to 0.
		if (dialogY + height > screenHeight - GameUtil.getBarHeight()) {
			dialogY -= (dialogY + height) - (screenHeight - GameUtil.getBarHeight());
		}

		dialog.setSize(dialogWidth, height);
		AppCanvas.getInstance().repaintAll();
		repaintNeeded = true;
		dialogKind = kind;
		clearInput();
	}

	public static void showMessage(String title, String body) {
		showMessageWithImage(title, body, null);
	}

	public static void showMessageWithImage(String title, String text,
			TextStyle icon) {

		String okLabel = GameUtil.getText(61);
		dialog.setHeader(title, (TextStyle) null, 3);

		if (icon != null) {
			dialog.setLine(0, 1, " ", (TextStyle) null, 0);
		} else {
			dialog.setLine(0, 1, (String) null, (TextStyle) null, 0);
		}

		dialog.setLine(1, 1, null, icon, 0);
		dialog.setLine(2, 1, text, (TextStyle) null, 0);

		// Stage.sellDialogShown applies to one message only and is reset here.
		if (!Stage.sellDialogShown) {
			dialog.setLine(3, 1, okLabel, (TextStyle) null, 0);
		} else {
			dialog.setLine(3, 1, "", (TextStyle) null, 0);
			Stage.sellDialogShown = false;
		}

		int width = screenWidth * 9 / 10;
		dialog.setSize(width, screenHeight - GameUtil.getBarHeight() * 2);

		int height = 0;

		height = dialog.measureHeight(width, screenHeight - GameUtil.getBarHeight() * 2);

		dialogX = (screenWidth - width) / 2;
		dialogY = (screenHeight - GameUtil.getBarHeight()) - height;
		dialogY /= 2;

		if (screenArea >= 200400) {
			dialog.setBounds(dialogX, dialogY, width, height + 40);
		} else {
			dialog.setBounds(dialogX, dialogY, width, height);
		}

		mainMenu.setSelectedIndex(0);
		AppCanvas.getInstance().repaintAll();
		repaintNeeded = true;
		dialogOpen = true;
		// Kind -1 makes refreshMenu send event 1 rather than event 15.
		dialogKind = -1;
	}

	/**
	 * For example, with y 10 and a header of 20, rows 30 and 31 form the separator with black on
	 * row 31, and the body gradient starts at row 32.
	 */
	public static void drawPanel(int x, int y, int width, int height,
			int headerHeight, Graphics g) {

		int fillBg = 0x987b4;
		int fillAlt = 0x34b63;

		if (headerHeight > 0) {
			TextWrapper.fillGradient(g, x, y, width, headerHeight, fillBg, fillAlt, 1);
			g.setColor(0xffffff);
			g.fillRect(x, y + headerHeight, width, 2);
			g.setColor(0x000000);
			g.fillRect(x, y + headerHeight + 1, width, 1);
		}

		TextWrapper.fillGradient(g, x, y + headerHeight + 2, width,
			height - headerHeight - 2, fillBg, fillAlt, 1);

		Painter.drawFrame(g, x, y, width, height);
	}

	/**
	 * Routing order: mainMenu first when a dialog is open, then nothing more during slide steps 0
	 * and 1, then MenuScreen alone in state 2, then the dialog, then Stage during play.
	 */
	public void handleKey(int keyCode, int type) {
		if (mainMenu != null && dialogOpen) {
			mainMenu.handleKey(keyCode, type);
		}

		if ((slideStep == 0 || slideStep == 1) && sliding) {
			return;
		}

		if (state == 2) {
			MenuScreen.onKey(keyCode, type);

			return;
		}

		if (dialogOpen || (sliding && slideStep == 3)) {
			dialog.handleKey(keyCode, type);
		}

		if (!dialogOpen && state == 0) {
			if (!sliding || (sliding && slideStep == 7)) {
				Stage.handleKey(keyCode, type);
			}
		}

		if (type == 0 || type == 1) {
			int gameKey = GameUtil.keyToChar(keyCode);

			int gameBit = 0;

			// keypad characters '*', '0', '2', '4', '5', '6', '8'
			switch (gameKey) {
				case 42:
					gameBit = 0x40;
					break;

				case 48:
					gameBit = 0x80;
					break;

				case 50:
					gameBit = 0x4;
					break;

				case 52:
					gameBit = 0x1;
					break;

				case 53:
					gameBit = 0x10;
					break;

				case 54:
					gameBit = 0x2;
					break;

				case 56:
					gameBit = 0x8;
			}

			// Type 0 sets the bit and type 1 clears it, except that key code -8 mapped to '5' sets
			// the bit on either type.
			if (type == 0 || (keyCode == -8 && gameKey == 53)) {
				keyState |= gameBit;
			} else {
				keyState &= ~gameBit;
			}
		}

		else if (type == 3) {
			pendingKey = keyCode;
		}

	}

	public void updateScreenSize() {

		screenWidth = GameUtil.getWidth();
		screenHeight = GameUtil.getHeight();
		Battlefield.updateScreenSize();
	}

	public void stop() {
		stopped = true;
		
		
		GameScreen.skipTransition = true;
	}

	public void refresh() {
		clearInput();
		repaintNeeded = true;
		AppCanvas.getInstance().repaintAll();
		Stage.drawCounter = true;
		Stage.drawGold = true;
	}

	public void resetGame(boolean fromMessage) {
		Unit.linkPool();
		Progress.restart();
		Stage.restart();
		PlayerControl.reset();
		Battlefield.reset();
		// Unlike command 4 in handleCommand, this adds 72 plus half the screen. For example, with
		// 10 rows, start row 2 and a height of 320, the scroll is 288+72+160 = 520.
		Battlefield.setScroll((Progress.rows - Progress.startRow) * 36 + 72 + screenHeight / 2);

		if (Progress.startRow == 0) {
			Camera.moveTo(0, Battlefield.scrollY, 0, 72);
		} else {
			Camera.moveTo(0, Battlefield.scrollY, 0, 0);
		}

		sliding = false;
		// Clearing slideDone lets tryEnterLevel start the tutorial again.
		slideDone = false;
		scrolling = false;

		hideMessage();
		MenuScreen.phase = -1;
		beginPlay();
		Stage.setState(Stage.STATE_SHOW_ENEMIES);
		advanceState();
		GameUtil.resetCommands();
		Stage.refreshState();
	}

	/**
	 * Only queues state 0; the state changes when advanceState runs.
	 */
	public void beginPlay() {
		setNextState(0);
		Stage.drawCounter = true;
		Stage.drawGold = true;
	}

	public static void clearInput() {
		pendingKey = -1;
		keyState = 0;
	}

	/**
	 * Rebuilds the commands after GameUtil.resetCommands. In state 0 it sends event 1 for a
	 * message dialog, event 15 for other kinds except 3, and rebuilds the stage HUD when nothing
	 * is covering the stage.
	 */
	private void refreshMenu() {
		GameUtil.resetCommands();

		switch (state) {
			case 0:
				if (dialogOpen || (sliding && slideStep < 7)) {
					if (dialogKind != 3) {
						if (dialogKind == -1) {
							GameUtil.sendEvent(1, 1);
						} else {
							GameUtil.sendEvent(15, 1);
						}
						
					}
				} else {
					Stage.resetHUD();
					
				}
				break;

			case 2:
				MenuScreen.applyInput();
		}
	}

	/**
	 * The banner spans the screen and is centred above the stage panel when the panel is on
	 * screen, then raised 36. With a screen of 320, a panel of 60 and two 14-pixel lines, the
	 * height is 36 and y is (320-60-36)/2-36 = 76.
	 */
	public static void showMessageBox(String message, int type) {
		if (messageState == -1) {
			messageWidth = screenWidth;
			wrappedLines = TextWrapper.wrap(message, smallFont, messageWidth);
			messageState = 2;
			messageHeight = wrappedLines.length * smallFont.getHeight() + 8;
			messageX = (screenWidth - messageWidth) / 2;
			int reduceh = Stage.panelHeight;
			
			if (Stage.panelTop >= screenHeight) {
				reduceh = 0;
			}
			
			messageY = (screenHeight - reduceh - messageHeight) / 2 - 36;
			messageType = type;
		}
	}

	public static void hideMessage() {
		messageState = -1;
		messageHeld = false;
	}

	/**
	 * Without messageHeld the message hides itself after 2500 ms. With it, the timer is pinned at
	 * 101, so the text stays drawn until hideMessage.
	 */
	private void updateMessage(int delta) {
		if (messageState == 2) {
			if (messageHeld == false) {
				messageTimer += delta;
				
				if (messageTimer >= 2500) {
					messageTimer = 0;
					messageState = -1;
				}
			} else {
				messageTimer = 101;
			}
		}
	}

	/**
	 * Text stays hidden until messageTimer passes 100, and each wrapped line is centred on its
	 * own.
	 */
	private void paintMessage(Graphics g) {
		if (messageType == 4) {
			TextWrapper.fillGradient(g, messageX, messageY, messageWidth, messageHeight,
				0x987b4, 0x34b63, 1);
		} else {
			TextWrapper.fillGradient(g, messageX, messageY, messageWidth, messageHeight,
				0x3354b, 0x68bb0, 1);
		}

		if (screenArea >= 200400) {
			Painter.drawFrame(g, messageX - 4, messageY,
				messageWidth + 4, messageHeight);
		} else {
			Painter.drawFrame(g, messageX, messageY, messageWidth, messageHeight);
		}

		if (messageState == 2) {
			if (messageTimer > 100) {
				int textX = 0;
				int lineCount = wrappedLines.length;
				int textY = messageY + 4;

				for (int i = 0; i < lineCount; ++i) {
					textX = (screenWidth -
						smallFont.stringWidth(wrappedLines[i])) / 2;

					smallFont.drawText(g, wrappedLines[i], textX, textY,
						Graphics.LEFT | Graphics.TOP);

					textY += smallFont.getHeight();
				}
			}
		}
	}

	/**
	 * Each label is text 61 without its first two characters, put after either "text 143: step
	 * text" or the step text alone. The band then starts off screen to the left with zero height
	 * at the dialog's middle.
	 */
	private void buildLevelMenu() {
		levelIndex = -1;

		int count = levelTextIds[levelGroup].length;

		if (levelGroup == 0 && background == null) {
			background = new TextStyle(Resources.loadImage(65698, true), true);
		}

		levelLabels = new String[count];

		for (int i = 0; i < count; ++i) {
			String suffix = GameUtil.getText(61);
			suffix = suffix.substring(2, suffix.length());

			if (levelTypes[levelGroup][i] == 0) {
				levelLabels[i] =
					GameUtil.getText(143) + ": " +
					GameUtil.getText(levelTextIds[levelGroup][i]) + "  " + suffix;
			} else {
				levelLabels[i] = GameUtil.getText(levelTextIds[levelGroup][i]) + suffix;
			}
		}

		nextTutorialStep(true);
		// slide positions are fixed-point values with 15 fraction bits
		slideX = -screenWidth << 15;
		slideY = (dialogY + dialog.getHeight() / 2) << 15;
		slideSize = 0;
		slideOffsetX = slideX;
		PlayerControl.enabled = false;
		scrolling = true;
	}

	/**
	 * The band moves at 24576 fixed-point units per ms, which is 0.75 pixels. Steps 0 to 2 slide
	 * it in, grow it and settle it, step 3 waits for '5' or key 15, steps 4 to 6 reverse the
	 * motion, and step 7 scrolls the label.
	 */
	private void updateTransition(int delta) {
		if (levelGroup == 0 && levelIndex == 0) {
			if (Stage.state == Stage.STATE_CONTROL) {
				Stage.active = false;
				Stage.showOverlay = false;
			}
		}

		if (levelIndex < 2) {
			PlayerControl.enabled = false;
		}

		switch (slideStep) {
			case 0:
				slideX += 24576 * delta;

				if (slideX > 0) {
					slideX = 0;
					slideStep = 1;
				}

				break;

			case 1:
				// Half-rate upward motion against full-rate growth keeps the centre fixed; a 20 ms
				// tick adds 15 pixels of height and moves the top up 7.5.
				slideY -= 24576 * delta / 2;
				slideSize += 24576 * delta;

				int finalY = dialogY << 15;

				if (slideY < finalY) {
					slideY = finalY;
					slideSize = dialog.getHeight() << 15;
					slideStep = 2;
				}

				break;

			case 2:
				slideOffsetX += 24576 * delta;

				if (slideOffsetX > 0) {
					slideOffsetX = 0;
					slideStep = 3;
					refreshMenu();
				}

				break;

			case 3:
				dialog.update(delta);
				boolean dismiss = ((keyState & 0x10) != 0 ||
					pendingKey == 0x0f);

				if (dismiss) {
					slideStep = 4;

					if (Stage.stageNumber == 2 || Stage.stageNumber == 4) {
						Stage.setState(Stage.STATE_CONTROL);
					} else {
						Stage.setState(Stage.introEndMode);
					}

					clearInput();
					refreshMenu();

					if (transitionPhase == 1) {
						transitionPhase = 2;
					}
				}

				break;

			case 4:
				slideOffsetX -= 24576 * delta;

				if (slideOffsetX < -(screenWidth << 15)) {
					slideStep = 5;
				}

				break;

			case 5:
				slideY += 24576 * delta / 2;
				slideSize -= 24576 * delta;

				if (slideSize <= 0) {
					slideSize = 0;
					slideY = (dialogY + dialog.getHeight() / 2) << 15;
					slideStep = 6;
				}
				break;

			case 6:
				slideX -= 24576 * delta;

				if (slideX < (-screenWidth << 15)) {
					slideStep = 7;
					refreshMenu();

					if (levelIndex < levelTypes[levelGroup].length) {
						nextTutorialStep(true);
					} else {
						nextTutorialStep(false);
					}

					unlockCurrent();
				}

				break;

			case 7:
				if (labelWidth > GameUtil.getWidth()) {
					if (labelTimer > 0) {
						labelTimer -= delta;
					} else {
						// 1638400/1000 per ms is 50 pixels per second. A 400-pixel label on a
						// 300-pixel screen waits 2.5 s, then scrolls left until it is gone and
						// restarts at the right edge.
						labelX -= 1638400 * delta / 1000;

						if ((labelX >> 15) + labelWidth <= 0) {
							labelX = screenWidth << 15;
						}
					}
				}

				break;
		}

	}

	/** 0 sound off, 1 on, 2 on with the level music waiting to restart after an interruption. */
	public static int getSoundMode() {
		if (GameUtil.getVolume() == 0) {
			return 0;
		} else if (transitionPhase == 1) {
			return 2;
		}
		return 1;
	}

	/** Has the game screen start the screen's music again on its next tick. */
	public static void restartSound() {
		transitionPhase = 2;
	}

	/**
	 * Moves levelIndex by one and sets up that step. Past the last step, it frees the background
	 * and gives control back to the player.
	 */
	public static void nextTutorialStep(boolean forward) {
		if (forward) {
			levelIndex += 1;
		} else {
			levelIndex -= 1;
		}

		if (levelGroup != 0 || levelIndex != 0) {
			if (Stage.state == Stage.STATE_CONTROL) {
				Stage.active = true;
				Stage.showOverlay = true;
			}
		}

		if (levelIndex < levelTypes[levelGroup].length) {
			slideStep = levelTypes[levelGroup][levelIndex];

			if (slideStep == 0) {
				showDialog(GameUtil.getText(levelTextIds[levelGroup][levelIndex]), 0);
			} else {
				if (slideStep == -1) {
					labelWidth = -1;
				} else {
					labelWidth = smallFont.stringWidth(levelLabels[levelIndex]);
				}

				if (labelWidth > GameUtil.getWidth()) {
					labelX = 0;
					labelTimer = 2500;
				} else {
					// A label that fits is centred; for example, a width of 240 and a label of 100
					// give x 70.
					labelX = (screenWidth / 2 - labelWidth / 2) << 15;
					labelTimer = 0;
				}
			}
		} else {
			releaseBackground();
			sliding = false;
			PlayerControl.enabled = true;
		}

		Stage.refreshState();
	}

	private void paintTransition(Graphics g) {
		if (slideStep == 7 && labelWidth > -1) {
			int height = smallFont.getHeight();

			int y = (GameUtil.getHeight() - Stage.panelHeight - height) >> 1;

			// The label band stays 18 pixels above the cursor row; when it would overlap, it moves
			// up a further 5.
			int limit = Battlefield.rowScreenY(Stage.cursorRow()) - 18;

			if (y + height >= limit) {
				y -= (y + height) - limit + 5;
			}

			// The frame extends 20 pixels past each side so its side edges fall outside the
			// screen.
			Painter.drawFrame(g, -20, y, screenWidth + 40, height);

			int fillColor = 0x987b4;
			int borderColor = 0x34b63;
			TextWrapper.fillGradient(g, 0, y, screenWidth, height,
				fillColor, borderColor, 1);

			smallFont.drawText(g, levelLabels[levelIndex], labelX >> 15,
				y, Graphics.LEFT | Graphics.TOP);
		} else {
			int offsetX = slideOffsetX >> 15;
			int size = slideSize >> 15;
			int y = slideY >> 15;
			int x = slideX >> 15;

			if (size > 1) {
				if (dialogKind == 0) {
					TextWrapper.fillGradient(g, 0, y, screenWidth, size,
						0x987b4, 0x34b63, 1);
				} else {
					TextWrapper.fillGradient(g, 0, y, screenWidth, size,
						0x987b4, 0x34b63, 1);
				}
			}

			Painter.drawFrame(g, -20 + x, y, screenWidth + 40, size);

			if (slideStep == 3) {
				try {
					dialog.paint(g, dialogX, dialogY);
				} catch (Exception e) {
				}
			}
		}

	}

	private static void releaseBackground() {
		if (background != null) {
			background.release();
			background = null;
		}

		sliding = false;
		slideDone = true;
		scrolling = false;
	}

	/**
	 * Only pages 0 and 1 have tutorials, and only for stages listed in stageIds while slideDone is
	 * false. The match index becomes levelGroup, and -1 is left when there is no match.
	 */
	public static boolean tryEnterLevel() {
		sliding = false;
		levelGroup = -1;

		if (getPageIndex() == 0 || getPageIndex() == 1) {
			for (int i = 0; i < stageIds.length; ++i) {
				if (stageIds[i] == Stage.stageNumber) {
					if (!slideDone) {
						levelGroup = i;

						if (levelIndex < 2) {
							PlayerControl.enabled = false;
						}

						Stage.refreshState();
						return true;
					}
				}
			}
		}

		return false;
	}

	public static void paintOverlay(Graphics g) {
		try {
			drawPanel(dialogX, dialogY,
				dialog.getWidth(), dialog.getHeight(),
				dialog.getHeaderHeight(), g);

			// On screen 41 only the panel is drawn, without the dialog's content.
			if (GameScreen.currentScreen != 41) {
				dialog.paint(g, dialogX, dialogY);
			}
		} catch (Exception e) {
		}

		
		if (dialogKind == 3 && mainMenu != null) {
			menuPainting = true;	
			mainMenu.paint(g, 1, screenHeight / 3 + 60);
			menuPainting = false;
		}
			
	}

	/**
	 * Slot 3 starts unlocked, and so does any slot that LevelData reports has no unlock.
	 */
	public static void initUnlocks() {
		unlockedMode0 = new boolean[8];
		unlockedMode1 = new boolean[8];
		unlockedMode2 = new boolean[8];
		
		for (int i = 0; i < 8; ++i) {
			unlockedMode0[i] = false;
			unlockedMode1[i] = false;
			unlockedMode2[i] = false;
		}
		
		
		unlockedMode0[3] = true;
		unlockedMode1[3] = true;
		unlockedMode2[3] = true;
		
		for (int i = 0; i < 8; ++i) {
			if (LevelData.hasUnlock(i) == false) {
				unlockedMode0[i] = true;
				unlockedMode1[i] = true;
				unlockedMode2[i] = true;
			}
		}

	}

	/**
	 * Writes 24 booleans, interleaved per slot as page 0, 1 and 2; loadProgress must read them
	 * back in the same order.
	 */
	public static void saveProgress(DataOutputStream out) throws IOException {
		for (int i = 0; i < 8; ++i) {
			out.writeBoolean(unlockedMode0[i]);
			out.writeBoolean(unlockedMode1[i]);
			out.writeBoolean(unlockedMode2[i]);
		}
	}

	public static void loadProgress(DataInputStream in) throws IOException {
		unlockedMode0 = new boolean[8];
		unlockedMode1 = new boolean[8];
		unlockedMode2 = new boolean[8];

		for (int i = 0; i < 8; ++i) {
			unlockedMode0[i] = in.readBoolean();
			unlockedMode1[i] = in.readBoolean();
			unlockedMode2[i] = in.readBoolean();
		}
	}

}
