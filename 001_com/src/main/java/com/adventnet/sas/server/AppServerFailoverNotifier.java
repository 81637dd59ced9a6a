package com.adventnet.sas.server;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AppServerFailoverNotifier - service class used to register the classes
 * implementing handleFailover and calls the handleFailover method for all
 * registered classes
 */

public class AppServerFailoverNotifier
{
	private static final Logger LOGGER = Logger.getLogger(AppServerFailoverNotifier.class.getName());

    /**
     * List of Classes that needs to be invoked on appserver failure
     * Registered classes need to implement AppServerFailoverHandler
     */
    private static List<AppServerFailoverHandler> registeredClasses = new ArrayList<AppServerFailoverHandler>();

    /**
     * Registers an AppServerFailoverHandler implemented classes
     * registered to receive notifications on appserver failure
     *
     * @param method		method implemented by class about the failover
     */
    public static void register(AppServerFailoverHandler method) throws Exception
    {
    	// Handlers can be added only before the monitor starts. After that the list stays fixed
    	// while handleFailover iterates it.
    	if(!AppServerMonitor.isStarted())
		{
    		registeredClasses.add(method);
		}
    	else
    	{
    		throw new Exception("App server monitor has already started. No further registrations are allowed.");
    	}
    }

    /**
     * invokes all registered classes on appserver failure
     *
     * @param failedAppSrvId		Failed Application server Id
     */

    public static void handleFailover(long failedAppSrvId)
    {
        // Handlers run one at a time, in registration order, on the caller's thread.
        for(AppServerFailoverHandler aClass : registeredClasses)
        {
            final String handlerClassName = aClass.getClass().getName();
            // Throwable is caught so that a handler failing even with an Error still lets the
            // remaining handlers run.
            try
            {
				LOGGER.log(Level.INFO, "calling handleFailover for {0}", new Object[]{handlerClassName});
                aClass.handleFailover(failedAppSrvId);
				LOGGER.log(Level.INFO, "handleFailover completed for {0}", new Object[]{handlerClassName});
            }
            catch(Throwable e)
            {
                String excpMsg = "Exception occured while doing handleFailover for class : "+ handlerClassName + " failed App server id :"+failedAppSrvId;
                LOGGER.log(Level.SEVERE, excpMsg , e);
            }
        }
    }
}
