package com.zoho.instrument;

import com.adventnet.sas.ds.SASThreadLocal;
import com.zoho.cp.instrument.CPPayLoad;

/**
 * The user of a recorded SQL call: the space set on the thread (1, the main database, when none).
 */
public class CPPayLoadImpl implements CPPayLoad {

	@Override
	public Long getUserId() throws Exception {
		return SASThreadLocal.getUserId();
	}
}
