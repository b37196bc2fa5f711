/*
 * Converts XML text into a JSON string by reading it into a Jackson tree with a shared XmlMapper.
 */
package com.branovik.base.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

public class XmlUtil {

	private static final XmlMapper mapper = new XmlMapper();

	/**
	 * xml转json，去掉命名空间前缀
	 */
	public static String toJson(String xml) throws JsonProcessingException {
		return mapper.readTree(xml).toString();
	}
}
