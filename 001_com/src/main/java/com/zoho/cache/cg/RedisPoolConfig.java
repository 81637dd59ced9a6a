/*
 * Holds the settings for one redis connection pool: database index, connection limits and
 * timeouts, circuit breaker, replica pool, read-only preference and sharding options. Values come
 * in through the chained constructors or the setters and are read back through the getters, with
 * no validation of any kind. RedisWrapper builds one with the four-value constructor, sets the
 * database index to 0 and hands it to RedisConnectionPoolHandler.initCategoryPoolname. A field
 * that is never set keeps its Java default: null for the Integer and object fields, false for
 * circuitBreakerEnabled.
 */
package com.zoho.cache.cg;

import com.zoho.cache.core.ReadOnlyPreference;
import com.zoho.cache.cp.ReplicaPoolConfig;
import com.zoho.cache.sharding.ShardingStrategy;
import com.zoho.zcp.cb.CircuitBreakerConfig;

public class RedisPoolConfig {

	/**
	 * The Integer fields are boxed so they can stay null when a constructor or setter never
	 * supplied them; how a null is treated is up to the code that reads this config.
	 */
	private Integer dbName;
	private Integer maxActiveConn;
	private Integer readTimeout;
	private Integer connectionTimeoutMillis;
	private Integer maxWaitMillis;
	private Integer maxIdleConn;
	private Integer blockingSocketTimeoutMillis;
	private boolean circuitBreakerEnabled;
	private CircuitBreakerConfig circuitBreakerConfig;
	private ReplicaPoolConfig replicaPoolConfig;
	private ReadOnlyPreference readOnlyPreference;
	private String shardingTemplate;
	private ShardingStrategy shardingStrategy;

	/**
	 * Leaves every field at its default, so the caller fills in what it needs through the setters.
	 */
	public RedisPoolConfig() {}

	/**
	 * Sets only the four given limits and timeouts; dbName, maxIdleConn and
	 * blockingSocketTimeoutMillis stay null.
	 */
	public RedisPoolConfig(Integer maxActiveConn, Integer readTimeout, Integer connectionTimeoutMillis, Integer maxWaitMillis) {
		super();
		this.maxActiveConn = maxActiveConn;
		this.readTimeout = readTimeout;
		this.connectionTimeoutMillis = connectionTimeoutMillis;
		this.maxWaitMillis = maxWaitMillis;
	}

	/**
	 * Each longer constructor from here on calls the one before it and then sets a single extra
	 * field, so the shared leading arguments must keep the same order.
	 */
	public RedisPoolConfig(Integer dbName, Integer maxActiveConn, Integer readTimeout, Integer connectionTimeoutMillis, Integer maxWaitMillis) {
		this(maxActiveConn, readTimeout, connectionTimeoutMillis, maxWaitMillis);
		this.dbName = dbName;
	}

	public RedisPoolConfig(Integer dbName, Integer maxActiveConn, Integer readTimeout, Integer connectionTimeoutMillis, Integer maxWaitMillis, Integer maxIdleConn) {
		this(dbName, maxActiveConn, readTimeout, connectionTimeoutMillis, maxWaitMillis);
		this.maxIdleConn = maxIdleConn;
	}
	
	/**
	 * For example, new RedisPoolConfig(0, 8, 200, 200, 200, 4, 500) first runs the four-value
	 * constructor with 8, 200, 200, 200, then sets dbName to 0, maxIdleConn to 4 and
	 * blockingSocketTimeoutMillis to 500.
	 */
	public RedisPoolConfig(Integer dbName, Integer maxActiveConn, Integer readTimeout, Integer connectionTimeoutMillis,
			Integer maxWaitMillis, Integer maxIdleConn, Integer blockingSocketTimeoutMillis) {
		this(dbName, maxActiveConn, readTimeout, connectionTimeoutMillis, maxWaitMillis, maxIdleConn);
		this.blockingSocketTimeoutMillis = blockingSocketTimeoutMillis;
	}

	public Integer getDbName() {
		return dbName;
	}

	public void setDbName(Integer dbName) {
		this.dbName = dbName;
	}

	public Integer getMaxActiveConn() {
		return maxActiveConn;
	}

	public void setMaxActiveConn(Integer maxActiveConn) {
		this.maxActiveConn = maxActiveConn;
	}

	public Integer getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(Integer readTimeout) {
		this.readTimeout = readTimeout;
	}

	public Integer getConnectionTimeoutMillis() {
		return connectionTimeoutMillis;
	}

	public void setConnectionTimeoutMillis(Integer connectionTimeoutMillis) {
		this.connectionTimeoutMillis = connectionTimeoutMillis;
	}

	public Integer getMaxWaitMillis() {
		return maxWaitMillis;
	}

	public void setMaxWaitMillis(Integer maxWaitMillis) {
		this.maxWaitMillis = maxWaitMillis;
	}

	public Integer getMaxIdleConn() {
		return maxIdleConn;
	}

	public void setMaxIdleConn(Integer maxIdleConn) {
		this.maxIdleConn = maxIdleConn;
	}

	public Integer getBlockingSocketTimeoutMillis() {
		return blockingSocketTimeoutMillis;
	}

	public void setBlockingSocketTimeoutMillis(Integer blockingSocketTimeoutMillis) {
		this.blockingSocketTimeoutMillis = blockingSocketTimeoutMillis;
	}

	public boolean isCircuitBreakerEnabled() {
		return circuitBreakerEnabled;
	}
	
	public void setCircuitBreakerEnabled(boolean circuitBreakerEnabled) {
		this.circuitBreakerEnabled = circuitBreakerEnabled;
	}
	
	public CircuitBreakerConfig getCircuitBreakerConfig() {
		return circuitBreakerConfig;
	}
	
	public void setCircuitBreakerConfig(CircuitBreakerConfig circuitBreakerConfig) {
		this.circuitBreakerConfig = circuitBreakerConfig;
	}
	
	public ReplicaPoolConfig getReplicaPoolConfig() {
		return replicaPoolConfig;
	}
	
	public void setReplicaPoolConfig(ReplicaPoolConfig replicaPoolConfig) {
		this.replicaPoolConfig = replicaPoolConfig;
	}
	
	public ReadOnlyPreference getReadOnlyPreference() {
		return readOnlyPreference;
	}
	
	public void setReadOnlyPreference(ReadOnlyPreference readOnlyPreference) {
		this.readOnlyPreference = readOnlyPreference;
	}
	
	public String getShardingTemplate() {
		return shardingTemplate;
	}

	public void setShardingTemplate(String shardingTemplate) {
		this.shardingTemplate = shardingTemplate;
	}

	public ShardingStrategy getShardingStrategy() {
		return shardingStrategy;
	}

	public void setShardingStrategy(ShardingStrategy shardingStrategy) {
		this.shardingStrategy = shardingStrategy;
	}

	/**
	 * Builds a one-line description of the settings for logging, joining the field values into a
	 * single string.
	 */
	@Override
	public String toString() {
		return "RedisPoolConfig [dbName=" + dbName + ", maxActiveConn=" + maxActiveConn + ", readTimeout=" + readTimeout
				+ ", connectionTimeoutMillis=" + connectionTimeoutMillis + ", maxWaitMillis=" + maxWaitMillis
				+ ", maxIdleConn=" + maxIdleConn + ", circuitBreakerEnabled=" + circuitBreakerEnabled
				+ ", circuitBreakerConfig=" + circuitBreakerConfig + ", replicaPoolConfig=" + replicaPoolConfig
				+ ", readOnlyPreference=" + readOnlyPreference + ", shardingTemplate=" + shardingTemplate + "]";
	}

}
