package com.zoho.cp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NoCIPConnectionCreator extends ConnectionCreator implements ConnectionFactory {

  @Override
  public Connection createConnection() throws SQLException {
    Connection conn = super.createConnection();
    try {
      // Read-only mode follows the node state; on any failure the connection is closed before
      // rethrowing, so it is not leaked.
      if (isConnWritable(conn)) {
        conn.setReadOnly(false);
      }
      else {
        conn.setReadOnly(true);
      }
      return conn;
    }
    catch (Exception exc) {
      conn.close();
      throw exc;
    }
  }
  
  /**
   * Writable only if some NodeState row with a heartbeat in the last 20 seconds has STATE 1; no
   * such row gives false.
   */
  public static boolean isConnWritable(Connection conn) throws SQLException {

    Statement st = null;
    ResultSet rs = null;

    try {
      //Build a threshold value which is used to compare with Node's HEART_BEAT.
      //If HEARTBEAT is older than the threshold value then it is possible that the node would not able to process the request.
      long minThresholdOfLastPingedTime = ((System.currentTimeMillis()/1000L) - 20);
      conn.setCatalog("mysql"); // conn.setCatalog() does not throw error if the db does not exist, so no harm in setting catalog each time. 
      st = conn.createStatement();
      // HEARTBEAT is compared in epoch seconds: at 1000 seconds now, only rows with HEARTBEAT
      // above 980 count.
      rs = st.executeQuery("select STATE from NodeState where HEARTBEAT>"+minThresholdOfLastPingedTime);
      while (rs.next()) {
        int state = rs.getInt(1);
        if (state == 1) {
          return true;
        }
      }
      return false;
    }
    finally {
      if (rs != null) {
        rs.close();
      }

      if (st != null) {
        st.close();
      }
    }
  }

}
