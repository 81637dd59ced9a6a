/*
 * Carries the submitting thread's SASThreadLocal context over to the thread that runs a Callable.
 * preRun runs first, in the submitting thread: it stores the context, the callable and the caller
 * class name, and returns the listener itself. call runs later on the worker thread: it installs
 * the stored context, names the thread after the user, runs the callable, and restores the thread
 * name in postRun. call depends on fields that only preRun sets, so preRun must run before it.
 */
package com.adventnet.sas.scheduler.inmemory;

import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.taskengine.inmemory.ExecutorListener;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SASExecutorListener<T> extends ExecutorListener<T> {

    private Callable<T> callable;
    protected Object tl;
    protected String callerClassName;
    private String originalThreadName;

    private static final Logger LOGGER = Logger.getLogger(SASExecutorListener.class.getName());

    @Override
    public Object preRun(Callable callable, String callerClassName) throws Exception {
        this.tl = SASThreadLocal.cloneAndGet();
        this.callable = callable;
        this.callerClassName =  callerClassName;
        return this;
    }

    @Override
	public T call() throws Exception {
		try {
			SASThreadLocal.setThreadLocal(tl);
			originalThreadName = Thread.currentThread().getName();
			Long userID = null;
			try{
				userID = SASThreadLocal.getUserId();
			}catch(Exception e){
				LOGGER.log(Level.INFO, "Exception while getting user id - ", e);
			}
			// With user id 42, the thread is named something like "42 - 1700000000000". If the
			// lookup threw or returned null, the thread keeps its name.
			String threadName = (userID == null ) ? originalThreadName : (userID +" - "+System.currentTimeMillis());
			Thread.currentThread().setName(threadName);
			return callable.call();
		} finally {
			this.postRun();
		}
	}

    private void postRun(){
    	try{
    		// If call failed before it recorded the name, originalThreadName is still null and
    		// setName throws. The catch logs that failure, so the callable's own exception is not
    		// masked.
    		Thread.currentThread().setName(originalThreadName);
    	}catch(Exception excp){
    		LOGGER.log(Level.INFO, "Exception in post run - ",excp);
    	}
    }

}
