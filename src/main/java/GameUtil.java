import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The platform: screen size, texts by id, key mapping, softkey commands, music and vibration,
 * records and the MIDlet's properties. Texts live in /text/<code>.txt, one "id=text" entry a line,
 * and /text/languages.txt lists the languages as "code=name".
 */
public class GameUtil {
	public static MIDlet midlet;
	public static Canvas canvas;
	/** Font of the softkey labels; the command bar is one line of it high. */
	public static final Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/** A command's label is this text id plus the command id. */
	public static final int COMMAND_TEXTS = 180;

	private static final DrawContext drawContext = new DrawContext();
	private static String[][] languages;
	private static String[] texts;
	private static int language;
	/** Left softkey: positive commands; right softkey: negative ones (getKeyType 1). */
	private static int[] softkeys = {-1, -1};
	private static Hud hud = new Hud();
	private static Player player;
	private static int volume = 3;
	private static boolean vibration = true;

	/**
	 * Loads the language that property 7 presets, or else the first one.
	 */
	public static void init(MIDlet m, Canvas c) {
		midlet = m;
		canvas = c;
		String preset = getResource(7);
		loadLanguage(0, preset != null ? preset : getLanguages()[0][1]);
	}

	/** The context SpriteSequence draws into. */
	public static DrawContext getDrawContext() {
		return drawContext;
	}

	public static int getWidth() {
		return canvas.getWidth();
	}

	public static int getHeight() {
		return canvas.getHeight();
	}

	public static int getBarHeight() {
		return barFont.getHeight() + 4;
	}

	/** Null for an id with no entry. */
	public static String getText(int id) {
		return id < 0 || id >= texts.length ? null : texts[id];
	}

	/** Puts args[i] in place of each {i}. */
	public static String formatText(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			int at = text.indexOf("{" + i + "}");
			if (at >= 0) {
				text = text.substring(0, at) + args[i] + text.substring(at + 3);
			}
		}
		return text;
	}

	/** The languages as {name, code}. */
	public static String[][] getLanguages() {
		if (languages == null) {
			String[] lines = readLines("/text/languages.txt");
			languages = new String[lines.length][];
			for (int i = 0; i < lines.length; i++) {
				int eq = lines[i].indexOf('=');
				languages[i] = new String[] {lines[i].substring(eq + 1), lines[i].substring(0, eq)};
			}
		}
		return languages;
	}

	/** Index of the loaded language in getLanguages. */
	public static int getLanguage() {
		return language;
	}

	/** Loads the texts of the language with the given code. */
	public static void loadLanguage(int mode, String code) {
		String[][] all = getLanguages();
		for (int i = 0; i < all.length; i++) {
			if (all[i][1].equals(code)) {
				language = i;
			}
		}
		String[] lines = readLines("/text/" + all[language][1] + ".txt");
		int max = 0;
		for (int i = 0; i < lines.length; i++) {
			max = Math.max(max, Integer.parseInt(lines[i].substring(0, lines[i].indexOf('='))));
		}
		texts = new String[max + 1];
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			texts[Integer.parseInt(lines[i].substring(0, eq))] = lines[i].substring(eq + 1);
		}
	}

	/**
	 * The digit keys, '*' and '#' keep their codes; the game actions become the digits the
	 * callers switch on: up '2', left '4', fire '5', right '6', down '8'. Anything else is 0.
	 */
	public static int keyToChar(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
			return keyCode;
		}
		switch (canvas.getGameAction(keyCode)) {
			case Canvas.UP:
				return '2';
			case Canvas.LEFT:
				return '4';
			case Canvas.FIRE:
				return '5';
			case Canvas.RIGHT:
				return '6';
			case Canvas.DOWN:
				return '8';
		}
		return 0;
	}

	/** 0 for a positive command, 1 for cancel (5). */
	public static int getKeyType(int command) {
		return command == 5 ? 1 : 0;
	}

	public static void resetCommands() {
		softkeys[0] = -1;
		softkeys[1] = -1;
	}

	/** Puts a command on its softkey; a press of it reaches the screen as key event (command, 3). */
	public static void sendEvent(int command, int position) {
		softkeys[getKeyType(command)] = command;
	}

	/** The command on softkey 0 (left) or 1 (right), -1 for none. */
	public static int getCommand(int softkey) {
		return softkeys[softkey];
	}

	/** Plays resource id once, or forever with loops -1; a sound that can't play is skipped. */
	public static void playSound(int id, int loops) {
		stopSound();
		try {
			player = Manager.createPlayer(openResource(id), "audio/x-wav");
			player.realize();
			player.setLoopCount(loops == -1 ? -1 : 1);
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 20);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public static void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/** Volume 0 to 5. */
	public static int getVolume() {
		return volume;
	}

	public static void setVolume(int level) {
		volume = level;
	}

	/** The vibration switch of the options menu. */
	public static boolean isVibrationOn() {
		return vibration;
	}

	public static void setVibration(boolean on) {
		vibration = on;
	}

	public static void vibrate(int ms) {
		if (vibration) {
			Display.getDisplay(midlet).vibrate(ms);
		}
	}

	/** Saves data as the only record of store name; null deletes the store. */
	public static void saveRecord(String name, byte[] data, int mode) {
		try {
			if (data == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Null when the store is absent. */
	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/** MIDlet property "Resource-n": 5 the Story item, 7 preset language code, 16 cheat keys. */
	public static String getResource(int n) {
		return midlet.getAppProperty("Resource-" + n);
	}

	/** The try-and-buy component. */
	public static Hud getHud() {
		return hud;
	}

	/** The file of resource id, /res/id. */
	public static InputStream openResource(int id) {
		return GameUtil.class.getResourceAsStream("/res/" + id);
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	/** The non-empty lines of a UTF-8 file, trimmed. */
	static String[] readLines(String path) {
		try {
			return split(new String(readAll(GameUtil.class.getResourceAsStream(path)), "UTF-8"), '\n');
		} catch (IOException e) {
			throw new IllegalStateException(path);
		}
	}

	/** The non-empty parts of text between separators, trimmed. */
	static String[] split(String text, char separator) {
		Vector parts = new Vector();
		for (int start = 0; start <= text.length();) {
			int end = text.indexOf(separator, start);
			if (end < 0) {
				end = text.length();
			}
			String part = text.substring(start, end).trim();
			if (part.length() > 0) {
				parts.addElement(part);
			}
			start = end + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
