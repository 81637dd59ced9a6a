/*
 * Sets up instrumentation at startup. It registers MIConfListener for com.zoho.instrument.* keys,
 * loads the bytecode rules and the instrument configuration from conf/SAS under app.home, copies
 * sas.http.port into the client port property, installs MIConfConsumer and records the local IP. A
 * background thread then reads feature flags and sizes, stores them in the Configuration constants
 * map, and calls InstrumentInitiator.initiate only when enabled with a domain set; errors there
 * are only logged. TimeSeriesDispatcher is initialized last, without waiting for that thread.
 */
package com.zoho.instrument;

import com.zoho.instrument.agent.BCIXmlParser;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstrumentInitializer {

	/**
	 * Read from the JVM system property rather than com.zoho.conf.Configuration, and true only
	 * when that property is "true" in any case; InstrumentFilter checks this flag.
	 */
	public static boolean instrumentEnabled = Boolean.getBoolean("com.zoho.instrument");

	public static Logger logger = Logger.getLogger(InstrumentInitializer.class.getName());
	private static String localIp = null;
	private static final String MI_PROPERTY_PATTERN = "com.zoho.instrument.*";

	public static void initialize() throws Exception
	{
		com.zoho.conf.Configuration.registerKeyPattern(MI_PROPERTY_PATTERN, new MIConfListener());

		String byteCodePath = com.zoho.conf.Configuration.getString("app.home")+"/conf/SAS/byte-code-instrument.xml";
		BCIXmlParser parser = new BCIXmlParser();
		parser.loadFromFile(byteCodePath);

		// An empty app.context marks the root context; this flag goes with every constant stored
		// below.
		boolean isRoot = com.zoho.conf.Configuration.getString("app.context").equals("");
		String confPath = com.zoho.conf.Configuration.getString("app.home")+"/conf/SAS/instrument-configuration.xml";
		Configuration.load(confPath, isRoot);
		logger.info("instrumentEnabled:"+instrumentEnabled+" isROOT:"+isRoot+" byte-code path:"+byteCodePath+" confPath:"+confPath);
		// Must run before the thread starts, because the thread reads this property as the app
		// port.
		System.setProperty("com.zoho.instrument.client.port", System.getProperty("sas.http.port"));
		InstrumentManager.setConfConsumer(new MIConfConsumer());
		// Set before the thread is started, so the thread's log line and initiate call see this
		// value.
		localIp = InetAddress.getLocalHost().getHostAddress();
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					String mi_domain_name = com.zoho.conf.Configuration.getString("mi.internal.domain");
					String mi_protocol = com.zoho.conf.Configuration.getString("com.zoho.instrument.transport.protocol","https");
					// Shadows the static field and defaults to true, unlike the system-property
					// flag.
					Boolean instrumentEnabled = com.zoho.conf.Configuration.getBoolean("com.zoho.instrument.enable","true");
					Boolean isPayLoadEnabled = com.zoho.conf.Configuration.getBoolean("com.zoho.instrument.callpayload.enable","true");
					// Booleans are stored in the constants map as 1 or 0.
					Configuration.addInConstantsMap(Configuration.Constants.PAYLOAD_ENABLED, isPayLoadEnabled?1:0,isRoot);
					Boolean captureRedisKey = com.zoho.conf.Configuration.getBoolean("com.zoho.instrument.rediskey.enable","true");
					Configuration.addInConstantsMap(Configuration.Constants.CAPTURE_REDIS_KEY, captureRedisKey?1:0,isRoot);
					// Defaults to 1500 when the key is absent; the request sample size below
					// defaults to 3.
					Integer payLoadQueueSize = com.zoho.conf.Configuration.getInteger("com.zoho.instrument.callpayload.queuesize",1500);
					Configuration.addInConstantsMap(Configuration.Constants.PAYLOAD_QUEUE_SIZE, payLoadQueueSize,isRoot);
					Integer reqSampleSize = com.zoho.conf.Configuration.getInteger("com.zoho.instrument.request.samplesize",3);
					Configuration.addInConstantsMap(Configuration.Constants.REQUEST_SAMPLE_SIZE, reqSampleSize,isRoot);
					Boolean captureCallTrace = com.zoho.conf.Configuration.getBoolean("com.zoho.instrument.calltrace.enable","true");
					Configuration.addInConstantsMap(Configuration.Constants.CALL_TRACE_ENABLED, captureCallTrace?1:0,isRoot);
					Boolean captureCallTraceForDev = com.zoho.conf.Configuration.getBoolean("com.zoho.instrument.dev.calltrace.enable","true");
					Configuration.addInConstantsMap(Configuration.Constants.CALL_TRACE_FOR_DEV, captureCallTraceForDev?1:0,isRoot);
					String buildLabel= com.adventnet.sas.provisioning.Configuration.getBuildLabel("version.txt");
					String appPort = System.getProperty("com.zoho.instrument.client.port");

					logger.info("mi.internal.domain:"+mi_domain_name+" protocol:"+mi_protocol+" ip:"+localIp+" port:"+appPort+" instrument.enable:"+instrumentEnabled+" isPayLoadEnabled:"+isPayLoadEnabled+
							" captureRediskey:"+captureRedisKey+" payLoadQueueSize:"+payLoadQueueSize+" reqSampleSize:"+reqSampleSize+" captureCallTrace:"+captureCallTrace+
							" captureCallTraceForDev:"+captureCallTraceForDev+" buildLabel:"+buildLabel);
					// Without mi.internal.domain, the client is not initiated and the thread ends
					// after logging.
					if(instrumentEnabled && mi_domain_name != null)
						InstrumentInitiator.initiate(mi_protocol,mi_domain_name,localIp,appPort,buildLabel);
				}
				catch(Throwable e)
				{
					logger.log(Level.SEVERE, "Exception while initializing MI Client. Instrumentation is not enabled"+e);
				}
			}
		}.start();

		// Runs on the calling thread and can finish before the background thread does.
		TimeSeriesDispatcher.initialize();
		logger.info("Instrumentation initialized.");
	}

	/**
	 * Null until initialize reaches the address lookup.
	 */
	public static String getLocalIp() {
		return localIp;
	}

}
