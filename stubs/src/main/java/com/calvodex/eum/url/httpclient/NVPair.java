// Stand-in for the agent framework's HTTP name/value pair (a header or a form parameter).
package com.calvodex.eum.url.httpclient;

public class NVPair {

	private final String name;
	private final String value;

	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
