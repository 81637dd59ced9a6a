/*
 * Stand-in for the monitoring agent's ConfConsumer (com.zoho.instrument), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

/** Gives the agent where to send what it gathers. */
public interface ConfConsumer {

	String getProtocol(String reqType);

	String getDomain(String reqType);
}
