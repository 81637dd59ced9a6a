/*
 * Pushes a Redis cluster's replication chain to that cluster's node. The public updateClusterChain
 * looks up the public, master, slave and optional secondary-slave IPs for a cluster IP. The
 * private overload then sends one CLUSTERINFO.SET command over a Jedis connection to the public
 * IP. ClusterInfoCommand supplies the custom command name as raw bytes for Jedis. Lookup and send
 * exceptions are logged and swallowed, so callers get no error back.
 */
package com.zoho.sas.cache.redis;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.commands.ProtocolCommand;
import redis.clients.jedis.util.SafeEncoder;

public class SasClusterOps {
    private static final java.util.logging.Logger LOGGER = Logger.getLogger(SasClusterOps.class.getName());

	 /***
	  *	 execute CLUSTERINFO.SET command to set the chain for the specified redis cluster ip.
	  	*CLUSTERINFO.SET <cluster-ip> chain master <master-ip> slave <slave-ip> secslave <sec-slave-ip>
	  **/
	private static void updateClusterChain(String clusterIP, String masterIP, String slaveIP, String secSlaveIP, String primaryClusterIp, String secondaryClusterIp, boolean isInterDCReplicationEnabled) {
		List<String> chainArgs = new ArrayList<>();
		chainArgs.add(clusterIP);
		chainArgs.add("chain");
		chainArgs.add("master");
		chainArgs.add(masterIP);
		chainArgs.add("slave");
		chainArgs.add(slaveIP);
		chainArgs.add("secslave");
		// A null secondary slave is sent as an empty string, so the secslave pair keeps its place
		// in the argument list.
		chainArgs.add(defaultString(secSlaveIP));
		try(Jedis jedis = JedisConnectionFactory.getJedisConnection(clusterIP, 5000)){
			Pipeline pipeline = jedis.pipelined();
			// The command goes through a pipeline, and sync() flushes it and reads the reply
			// before the connection is closed.
			pipeline.sendCommand(ClusterInfoCommand.CLUSTERINFO_SET, chainArgs.toArray(new String[0]));
			pipeline.sync();
			LOGGER.log(Level.FINE, "CLUSTERINFO.SET commands executed successfully for clusterIP : {0} with values masterIP : {1}, slaveIP : {2}, secSlaveIP : {3}, primaryClusterIp : {4}, secondaryClusterIp : {5}, isInterDCReplicationEnabled : {6}", new Object[] {clusterIP, masterIP, slaveIP, secSlaveIP, primaryClusterIp, secondaryClusterIp, isInterDCReplicationEnabled});
		}
		catch(Exception e) {
			LOGGER.log(Level.FINE, "Error while executing CLUSTERINFO.SET commands for clusterIP : {0}, {1}", new Object[] {clusterIP, e});
		}
		
	}

	public static void updateClusterChain(String redisClusterIp) {
		String publicIP = null;
		String masterIP = null;
		String slaveIP = null;
		String secSlaveIP = null;
		String primaryClusterIp = null;
		String secondaryClusterIp = null;

		DBUtil.RS resultSet = null;
		try {
			String query = QueryProvider.get("com.zoho.sas.cache.redis.getRedisClusterDetailsByClusterIP", redisClusterIp);
			resultSet = DBUtil.executeQuery(query);
			// Only the first row is read; columns are expected in the order public IP, master,
			// slave, secondary slave.
			if(resultSet.result.next()) {
				publicIP = resultSet.result.getString(1);
				masterIP = resultSet.result.getString(2);
				slaveIP = resultSet.result.getString(3);
				// The getObject check leaves secSlaveIP null when the column is SQL NULL.
				if(resultSet.result.getObject(4) != null) {
					secSlaveIP = resultSet.result.getString(4);
				}
			}
			else {
				LOGGER.log(Level.INFO, "No cluster details found for ClusterIp : {0}", redisClusterIp);
				return;
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting cluster details for ClusterIp : "+redisClusterIp, e);
			return;
		}
		finally {
			// Runs on every path, including the early returns above.
			DBUtil.safeClose(resultSet);
		}
		// Reached only after a row was read. The public IP is both the connection target and the
		// first command argument.
		updateClusterChain(publicIP, masterIP, slaveIP, secSlaveIP, null, null, false);
	}
	/**
	 * Returns "" for null and returns any other value unchanged.
	 */
	private static String defaultString(String value) {
		return Objects.toString(value, "");
	}
	
	public enum ClusterInfoCommand implements ProtocolCommand {
		CLUSTERINFO_SET("CLUSTERINFO.SET");

		private final byte[] raw;

		ClusterInfoCommand(String command) {
			// Encoded once when the constant is created; getRaw returns that same array on every
			// call.
			this.raw = SafeEncoder.encode(command);
		}

		public byte[] getRaw() {
			return raw;
		}
	} 
	private static boolean isNotEmpty(final CharSequence cs) {
		return !isEmpty(cs);
	}
	private static boolean isEmpty(final CharSequence cs) {
		return cs == null || cs.length() == 0;
	}
}
