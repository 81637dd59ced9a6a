/*
 * Base for delta-sync steps that share a MoveDsCrossGrid job's state, writing values into its
 * per-ID info map; subclasses implement invokeDeltaSync.
 */
package com.adventnet.sas.moveds;

public abstract class AbstractOnlineMoveDsCrossGrid {
	protected MoveDsCrossGrid movedsAcG = null;//NO CHECKSTYLE VisibilityModifier

	protected AbstractOnlineMoveDsCrossGrid(MoveDsCrossGrid movedsAcG) {
		this.movedsAcG = movedsAcG;
	}
	protected abstract void invokeDeltaSync() throws AbstractMoveDataspace.FatalException, AbstractMoveDataspace.NonFatalException;
	public void infoPut(String key,Object value) {
		for (Long id : this.movedsAcG.userDomainIds) {
			this.movedsAcG.idVsInfo.get(id).put(key, value);
		}
	}
}
