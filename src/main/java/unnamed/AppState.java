/*
 * Only static members: a settings record kept as tagged text, shared objects such as the display,
 * timer and record caches, and helpers. The helpers cover URL encoding, base64 decoding, date
 * parsing and formatting, and HSV colour math for gradient bars. saveStore writes tags 1 to 30 in
 * a fixed order, then tag 1000 with the feed count and the feed options text. loadSettings reads
 * the tags back until it meets tag 0 or one of 2000 and up, and hands out the feed text from
 * "[2000]" on. Both hold lock around the record store, and the static block sets the first-run
 * username and the defaults before any other use.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import com.freerange.client.StringBuffer;

/**
 * Global state: the settings, the shared caches, the timer and the helpers the other classes
 * share. Settings are kept as "[tag]value" text in one record store.
 */
public final class AppState {
	public static Display display;
	/**
	 * Serializes record store access between saveStore and loadSettings.
	 */
	static final Object lock = new Object();
	/**
	 * One Timer for the app; App's ActionTimer schedules on it.
	 */
	static final Timer timer = new Timer();
	static Font bodyText;
	static RecordCache articleStore, imageCache, iconCache;
	static final Command selectCommand = new Command("Select", Command.ITEM, 1);

	static final String appName = "ReaderApp";
	static final String title = appName;
	static final String emptyString = "";
	/**
	 * new String makes an object distinct from the interned "header" literal, so a reference
	 * comparison can tell this marker apart from equal text.
	 */
	static final String headerMarker = new String("header");
	static final String spacerMarkup = "<img s=\"/empty.png\"/> ";
	static final String emptyMarkup = "<img s=\"/f.png\"/><color f=\"g\">";
	static final String titlePrefix = "<b>";
	static final String iconLabel = "img";
	static final String bookmarksLabel = "Feeds";
	static final String imageTypeDefault = "png";
	static final String imageTypeJpeg = "jpg";
	static final String imageErrorText = "There is not enough room left to store the image.";
	static final String primarySendLabel = "E-mail";
	static final String secondarySendLabel = "E-mail (text only)";
	static final String tertiarySendLabel = "E-mail (link only)";
	static final String serviceLabel = "Bookmark service";
	static final int threadCount = 2;
	static final int imageMode = 35;
	static String device = "MIDP";

	// settings
	static String username, password, deliciousUser, deliciousPassword, searchText;
	static int colorTheme, maxWidth, refreshTime, maxItems, iconStyle, viewMode, alignMode;
	static int primaryLimit, secondaryLimit, latestVersion;
	static boolean fullScreen, imagesEnabled, reverseOrder, groupByDate, expandAll, showBullets,
			useIcons, sortFlag, mailMode, deliciousFlag, flightModeNotice, hideFlightModeHistory,
			reportEnabled, wifi, qwertyInput, flightMode;
	static long tokens, tokensBase;
	static int t0, t1, t2;

	// state of this run
	static String ipAddress = "", tzName = "";
	/**
	 * Minutes; formatDate multiplies it by 60.
	 */
	static short tzOffset;
	static int unreadCount, contentToken, syncState, themeVersion, summaryViews, articleViews;
	static boolean jpegSupported, hasPointer, inputModifier, altServer, secure;

	private static final String STORE = "settings";
	private static String syncedText;

	static {
		// The first-run username; App and loadSettings compare against it.
		username = "f2_first_time";
		password = "";
		restoreDefaults();
	}

	/** Puts every setting but the account back to its default. */
	static void restoreDefaults() {
		deliciousUser = deliciousPassword = searchText = "";
		colorTheme = maxWidth = refreshTime = maxItems = iconStyle = viewMode = alignMode = 0;
		primaryLimit = 500;
		secondaryLimit = 100;
		fullScreen = reverseOrder = groupByDate = mailMode = flightModeNotice = false;
		hideFlightModeHistory = wifi = qwertyInput = flightMode = false;
		// These flags start true; the other booleans start false.
		imagesEnabled = expandAll = showBullets = useIcons = sortFlag = deliciousFlag = reportEnabled = true;
	}

	/**
	 * Percent-encodes the UTF-8 bytes of text, keeping ASCII letters, digits and - _ . *. Example:
	 * "a b" gives "a%20b" and "é" gives "%C3%A9". Null appends nothing; without UTF-8 support, the
	 * platform encoding is used.
	 */
	static void appendEncoded(StringBuffer buffer, String text, boolean unused) {
		if (text == null) return;
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = text.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			// Masked so that bytes 128 and up index the hex digits as 128-255 rather than as
			// negatives.
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') ||
					b == '-' || b == '_' || b == '.' || b == '*') {
				buffer.append((char) b);
			} else {
				buffer.append('%');
				buffer.append("0123456789ABCDEF".charAt(b >> 4));
				buffer.append("0123456789ABCDEF".charAt(b & 15));
			}
		}
	}

	/** Decodes base64 text and appends the bytes to out. */
	static void appendData(BufferAccessStream out, byte[] text, int length, boolean unused) {
		// bits collects 6 bits per character, and a byte is written once 8 or more wait.
		// Characters outside the alphabet, such as '=' padding and line breaks, are skipped. Only
		// the low count + 8 bits are read, so old bits overflowing the int do no harm. Example:
		// "TWE=" writes 'M' after W and 'a' after E.
		int bits = 0, count = 0;
		for (int i = 0; i < length; i++) {
			int c = text[i], v;
			if (c >= 'A' && c <= 'Z') v = c - 'A';
			else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
			else if (c >= '0' && c <= '9') v = c - '0' + 52;
			else if (c == '+') v = 62;
			else if (c == '/') v = 63;
			else continue;
			bits = (bits << 6) | v;
			if ((count += 6) >= 8) {
				count -= 8;
				out.write((bits >> count) & 0xff);
			}
		}
	}

	/** RFC 822 date ("Wed, 17 Dec 2026 10:00:00 GMT" or "+0100") to seconds, 0 if unreadable. */
	static int parseDate(byte[] text, int length) {
		try {
			// Bytes are decoded with the platform charset.
			String s = new String(text, 0, length).trim();
			int comma = s.indexOf(',');
			if (comma != -1) s = s.substring(comma + 1).trim();
			String[] parts = new String[5];
			// Splits on single spaces into day, month, year, time and zone. A missing day, year or
			// time makes parsing throw, giving 0; a missing zone is read as UTC.
			for (int i = 0, start = 0; i < 5; i++) {
				int end = s.indexOf(' ', start);
				parts[i] = end == -1 ? s.substring(start) : s.substring(start, end);
				start = end == -1 ? s.length() : end + 1;
			}
			int day = Integer.parseInt(parts[0]);
			// Position of the three-letter name divided by 3. An unknown name gives -1 / 3, which
			// is 0 in Java, so January.
			int month = "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(parts[1].substring(0, 3)) / 3;
			int year = Integer.parseInt(parts[2]);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[3].substring(0, 2)));
			calendar.set(Calendar.MINUTE, Integer.parseInt(parts[3].substring(3, 5)));
			// Seconds are optional: "10:00" gives 0.
			calendar.set(Calendar.SECOND, parts[3].length() >= 8 ? Integer.parseInt(parts[3].substring(6, 8)) : 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long seconds = calendar.getTime().getTime() / 1000;
			String zone = parts[4];
			// Only numeric offsets shift the time: "+0100" subtracts 3600 seconds, and named zones
			// such as GMT count as UTC.
			if (zone.length() == 5 && (zone.charAt(0) == '+' || zone.charAt(0) == '-')) {
				int minutes = Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(3, 5));
				seconds -= (zone.charAt(0) == '+' ? minutes : -minutes) * 60;
			}
			return (int) seconds;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Appends a date heading such as "Wednesday, December 17" for seconds in the server zone. */
	static void formatDate(StringBuffer buffer, int seconds, boolean unused) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// tzOffset minutes are added before reading a GMT calendar, so its fields give the local
		// date: 23:30 UTC with offset 60 reads as the next day.
		calendar.setTime(new Date(((long) seconds + tzOffset * 60) * 1000));
		String[] days = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
		String[] months = { "January", "February", "March", "April", "May", "June", "July",
				"August", "September", "October", "November", "December" };
		// DAY_OF_WEEK counts from 1 for Sunday, hence the - 1.
		buffer.append(days[calendar.get(Calendar.DAY_OF_WEEK) - 1]).append(", ");
		buffer.append(months[calendar.get(Calendar.MONTH)]).append(' ');
		buffer.appendInt(calendar.get(Calendar.DAY_OF_MONTH));
	}

	/** 0xRRGGBB to hue 0-359, saturation and value 0-255. */
	static void splitRgb(int rgb, int[] hsv) {
		// Example: 0xFF8000 has max r 255 and delta 255, so hue 60 * 128 / 255 = 30, saturation
		// 255 and value 255.
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		int delta = max - min, hue = 0;
		if (delta != 0) {
			if (max == r) hue = 60 * (g - b) / delta;
			else if (max == g) hue = 120 + 60 * (b - r) / delta;
			else hue = 240 + 60 * (r - g) / delta;
			if (hue < 0) hue += 360;
		}
		hsv[0] = hue;
		hsv[1] = max == 0 ? 0 : delta * 255 / max;
		hsv[2] = max;
	}

	/** Hue, saturation and value, clamped, back to 0xRRGGBB. */
	static int joinRgb(int[] hsv) {
		// Hue wraps into 0-359 even when negative, so -30 becomes 330; saturation and value are
		// clamped to 0-255.
		int h = ((hsv[0] % 360) + 360) % 360;
		int s = Math.max(0, Math.min(255, hsv[1]));
		int v = Math.max(0, Math.min(255, hsv[2]));
		// Integer HSV to RGB: c is the chroma, x the middle component, and m the lift added to all
		// three. Hue 30 at full saturation and value gives c 255, x 127, m 0, so 0xFF7F00, one
		// step off 0xFF8000 through integer division.
		int c = v * s / 255, x = c * (60 - Math.abs(h % 120 - 60)) / 60, m = v - c;
		int r, g, b;
		if (h < 60) { r = c; g = x; b = 0; }
		else if (h < 120) { r = x; g = c; b = 0; }
		else if (h < 180) { r = 0; g = c; b = x; }
		else if (h < 240) { r = 0; g = x; b = c; }
		else if (h < 300) { r = x; g = 0; b = c; }
		else { r = c; g = 0; b = x; }
		return ((r + m) << 16) | ((g + m) << 8) | (b + m);
	}

	/** Fills the rows from y to bottom with color, lighter at the top and darker below. */
	static void drawBar(Graphics g, int color, int x, int y, int width, int bottom) {
		int[] hsv = new int[3];
		splitRgb(color, hsv);
		int value = hsv[2];
		for (int row = y; row <= bottom; row++) {
			// Value runs from +32 at row 0 to -32 at row bottom, measured from 0 rather than from
			// y, and joinRgb clamps the result. Example: y 10, bottom 20 starts at +0 and ends at
			// -32.
			hsv[2] = value + 32 - (bottom > 0 ? row * 64 / bottom : 0);
			g.setColor(joinRgb(hsv));
			g.drawLine(x, row, x + width - 1, row);
		}
	}

	/** Returns the tag of the next "[tag]" at or after pos[0], 0 when none, and moves past it. */
	static int nextTag(String text, int[] pos) {
		// Example: "[3]2[4]1" from 0 returns 3 and leaves pos at 3. A tag that is not a number
		// also moves pos but returns 0, which ends loadSettings' loop.
		int open = text.indexOf('[', pos[0]);
		int close = open == -1 ? -1 : text.indexOf(']', open);
		if (close == -1) return 0;
		pos[0] = close + 1;
		try {
			return Integer.parseInt(text.substring(open + 1, close));
		} catch (Exception e) {
			return 0;
		}
	}

	/** Returns the text from pos[0] up to the next tag, and moves to that tag. */
	static String nextValue(String text, int[] pos) {
		// A value cannot hold '['; it ends at the first one.
		int end = text.indexOf('[', pos[0]);
		if (end == -1) end = text.length();
		String value = text.substring(pos[0], end);
		pos[0] = end;
		return value;
	}

	static void writeField(int tag, int value, StringBuffer buffer) {
		writeField(tag, String.valueOf(value), buffer);
	}

	private static void writeField(int tag, String value, StringBuffer buffer) {
		buffer.append('[').appendInt(tag).append(']').append(value);
	}

	private static void writeField(int tag, boolean value, StringBuffer buffer) {
		writeField(tag, value ? 1 : 0, buffer);
	}

	/**
	 * Saves the settings and the feed options text; returns the settings text when it differs
	 * from the one last returned, so the caller uploads it, else null.
	 */
	static String saveStore(int feedCount, String feedText) {
		// loadSettings maps these same tag numbers back, so a tag must keep its meaning on both
		// sides.
		StringBuffer buffer = new StringBuffer(512);
		writeField(1, username, buffer);
		writeField(2, password, buffer);
		writeField(3, colorTheme, buffer);
		writeField(4, fullScreen, buffer);
		writeField(5, imagesEnabled, buffer);
		writeField(6, maxWidth, buffer);
		writeField(7, refreshTime, buffer);
		writeField(8, maxItems, buffer);
		writeField(9, reverseOrder, buffer);
		writeField(10, groupByDate, buffer);
		writeField(11, expandAll, buffer);
		writeField(12, showBullets, buffer);
		writeField(13, useIcons, buffer);
		writeField(14, iconStyle, buffer);
		writeField(15, deliciousUser, buffer);
		writeField(16, deliciousPassword, buffer);
		writeField(17, mailMode, buffer);
		writeField(18, flightModeNotice, buffer);
		writeField(19, flightMode, buffer);
		writeField(20, searchText, buffer);
		writeField(21, sortFlag, buffer);
		writeField(22, viewMode, buffer);
		writeField(23, primaryLimit, buffer);
		writeField(24, secondaryLimit, buffer);
		// The long counters go out as decimal text and come back through Long.parseLong.
		writeField(25, String.valueOf(tokens), buffer);
		writeField(26, String.valueOf(tokensBase), buffer);
		writeField(27, hideFlightModeHistory, buffer);
		writeField(28, wifi, buffer);
		writeField(29, qwertyInput, buffer);
		writeField(30, reportEnabled, buffer);
		// The feed text follows the count; loadSettings finds it by searching for "[2000]".
		writeField(1000, feedCount, buffer);
		if (feedText != null) buffer.append(feedText);
		String text = buffer.toString();
		synchronized (lock) {
			try {
				RecordStore store = RecordStore.openRecordStore(STORE, true);
				byte[] bytes = text.getBytes("UTF-8");
				// The store holds one record, id 1: added on the first save and overwritten after.
				if (store.getNumRecords() == 0) store.addRecord(bytes, 0, bytes.length);
				else store.setRecord(1, bytes, 0, bytes.length);
				store.closeRecordStore();
			} catch (Exception e) {
				// A failed write is only logged; the text is still compared and may be returned
				// for upload.
				logError("Error saving settings", e);
			}
		}
		// syncedText lives in memory only and starts null, so the first save of each run returns
		// the text.
		if (text.equals(syncedText)) return null;
		syncedText = text;
		return text;
	}

	/**
	 * Reads the settings from state, or from the record store when state is null. With results
	 * set, gives the feed count and the feed options text in it. Returns true when the settings
	 * name a user whose feed store is gone.
	 */
	static boolean loadSettings(boolean unused, boolean unused2, Object[] results, String state) {
		String text = state;
		if (text == null) {
			synchronized (lock) {
				try {
					RecordStore store = RecordStore.openRecordStore(STORE, false);
					text = new String(store.getRecord(1), "UTF-8");
					store.closeRecordStore();
				} catch (Exception e) {
					// No store, as on the first run, keeps the defaults and returns false.
					return false;
				}
			}
		}
		int[] pos = new int[1];
		int tag;
		// Stops at the first tag that is 0 (none left, or not a number) or 2000 and up, so feed
		// text beginning with "[2000]" is not read as settings.
		while ((tag = nextTag(text, pos)) != 0 && tag < 2000) {
			String value = nextValue(text, pos);
			// Boolean settings are true only for exactly "1".
			boolean on = value.equals("1");
			switch (tag) {
			case 1: username = value; break;
			case 2: password = value; break;
			case 3: colorTheme = Integer.parseInt(value); break;
			case 4: fullScreen = on; break;
			case 5: imagesEnabled = on; break;
			case 6: maxWidth = Integer.parseInt(value); break;
			case 7: refreshTime = Integer.parseInt(value); break;
			case 8: maxItems = Integer.parseInt(value); break;
			case 9: reverseOrder = on; break;
			case 10: groupByDate = on; break;
			case 11: expandAll = on; break;
			case 12: showBullets = on; break;
			case 13: useIcons = on; break;
			case 14: iconStyle = Integer.parseInt(value); break;
			case 15: deliciousUser = value; break;
			case 16: deliciousPassword = value; break;
			case 17: mailMode = on; break;
			case 18: flightModeNotice = on; break;
			case 19: flightMode = on; break;
			case 20: searchText = value; break;
			case 21: sortFlag = on; break;
			case 22: viewMode = Integer.parseInt(value); break;
			case 23: primaryLimit = Integer.parseInt(value); break;
			case 24: secondaryLimit = Integer.parseInt(value); break;
			case 25: tokens = Long.parseLong(value); break;
			case 26: tokensBase = Long.parseLong(value); break;
			case 27: hideFlightModeHistory = on; break;
			case 28: wifi = on; break;
			case 29: qwertyInput = on; break;
			case 30: reportEnabled = on; break;
			case 1000:
				if (results != null) {
					// results[0] is the count as an Integer, and results[1] the text from "[2000]"
					// to the end, or null when there is none.
					results[0] = Integer.valueOf(value);
					int start = text.indexOf("[2000]");
					results[1] = start == -1 ? null : text.substring(start);
				}
				break;
			default: break;
			}
		}
		// Text passed in by the caller and the first-run user skip the check. Otherwise the result
		// is true when the bookmarks record store cannot be opened without creating it.
		if (state != null || username.equals("f2_first_time")) return false;
		try {
			RecordStore.openRecordStore("bookmarks", false).closeRecordStore();
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	static void showAlert(String text, AlertType type) {
		// MIDP returns to the previous screen once this alert is dismissed.
		display.setCurrent(new Alert(title, text, null, type));
	}

	static void logError(String text, Exception e) {
		System.err.println("ERROR: " + text + (e != null ? ": " + e : ""));
	}
}
