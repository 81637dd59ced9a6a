package com.adventnet.sas.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.sqgen.ExtendedSequenceGenerator;
import com.adventnet.sas.sqgen.ExtendedSequenceGeneratorRepository;

import jakarta.transaction.Status;
import jakarta.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides utilities for using Persistence.
 * <ul>
 * <li> Provides easy access to Persistence (get a data object with the given criteria)
 * <p>
 * <code>DataObject getDataObject(List tables, Criteria criteria)</code>
 * <p>
 * <li> Provides easy access to Persistence (get a data object with only the given criteria)
 * <p>
 * <code>DataObject getDataObject(String tableName, Criteria criteria)</code>
 * <p>
 * <li> Provides easy access to Persistence (get a data object with only the given criteria)
 * <p>
 * <code>getDataObject(String tableName, String columnName, Object value)</code>
 * <li> Provides utility functions for managing transactions
 * <ul>
 * </ul>
 * <code>beginTransaction()</code>
 * </ul>
 * <code>commitTransaction()</code>
 * </ul>
 * <code>setRollbackOnly()</code>
 * </ul>
 * <code>rollback()</code>
 * <p>
 * <li> Provides access to Persistence
 * <p>
 * <code>Persistence getPersistence()</code>
 * <p>
 * <li>Provides access to PersistenceLite
 * <p>
 * <code>Persistence getPersistenceLite()</code>
 * <p>
 * <li>Provides access to PersistenceLite-NT
 * <p>
 * <code>Persistence getPersistenceLiteNT()</code>
 * <p>
 * <li> Provides utilities for removing Unique Keys from table definitions
 * <ul>
 * </ul>
 * <code>removeUniqueKeys(TableDefinition tabDefn)</code>
 * </ul>
 * <code>checkAndRemoveUniqueKeys(TableDefinition tabDefn)</code>
 * </ul>
 * <code>checkAndRemoveUniqueKeys(AlterTableQuery alterTableQuery)</code>
 * </ul>
 */


public class SASPersistenceUtil 
{

	private static SASPersistenceUtil persistenceUtil=null;

	private static final Logger LOGGER=Logger.getLogger(SASPersistenceUtil.class.getName());
	
	/**
	 * Per-thread nesting depth of transactions begun here: null means this class did not start the
	 * current transaction, 0 means one level, n means n+1 levels.
	 */
	private static ThreadLocal txnState = new ThreadLocal();

	/**
	* Private constructor for SASPersistenceUtil.
	*/
	private SASPersistenceUtil()
	{
	}

	/**
	 * returns the unique instance of SASPersistenceUtil.
	 * @return SASPersistenceUtil
	 */
	public static SASPersistenceUtil getInstance()
	{
		if(persistenceUtil==null)
		{
			persistenceUtil=new SASPersistenceUtil();
		}
		return persistenceUtil;
	}

	/**
	 * Gets the data object for a list of tables and a criteria
	 * @param tables List of tables
	 * @param criteria Criteria
	 * @return DataObject
	 * @throws java.lang.Exception
	 */
	public static DataObject getDataObject(List tables, Criteria criteria) throws Exception
	{
		return DataAccess.get(tables,criteria);
	}

	/**
	 * Gets the data object for a table name and a criteria
	 * @param tableName TableName
	 * @param criteria Criteria
	 * @return DataObject
	 * @throws Exception
	 */

	public static DataObject getDataObject(String tableName, Criteria criteria)throws Exception
	{
		return DataAccess.get(tableName,criteria);
	}

	/**
	 * Gets the data object.
	 *@param tableName TableName
	 *@param columnName column name for which condition has to be checked
	 *@param value Value for the column
	 * @return DataObject
	 */

	public static DataObject getDataObject(String tableName, String columnName, Object value) throws Exception
	{
		SelectQuery sq=new SelectQueryImpl(new Table(tableName));
		// A null table with "*" selects every column of the table.
		sq.addSelectColumn(new Column(null,"*"));
		Criteria cc=new Criteria(new Column(tableName,columnName),value,QueryConstants.EQUAL);
		sq.setCriteria(cc);
		return DataAccess.get(sq);
	}

	/**
	 * Begins the transaction.
	 * @exception Exception 
	 *	
	 */
	public static void beginTransaction() throws Exception
	{
		LOGGER.finer("Beginning Transaction.");
		
		if(getTransactionManager().getStatus()==Status.STATUS_NO_TRANSACTION)
		{
			getTransactionManager().begin();
			incrementTxnState();
		}
		else
		{
			// A transaction started elsewhere leaves the depth null, so later commit and rollback
			// calls here do nothing and the outer owner keeps control of it.
			Integer val = (Integer)txnState.get();
			if(val != null )
			{
				incrementTxnState();	
			}			
		}
	}

	/**
	 * Commits a transaction.
	 * @exception Exception 
	 *	
	 */
	public static void commitTransaction() throws Exception
	{
		LOGGER.finer("Commiting Transaction.");
		
		Integer val = (Integer)txnState.get();
		
		LOGGER.log(Level.FINER, "Val ----> "+val);
		
		if(val != null )
		{
  			decrementTxnState();
  			// val holds the depth read before the decrement, so only the outermost commit sees 0.
  			// Example: begin, begin gives 0 then 1; the first commit reads 1 and skips, the second
  			// reads 0 and commits.
  			if(val.intValue() == 0)
  			{
       			try
				{
					getTransactionManager().commit();
  				}			
	  			finally
	  			{
	   				// The depth is cleared even if commit throws, so the next begin on this thread
	   				// starts from null again.
	   				txnState.set(null);
	  			}	
  			}				
		}		
	}
	

	/**
	 * Rolls back a transaction.
	 * @exception Exception 
	 *	
	 */

	public static void rollback() throws Exception
	{
		LOGGER.finer("Rolling back.");
		
		Integer val = (Integer)txnState.get();
		
		LOGGER.log(Level.FINER, "Val ----> "+val);
		
		if(val != null)
		{
 			try
 		    {
				// A rollback at any depth ends the whole transaction; clearing the depth makes the
				// outer commit calls that follow do nothing.
				getTransactionManager().rollback();	
		    }			
			finally
			{
			   txnState.set(null);
			}	
		}					
	}
	

	/**
	 * Increments the transaction state.
	 *
	 */
	private static void incrementTxnState()
	{
		Integer val = (Integer)txnState.get();	
		
		LOGGER.log(Level.FINER, "Val ----> "+val);
		
		// The first level is stored as 0, not 1, which is what commitTransaction relies on.
		if(val == null )
			val = new Integer(0);
		else
		{
			int value = val.intValue();
			val =  new Integer( value + 1);
		}	
				
		txnState.set(val);	
	}
	

	/**
	 * Decrements the transaction state.
	 *
	 */
	private static void decrementTxnState()
	{
		Integer val = (Integer)txnState.get();
		
		LOGGER.log(Level.FINER, "Val ----> "+val);
		
		// Decrementing with no depth recorded is ignored.
		if(val == null)
			return;
	
		int value = val.intValue();
		val = new Integer(value - 1);					
		
		txnState.set(val);					
	}
	

	/**
	 * Returns the transaction manager.
	 * @return TransactionManager
	 */

	public static TransactionManager getTransactionManager()
	{
		return DataAccess.getTransactionManager();
	}

	/**
	 * Marks the current transaction for rollback only.
	 *
	 */
	public static void setRollbackOnly() 
	{
		try
		{
			// Failures are logged and swallowed, so callers are never told whether the mark took
			// effect.
			getTransactionManager().setRollbackOnly();
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while rolling back transaction",ex);
		}
	}

	private static Persistence persistenceLiteNT=null;
	private static Persistence persistenceLite=null;
	private static Persistence persistence=null;

	/**
	 * Gets the persistenceLiteNT bean.
	 * @return Persistence
	 */
	public static Persistence getPersistenceLiteNT() throws Exception
	{
		if(persistenceLiteNT==null)
		{
			// The bean is looked up once and cached; a failed lookup throws and leaves the field
			// null, so the next call looks it up again.
			persistenceLiteNT=(Persistence)BeanUtil.lookup("PersistenceLite-NT");
		}
		return persistenceLiteNT;
	}

	/**
	 * Gets the persistenceLite bean.
	 * @return Persistence
	 */
	public static Persistence getPersistenceLite() throws Exception
	{
		if(persistenceLite==null)
		{
			persistenceLite=(Persistence)BeanUtil.lookup("PersistenceLite");
		}
		return persistenceLite;
	}


	/**
	 * Gets the persistence bean.
	 * @return Persistence
	 */
	public static Persistence getPersistence() throws Exception
	{
		if(persistence==null)
		{
			persistence=(Persistence)BeanUtil.lookup("Persistence");
		}
		return persistence;
	}


	/**
	 * Gets the next value using the ExtendedSequenceGeneratorRepository
	 *@return Long
	 */
	public static Long getNextSequenceValue()throws Exception
	{
		return getNextSequenceValue(null);
	}

	/**
	 * Gets the next value using the ExtendedSequenceGeneratorRepository
	 *@return Long
	 */
	public static Long getNextSequenceValue(String seqName)throws Exception
	{
		return getNextSequenceValue(seqName, false);
	}

	/**
	 * Gets the next value using the ExtendedSequenceGeneratorRepository
	 *@return Long
	 */
	public static Long getNextSequenceValue(String seqName, boolean nextBatch)throws Exception
	{
		// The sequence is always read from the main database; the previous thread-local value is
		// kept so it can be restored.
		Object obj=SASThreadLocal.setToMainDatabase();		
		try
		{
			// With nextBatch the generator is re-initialised for the current user before the value
			// is taken.
			if(nextBatch)
			{
			    ((ExtendedSequenceGenerator)ExtendedSequenceGeneratorRepository.getSequenceGenerator()).init(SASThreadLocal.getUserId());
			}
			return (Long)ExtendedSequenceGeneratorRepository.getSequenceGenerator().nextValue();
		}
		finally
		{
			// Restored in finally so an exception does not leave the thread pointed at the main
			// database.
			SASThreadLocal.setThreadLocal(obj);
		}
	}

	/**
	 * Removes the unique Keys of a table
	 * @param tabDefn TableDefinition
	 * @throws Exception
	 */
	public static void removeUniqueKeys(TableDefinition tabDefn) throws Exception
	{
		List unkKeys=tabDefn.getUniqueKeys();
		List ukNames=new ArrayList();
		if(unkKeys!=null)
		{
			for(Iterator it=unkKeys.iterator();it.hasNext();)
			{
				UniqueKeyDefinition unkKey=(UniqueKeyDefinition)it.next();
				ukNames.add(unkKey.getName());
			}
		}
		// Names are gathered first and removed in a second pass, so no key is removed while the
		// key list is still being iterated.
		for(Iterator itu=ukNames.iterator();itu.hasNext();)
		{
			tabDefn.removeUniqueKey((String)itu.next());
		}
	}
	
	/**
	 * Removes only the unique keys that shouldRemoveUniqueKey approves, using the same two-pass
	 * order as removeUniqueKeys; a null key list leaves the table unchanged.
	 */
	public static void checkAndRemoveUniqueKeys(TableDefinition tabDefn) throws Exception
	{
		List<UniqueKeyDefinition> ukds = tabDefn.getUniqueKeys();
		if(ukds == null)
		{
			return;
		}
		List<String> ukNameList = new ArrayList<String>();
		for(Iterator ukdItr = ukds.iterator();ukdItr.hasNext();)
		{
			UniqueKeyDefinition ukd = (UniqueKeyDefinition)ukdItr.next();
			if(shouldRemoveUniqueKey(ukd,tabDefn))
			{
				ukNameList.add(ukd.getName());
			}
		}
		for(String ukName : ukNameList)
		{
			tabDefn.removeUniqueKey(ukName);
		}
		
	}

	public static boolean shouldRemoveUniqueKey(UniqueKeyDefinition ukdef, TableDefinition tabDefn) throws MetaDataException
	{
		// A key is removed unless one of its columns proves it must stay, so a key with no columns
		// is always removed.
		boolean removeUK = true;
		List<String> columns = ukdef.getColumns();
		String tableName = tabDefn.getTableName();
		// Keys on UVHValues are always removed, whatever their columns.
		if(tableName != null && tableName.equals("UVHValues"))
		{
			return removeUK;
		}
		for(String col : columns)
		{
			ColumnDefinition coldef = tabDefn.getColumnDefinitionByName(col);
			// Columns the table does not define cannot keep the key.
			if(coldef == null)
			{
				continue;
			}
			ColumnDefinition root = coldef.getRootColumn();
			// A key stays if any of its columns has a root column with unique value generation.
			if(root != null && root.getUniqueValueGeneration() != null)
			{
				removeUK = false;
				break;
			}
		}
		return removeUK;
	}
		
	/**
	 * Drops add or drop unique key operations from the query itself when their key would be
	 * removed, so those operations never reach the table.
	 */
	public static void checkAndRemoveUniqueKeys(AlterTableQuery alterTableQuery) throws MetaDataException
	{
		String tbname = alterTableQuery.getTableName();
		TableDefinition tabDefn = MetaDataUtil.getTableDefinitionByName(tbname);
		for( Iterator<AlterOperation> alterOperations = alterTableQuery.getAlterOperations().iterator();alterOperations.hasNext();)
		{
			AlterOperation ao = alterOperations.next();
			// operation types 4 and 5 carry a unique key definition or its name
			if(ao.getOperationType() == 4 || ao.getOperationType() == 5)
			{
				UniqueKeyDefinition ukDef = null;
				Object altObj = ao.getAlterObject();
				if(altObj instanceof UniqueKeyDefinition)
				{
					ukDef = (UniqueKeyDefinition)altObj;
				}
				else if(altObj instanceof String)
				{
					ukDef = tabDefn.getUniqueKeyDefinitionByName((String)altObj);
				}
				if(ukDef != null && shouldRemoveUniqueKey(ukDef,tabDefn))
				{
					// Iterator.remove is used so the operation list can shrink while it is being
					// walked.
					alterOperations.remove();
				}
			}
		}
	}
				
	
}
