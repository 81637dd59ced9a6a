/*
 * Sends per-event executor statistics to an Influx stats store, tagging each row with a product's
 * api and prd values and this host's IP address. A single instance, made by getInstance, loads
 * three stat definitions when it is built and initializes StatsDB only if they load. The add
 * methods then write rows whose field order follows those definitions. Errors passed to
 * handleError are not reported.
 */
package com.zoho.wms.servercommon.components.executor;

import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TpeCommonStatsHandler extends AbsTPEStatHandler
{
    private String api; //Used to log the api name of a product to indentify in Influx
    
    private String prd;//Used to log the product name of a product to indentify in Influx
    
    /**
     * Stays empty if the local host address cannot be resolved.
     */
    private String serverIP=""; // Used to log the IP Address of ther server
    
    private static TpeCommonStatsHandler statsHandler;
    
    private static Logger logger = Logger.getLogger(TpeCommonStatsHandler.class.getName());

    private TpeCommonStatsHandler(String api, String prd)
    {
        this.api=api;
        this.prd=prd;
        try
        {
            // If resolving fails, the UnknownHostException skips initInfluxStatsConf, so this
            // handler loads no definitions and does not initialize StatsDB.
            serverIP=InetAddress.getLocalHost().getHostAddress();
            initInfluxStatsConf();
        }
        catch (UnknownHostException e)
        {
            logger.log(Level.SEVERE, "TPEStatsHandler failed ", e);
        }
    }
    
    private void initInfluxStatsConf(){
        Hashtable<String,String> statsDefs = new Hashtable<String,String>();
        // Each definition's tag and field lists follow the order of the matching addData array:
        // api, prd, then name, appserverip, queuetype, then count.
        statsDefs.put("wmstpe_api_in_stats", "[[\"qos\",\"qos_wmstpe\",\"\",\"wmstpe_api_in_stats\",false,,,,,true],[\"api\",\"prd\"],[\"name\",\"appserverip\",\"queuetype\"],[\"count\"]]");
        statsDefs.put("wmstpe_api_out_stats", "[[\"qos\",\"qos_wmstpe\",\"\",\"wmstpe_api_out_stats\",false,,,,,true],[\"api\",\"prd\"],[\"name\",\"appserverip\",\"queuetype\"],[\"count\",\"execution_time\"]]");
        statsDefs.put("wmstpe_api_blocked_stats", "[[\"qos\",\"qos_wmstpe\",\"\",\"wmstpe_api_blocked_stats\",false,,,,,true],[\"api\",\"prd\"],[\"name\",\"reason\",\"appserverip\",\"queuetype\"],[\"count\"]]");
        
        
        if(StatsConf.loadStatsKeyDef(statsDefs)){
            StatsDB.initialize();
        }
        logger.info("MG --> TPEStatsHandler Initialised");
    }
    
    @Override
	protected void addTPEInStats(String name,String queueType){
        // The trailing 1 is the count for one arriving task.
        StatsDB.addData(new Object[] { "wmstpe_api_in_stats", api, prd, name, serverIP,queueType, 1 });
    }
    
    @Override
	protected void addTPEOutStats(String name,String queueType,long executiontime){
        StatsDB.addData(new Object[] { "wmstpe_api_out_stats", api, prd, name, serverIP,queueType, 1, executiontime });
    }
    
    @Override
	protected void addTPEBlockedStats(String name,String queueType,String reason){
        // reason sits between name and the IP, matching the blocked definition's tag order.
        StatsDB.addData(new Object[] { "wmstpe_api_blocked_stats", api, prd, name,reason, serverIP,queueType, 1 });
    }
    
    @Override
	protected void handleError(String name, String queueType, Error e)
	{
	}
    
	/**
	 * Return the instance of the <code>TpeCommonStatsHandler</code>
	 * @param api
	 * @param prd
	 * @return Instance of TpeCommonStatsHandler
	 */
	public static synchronized TpeCommonStatsHandler getInstance(String api, String prd)
	{
		// Only the first call's api and prd are used; later calls get the same instance whatever
		// they pass.
		if (statsHandler == null)
		{
			statsHandler = new TpeCommonStatsHandler(api, prd);
		}
		return statsHandler;
	}
}
