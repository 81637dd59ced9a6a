/*
 * Stand-in for the cache library's JedisBuilder (com.zoho.cache.cp), which can't be had.
 */
package com.zoho.cache.cp;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

/** Settings of one Redis connection. */
public class JedisBuilder {

	String host = "127.0.0.1";
	int port = 6379;
	boolean auth;
	int timeout = 2000;
	boolean ssl;
	int database;
	SSLSocketFactory sslSocketFactory;
	SSLParameters sslParameters;

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final JedisBuilder b = new JedisBuilder();

		public Builder host(String v) {
			b.host = v;
			return this;
		}

		public Builder port(int v) {
			b.port = v;
			return this;
		}

		public Builder auth(boolean v) {
			b.auth = v;
			return this;
		}

		public Builder timeout(int v) {
			b.timeout = v;
			return this;
		}

		public Builder ssl(boolean v) {
			b.ssl = v;
			return this;
		}

		public Builder database(int v) {
			b.database = v;
			return this;
		}

		public Builder sslSocketFactory(SSLSocketFactory v) {
			b.sslSocketFactory = v;
			return this;
		}

		public Builder sslParameters(SSLParameters v) {
			b.sslParameters = v;
			return this;
		}

		public JedisBuilder build() {
			return b;
		}
	}
}
