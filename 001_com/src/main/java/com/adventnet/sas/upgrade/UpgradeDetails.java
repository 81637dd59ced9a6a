/*
 * Loads the software-version rows of one upgrade group, joined to their application metadata, and
 * sorts the metadata ids they touch into node, application-server and cluster buckets. The
 * constructor runs the query and then process, so every getter sees filled state; each id maps to
 * an UpgradeConfiguration built from its row, and the shutdown checks read those configurations.
 */
package com.adventnet.sas.upgrade;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeDetails {

  private static final Logger LOGGER = Logger.getLogger(UpgradeDetails.class.getName());
  DataObject upgDetails;
  /**
   * Keyed by METADATAID; a repeated id keeps the configuration from the last row read.
   */
  Map idMap = new HashMap();
  List clusterIdList = new ArrayList();
  Long applicationMetaDataId;
  Long nodeMetaDataId;

  public UpgradeDetails(Long gswvgid) throws Exception {
    SelectQuery sq = new SelectQueryImpl(new Table("GridSoftwareVersion"));
    String[] metaDataId = {"METADATAID"};
    sq.addJoin(new Join(new Table("GridSoftwareVersion"), new Table("ApplicationMetaData"), metaDataId, metaDataId, 2));
    // Selects every column so process can read both the version row and its matching
    // ApplicationMetaData row.
    sq.addSelectColumn(new Column(null, "*"));
    Column c = new Column("GridSoftwareVersion", "GSWVGID");
    Criteria cr = new Criteria(c, gswvgid, QueryConstants.EQUAL);
    sq.setCriteria(cr);
    this.upgDetails = DataAccess.get(sq);
    LOGGER.log(Level.INFO, "upgDetails : {0}  ", this.upgDetails);
    process();
  }

  public UpgradeConfiguration getUpgradeConfiguration(Long metaDataId) {
    return (UpgradeConfiguration)this.idMap.get(metaDataId);
  }

  public List getAllAffectedMetaDataIDs() {
    // Returns a new list: cluster ids first, then the application-server id and node id when set.
    // Changes to it do not touch this object.
    List list = new ArrayList(this.clusterIdList);
    if (this.applicationMetaDataId != null) {
      list.add(this.applicationMetaDataId);
    }
    if (this.nodeMetaDataId != null) {
      list.add(this.nodeMetaDataId);
    }
    return list;
  }

  private void process() throws Exception {
    Iterator it = this.upgDetails.getRows("GridSoftwareVersion");
    LOGGER.log(Level.INFO, " upgDetails : {0} ", this.upgDetails);
    while (it.hasNext()) {
      Row r = (Row)it.next();
      Row r1 = this.upgDetails.getRow("ApplicationMetaData", r);

      UpgradeConfiguration upg = new UpgradeConfiguration((Long)r.get("GSWVGID"), (Long)r.get("GSVID"), (Boolean)r.get("ISSHUTDOWNREQ"), (String)r.get("SCRIPTNAME"));
      Long metaDataId = (Long)r.get("METADATAID");

      this.idMap.put(metaDataId, upg);

      String name = (String)r1.get("NAME");
      // NODE and APPLICATION_SERVER each hold a single id, so a later row with the same name
      // replaces it; every other name is treated as a cluster id.
      if (name.equals("NODE")) {
        this.nodeMetaDataId = metaDataId;
      } else if (name.equals("APPLICATION_SERVER")) {
        this.applicationMetaDataId = metaDataId;
      } else {
        this.clusterIdList.add(metaDataId);
      }
    }
  }

  Long getApplicationMetaDataId() {
    return this.applicationMetaDataId;
  }

  Long getNodeMetaDataId() {
    return this.nodeMetaDataId;
  }

  List getClusterIds() {
    // Returns the internal list itself, so changes by the caller alter this object's state.
    return this.clusterIdList;
  }

  /**
   * True when the node or any cluster id needs shutdown; the application-server id is not checked
   * here.
   */
  boolean isClusterShutdownReq()
  {
    if(nodeMetaDataId!=null)
    {
      UpgradeConfiguration nodeUpgConfig=getUpgradeConfiguration(nodeMetaDataId);
      if(nodeUpgConfig.isShutdownReq)
      {
        return true;
      }
    }
    Iterator it = this.clusterIdList.iterator();
    while (it.hasNext()) {
      Long metaDataId = (Long)it.next();
      UpgradeConfiguration upgConf = getUpgradeConfiguration(metaDataId);
      if (upgConf.isShutdownReq) {
        return true;
      }
    }
    return false;
  }
  /**
   * Each id passed must have been loaded by the constructor, since an unknown id has no
   * configuration to read.
   */
  boolean isShutdownReq(List metaDataIds) {
    Iterator it = metaDataIds.iterator();
    while (it.hasNext()) {
      Long metaDataId = (Long)it.next();
      UpgradeConfiguration upgConf = getUpgradeConfiguration(metaDataId);
      if (upgConf.isShutdownReq) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return this.upgDetails+"";
  }
}
