/*
 * Stand-in for the app framework's CreatePersistenceRequest (com.adventnet.persistence.interceptor), which can't be had.
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class CreatePersistenceRequest extends PersistenceRequest {

	private final DataObject dataObject;

	public CreatePersistenceRequest(DataObject dataObject) {
		super(CREATE);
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
