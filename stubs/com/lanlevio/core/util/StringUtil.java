package com.lanlevio.core.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the platform's string helpers, handing on to commons-lang3.
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String value) {
		return StringUtils.isEmpty(value);
	}

	public static boolean isNotEmpty(String value) {
		return StringUtils.isNotEmpty(value);
	}

	public static boolean isBlank(String value) {
		return StringUtils.isBlank(value);
	}

}
