package com.adventnet.sas.sqgen;

import com.zoho.conf.Configuration;

/**
 * Start-time facts read across the grid. The framework's start sets isColdStart (true when it
 * had to create its tables); SASStartup sets metadataSchema; a thread may name the schema its
 * startup connections use in SASPreProcessorThreadLocal.
 */
public class SASPreProcessor {

	public static boolean isColdStart = false;

	public static final boolean isProduction = Configuration.getBoolean("production");

	public static final boolean isPredeployedDatasource = Configuration.getBoolean("sas.predeployed.datasource", false);

	public static String metadataSchema;

	public static final ThreadLocal<String> SASPreProcessorThreadLocal = new ThreadLocal<>();
}
