/*
 * init takes the PstnDao bean from the Spring holder, reads every sensitive-word row into a new
 * set and publishes it in one volatile write. checkSensitiveWord therefore sees either the whole
 * old set or the whole new one. destroy publishes the empty set, after which no word is found.
 */
package com.lanlevio.factory;

import com.lanlevio.auth.plugin.SpringContext;
import com.lanlevio.dao.PstnDao;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sensitive words, loaded from the database when the plug-in starts.
 */
public class SensitiveWordFactory {

	private static volatile Set<String> words = Collections.emptySet();

	public static void init() {
		PstnDao pstnDao = (PstnDao) SpringContext.getInstance(PstnDao.class);
		List<Map<String, Object>> rows = pstnDao.selectList("common.getAllSensitiveWord");
		Set<String> loaded = new HashSet<String>();
		for (Map<String, Object> row : rows) {
			loaded.add(String.valueOf(row.get("word")));
		}
		words = loaded;
	}

	/**
	 * The loaded words that occur in the text.
	 */
	public static Set<String> checkSensitiveWord(String text) {
		Set<String> found = new HashSet<String>();
		for (String word : words) {
			// This is a substring test, so a word inside a longer word still counts.
			if (text.contains(word)) {
				found.add(word);
			}
		}
		return found;
	}

	public static void destroy() {
		words = Collections.emptySet();
	}

}
