/*
 * Holds the Redis connection settings that JedisConnectionFactory reads: whether TLS and auth are
 * on, and one port for each mode.
 */
package com.zoho.sas.cache.redis;

public class RedisConfig
{

	private boolean tlsEnabled;
	private int tlsPort;
	private int nonTlsPort;
	private boolean authEnabled;

	/**
	 * Leaves both flags false and both ports 0 until the setters fill them.
	 */
	public RedisConfig()
	{

	}

	/**
	 * Ports are stored as given, with no range check; JedisConnectionFactory uses tlsPort only
	 * when tlsEnabled is true.
	 */
	public RedisConfig(boolean tlsEnabled, int tlsPort, int nonTlsPort, boolean authEnabled)
	{
		this.tlsEnabled = tlsEnabled;
		this.tlsPort = tlsPort;
		this.nonTlsPort = nonTlsPort;
		this.authEnabled = authEnabled;
	}

	public boolean isTlsEnabled()
	{
		return tlsEnabled;
	}

	public boolean isAuthEnabled()
	{
		return authEnabled;
	}

	public int getTlsPort()
	{
		return tlsPort;
	}

	public int getNonTlsPort()
	{
		return nonTlsPort;
	}

	public void setTlsEnabled(boolean tlsEnabled)
	{
		this.tlsEnabled = tlsEnabled;
	}

	public void setAuthEnabled(boolean authEnabled)
	{
		this.authEnabled = authEnabled;
	}

	public void setTlsPort(int tlsPort)
	{
		this.tlsPort = tlsPort;
	}

	public void setNonTlsPort(int nonTlsPort)
	{
		this.nonTlsPort = nonTlsPort;
	}

	@Override
	public String toString()
	{
		return "RedisConfig [tlsEnabled=" + tlsEnabled + ", tlsPort=" + tlsPort + ", nonTlsPort=" + nonTlsPort + ", authEnabled=" + authEnabled + "]";
	}

}
