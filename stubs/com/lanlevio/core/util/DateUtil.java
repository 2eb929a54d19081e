package com.lanlevio.core.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the platform's date helpers.
 */
public final class DateUtil {

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private DateUtil() {
	}

	/** A yyyyMMddHHmmss time stamp in epoch milliseconds; any other form throws. */
	public static Long getTime(String stamp) {
		return LocalDateTime.parse(stamp, STAMP).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Now, in the given pattern, or yyyy-MM-dd HH:mm:ss when it is null. */
	public static String getNow(String pattern) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern));
	}

}
