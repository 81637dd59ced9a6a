package com.zoho.scheduler;

/**
 * Raised by the scheduler for a missing job or repetition and for failed scheduler calls, which
 * the proxies wrap with the cause.
 */
public class TaskEngineException extends Exception
{
	public TaskEngineException(String message)
	{
		super(message);
	}

	public TaskEngineException(Throwable cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
