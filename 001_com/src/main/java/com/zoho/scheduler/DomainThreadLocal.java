package com.zoho.scheduler;

/**
 * Marks the current thread's scheduler calls as ones that must carry the domain name.
 */
public class DomainThreadLocal
{
	private static final ThreadLocal<Boolean> USE_DOMAIN = new ThreadLocal<Boolean>();

	public static void setUseDomain()
	{
		USE_DOMAIN.set(Boolean.TRUE);
	}

	public static void unset()
	{
		USE_DOMAIN.remove();
	}

	public static boolean isDomainNameToBeUsed()
	{
		return Boolean.TRUE.equals(USE_DOMAIN.get());
	}
}
