/*
 * Creates a non-transactional data source for the given properties. The connection factory class
 * is chosen by "custom.connectioncreator" and loaded reflectively. Its pool is wrapped in a
 * NonTxDataSource, instrumented when instrumentation is enabled. It is then registered for idle
 * connection removal.
 */
package com.zoho.cp;

import com.zoho.conf.Configuration;
import com.zoho.cp.instrument.MIDataSource;
import com.zoho.instrument.InstrumentInitializer;

import java.util.Properties;

import javax.sql.DataSource;

public class NonTxDSPlugin extends ClusterDSPlugin {
    private DataSource dataSource;

    @Override
    public void initialize(Properties dbProps) throws Exception {
        // The configured class must have a no-argument constructor and implement
        // ConnectionFactory, otherwise initialisation fails.
        ConnectionFactory creator = (ConnectionFactory)Class.forName(Configuration.getString("custom.connectioncreator","com.zoho.cp.ConnectionCreator")).newInstance();

        creator.initialize(dbProps);

        this.connPool = createConnectionPool(dbProps, creator);
        if(InstrumentInitializer.instrumentEnabled){
            Properties miProps = new Properties();
            miProps.put("mi.ip", dbProps.get("host"));
            String miCallType = dbProps.getProperty("mi.callType");
            miProps.put("mi.sqlcomments.enable", "true");
            // mi.callType is copied only when set, since Properties rejects null values.
            if(miCallType != null)
                miProps.put("mi.callType", miCallType);
            dataSource = new MIDataSource(new NonTxDataSource(this.connPool), miProps);
        } else {
            this.dataSource = new NonTxDataSource(this.connPool);	
        }
        IdleConnectionRemover.register(this.dataSource ,this.connPool); 
    }

    @Override
    public DataSource getDataSource() {
        return this.dataSource;
    }
}
