/*
 * Each call borrows a pooled Jedis connection, returned by try-with-resources; hmset writes the
 * whole map with one HSET.
 */
package com.lanlevio.redis;

import com.lanlevio.core.config.ConfigUtils;

import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Stand-in for the platform's Redis client: Jedis against redis.host and redis.port of config.properties.
 */
public final class RedisOpClient {

	private static final JedisPool POOL = new JedisPool((String) ConfigUtils.getProperty("redis.host", String.class),
			(Integer) ConfigUtils.getProperty("redis.port", Integer.class));

	private RedisOpClient() {
	}

	public static String get(String key) {
		try (Jedis jedis = POOL.getResource()) {
			return jedis.get(key);
		}
	}

	public static void setAndExpire(String key, String value, int seconds) {
		try (Jedis jedis = POOL.getResource()) {
			jedis.setex(key, seconds, value);
		}
	}

	public static Map<String, String> hgetAll(String key) {
		try (Jedis jedis = POOL.getResource()) {
			return jedis.hgetAll(key);
		}
	}

	public static void hmset(String key, Map<String, String> hash) {
		try (Jedis jedis = POOL.getResource()) {
			jedis.hset(key, hash);
		}
	}

}
