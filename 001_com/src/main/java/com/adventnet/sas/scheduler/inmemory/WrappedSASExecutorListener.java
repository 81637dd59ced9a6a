package com.adventnet.sas.scheduler.inmemory;

import com.adventnet.sas.ds.SASThreadLocal;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

/*
 * Instrument Related SASExecutorListener
 * Which is wrapping SASExecutor Listener 
 */
public class WrappedSASExecutorListener<T> extends SASExecutorListener<T> {

	@Override
	public T call() throws Exception {
			try {
				// The caller's context is set first, so the request records the caller's user.
				// Instrumentation starts before super.call, so it also covers the renaming.
				SASThreadLocal.setThreadLocal(tl);
				startInstrumentation(callerClassName, SASThreadLocal.getUserId());
				T obj = super.call();
				completeInstrumentation(200, null);
				return obj;
			}catch(Throwable th) {
				completeInstrumentation(500, th);
				throw th;
			}finally {
				// Runs on every path, after the request is completed with 200 or 500.
				InstrumentManager.finishInstrumentation();
			}
		
	}


	/**
	 * A request is created only when none is active. An existing request is returned with its
	 * type, URL and user left unchanged.
	 */
	private Request startInstrumentation(String callerClassName, Long userId) {
        Request req = InstrumentManager.getCurrentRequest();
        if(req == null)	{
            InstrumentManager.startInstrumentation();
            req = InstrumentManager.getCurrentRequest();
            if(req != null) {
                req.setRequestType(Request.requestType.INMEMORY_REQUEST.ordinal());
                req.setURL(callerClassName);
                req.setUserId(userId);
                try {
					req.setLoginName(SASThreadLocal.getDomainName());
				}
                catch (Exception e) {
                	// login name is optional for the request
				}
            }
       } 
       return req;
    }

    /**
     * Does nothing when no request is active. A failure is passed to complete so it is recorded
     * with the request.
     */
    private void completeInstrumentation(int responseStatus, Throwable th) {
        Request req = InstrumentManager.getCurrentRequest();
        if (req != null) {
            req.setResponseStatus(responseStatus);
            if(th == null) {
                req.complete();
            }else{
                req.complete(th);
            }
        }
    }
	
}
