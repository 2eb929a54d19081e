/*
 * Loads config.properties once at class load. A missing key gives the default, and Integer or Long
 * values are parsed after trimming.
 */
package com.lanlevio.core.config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the platform's settings reader: the values of classpath config.properties, read as UTF-8.
 */
public final class ConfigUtils {

	private static final Properties PROPERTIES = load();

	private ConfigUtils() {
	}

	public static Object getProperty(String key, Class<?> type) {
		return getProperty(key, null, type);
	}

	public static Object getProperty(String key, Object defaultValue, Class<?> type) {
		String value = PROPERTIES.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		if (type == Integer.class) {
			return Integer.valueOf(value.trim());
		}
		if (type == Long.class) {
			return Long.valueOf(value.trim());
		}
		return value;
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (Reader reader = new InputStreamReader(
				ConfigUtils.class.getClassLoader().getResourceAsStream("config.properties"), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

}
