package com.fenbetec;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request as written to the HTTP log by {@link HttpLogHelper}: URL, headers, body and the
 * response text.
 */
public class RequestLog {
	private final long time = System.currentTimeMillis();
	private String mUrl;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String body;
	private String response;

	public void setmUrl(String url) {
		mUrl = url;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	/** The entry as it appears in the log. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new java.util.Date(time)).append('\n');
		sb.append("URL: ").append(mUrl).append('\n');
		for (Map.Entry<String, String> h : headers.entrySet()) {
			sb.append(h.getKey()).append(": ").append(h.getValue()).append('\n');
		}
		if (body != null) sb.append("Body: ").append(body).append('\n');
		sb.append("Response: ").append(response).append('\n');
		return sb.toString();
	}
}
