/*
 * Sends queue and job operations to a remote server: jobs go to the Client queue, queues are
 * created over HTTP under a category taken from HandShake, and queue IDs are looked up over HTTP
 * and cached by name.
 */
package com.zoho.scheduler;

import com.zoho.conf.Configuration;

import java.util.HashMap;
import java.util.Map;

public class RemoteClient extends LocalClient {
    
    /**
     * Filled on the first lookup of each name and never cleared; a null result is stored but still
     * reads as missing, so that name is fetched again.
     */
    private static Map<String, Long> queueNameVsIDMap = new HashMap<String, Long>();
    
    @Override
    public void submitJobToServer(QueuedJob job) throws Exception {                              
        Client.addInClientQueue(job);
    }

    @Override
    public void createQueue(Queue queue) throws Exception
    {
		//HandShake is necessary here, because we get category ID from HandShake	
		Long categoryID = null;
		// Only the SAS default queue uses the grid-schedules category, and only while
		// te.assign.gridschedules.to.root is false, which is its default.
		if( queue.getQueueName().equals(SGSchedulePopulator.getSASDefaultQueue()) && (!Configuration.getBoolean("te.assign.gridschedules.to.root", false)) ){
            categoryID = HandShake.getGridSchedulesCategoryID();
        }
        else {
            categoryID = HandShake.getCategoryID();
        }
        // String concatenation turns a null category ID into "null".
        HTTPRequestInvoker.createQueue(queue,"" + categoryID);
    }

    @Override
    public Long getQueueIDFromServer(String queueName) throws Exception 
    {
        Long queueID = queueNameVsIDMap.get(queueName);
        if (queueID == null) {
            String serviceID = HandShake.getServiceIDAsString();
            queueID = HTTPRequestInvoker.getQueueID(queueName,serviceID);
            queueNameVsIDMap.put(queueName, queueID);
        }
        
        return queueID;
    }

    @Override
    public String  getQueueNameFromServer(String queueID) throws Exception
    {
        return HTTPRequestInvoker.getQueueName(queueID);
    }
}
