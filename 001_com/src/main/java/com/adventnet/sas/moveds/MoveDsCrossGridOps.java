/*
 * Hooks for the pre- and post-process steps on source and destination. MoveDsCrossGrid loads the
 * implementation named in configuration and passes each hook the job's login names.
 */
package com.adventnet.sas.moveds;

import com.adventnet.sas.moveds.AbstractMoveDataspace.FatalException;
import com.adventnet.sas.moveds.AbstractMoveDataspace.NonFatalException;

import java.util.List;

public interface MoveDsCrossGridOps {

	public void preProcessSource(List<String> loginNames) throws NonFatalException, FatalException;

	public void preProcessDest(List<String> loginNames) throws NonFatalException, FatalException;

	public void postProcessSource(List<String> loginNames) throws NonFatalException;

	public void postProcessDest(List<String> loginNames) throws NonFatalException;
}
