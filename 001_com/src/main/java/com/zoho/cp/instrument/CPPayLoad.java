package com.zoho.cp.instrument;

/**
 * Tells the recorded SQL calls which user the current thread works for.
 */
public interface CPPayLoad {

	public Long getUserId() throws Exception;
}
