/*
 * Continues the filter chain for every request, and when the thread has a current instrumentation
 * Request it first passes the HTTP request to DBAssociator.setRequestURL and calls hasCrossedSF()
 * on that Request. Each catch block rethrows its exception unchanged.
 */
package com.zoho.instrument;

import com.adventnet.sas.security.filter.DBAssociator;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class InstrumentSFCheckFilter implements Filter {

	@Override
	public void init(FilterConfig conf) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest requests, ServletResponse responses, FilterChain chain)
			throws IOException, ServletException {
		Request req = null;
		try
		{
			// Null when InstrumentFilter skipped or did not start instrumentation for this
			// request.
			req = InstrumentManager.getCurrentRequest();

			if(req != null)
			{
				DBAssociator.setRequestURL((HttpServletRequest)requests);

				req.hasCrossedSF();
			}
			chain.doFilter(requests, responses);
		}
		catch(IOException excp)
		{
			throw excp;
		}
		catch(ServletException excp)
		{
			throw excp;
		}
		catch(RuntimeException excp)
		{
			throw excp;
		}
		catch(Error error)
		{
			throw error;
		}
	}



	@Override
	public void destroy() {

	}

}
