package com.lanlevio.util;

import com.lanlevio.cache.GlobalCache;
import com.lanlevio.core.util.JsonUtil;
import com.lanlevio.core.util.StringUtil;
import com.lanlevio.dao.PstnDao;
import com.lanlevio.redis.RedisOpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a record from the in-process cache, then Redis, then the database.
 */
public class CommonRedisOp {

	/**
	 * The cache entry, else the Redis hash at redisKey, else the row that sqlCode selects for id (skipped when
	 * sqlCode is blank), which is then written to Redis. An empty map when nothing is found.
	 */
	public static Map<String, String> getHashMap(PstnDao dao, String cacheKey, String sqlCode, String redisKey,
			String id) {
		Map<String, String> map = getHashMapCacheOnly(cacheKey);
		if (!map.isEmpty()) {
			return map;
		}
		map = RedisOpClient.hgetAll(redisKey);
		if (!map.isEmpty() || StringUtil.isBlank(sqlCode)) {
			return map;
		}
		Map<String, Object> row = dao.selectOne(sqlCode, id);
		Map<String, String> values = new HashMap<String, String>();
		if (row != null) {
			row.forEach((column, value) -> values.put(column, String.valueOf(value)));
			RedisOpClient.hmset(redisKey, values);
		}
		return values;
	}

	/**
	 * As getHashMap, as a JSON string; null when nothing is found.
	 */
	public static String getOneInfoString(PstnDao dao, String cacheKey, String sqlCode, String redisKey, String id) {
		Map<String, String> map = getHashMap(dao, cacheKey, sqlCode, redisKey, id);
		return map.isEmpty() ? null : JsonUtil.toJsonStr(map);
	}

	/**
	 * The cache entry as a map; an empty map when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getHashMapCacheOnly(String cacheKey) {
		Object value = GlobalCache.getCache(cacheKey);
		return value instanceof Map ? (Map<String, String>) value : new HashMap<String, String>();
	}

	/**
	 * The cache entry as text: a map as its JSON, any other value as its text; null when there is none.
	 */
	public static String getOneInfoStringCacheOnly(String cacheKey) {
		Object value = GlobalCache.getCache(cacheKey);
		if (value == null) {
			return null;
		}
		return value instanceof Map ? JsonUtil.toJsonStr(value) : String.valueOf(value);
	}

}
