/*
 * Builds a single Jedis connection from settings looked up by cluster address: that config decides
 * port, TLS and auth, while the connection itself can go to a given node of the cluster.
 */
package com.zoho.sas.cache.redis;

import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.cache.cp.JedisBuilder;
import com.zoho.cache.cp.JedisFactory;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import redis.clients.jedis.Jedis;

public class JedisConnectionFactory {
	
	/**
	 * Uses the cluster address both for the config lookup and as the host to connect to.
	 */
	public static Jedis getJedisConnection(String clusterIp, int timeout) throws Exception {
		return getJedisConnectionForNodeIp(clusterIp, clusterIp, timeout);
    }
	
	public static Jedis getJedisConnectionForNodeIp(String nodeIp, String clusterIp, int timeout) throws Exception {
		RedisConfig redisConfig = RedisConnectionPoolHandler.getRedisConfig(clusterIp);
		boolean ssl = false;
		int portNo = redisConfig.getNonTlsPort();
		SSLSocketFactory sslSocketFactory = null;
		SSLParameters sslParameters = null;

		// With TLS on, the TLS port, SSL socket factory and SSL parameters are used; otherwise the
		// non-TLS port is used and both SSL values stay null.
		if(redisConfig.isTlsEnabled()) {
			ssl = true;
			portNo = redisConfig.getTlsPort();
			sslSocketFactory = RedisUtil.getSSLSocketFactory();
			sslParameters = RedisUtil.getSSLParameters();
		}

		JedisBuilder.Builder builder = JedisBuilder.builder()
				.host(nodeIp)
				.port(portNo)
				.auth(redisConfig.isAuthEnabled())
				.timeout(timeout)
				.ssl(ssl)
				.database(RedisUtil.getDBStart())
				.sslSocketFactory(sslSocketFactory)
				.sslParameters(sslParameters);

		return JedisFactory.getJedis(builder.build());
	}

}
