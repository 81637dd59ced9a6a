/*
 * Stand-in for the connection pool's ConnectionPoolConfig (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

/** Settings of a ConnectionPool, made by its builder. */
public class ConnectionPoolConfig {

	int maxSize = 20;
	ConnectionFactory connectionFactory;
	int blockingTimeout = 10;
	int idleTimeout = 600;
	boolean enableTracing;
	String traceInfoMetaDataClassName;
	Object connectionHandler;
	int connMaxAgeLimit;
	int maxCachedConnPercentage = -1;
	com.zoho.zcp.cb.CircuitBreakerConfig circuitBreakerConfig;
	boolean mainDBPool;
	int maxWaitThread = -1;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final ConnectionPoolConfig c = new ConnectionPoolConfig();

		public Builder maxSize(int v) {
			c.maxSize = v;
			return this;
		}

		public Builder connectionFactory(ConnectionFactory v) {
			c.connectionFactory = v;
			return this;
		}

		public Builder blockingTimeout(int v) {
			c.blockingTimeout = v;
			return this;
		}

		public Builder idleTimeout(int v) {
			c.idleTimeout = v;
			return this;
		}

		public Builder enableTracing(boolean v) {
			c.enableTracing = v;
			return this;
		}

		public Builder traceInfoMetaDataClassName(String v) {
			c.traceInfoMetaDataClassName = v;
			return this;
		}

		public Builder connectionHandler(Object v) {
			c.connectionHandler = v;
			return this;
		}

		public Builder connMaxAgeLimit(int v) {
			c.connMaxAgeLimit = v;
			return this;
		}

		public Builder maxCachedConnPercentage(int v) {
			c.maxCachedConnPercentage = v;
			return this;
		}

		public Builder circuitBreakerConfig(com.zoho.zcp.cb.CircuitBreakerConfig v) {
			c.circuitBreakerConfig = v;
			return this;
		}

		public Builder mainDBPool(boolean v) {
			c.mainDBPool = v;
			return this;
		}

		public Builder maxWaitThread(int v) {
			c.maxWaitThread = v;
			return this;
		}

		public ConnectionPoolConfig build() {
			return c;
		}
	}
}
