/*
 * Stand-in for the cache library's JedisPoolBuilder (com.zoho.cache.cp), which can't be had.
 */
package com.zoho.cache.cp;

import com.zoho.zcp.cb.CircuitBreakerConfig;
import com.zoho.cache.core.ReadOnlyPreference;

import java.time.Duration;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/** Settings of a pool of Redis connections; build() opens the pool. */
public class JedisPoolBuilder {

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		int maxTotal = 8;
		Integer maxIdle;
		long maxWaitMillis = 2000;
		String host = "127.0.0.1";
		int port = 6379;
		int connectionTimeout = 2000;
		int blockingSocketTimeoutMillis;
		int soTimeout = 2000;
		boolean auth;
		int database;
		boolean ssl;
		SSLSocketFactory sslSocketFactory;
		SSLParameters sslParameters;
		boolean circuitBreaker;
		CircuitBreakerConfig circuitBreakerConfig;
		ReplicaPoolConfig replicaPoolConfig;
		ReadOnlyPreference readOnlyPreference;

		public Builder maxTotal(int v) {
			maxTotal = v;
			return this;
		}

		public Builder maxIdle(int v) {
			maxIdle = v;
			return this;
		}

		public Builder maxWaitMillis(long v) {
			maxWaitMillis = v;
			return this;
		}

		public Builder host(String v) {
			host = v;
			return this;
		}

		public Builder port(int v) {
			port = v;
			return this;
		}

		public Builder connectionTimeout(int v) {
			connectionTimeout = v;
			return this;
		}

		public Builder blockingSocketTimeoutMillis(int v) {
			blockingSocketTimeoutMillis = v;
			return this;
		}

		public Builder soTimeout(int v) {
			soTimeout = v;
			return this;
		}

		public Builder auth(boolean v) {
			auth = v;
			return this;
		}

		public Builder database(int v) {
			database = v;
			return this;
		}

		public Builder ssl(boolean v) {
			ssl = v;
			return this;
		}

		public Builder sslSocketFactory(SSLSocketFactory v) {
			sslSocketFactory = v;
			return this;
		}

		public Builder sslParameters(SSLParameters v) {
			sslParameters = v;
			return this;
		}

		public Builder circuitBreaker(boolean v) {
			circuitBreaker = v;
			return this;
		}

		public Builder circuitBreakerConfig(CircuitBreakerConfig v) {
			circuitBreakerConfig = v;
			return this;
		}

		public Builder replicaPoolConfig(ReplicaPoolConfig v) {
			replicaPoolConfig = v;
			return this;
		}

		public Builder readOnlyPreference(ReadOnlyPreference v) {
			readOnlyPreference = v;
			return this;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public int getDatabase() {
			return database;
		}

		public JedisPool build() {
			JedisPoolConfig pc = new JedisPoolConfig();
			pc.setMaxTotal(maxTotal);
			if (maxIdle != null) {
				pc.setMaxIdle(maxIdle);
			}
			pc.setMaxWait(Duration.ofMillis(maxWaitMillis));
			return new JedisPool(pc, new HostAndPort(host, port), JedisFactory.clientConfig(auth, soTimeout, ssl, database, sslSocketFactory, sslParameters));
		}
	}
}
