/*
 * Registers the database host with SocksProxyAPI so its traffic uses a SOCKS proxy, then opens a
 * normal direct JDBC connection.
 */
package com.zoho.tap.database.dbconnection;

import com.zoho.analytics.db.connectivity.socks.SocksProxyAPI;

import java.sql.Connection;

import org.json.JSONObject;

public class SocksProxyJDBCConnection extends DirectDBConnection {

    public SocksProxyJDBCConnection(JSONObject config) throws Exception {
        super(config);
    }

    @Override
    public Connection getConnection() throws Exception {
        SocksProxyAPI.addHostForUsingSocksProxy(this.hostName);
        return super.getConnection();
    }

    @Override
    protected void closeConnection() {
        // Removes the registration made in getConnection for the same hostName.
        SocksProxyAPI.removeHostFromUsingSocksProxyForHost(this.hostName);
    }
}
