/*
 * Stand-in for the app framework's WritableDataObject (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

/** A DataObject that can be changed and then saved through DataAccess. */
public class WritableDataObject extends DataObjectImpl {

	public WritableDataObject() {
	}

	/** A writable copy of the rows of another DataObject. */
	public WritableDataObject(DataObject other) {
		DataObjectImpl o = (DataObjectImpl) other;
		for (java.util.Map.Entry<String, java.util.List<Row>> e : o.rows.entrySet()) {
			rows.put(e.getKey(), new java.util.ArrayList<>(e.getValue()));
		}
		operations.addAll(o.operations);
	}

	/** The rows of a data set, as rows of its table. */
	public WritableDataObject(com.adventnet.ds.query.DataSet ds) throws java.sql.SQLException {
		int n = ds.getColumnCount();
		while (ds.next()) {
			Row r = new Row(ds.getTableName());
			for (int i = 1; i <= n; i++) {
				r.load(ds.getColumnName(i), ds.getValue(i));
			}
			addLoadedRow(r);
		}
	}
}
