/*
 * Reacts to an application server failure by fetching the running servers of the main grid
 * version, dropping the failed one, and passing the failed ID with the survivors to the proxy
 * server for reassignment.
 */
package com.zoho.scheduler;

import com.adventnet.sas.server.AppServerFailoverHandler;
import com.adventnet.sas.util.APIFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class would be the failover handler for the App server crash. 
 */
public class TEAppServerFailoverHandler implements AppServerFailoverHandler {
    
    private static final Logger LOGGER = Logger.getLogger(TEAppServerFailoverHandler.class.getName());
    
    @Override
    public void handleFailover(Long failedAppServerId) throws Exception {
        // Any exception is logged as severe and swallowed, so this callback never throws to its
        // caller.
        try{
            LOGGER.log(Level.INFO,"TEAppServerFailOverHandler called");
            
            Long categoryId = APIFactory.getGridRemote().getMainGridVersionID();
            List list = APIFactory.getGridRemote().getRunningAppServers(categoryId);
            // The argument is a Long, so this removes by value rather than by index.
            list.remove(failedAppServerId);

            IServer server = ProxyFactory.getInstance().getIServer();
            server.handleAppServerFailOver(failedAppServerId, list);
         }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while reassigning assignments in TaskEngine grid", e);
        }
    }
    
}
