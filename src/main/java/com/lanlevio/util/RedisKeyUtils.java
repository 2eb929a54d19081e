package com.lanlevio.util;

public class RedisKeyUtils {

	/**
	 * The Redis key of an id: the prefix followed by the id.
	 */
	public static String getKey(String prefix, String id) {
		return prefix + id;
	}

}
