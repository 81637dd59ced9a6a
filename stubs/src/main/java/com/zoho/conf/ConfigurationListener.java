/*
 * Stand-in for the app framework's ConfigurationListener (com.zoho.conf), which can't be had.
 */
package com.zoho.conf;

/** Told when a registered configuration key changes. */
public interface ConfigurationListener {

	void valueChanged(String key, String value);
}
