package com.zoho.scheduler;

/**
 * Allows at most limit calls in each one-second window; a call over the limit is refused.
 */
public class RateLimiter
{
	private final int limit;
	private long windowStart = 0;
	private int count = 0;

	public RateLimiter(int limit)
	{
		this.limit = limit;
	}

	public synchronized void hit() throws TaskEngineException
	{
		long now = System.currentTimeMillis();
		if(now - windowStart >= 1000)
		{
			windowStart = now;
			count = 0;
		}
		if(++count > limit)
		{
			throw new TaskEngineException("Rate limit of " + limit + " scheduler calls per second exceeded");
		}
	}
}
