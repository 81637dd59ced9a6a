/*
 * Wraps each web request in an instrumentation record. A request is instrumented when
 * InstrumentInitializer's flag is on, the SAS service has started and the URL does not end in a
 * static-file extension. In that case the filter starts instrumentation, tags the current Request
 * with its type, URL and any incoming req-mi-chain header, runs the rest of the chain, then
 * records the response status and completes the Request. Failures in the chain are recorded with
 * status 500 and the throwable, then rethrown, and finishInstrumentation runs in every case.
 * setResponseStatus also counts proxied, security-blocked and health-check requests in a time
 * series and keeps them out of URL metrics.
 */
package com.zoho.instrument;

import com.adventnet.sas.ds.SASDataSource;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InstrumentFilter implements Filter {

	public static Pattern skipPattern = Pattern.compile("([^\\s]+(\\.(?i)(js|jpeg|png|ls|swf|css|ps|pdf|jpg|doc|docx|gif|dwr|PDF|mp3|txt|xml|xls|bmp|rar|java|exe|xlsx|zip|rar|vce|ico))$)");

	private boolean instrumentEnabled = com.zoho.conf.Configuration.getBoolean("com.zoho.instrument");

	private boolean disableMISFChecks = com.zoho.conf.Configuration.getBoolean("com.zoho.instrument.disableSFCheck");
	/**
	 * Read once at class load; when true, security failures are recorded with status 220 in place
	 * of the real status.
	 */
	private static boolean setSecurityResponseStatus = com.zoho.conf.Configuration.getBoolean("com.zoho.instrument.setSecurityResponseStatus");

	@Override
	public void init(FilterConfig conf) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest requests, ServletResponse responses, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) requests;
		String urlString = request.getRequestURL().toString();
		// Any other request passes straight through without a Request record.
		if(InstrumentInitializer.instrumentEnabled && SASDataSource.SAS_SERVICE_STARTED && !canBeSkipped(urlString))
		{
			Request req = null;
			try
			{
				HttpServletResponse response = (HttpServletResponse)responses;
				String reqChain = request.getHeader("req-mi-chain");
				InstrumentManager.startInstrumentation();
				// This can be null even after startInstrumentation; the request is then served
				// uninstrumented, and the finally block still calls finishInstrumentation.
				req = InstrumentManager.getCurrentRequest();
				if(req == null)
				{
					chain.doFilter(requests, responses);
					return;
				}

				req.setRequestType(Request.requestType.WEB_REQUEST.ordinal());
				req.setURL(urlString.replaceFirst("[a-z]*://", ""));
				// Starts false for each request; InstrumentSFCheckFilter later calls
				// hasCrossedSF() on the same Request if the request reaches it.
				req.hasCrossedSF = false;

				if(reqChain != null)
				{
					req.setReqChain(reqChain);
				}

				chain.doFilter(requests, responses);


				// The status is read after the chain returns, so it is whatever the servlet set.
				setResponseStatus(requests, req,response.getStatus());
				req.complete();

			}
			catch(IOException excp)
			{
				// req is still null if startInstrumentation or getCurrentRequest threw;
				// setResponseStatusAndException then records nothing and the exception is
				// rethrown.
				setResponseStatusAndException(requests, req,500,excp);
				throw excp;
			}
			catch(ServletException excp)
			{
				setResponseStatusAndException(requests, req,500,excp);
				throw excp;
			}
			catch(RuntimeException excp)
			{
				setResponseStatusAndException(requests, req,500,excp);

				throw excp;
			}
			catch(Error error)
			{
				setResponseStatusAndException(requests, req,500,error);

				throw error;
			}
			finally {
				InstrumentManager.finishInstrumentation();
			}
		}
		else
		{
			chain.doFilter(requests, responses);
		}
	}

	private static void setResponseStatusAndException(ServletRequest request,Request req,int status,Throwable throwable) {
		if (req != null) {
			setResponseStatus(request,req, status,throwable);
			req.complete(throwable);
		}
	}

	public static void setResponseStatus(ServletRequest request,Request req,int status) {
		setResponseStatus(request, req, status, null);
	}

	private static void setResponseStatus(ServletRequest request,Request req, int status,Throwable throwable) {
		// A proxied request is recognised by this request attribute, and its recorded URL becomes
		// the attribute's value.
		boolean isProxyURL = request.getAttribute("ZSEC_PROXY_URL_UNIQUE_PATH") != null;
		if (isProxyURL) {
			ParamVO vo = new ParamVO("Jvm-Parameters", "Proxy Requests", "Request Stats", "Web Requests",System.currentTimeMillis(), 1L);
			vo.setAddInServiceSummary(true);
			TimeSeries.sum(vo);
			req.setURL((String) request.getAttribute("ZSEC_PROXY_URL_UNIQUE_PATH"));
			//Proxied requests are counted separately, so they are neither instrumented nor sent as URL metrics
			req.canBeInstrumented(false);
			req.setSendURLMetrics(false);
		}
		// True if the throwable's class has this name, or if earlier code stored an attribute
		// under that name; && binds tighter than ||, so the attribute alone is enough.
		boolean isSecurityFailure = (throwable != null && throwable.getClass().getName().equals("com.adventnet.iam.security.IAMSecurityException") ||
				request.getAttribute("com.adventnet.iam.security.IAMSecurityException") != null);
		if(setSecurityResponseStatus && isSecurityFailure) {
			status = 220;
		}
		if(isSecurityFailure) {//To track security failures
			ParamVO vo = new ParamVO("Jvm-Parameters", "Requests blocked by Security Filter", "Request Stats", "Web Requests",System.currentTimeMillis(), 1L);
			vo.setAddInServiceSummary(true);
			TimeSeries.sum(vo);
			req.setISFailed(5);
			req.canBeInstrumented(false);
			req.setSendURLMetrics(false);
		} else if(req.getURL().contains("/login/servercheck.jsp") || req.getURL().contains("/_app/health")) {
			//To track ServerCheck & Health Requests
			ParamVO vo = new ParamVO("Jvm-Parameters", "Health Check Requests", "Request Stats", "Web Requests",System.currentTimeMillis(), 1L);
			vo.setAddInServiceSummary(true);
			TimeSeries.sum(vo);
			req.canBeInstrumented(false);
			req.setSendURLMetrics(false);
		}
		// Set last, so the stored status includes the 220 override when it applies.
		req.setResponseStatus(status);
	}

	private static boolean canBeSkipped(String url)
	{
		try{

			Matcher matcher = skipPattern.matcher(url);

			return matcher.matches();

		}
		catch (Throwable th)
		{
		}
		// Any failure while matching falls through to here, so that request is left
		// uninstrumented.
		return true;
	}



	@Override
	public void destroy() {



	}

}
