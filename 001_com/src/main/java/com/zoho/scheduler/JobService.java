/*
 * Scheduler service lifecycle and startup listener. create switches on scheduler mode, loads the
 * scheduler data dictionary from app.home, and records whether production is set. Outside
 * production, start installs a default session and subscribes to startupNotification; when that
 * message arrives, onMessage initialises RefreshManager. stop tells the queue processor that the
 * server is shutting down and closes the client reader if a client exists. The class also holds a
 * shared rate limiter and global metrics.
 */
package com.zoho.scheduler;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.zoho.conf.Configuration;
import com.zoho.metrics.Metrics;
import com.zoho.scheduler.metrics.GlobalStats;

import java.io.File;
import java.net.URL;
import java.util.logging.Logger;

public class JobService implements MessageListener, Service
{
	private static final Logger LOGGER = Logger.getLogger(JobService.class.getName());
	
	private static DataDictionary dd = null;
	public static boolean isInSchedulerMode = false;
	public static boolean isInProductionClientMode = false;
	/**
	 * The limit comes from the key made of RateLimiter's class name plus ".ratelimit", or 250 if
	 * the key is not set.
	 */
	static RateLimiter rateLimiter = new RateLimiter(Configuration.getInteger(RateLimiter.class.getName()+".ratelimit",250));//No i18n
	static Metrics<GlobalStats> globalMetrics = new Metrics<GlobalStats>(GlobalStats.class);

	public static void setDataDictionary(DataDictionary datadic) throws Exception 
	{
		dd = datadic;
	}
	public static DataDictionary getDataDictionary() throws Exception 
	{
		return dd;
	}

	public void onMessage(Object obj)
	{
		try
		{
			startService();
		}
		catch(Exception e)
		{
			// onMessage cannot declare checked exceptions, so a failure during startup is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	public void create(DataObject dObj) throws Exception 
	{
		isInSchedulerMode = true;
		loadDataDictionary();//No i18n
		setIsInProductionClientMode();
	}
	
    /* (non-Javadoc)
     * @see com.adventnet.mfw.service.Service#start()
     */
    public void start() throws Exception {
    	// In production no default session is set and no subscription is made, so onMessage never
    	// starts RefreshManager from here.
    	if(!Configuration.getBoolean("production")) {
    		Session session=new Session(new Long(1000), "localhost");
    		ProxyFactory.setDefaultSession(session);
    		Messenger.subscribe("startupNotification", this, true, null);
    	}
        
    }
	
    /* (non-Javadoc)
     * @see com.adventnet.mfw.service.Service#stop()
     */
    public void stop() throws Exception {
		IQueueProcessor queueProcessor = ProxyFactory.getInstance().getIQueueProcessor(null);
		queueProcessor.setServerShutdown();
		Client client = SGServiceInitializer.getClient();
		// There may be no client, e.g. when the initializer never created one.
		if(client != null)
		{
			client.closeReader();
		}
    }
	
    public void destroy() throws Exception {
    	//intentionally empty , override if required
    }

	private void setIsInProductionClientMode() throws Exception {
		if(Configuration.getBoolean("production")) {
			isInProductionClientMode = true;
		}
	}

	private static void loadDataDictionary() throws Exception 
	{
		// loading the conf/Scheduler/data-dictionary.xml
		String path = Configuration.getString("app.home") + "/conf/Scheduler/data-dictionary.xml";//No I18N
		URL url = new File(path).toURI().toURL();
		
		// This local dd hides the static field; setDataDictionary is what stores it as the
		// default.
		DataDictionary dd = PersistenceUtil.getDataDictionary(url);
		setDataDictionary(dd);//setting the loaded dd as default one
		
	}

	protected void startService() throws Exception 
	{
		RefreshManager.init();
	}
	
	/**
	 * Logs a snapshot of the shared globalMetrics counters at info level.
	 */
	public static void printGlobalMetrics() throws Exception{
		JobService.LOGGER.info("Taskengine global stats : "+JobService.globalMetrics.getNumbers());
	}
}
