/*
 * Decides when the shared executor's pool may stop: it tracks pending module names and shuts the
 * pool down once uploading is marked complete and no module remains. setUploadingCompleted and run
 * make the same check, so it fires whichever of them sees both conditions met.
 */
package com.zoho.tap.crm;

import java.util.ArrayList;
import java.util.List;

public class ApplicationExecutorMonitor implements Runnable {
	private Executor crmExecutor;
	private List<String> modulesList = new ArrayList<>();
	private boolean isUploadingCompleted = false;

	@SuppressWarnings("unused")
	private ApplicationExecutorMonitor() {
	}

	public ApplicationExecutorMonitor(Executor executor) {
		crmExecutor = executor;
	}

	public void addModule(String module) {
		modulesList.add(module);
	}

	public void removeModule(String module) {
		if (modulesList.contains(module)) {
			modulesList.remove(module);
		}
	}

	public void setUploadingCompleted(boolean status) {
		isUploadingCompleted = status;
		if (isUploadingCompleted && modulesList.size() == 0) {
			crmExecutor.executorService.shutdown();
		}
	}

	@Override
	public void run() {
		if (isUploadingCompleted && modulesList.size() == 0) {
			crmExecutor.executorService.shutdown();
		}
	}

	/**
	 * Shuts down whatever the module list or upload status is.
	 */
	public void forceClose() {
		crmExecutor.executorService.shutdown();
	}

}
