/*
 * Wraps the Apache HttpClient fluent API for GET and POST, returning each response body as a UTF-8
 * string.
 */
package com.branovik.base.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHeaders;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

public class FluentUtil {

	public static String get(String url, String header) throws IOException {
		return execute(Request.Get(url), header);
	}

	public static String post(String url, String header, String body, ContentType contentType) throws IOException {
		Request request = Request.Post(url);
		// A null body sends the POST without an entity, and contentType is then ignored.
		if (body != null) {
			request.bodyString(body, contentType);
		}
		return execute(request, header);
	}

	private static String execute(Request request, String header) throws IOException {
		// The value becomes the whole Authorization header, for example Bearer abc; a null or
		// empty value adds none.
		if (StringUtil.isNotEmpty(header)) {
			request.addHeader(HttpHeaders.AUTHORIZATION, header);
		}
		// The handler reads the entity whatever the status code, so an error body such as a 400
		// JSON reply reaches the caller instead of an exception.
		return request.execute().handleResponse(response -> EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
	}
}
