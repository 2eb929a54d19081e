/*
 * At Spring start-up, load runs each statement of LOADED_STATEMENTS through PstnDao and keeps
 * every returned row in one static map, with each column value turned into text. The key comes
 * from getCacheKey, built from the statement name and the row's id column. Other classes read the
 * map through the static getCache by building the same key, and the code here only adds or
 * replaces entries.
 */
package com.lanlevio.cache;

import com.lanlevio.dao.PstnDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The in-process cache. When the Spring context starts, the rows of each common.getAll* statement
 * are stored under getCacheKey(statement, row id), each as a map of strings.
 */
@Component
public class GlobalCache {

	private static final String[] LOADED_STATEMENTS = { "common.getAllUser", "common.getAllApp",
			"common.getAllBlackMobile", "common.getAllWhiteList", "common.getAllRateLimit",
			"common.getAllCallbackChargeModel", "common.getAllVoiceChargeModel", "common.getAllSafeCallChargeModel",
			"common.getAllIpccChargeModel" };

	/**
	 * Static, so it outlives the bean: a context started anew adds its rows to whatever earlier
	 * loads left behind.
	 */
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

	@Autowired
	private PstnDao pstnDao;

	@PostConstruct
	public void load() {
		for (String statement : LOADED_STATEMENTS) {
			List<Map<String, Object>> rows = pstnDao.selectList(statement);
			for (Map<String, Object> row : rows) {
				Map<String, String> values = new HashMap<String, String>();
				row.forEach((column, value) -> values.put(column, String.valueOf(value)));
				// For example "common.getAllApp" with id "a1" gives the key "common.getAllApp:a1".
				// A row without an id gives "...:null", and rows that share an id overwrite each
				// other.
				setCache(getCacheKey(statement, values.get("id")), values);
			}
		}
	}

	public static String getCacheKey(String sqlCode, String id) {
		return sqlCode + ":" + id;
	}

	public static void setCache(String key, Object value) {
		CACHE.put(key, value);
	}

	public static Object getCache(String key) {
		return CACHE.get(key);
	}

}
