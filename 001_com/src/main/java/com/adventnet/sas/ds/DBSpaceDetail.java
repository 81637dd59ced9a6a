package com.adventnet.sas.ds;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class returns <code>DataObject</code> with the following information requested based on SpaceID,SchemaID,SpaceName or MasterID.
 * <pre>
 * 	ID
 * 	CUSTOMERID
 * 	ACCOUNTSTATUS
 * 	SCHEMANAME
 * 	DBMASTERID
 * 	STATUS
 * </pre>
 */
public class DBSpaceDetail
{ 
    private static final Logger LOGGER = Logger.getLogger(DBSpaceDetail.class.getName());
    /**
     * Returns an object with a join between UserDomains and CustomerDatabase for the specified space id.
     *
     * @param spaceID SpaceId of the space to be retrieved
     * @return DataObject
     */

public static DataObject getForSpaceIDWithJoin(Long spaceID)throws Exception{
    // Joins UserDomains to CustomerDatabase on their shared CUSTOMERID, so each space row comes
    // back with its database schema row. CUSTOMERID is selected from both tables.
    String[] customerid = {"CUSTOMERID"};  
		SelectQuery sq = new SelectQueryImpl(Table.getTable("UserDomains"));
		// One array is both the source and the target column list because the column has the same
		// name in both tables.
		sq.addJoin(new Join("UserDomains", "CustomerDatabase", customerid, customerid, 2)); 
		sq.addSelectColumn(Column.getColumn("UserDomains", "ID"));
		sq.addSelectColumn(Column.getColumn("UserDomains", "CUSTOMERID"));
		sq.addSelectColumn(Column.getColumn("UserDomains", "ACCOUNTSTATUS"));
		sq.addSelectColumn(Column.getColumn("CustomerDatabase", "SCHEMANAME"));
		sq.addSelectColumn(Column.getColumn("CustomerDatabase", "CUSTOMERID"));
		sq.addSelectColumn(Column.getColumn("CustomerDatabase", "DBMASTERID"));
		sq.addSelectColumn(Column.getColumn("CustomerDatabase", "STATUS"));
		// The space id is UserDomains.ID. A null spaceID is passed into the criteria unchanged.
		Criteria c = new Criteria(Column.getColumn("UserDomains", "ID"), spaceID, QueryConstants.EQUAL);
		sq.setCriteria(c);
		return DataAccess.get(sq);
}
    
/**
 * This is the same lookup as getForSpaceIDWithJoin but reads UserDomains alone, so the result has
 * no CustomerDatabase columns.
 */
public static DataObject getForSpaceID(Long spaceID)throws Exception {
        // Create Select Query
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("UserDomains"));		//spaceId is the id in userdomains table.
		// Add select columns (fields that you want to retrieve)
        sq.addSelectColumn( Column.getColumn("UserDomains", "ID") );
        sq.addSelectColumn( Column.getColumn("UserDomains", "CUSTOMERID") );
        sq.addSelectColumn( Column.getColumn("UserDomains", "ACCOUNTSTATUS") );
		// Using Criteria to restrict the values fetched to the provided space id

		Criteria c = new Criteria( (Column.getColumn("UserDomains", "ID")), spaceID, QueryConstants.EQUAL);
		sq.setCriteria(c);
		return DataAccess.get(sq);
    }

/** Returns a DataObject containing the space and database details for the given login name.
 * 
 * @param logName login name of the account
 * @return DataObject
 * @throws Exception
 */
    public static DataObject getForSpaceName(String logName) throws Exception
    {
	// The shape matches getForSpaceIDWithJoin. SASAccounts is joined on ID only so the login name
	// can be matched, and none of its columns are selected.
	String[] customerid = {"CUSTOMERID"};   //NO I18N
	String[] id = {"ID"}; //NO I18N
	SelectQuery sq = new SelectQueryImpl(Table.getTable("UserDomains"));
	sq.addJoin(new Join("UserDomains", "CustomerDatabase", customerid, customerid, 2)); //NO I18N
	sq.addJoin(new Join("UserDomains", "SASAccounts", id, id, 2));
        sq.addSelectColumn(Column.getColumn("UserDomains", "ID"));
                sq.addSelectColumn(Column.getColumn("UserDomains", "CUSTOMERID"));
                sq.addSelectColumn(Column.getColumn("UserDomains", "ACCOUNTSTATUS"));
        sq.addSelectColumn(Column.getColumn("CustomerDatabase", "SCHEMANAME")); //NO I18N
        sq.addSelectColumn(Column.getColumn("CustomerDatabase", "CUSTOMERID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("CustomerDatabase", "DBMASTERID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("CustomerDatabase", "STATUS")); //NO I18N
	Criteria c = new Criteria(Column.getColumn("SASAccounts", "LOGINNAME"), logName, QueryConstants.EQUAL, false); //NO I18N
	sq.setCriteria(c);
	
	return DataAccess.get(sq);
    }

 /** returns a database detail with a given schema id
     * 
     * @param schemaID 
     * @return
     * @throws Exception
     */
    public static DataObject getForSchemaID(Long schemaID) throws Exception
    {
		// The schemaID argument is matched against CustomerDatabase.CUSTOMERID, not against a
		// separate schema id column.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomerDatabase"));
        // Add select columns (fields that you want to retrieve)
		sq.addSelectColumn( Column.getColumn("CustomerDatabase", "CUSTOMERID") );
                sq.addSelectColumn( Column.getColumn("CustomerDatabase", "DBMASTERID") );
                sq.addSelectColumn( Column.getColumn("CustomerDatabase", "SCHEMANAME") );
                sq.addSelectColumn( Column.getColumn("CustomerDatabase", "STATUS") );
        // Using Criteria to restrict the values fetched to the provided schema id
		Criteria c = new Criteria( (Column.getColumn("CustomerDatabase", "CUSTOMERID")), schemaID, QueryConstants.EQUAL);
		sq.setCriteria(c);
			// Only this lookup sets a Range, so unlike the others it does not return every
			// matching row.
			Range range = new Range(1,1);
			sq.setRange(range);
       return DataAccess.get(sq);
           
    }

     /** Returns a DataSourceDetails Dataobject for the given DBMasterID.
	 * @param  dbMasterId the id in DBCluster table 
	 * @return DataObject
	 * @throws Exception
	 */
          	public static DataObject getForMasterID(
			Long dbMasterId) throws Exception {

                LOGGER.log(Level.FINER, "getForMasterID called for {0} ", new Object[]{dbMasterId});
			SelectQuery sq = new SelectQueryImpl(new Table("DBCluster"));
                        
                        String[] dbMId = { "DBMASTERID" }; // NOI18N
	                String[] dbClusterId = { "DBCLUSTERID" }; // NOI18N
                        String[] clusterId = {"CLUSTERID"}; //NOI18N
                        String[] serviceId = { "SERVICEID"}; //NOI18N
                        String[] addressId = {"ADDRESSID"}; //NOI18N
                        String[] resourceId = {"RESOURCEID"}; //NOI18N
                        String[] virtualNodeId = {"VIRTUALNODEID"};
                        String[] dbDriverId = {"DBDRIVERID"}; //NOI18N
			String[] accountId = {"ACCOUNTID"}; //NO I18N
			// The joins chain out from DBCluster. Its DBCLUSTERID matches GridServices.SERVICEID,
			// and the service then links to its account, address, virtual node and resources.
			sq.addJoin(new Join("DBCluster","GridServices", dbClusterId,serviceId, 2));//NOI18N
			sq.addJoin(new Join("GridServices","GridAccount", accountId,accountId, 2));//NOI18N
			sq.addJoin(new Join("GridAccount","GridAddress",addressId,addressId,2)); //NOI18N
	                // GridVirtualNode is matched by its CLUSTERID against the service's ACCOUNTID,
	                // not by a column of the same name.
	                sq.addJoin(new Join("GridServices", "GridVirtualNode", accountId,clusterId, 2));//NOI18N
 			sq.addJoin(new Join("GridServices", "GridResources",serviceId,resourceId, 2));
                        sq.addJoin(new Join("DBCluster", "DatabaseDrivers", dbDriverId, dbDriverId, 2)); //NOI18N
                        // The configuration row is found through DBCLUSTERID against
                        // DBClusterConfiguration.CLUSTERID.
                        sq.addJoin(new Join("DBCluster", "DBClusterConfiguration", dbClusterId, clusterId, 2)); //NOI18N
			// Most joined tables are fetched with every column. GridAddress is limited to three
			// columns.
			List<Column> collist = Arrays.asList(
				new Column("DBCluster", "*"), 
                                new Column("DBClusterConfiguration", "*"), 
			        new Column("GridServices", "*"), //NOI18N
                                new Column("GridAccount", "*"), //NO I18N
				new Column("GridAddress", "ADDRESSID"), //NOI18N
				new Column("GridAddress", "ADDRESS"),
				new Column("GridAddress", "RESERVEDBY"),
				new Column("GridVirtualNode","*"),
				new Column("GridResources","*"),
                                new Column("DatabaseDrivers","*")//NOI18N
			);
			sq.addSelectColumns(collist); 
			
			// The dbMasterId argument is compared with DBCLUSTERID, not with a DBMASTERID column.
			Criteria c = new Criteria(new Column("DBCluster", "DBCLUSTERID"), dbMasterId, QueryConstants.EQUAL);
                        Criteria c1 = new Criteria(new Column("GridResources", "ADMINSTATUS"), new Integer(1), QueryConstants.EQUAL);
                        Criteria c2 = new Criteria(new Column("GridResources", "OPERATIONALSTATUS"), new Integer(1), QueryConstants.EQUAL);
                        // All three conditions must hold together. A row is kept only when the
                        // cluster id condition and both GridResources status conditions against 1
                        // are met.
                        Criteria criteria = c.and(c1.and(c2));
                        sq.setCriteria(criteria);
                        
                        DataObject dsdetails = DataAccess.get(sq);
                        LOGGER.log(Level.FINER, "DataSourceDetails details from getForMasterID {0} ", new Object[]{dsdetails});
                        
			return dsdetails;
	
	}
}
