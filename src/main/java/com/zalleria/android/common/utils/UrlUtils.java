package com.zalleria.android.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtils {

	/**
	 * Builds a query string "k1=v1&k2=v2" from the map, with keys and values URL-encoded as UTF-8.
	 * A null value is sent as an empty string.
	 */
	public static String encodeParams(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null)
			return "";
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			Object v = e.getValue();
			sb.append(encode(e.getKey())).append('=').append(encode(v == null ? "" : String.valueOf(v)));
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
