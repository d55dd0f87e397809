/*
 * Collects parameters in a LinkedHashMap and writes them, URL-encoded as UTF-8, into one query
 * string.
 */
package cn.cmgame.billing.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.cmgame.sdk.util.SdkConstants;

/**
 * Request parameters in the order they are put, written as a URL-encoded query.
 */
public class RequestParams {

	/**
	 * Keeps insertion order. Putting a key again replaces its value but keeps its first position.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	/**
	 * For example {type=1, cpId=a b} gives "type=1&cpId=a+b". A null value is sent empty.
	 */
	public String toQueryString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), SdkConstants.CHARSET_UTF8)).append("=")
						.append(URLEncoder.encode(value, SdkConstants.CHARSET_UTF8));
			}
		} catch (UnsupportedEncodingException e) {
			// If the charset is refused, the pairs built so far are still returned.
			e.printStackTrace();
		}
		// An empty map gives an empty string, which BaseRequest treats as no query.
		return sb.toString();
	}
}
