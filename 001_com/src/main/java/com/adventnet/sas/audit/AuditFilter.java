/*
 * Servlet filter that records each request URL as a transaction audit and resets per-thread audit
 * state. doFilter clears SASTransactionThreadLocal, runs the chain, and then, in a finally block,
 * calls audit. audit passes the URL and the TransactionManager obtained in init to
 * TransactionAudit.handleURL.
 */
package com.adventnet.sas.audit;

import com.adventnet.sas.ds.SASTransactionThreadLocal;
import com.adventnet.sas.util.SASPersistenceUtil;

import jakarta.transaction.TransactionManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * 
 *  Keeps track of audit log 
 */

public class AuditFilter implements Filter 
{

	private TransactionManager manager;

	private static final Logger LOGGER = Logger.getLogger(AuditFilter.class.getName());

	public void destroy() 
	{

	}

	public void init(FilterConfig conf) throws ServletException 
	{
		try
		{
			SASTransactionThreadLocal.setThreadLocal(null);

			manager = SASPersistenceUtil.getTransactionManager();
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.INFO,"",excp);
			throw new ServletException(excp);
		}
	}

	public void doFilter(ServletRequest requ, ServletResponse res, FilterChain chain) throws ServletException, IOException 
	{
		HttpServletRequest req = (HttpServletRequest)requ;
		SASTransactionThreadLocal.setThreadLocal(null);

		try
		{
			chain.doFilter(req,res);
		}
		finally
		{
			// Runs even when the chain throws. Because audit catches its own exceptions, the
			// request's exception is the one that propagates.
			audit(req);
		}


	}

	private void audit(HttpServletRequest req)
	{
		try
		{
			String url = req.getRequestURL().toString();
			TransactionAudit.handleURL(url,manager);
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.INFO,"",excp); 
		}
		// Cleared so the next request handled on this thread gets a new sequence ID from
		// Audit.getSequence.
		Audit.setSequence(null);

	}

}
