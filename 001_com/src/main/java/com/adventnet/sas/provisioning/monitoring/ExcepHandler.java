/*
 * Logs a throwable that ends a thread at WARNING level, with the thread's string form and the
 * throwable's stack trace.
 */
package com.adventnet.sas.provisioning.monitoring;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExcepHandler implements Thread.UncaughtExceptionHandler
{
	private static final Logger LOGGER = Logger.getLogger(ExcepHandler.class.getName());

	public void uncaughtException(Thread t, Throwable fatalError)
	{
		String message=t+" failed with Throwable: ";
		LOGGER.log(Level.WARNING, message, fatalError);
	}
}
