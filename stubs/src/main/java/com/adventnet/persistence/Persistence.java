/*
 * Stand-in for the app framework's Persistence (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

/** The persistence bean: DataAccess through an object. */
public interface Persistence {

	DataObject constructDataObject() throws DataAccessException;

	DataObject get(SelectQuery query) throws DataAccessException;

	DataObject get(String tableName, Criteria criteria) throws DataAccessException;

	DataObject get(String tableName, Row condition) throws DataAccessException;

	DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

	DataObject get(List tableNames, Row condition) throws DataAccessException;

	DataObject get(List tableNames, List personalities, Criteria criteria) throws DataAccessException;

	DataObject add(DataObject dobj) throws DataAccessException;

	void add(InsertQueryImpl query) throws DataAccessException;

	DataObject update(DataObject dobj) throws DataAccessException;

	int update(UpdateQuery query) throws DataAccessException;

	int delete(Criteria criteria) throws DataAccessException;

	int delete(DeleteQuery query) throws DataAccessException;

	/** Plain implementation over DataAccess. */
	class Impl implements Persistence {

		@Override
		public DataObject constructDataObject() {
			return DataAccess.constructDataObject();
		}

		@Override
		public DataObject get(SelectQuery query) throws DataAccessException {
			return DataAccess.get(query);
		}

		@Override
		public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
			return DataAccess.get(tableName, criteria);
		}

		@Override
		public DataObject get(String tableName, Row condition) throws DataAccessException {
			return DataAccess.get(tableName, condition);
		}

		@Override
		public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
			return DataAccess.get(tableNames, criteria);
		}

		@Override
		public DataObject get(List tableNames, Row condition) throws DataAccessException {
			return DataAccess.get(tableNames, condition);
		}

		@Override
		public DataObject get(List tableNames, List personalities, Criteria criteria) throws DataAccessException {
			// This stub ignores the personalities list, so the call returns the same as
			// get(tableNames, criteria), whatever personalities are passed.
			return DataAccess.get(tableNames, criteria);
		}

		@Override
		public DataObject add(DataObject dobj) throws DataAccessException {
			return DataAccess.add(dobj);
		}

		@Override
		public void add(InsertQueryImpl query) throws DataAccessException {
			DataObject d = constructDataObject();
			for (Row r : query.getRows()) {
				d.addRow(r);
			}
			DataAccess.add(d);
		}

		@Override
		public DataObject update(DataObject dobj) throws DataAccessException {
			return DataAccess.update(dobj);
		}

		@Override
		public int update(UpdateQuery query) throws DataAccessException {
			return DataAccess.update(query);
		}

		@Override
		public int delete(Criteria criteria) throws DataAccessException {
			return DataAccess.delete(criteria);
		}

		@Override
		public int delete(DeleteQuery query) throws DataAccessException {
			return DataAccess.delete(query);
		}
	}
}
