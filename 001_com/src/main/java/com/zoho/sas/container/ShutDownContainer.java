package com.zoho.sas.container;

import com.zoho.sas.util.WatchFileListener;

import java.util.logging.Logger;

/**
 * Stops the server when the hang-up file appears; the JVM's shutdown hooks stop the services.
 */
public class ShutDownContainer implements WatchFileListener {

	private static final Logger LOGGER = Logger.getLogger(ShutDownContainer.class.getName());

	@Override
	public void onCreate() {
		LOGGER.info("Hang-up file found, shutting down the server");
		System.exit(0);
	}

	@Override
	public void onDelete() {
	}
}
