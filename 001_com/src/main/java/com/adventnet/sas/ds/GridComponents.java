/*
 * Reads server settings for each configured component into a shared static list of cluster
 * details, records the database server's public, master and slave addresses, and lazily builds the
 * grid details. Only getMainDBIP runs initialize, and only while mainDBIP is still null.
 * getClusterDetails, getMasterIP and getSlaveIp just read the static fields, so they return an
 * empty list or null until getMainDBIP has been called. getGridDetails builds its object on first
 * use and returns the same one afterwards.
 */
package com.adventnet.sas.ds;

import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.sitereplication.GridDetails;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.zoho.conf.Configuration;
import com.zoho.sas.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This file contains the information about all Servers available in current grid.
 */
public class GridComponents
{

	/**
	 * Filled only by initialize, with one entry per distinct public address.
	 */
	private static List<ClusterDetail> clusterDetails = new ArrayList<ClusterDetail>();
	private static String mainDBIP = null;
	private static GridDetails gridDet = null;
	private static final Logger LOGGER = Logger.getLogger(GridComponents.class.getName());
	private static String masterIp = null;
	private static String slaveIp = null;
        
      private static void initialize() throws Exception
      {
		String[] components = { "dbserver", "backupserver", "fileserver"};
		// Clearing first lets a rerun of initialize rebuild the list without duplicates. The
		// address map below is local, so it also starts empty on each run.
		clusterDetails.clear();
       Map<String,ClusterDetail> gridComponents = new HashMap<String,ClusterDetail>();
        for( String componentKey : components )
        {
           String component = Configuration.getString("sas."+ componentKey +".name",""); //NO18N
           String publicIP = Configuration.getString("sas."+ componentKey +".cluster",""); //NO18N
           String masterIP = Configuration.getString("sas."+ componentKey +".master",""); //NO18N
           String slaveIP = Configuration.getString("sas."+ componentKey +".slave",""); //NO18N
           String clusterSpecificDBUrlProp = Configuration.getString("db.clusterspecific.properties", ""); // String having the cluster specific driver properties
           String secondaryDSProps = Configuration.getString("zcp.seconarydatasource.properties", "");
           // The literal "localhost" is kept as written; any other cluster value goes through
           // NetworkUtil. Master and slave values are always normalized.
           publicIP = ("localhost".equals(publicIP)) ? publicIP : NetworkUtil.validateAndNormalize(publicIP);
		   masterIP = NetworkUtil.validateAndNormalize(masterIP);
		   slaveIP = NetworkUtil.validateAndNormalize(slaveIP);

	    // A component is skipped unless its name and all three addresses are non-empty after
	    // normalization.
	    if(!component.isEmpty() && !publicIP.isEmpty() && !masterIP.isEmpty() && !slaveIP.isEmpty())
          {

              	    List<String> secondarySlaves = new ArrayList<String>();
                    final String secSlaves = Configuration.getString("sas."+ componentKey +".secslaves"); //NO18N 
                    // A missing secslaves key gives no secondary slaves. Otherwise each
                    // comma-separated value is normalized and kept in order.
                    final String []secSlaveArray = (secSlaves!=null)?secSlaves.split(","):new String[0];
                    for(String secSlave:secSlaveArray)
                    {
                        secSlave = NetworkUtil.validateAndNormalize(secSlave);
                        secondarySlaves.add(secSlave);
                    }

                    // Only a MYSQL or POSTGRES component sets the database fields. If none is
                    // configured, mainDBIP stays null and every getMainDBIP call runs initialize
                    // again.
                    if(component.equals("MYSQL") || component.equals("POSTGRES"))
		    {
			mainDBIP = publicIP;
			masterIp = masterIP;
			slaveIp = slaveIP;
                    }
                   // Components with the same public address share one ClusterDetail. For example,
                   // if dbserver and backupserver use the same cluster address, the first creates
                   // the entry with its addresses and properties, and the second only adds its
                   // type.
                   ClusterDetail cd = gridComponents.get(publicIP);
				   Properties misc_prop = new Properties();
				   LOGGER.log(Level.INFO,"Assigning CLUSTER_SPECIFIC_DBURL_PROP as {0}", clusterSpecificDBUrlProp);
				   if(! clusterSpecificDBUrlProp.isEmpty()){
					   misc_prop.put("cluster_specific_prop", clusterSpecificDBUrlProp);
				   }
				   if(! secondaryDSProps.isEmpty()){
                                           misc_prop.put("SECONDARYDATASOURCE", secondaryDSProps);
                                   } 
                   if(cd == null)
                    {
		        cd = new ClusterDetail(publicIP, masterIP, slaveIP, component, secondarySlaves);
			cd.setMiscDetails(misc_prop);
			gridComponents.put(publicIP, cd);
                        clusterDetails.add(cd);
             	    }else
			cd.addType(component);
	      }
     	}
      }

/* This method is used to obtain the grid details from the configuration.
*/
    public static GridDetails getGridDetails() throws Exception
    {
        // Configuration is read only on the first call, so later changes are not picked up.
        if(gridDet == null)
        {
            gridDet = new GridDetails();
            gridDet.setName(Configuration.getString("sas.grid.name"));
            gridDet.setType(Configuration.getInteger("sas.grid.type")); //NO18N
            gridDet.setTransposerIP(Configuration.getString("sas.grid.transposerip"));  //NO18N
            gridDet.setState(Configuration.getInteger("sas.grid.state")); //NO18N
            
           // a slave grid without a predeployed datasource needs the master grid contact URL
            if(gridDet.getType() == GridDetails.SLAVE && !SASPreProcessor.isPredeployedDatasource)
            {
                String mastContactURL = Configuration.getString("sas.mastergrid.contacturl"); //NO18N
                // A contact URL without a trailing slash gets one appended before it is stored.
                if(!mastContactURL.endsWith("/"))
                    mastContactURL = mastContactURL + "/";
                gridDet.setMasterGridContactUrl("" + mastContactURL);
            }
        }
        return gridDet;
    }
    /**
     * This method returns the IP address of the MYSQL or POSTGRES server in the current grid. The IP address is obtained from the configuration and returned.
     * @return String that contains mainDBIP.
 */
    public static String getMainDBIP() throws Exception
    {
        if(mainDBIP == null)
            initialize();
        return mainDBIP;
    }

	/**
	 * Returns the shared static list itself.
	 */
	public static List getClusterDetails() {
		return clusterDetails;
	}
    
    public static void main(String args[]) throws Exception{
 
    	LOGGER.fine("jordan test :    "+ getMainDBIP()); //No Need to internationalize
    }
    /**
     * Null until initialize has found a MYSQL or POSTGRES component.
     */
    public static String getMasterIP() {
		return masterIp;
	}

	public static String getSlaveIp() {
		return slaveIp;
	}
}
