package com.zoho.analytics.db.nonjdbc.mongodb;

import com.mongodb.ConnectionString;
import com.zoho.analytics.db.connectivity.socks.SocksProxyConnection;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConnection;
import com.zoho.analytics.db.nonjdbc.ZNoSqlTimeOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * This Class used to connect with MongoDB Using ZSocks Proxy
 *
 */
public class MongoSocksConnection extends MongoConnection {

	/**
	 * This Methods return MongoDBConnection instance
	 * 
	 * @param connStr
	 *            it's contain ConnectionStr like "mongodb://<IP-Address>:<Port>"
	 * @return ZNoSqlConnection
	 * @throws Exception
	 */
	@Override
	public ZNoSqlConnection getConnection(String connStr) throws Exception {
		// The resolved hosts are registered with the SOCKS proxy before connecting. The client
		// itself is opened by MongoDirectConnection with the unchanged string and kept here, so
		// that close() also clears the hosts.
		SocksProxyConnection.addHostToSocksProxy(
				getHostsFromConnStr(getMongoConnectionString(connStr)));
		setMongoClient(((MongoConnection) new MongoDirectConnection().getConnection(connStr)).getMongoClient());
		return this;
	}

	/**
	 * This Methods return MongoDBConnection instance
	 * 
	 * @param connStr
	 *            it's contain ConnectionStr like
	 *            "mongodb://[user]:[password]@[IP-Address]:[Port]/[DatabaseName]"
	 * @param timeOut
	 *            ZNoSQLTimeOut Instance
	 * @return ZNoSqlConnection
	 * @throws Exception
	 */
	@Override
	public ZNoSqlConnection getConnection(String connStr, ZNoSqlTimeOut timeOut) throws Exception {
		SocksProxyConnection.addHostToSocksProxy(
				getHostsFromConnStr(getMongoConnectionString(connStr)));
		setMongoClient(((MongoConnection) new MongoDirectConnection().getConnection(connStr, timeOut)).getMongoClient());
		return this;
	}
	
	/**
	 * This methods used to close the connection from SocksProxy
	 */
	@Override
	void closeConnection() {
		SocksProxyConnection.close();
	}
	
	private List<String> getHostsFromConnStr(ConnectionString connStr) throws TextParseException {
		List<String> hosts = new ArrayList<>(); 
		if (connStr.isSrvProtocol()) {
			// An SRV-style string carries a single host name, so only the first host is resolved.
			// The SRV targets replace it in the list.
			List<String> srvHosts = lookupSRVRecords(connStr.getHosts().get(0));
			srvHosts.stream().forEach(host -> hosts.add(host));
		}
		else {
			connStr.getHosts()
					.stream()
					.map(host -> host.split(":")[0])
					.forEach(host -> hosts.add(host));
		} 
		return hosts;

	}
	
	private List<String> lookupSRVRecords(String name) throws TextParseException {
		Record[] recs = new Lookup("_mongodb._tcp." + name, Type.SRV).run();
		// Lookup.run() gives null when no records are found. An empty list is returned, so no
		// hosts get registered.
		if(recs == null) {
			return new ArrayList<>();
		}		
		// SRV targets are absolute names; drop the trailing dot
		return Arrays.stream(recs)
			.filter(srvRecord -> srvRecord != null && ((SRVRecord)srvRecord).getTarget() != null)
			.map(srvRecord -> ((SRVRecord)srvRecord).getTarget().toString().substring(0,((SRVRecord)srvRecord).getTarget().toString().length() -1))
			.collect(Collectors.toList());
	}

}
