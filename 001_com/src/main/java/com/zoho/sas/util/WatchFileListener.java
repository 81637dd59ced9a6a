package com.zoho.sas.util;

/**
 * Told by WatchFile when the watched file appears or goes.
 */
public interface WatchFileListener {

	public void onCreate();

	public void onDelete();
}
