/*
 * Base for agent request tasks. Each subclass implements transferData, and run wraps it so
 * exceptions are logged rather than escaping to whatever thread runs the task. Both constructors
 * take the url from the host.url agent property and prepare five default request headers, ending
 * with agentUniqueID from the monitoring agent id. The action constructor also appends that
 * action's servlet path, looked up through AgentCommInterfaceUtil. Subclasses set paramValues, and
 * may replace headersPair, before they send.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.zr.agent.AgentCommInterfaceUtil;

import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;

/**
 * All the agent data sender must
 * extend this class to send the
 * resquest to server and retrieve data
 * according each function. 
 */
public abstract class AbstractAgentDataSender implements Runnable {
	

	@Override
	public void run() {
		try {
			transferData();
		} catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
	}
	
	/*
	 * Performs the request of the concrete sender.
	 */
	protected abstract void transferData() throws Exception;

	/**
	 * Request parameters. They stay null here and are set by each subclass before its request.
	 */
	Map paramValues = null;
	private String host = null;
	private int port;
	private String protocol = null;

	/**
	 * Base server address, followed by the action's servlet path when the action constructor is
	 * used.
	 */
	protected String url = "";
	protected NameValuePair[] headersPair = null;
	String action;
	/**
	 * Without an action the URL is just host.url.
	 */
	public AbstractAgentDataSender() {
		url = ServerAgentConstants.getAgentConfig().getProperty("host.url");
		headersPair = new NameValuePair[5];
		headersPair[0] = new NameValuePair("Pragma","no-cache");
	    headersPair[1] = new NameValuePair("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
	    headersPair[2] = new NameValuePair("Connection","Keep-Alive");
	    headersPair[3] = new NameValuePair("Accept-Language","en-us");
	    headersPair[4] = new NameValuePair("agentUniqueID", ServerAgentConstants.getMonAgentID());
	}

	public AbstractAgentDataSender(String action) {
		this.action= action;
		// This lookup exits the JVM when the interface implementation cannot be loaded.
		url =  ServerAgentConstants.getAgentConfig().getProperty("host.url")+ AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getAgentCommunicationServletPath(this.action);
		headersPair = new NameValuePair[5];
		headersPair[0] = new NameValuePair("Pragma","no-cache");
	    headersPair[1] = new NameValuePair("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
	    headersPair[2] = new NameValuePair("Connection","Keep-Alive");
	    headersPair[3] = new NameValuePair("Accept-Language","en-us");
	    headersPair[4] = new NameValuePair("agentUniqueID", ServerAgentConstants.getMonAgentID());
	}

}
