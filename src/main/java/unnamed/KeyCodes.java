/*
 * Resolves device-specific key codes so that screens can tell soft keys, select, clear and back
 * apart from game actions. initKeys picks defaults from the microedition.platform property, and
 * recordKey later learns codes from the key names the canvas reports. mapGameAction and
 * isSelectKey read these static fields, so they give device-correct results only after initKeys
 * has run.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class KeyCodes {
	/**
	 * -9999 is a placeholder that no pressed key is expected to match until a real code is
	 * assigned.
	 */
	public static int backKey = -9999;
	public static int softKey1 = -9999;
	public static int softKey2 = -9999;
	public static int selectKey = -9999;
	public static int clearKey = -9999;

	public static boolean qwertyKeyboard;
	public static boolean rimDevice;

	public static void initKeys(MIDlet midlet) {
		// A missing property becomes the string "null", which matches no vendor check and gets the
		// default codes.
		String platform = String.valueOf(System.getProperty("microedition.platform")).toLowerCase();
		if (platform.indexOf("lg") != -1) {
			selectKey = -5;
			softKey1 = -202;
			softKey2 = -203;
			clearKey = -204;
		} else if (platform.indexOf("moto") != -1 || platform.indexOf("j2me") != -1) {
			selectKey = -20;
			softKey1 = -21;
			softKey2 = -22;
			clearKey = -8;
		} else {
			selectKey = -5;
			softKey1 = -6;
			softKey2 = -7;
			clearKey = -8;
		}
		qwertyKeyboard = getBooleanProperty(midlet, "QwertyKeyboard", false);
		boolean rimOs = platform.indexOf("rim") != -1;
		// The RIM block runs last and overrides the earlier choices; it also runs when rimDevice
		// was already set before the call.
		if (rimOs || rimDevice) {
			rimDevice = true;
			qwertyKeyboard = true;
			selectKey = -8;
			softKey1 = 0x10020000;
			softKey2 = 10;
			clearKey = 0x00080000;
			backKey = 0x001B0000;
		}
	}

	private static String getAppProperty(MIDlet midlet, String name) {
		return midlet.getAppProperty(name);
	}

	private static boolean getBooleanProperty(MIDlet midlet, String name, boolean defaultValue) {
		String value = getAppProperty(midlet, name);
		if (value != null) {
			// Only exact "true" or "false" count; "TRUE" or any other value falls back to the
			// default.
			if ("true".equals(value)) {
				return true;
			} else if ("false".equals(value)) {
				return false;
			}
		}
		return defaultValue;
	}

	public static boolean isSelectKey(Canvas gameCanvas, int keyCode) {
		return keyCode == selectKey || mapGameAction(gameCanvas, keyCode) == Canvas.FIRE;
	}

	public static int mapGameAction(Canvas gameCanvas, int keyCode) {
		// Soft keys and digit keys report no action, so keys that MIDP maps to directions on
		// keypads (such as 2 and 8) don't move the focus.
		if (keyCode == softKey1 || keyCode == softKey2) {
			return 0;
		} else if (isDigitKey(keyCode)) {
			return 0;
		} else if (keyCode == selectKey) {
			return Canvas.FIRE;
		}
		return gameCanvas.getGameAction(keyCode);
	}

	public static boolean isDigitKey(int keyCode) {
		int value = digitValue(keyCode);
		return value != -1;
	}

	private static int digitValue(int keyCode) {
		// RIM devices are treated as QWERTY, so keys in the '0' to '9' range are not taken as
		// digits there.
		if (rimDevice) {
			return -1;
		}
		if (keyCode >= '0' && keyCode <= '9') {
			return keyCode - '0';
		}
		return -1;
	}

	private static String getKeyName(Canvas gameCanvas, int keyCode) {
		String result = "";
		try {
			result = gameCanvas.getKeyName(keyCode).toUpperCase();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static void recordKey(ScreenManager screenManager, int keyCode) {
		try {
			String keyname;
			// An empty name, which is also the result when getKeyName throws, leaves every code
			// unchanged.
			if ((keyname = getKeyName(screenManager, keyCode)).length() == 0) {
				return;
			}
			if (rimDevice) {
				qwertyKeyboard = true;
				// On RIM only the select and clear keys are learned from names.
				if (keyname.startsWith("ENTER") || keyname.startsWith("SELECT")) {
					selectKey = keyCode;
				} else if (keyname.equals("CLEAR") || keyname.equals("C") || keyname.equals("BACKSPACE") || keyname.equals("BACK_SPACE")) {
					clearKey = keyCode;
				}
			} else if (keyname.toUpperCase().startsWith("SOFT")) {
				if (keyname.equals("SOFT1") || keyname.equals("LEFT SOFTKEY")) {
					softKey1 = keyCode;
				}

				// "SOFT3" is also taken as the right soft key.
				if (keyname.equals("SOFT2") || keyname.equals("RIGHT SOFTKEY") || keyname.equals("SOFT3")) {
					softKey2 = keyCode;
				}
			} else if (keyname.equals("CLEAR") || keyname.equals("C") || keyname.equals("BACKSPACE") || keyname.equals("BACK_SPACE")) {
				clearKey = keyCode;
			} else if (keyname.equals("BACK") || keyname.equals("END")) {
				backKey = keyCode;
			} else if (keyname.equals("ENTER") || keyname.equals("SELECT")) {
				selectKey = keyCode;
				if (keyname.equals("ENTER")) {
					// A key named ENTER implies a full keyboard.
					qwertyKeyboard = true;
				}
			}
		} catch (Exception e) {
		}
	}
}
