/*
 * Parses JSON text into a Jackson tree with one shared ObjectMapper, which Jackson allows to be
 * reused across threads.
 */
package com.branovik.base.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static JsonNode toJsonNode(String json) throws JsonProcessingException {
		return mapper.readTree(json);
	}
}
