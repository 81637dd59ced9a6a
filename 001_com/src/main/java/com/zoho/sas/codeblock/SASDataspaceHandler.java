/*
 * Wraps a code block so it runs in the data space of a domain name or a generated id. invokeBefore
 * switches the thread-local context to that space, after checking the data source, account state
 * and access control, and invokeFinally switches back. The previous context is kept in the oldTL
 * field between the two calls, so both must run on the same instance and thread.
 */
package com.zoho.sas.codeblock;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.SASThreadLocal;
import com.zoho.mickey.api.CodeBlock;

public class SASDataspaceHandler implements CodeBlock.Handler {

	Object dist;
	/**
	 * Passed to the access-control check; the one-argument constructor sets it to 0.
	 */
	int operation;
	Object oldTL = null;

	public SASDataspaceHandler(Object dist) {
		validate(dist);
		operation = 0;
		this.dist = dist;
	}

	public SASDataspaceHandler(Object dist,int operation) {
		validate(dist);
		this.dist = dist;
		this.operation = operation;
	}

	/**
	 * Accepts only a String or a Long, and refuses a Long when multi-grid deployment is enabled.
	 */
	private void validate(Object dist) {
		if (dist == null) {
			throw new IllegalArgumentException("dist cannot be null");
		}
		if (!(dist instanceof String) && !(dist instanceof Long)) {
			throw new IllegalArgumentException("dist should be either String or Long");
		}
		if (dist instanceof Long && DSParams.is_multi_grid) {
			throw new IllegalArgumentException("With multi grid deployment enabled generated id's cannot be used for another space lookup");
		}
	}

	@Override
	public void invokeBefore(CodeBlock codeBlock) {
		if (!RelationalAPI.getInstance().isDefaultDataSource()) {
			throw new IllegalArgumentException("DataSource Should not be set");
		}
		try {
			// The caller's user id and main-DB flag are read before the switch so they can be
			// compared with the target space.
			Long inCommingUserId = SASThreadLocal.getUserId();
			boolean incomingThreadIsMainDBThread = SASThreadLocal.isMainDBThread();

			if (dist instanceof String) {
				 oldTL = SASThreadLocal.setThreadLocalForDomain((String) dist);
			} else {
				 oldTL = SASThreadLocal.setThreadLocalForGeneratedId((Long) dist);
			}

			if (!SASThreadLocal.isAccountActive()) {
				throw new RuntimeException(
						"Upgrade is going on for the account " + dist + ". Please try after sometime.");
			}

			boolean isMainDBThread = SASThreadLocal.isMainDBThread();
			Long userId = SASThreadLocal.getUserId();

			// Blocks a thread that was not on the main database from reaching it through this
			// switch.
			if (!incomingThreadIsMainDBThread && isMainDBThread) {
				throw new RuntimeException("User with userId = " + inCommingUserId
						+ " is not allowed to access jbossdb information");
			}

			if (!BeanUtil.getAccessControl().isResourceAllowed(inCommingUserId, userId, dist,operation)) {
				throw new RuntimeException("User with userId = " + userId + " is not allowed to access Resource = "
						+ dist + " for operation of type = "+operation);
			}

		} catch (Exception e) {
			// Every failure, including the RuntimeExceptions thrown above, surfaces wrapped in a
			// new RuntimeException.
			throw new RuntimeException(e);
		}

	}

	@Override
	public void invokeOnSuccess(CodeBlock codeBlock) {
		
	}

	@Override
	public void invokeOnFailure(CodeBlock codeBlock, Throwable t) {
		
	}

	@Override
	public void invokeFinally(CodeBlock codeBlock) {
		
		try {
			// With no saved context, the thread falls back to the main database.
			if(oldTL!=null) {
				SASThreadLocal.setThreadLocal(oldTL);
			}
			else {
				SASThreadLocal.setToMainDatabase();
			}
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
