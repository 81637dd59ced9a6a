/*
 * Gives the instrumentation client a transport protocol and domain for each request type, and
 * copies the SAS thread's user ID and domain name into the current instrumentation Request.
 */
package com.zoho.instrument;

import com.adventnet.sas.ds.SASThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MIConfConsumer implements ConfConsumer {
	public static Logger logger = Logger.getLogger(MIConfConsumer.class.getName());
	public void setSASID() {
		addCustomerIDToRequest();
	}

	@Override
	public String getProtocol(String reqType) {
		// "mi" selects the com.zoho.instrument protocol key and any other type uses the mics key;
		// both default to http.
		return reqType.equals("mi") ? com.zoho.conf.Configuration.getString("com.zoho.instrument.transport.protocol","http") : com.zoho.conf.Configuration.getString("com.zoho.mics.transport.protocol","http");
	}

	@Override
	public String getDomain(String reqType) {
		// Same split as getProtocol, but with no default when the key is missing.
		return reqType.equals("mi") ? com.zoho.conf.Configuration.getString("mi.internal.domain") : com.zoho.conf.Configuration.getString("mics.internal.domain");
	}

	public static void addCustomerIDToRequest() {
		try{
			// Read before the Request check; any failure outside the login-name step is logged as
			// a warning and stops further updates.
			Long customerID = SASThreadLocal.getUserId();

			Request request = InstrumentManager.getCurrentRequest();

			if(request != null)
			{
				request.setUserId(customerID);
				// Login-name failures are ignored, so the user ID set just above is kept.
				try{
					request.setLoginName(SASThreadLocal.getDomainName());
				}
				catch(Exception e){
				}
			}
		}
		catch(Throwable excp)
		{
			logger.log(Level.WARNING, "Exception while adding userid to instrument request", excp);
		}
	}

}
