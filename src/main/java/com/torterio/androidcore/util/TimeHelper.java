package com.torterio.androidcore.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts by type: 1 "yyyy-MM-dd HH:mm" (display and log lines), 7 "yyyyMMdd" (log file names).
 */
public class TimeHelper {

	/** The server's time stamps, e.g. a notice's publishTime "20150301093000". */
	private static final String STAMP_FORMAT = "yyyyMMddHHmmss";

	private static String pattern(int type) {
		// Any type other than 7 gives the type-1 pattern.
		return type == 7 ? "yyyyMMdd" : "yyyy-MM-dd HH:mm";
	}

	public static String getCurrentDate(int type) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern(type), Locale.CHINA).format(new Date());
	}

	/** Formats a server stamp (yyyyMMddHHmmss) in the given type. */
	public static String formatStamp(String stamp, int type) throws ParseException {
		// A stamp this format cannot parse throws ParseException to the caller.
		Date v_date = new SimpleDateFormat(STAMP_FORMAT, Locale.CHINA).parse(stamp);
		return new SimpleDateFormat(pattern(type), Locale.CHINA).format(v_date);
	}
}
