package com.lanlevio.core.util;

/**
 * Stand-in for the platform's conversions.
 */
public final class Convert {

	private Convert() {
	}

	public static Integer toInteger(String value) {
		return value == null ? null : Integer.valueOf(value.trim());
	}

}
