/*
 * Copies a per-username secondary password from Configuration into the data source properties
 * under "zcp.secondarypassword." plus the username, then passes them to ConnectionCreator's
 * initialize.
 */
package com.zoho.cp;

import com.zoho.conf.Configuration;

import java.util.Properties;
import java.util.logging.Logger;

public class DualPasswordConnectionCreator extends ConnectionCreator {
  
  private static final Logger LOGGER = Logger.getLogger(DualPasswordConnectionCreator.class.getName());
  
  @Override
  public void initialize(Properties dbProps) throws Exception {
    String userName = dbProps.getProperty("username");
    String fallbackPwd = "";
    // If no such setting exists, the properties are passed on unchanged. Otherwise the passed
    // object itself gains the key.
    if (Configuration.getString("zcp.secondarypassword."+userName) != null) {
      fallbackPwd = Configuration.getString("zcp.secondarypassword."+userName);
      dbProps.setProperty("zcp.secondarypassword."+userName, fallbackPwd);
    }
    super.initialize(dbProps);
  }
  
}
