/*
 * Stand-in for the app framework's ModifyPersistenceRequest (com.adventnet.persistence.interceptor), which can't be had.
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModifyPersistenceRequest extends PersistenceRequest {

	private final DataObject dataObject;

	public ModifyPersistenceRequest(DataObject dataObject) {
		super(MODIFY);
		this.dataObject = dataObject;
	}

	public DataObject getDataObject() {
		return dataObject;
	}

	@Override
	public Set<String> getTableList() {
		try {
			return new LinkedHashSet<>(dataObject.getTableNames());
		} catch (DataAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
