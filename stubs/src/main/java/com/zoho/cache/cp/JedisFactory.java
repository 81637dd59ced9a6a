/*
 * Stand-in for the cache library's JedisFactory (com.zoho.cache.cp), which can't be had.
 */
package com.zoho.cache.cp;

import com.zoho.conf.Configuration;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

/**
 * Opens Redis connections. With auth on, the user and password are the configuration values
 * "redis.username" (optional) and "redis.password".
 */
public class JedisFactory {

	static DefaultJedisClientConfig clientConfig(boolean auth, int timeout, boolean ssl, int database, javax.net.ssl.SSLSocketFactory f, javax.net.ssl.SSLParameters p) {
		DefaultJedisClientConfig.Builder c = DefaultJedisClientConfig.builder().connectionTimeoutMillis(timeout).socketTimeoutMillis(timeout).database(database).ssl(ssl).sslSocketFactory(f).sslParameters(p);
		if (auth) {
			c.user(Configuration.getString("redis.username")).password(Configuration.getString("redis.password"));
		}
		return c.build();
	}

	public static Jedis getJedis(JedisBuilder b) {
		return new Jedis(new HostAndPort(b.host, b.port), clientConfig(b.auth, b.timeout, b.ssl, b.database, b.sslSocketFactory, b.sslParameters));
	}
}
