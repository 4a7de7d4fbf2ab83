/*
 * Holds one shared Jackson ObjectMapper that tolerates unknown JSON fields, hands it out, and
 * parses strings into a given class.
 */
package com.brivinor.photoprint.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 转换（Jackson），忽略实体中没有的字段
 */
public class JsonUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static ObjectMapper getObjectMapper() {
		return MAPPER;
	}

	/** 解析失败时返回 null */
	public static <T> T readValue(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (Exception e) {
			L.v("JsonUtils", "解析失败: " + e.getMessage());
			return null;
		}
	}
}
