package com.lanlevio.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Stand-in for the platform's JSON helpers: Gson for beans and maps, fastjson for JSONObject.
 */
public final class JsonUtil {

	private static final Gson GSON = new Gson();

	private JsonUtil() {
	}

	public static Object fromJson(String json, Type type) {
		return GSON.fromJson(json, type);
	}

	public static String toJsonStr(Object value) {
		return GSON.toJson(value);
	}

	public static JSONObject toJsonObj(String json) {
		return JSON.parseObject(json);
	}

}
