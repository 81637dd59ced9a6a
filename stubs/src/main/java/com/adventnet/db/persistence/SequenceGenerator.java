/*
 * Stand-in for the app framework's SequenceGenerator (com.adventnet.db.persistence), which can't be had.
 */
package com.adventnet.db.persistence;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

/** A named source of increasing values. */
public interface SequenceGenerator {

	void init(String name) throws PersistenceException;

	Object setValue(Object value) throws DataAccessException;

	Object nextValue();

	Object getCurrentValue();

	void cleanup() throws PersistenceException;

	void remove() throws PersistenceException;
}
