/*
 * Fallback implementation, loaded when no ops class is configured. Each of the four hooks only
 * logs the login names it received at INFO level and returns. The pre- and post-process steps
 * therefore do no work, and the job's rows end as COMPLETED.
 */
package com.adventnet.sas.moveds;

import com.adventnet.sas.moveds.AbstractMoveDataspace.FatalException;
import com.adventnet.sas.moveds.AbstractMoveDataspace.NonFatalException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MoveDsCrossGridOpsDefaultImpl implements MoveDsCrossGridOps {

	private static final Logger LOGGER = java.util.logging.Logger.getLogger(MoveDsCrossGridOpsDefaultImpl.class.getName());

	@Override
	public void preProcessSource(List<String> loginNames) throws NonFatalException, FatalException {
		// The list is wrapped in an Object array so that the {0} placeholder formats the whole
		// list.
		LOGGER.log(Level.INFO, "Move ds cross grid pre-process source for LoginName(s) : {0}", new Object[] { loginNames });
	}

	@Override
	public void preProcessDest(List<String> loginNames) throws NonFatalException, FatalException {
		LOGGER.log(Level.INFO, "Move ds cross grid pre-process destination for LoginName(s) : {0}",
				new Object[] { loginNames });
	}

	@Override
	public void postProcessSource(List<String> loginNames) throws NonFatalException {
		LOGGER.log(Level.INFO, "Move ds cross grid post-process source for LoginName(s) : {0}",
				new Object[] { loginNames });
	}

	@Override
	public void postProcessDest(List<String> loginNames) throws NonFatalException {
		LOGGER.log(Level.INFO, "Move ds cross grid post-process destination for LoginName(s) : {0}",
				new Object[] { loginNames });
	}
}
