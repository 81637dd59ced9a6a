/*
 * Resolves a space name or id to a SpaceDetail through a chain of lookups, each level with its own
 * concurrent map: name to id, id to the UserDomains row, its CUSTOMERID to the CustomerDatabase
 * row, and its DBMASTERID to the cluster IP. Each lookup takes either a DataObject holding the
 * table row or, otherwise, a plain value or a Map of string fields, and reads the same columns
 * from both. A cached space holds the SchemaDetail object it was built with, so refreshing a
 * schema must also drop the spaces that hold it.
 */
package com.adventnet.sas.ds;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.server.Propagator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This server's cache of space, schema and cluster details behind SASThreadLocal. Misses are read
 * through RedisSpaceDetail (Redis when configured, else the main database); the propagation tasks
 * below drop entries that another server changed.
 */
public class SpaceDetailCache {

	private static final Logger LOGGER = Logger.getLogger(SpaceDetailCache.class.getName());

	/**
	 * Request threads and propagation tasks read and drop entries at the same time; two threads
	 * that miss together both load, and the later put wins.
	 */
	private static final Map<String, Long> spaceNameVsID = new ConcurrentHashMap<>();
	private static final Map<Long, SpaceDetail> spaces = new ConcurrentHashMap<>();
	private static final Map<Long, SchemaDetail> schemas = new ConcurrentHashMap<>();
	private static final Map<Long, String> clusterIps = new ConcurrentHashMap<>();

	public static SpaceDetail getForSpaceName(String spaceName, boolean useCache) throws Exception {
		// With useCache false nothing is read from or stored in these maps, and the flag is passed
		// down the chain, so every level is reloaded except the cluster IP, which
		// getClusterIpForMasterId always caches.
		Long spaceID = useCache ? spaceNameVsID.get(spaceName) : null;
		if (spaceID == null) {
			Object found = RedisSpaceDetail.getForSpaceName(spaceName);
			if (found instanceof DataObject) {
				Row row = ((DataObject) found).getFirstRow("UserDomains");
				if (row == null) {
					throw new Exception("No space named " + spaceName);
				}
				spaceID = (Long) row.get("ID");
			} else {
				// A result that is not a DataObject is taken as the id itself; text that is not a
				// number throws NumberFormatException, and a null result throws
				// NullPointerException.
				spaceID = Long.valueOf(found.toString());
			}
			if (useCache) {
				spaceNameVsID.put(spaceName, spaceID);
			}
		}
		return getForSpaceID(spaceID, useCache);
	}

	public static SpaceDetail getForSpaceID(Long spaceID, boolean useCache) throws Exception {
		SpaceDetail detail = useCache ? spaces.get(spaceID) : null;
		if (detail == null) {
			Object found = RedisSpaceDetail.getForSpaceID(spaceID);
			Long schemaID;
			Integer accountStatus;
			if (found instanceof DataObject) {
				Row row = ((DataObject) found).getFirstRow("UserDomains");
				if (row == null) {
					throw new Exception("No space with id " + spaceID);
				}
				schemaID = (Long) row.get("CUSTOMERID");
				accountStatus = (Integer) row.get("ACCOUNTSTATUS");
			} else {
				// The Map form holds strings; a missing field reaches Long.valueOf(null) or
				// Integer.valueOf(null), which throws NumberFormatException.
				Map<String, String> map = (Map<String, String>) found;
				schemaID = Long.valueOf(map.get(RedisSpaceDetail.CUSTOMER_ID_FIELD));
				accountStatus = Integer.valueOf(map.get(RedisSpaceDetail.ACCOUNT_STATUS_FIELD));
			}
			// The schema is resolved before the space is cached, so a failed schema or cluster
			// lookup leaves no space entry behind.
			detail = new SpaceDetail(spaceID, accountStatus, getForSchemaID(schemaID, useCache));
			if (useCache) {
				spaces.put(spaceID, detail);
			}
		}
		return detail;
	}

	public static SchemaDetail getForSchemaID(Long schemaID, boolean useCache) throws Exception {
		SchemaDetail detail = useCache ? schemas.get(schemaID) : null;
		if (detail == null) {
			Object found = RedisSpaceDetail.getForSchemaID(schemaID);
			Long clusterID;
			String schemaName;
			Integer status;
			if (found instanceof DataObject) {
				Row row = ((DataObject) found).getFirstRow("CustomerDatabase");
				if (row == null) {
					throw new Exception("No schema with id " + schemaID);
				}
				clusterID = (Long) row.get("DBMASTERID");
				schemaName = (String) row.get("SCHEMANAME");
				status = (Integer) row.get("STATUS");
			} else {
				Map<String, String> map = (Map<String, String>) found;
				clusterID = Long.valueOf(map.get(RedisSpaceDetail.DBMASTER_ID_FIELD));
				schemaName = map.get(RedisSpaceDetail.SCHEMA_NAME_FIELD);
				status = Integer.valueOf(map.get(RedisSpaceDetail.SCHEMA_STATUS_FIELD));
			}
			detail = new SchemaDetail(schemaID, clusterID, schemaName, status, getClusterIpForMasterId(clusterID));
			if (useCache) {
				schemas.put(schemaID, detail);
			}
		}
		return detail;
	}

	public static String getClusterIpForMasterId(Long dbMasterId) throws Exception {
		// This level has no useCache flag, and nothing in this class removes from clusterIps, so
		// an IP stays cached once it has been found.
		String ip = clusterIps.get(dbMasterId);
		if (ip == null) {
			Object found = RedisSpaceDetail.getForMasterID(dbMasterId);
			if (found instanceof DataObject) {
				ip = (String) ((DataObject) found).getFirstValue("GridAddress", "ADDRESS");
			} else {
				ip = ((Map<String, String>) found).get("host");
			}
			// This check also keeps null out of the map, which ConcurrentHashMap would reject.
			if (ip == null) {
				throw new Exception("No cluster with master id " + dbMasterId);
			}
			clusterIps.put(dbMasterId, ip);
		}
		return ip;
	}

	public static void removeSpaceName(String spaceName) {
		// The name mapping and the space it led to are both dropped, so the next lookup by name
		// reloads both; the schema entry is kept.
		Long spaceID = spaceNameVsID.remove(spaceName);
		if (spaceID != null) {
			spaces.remove(spaceID);
		}
	}

	/** Reloads the space (after its status changed here). */
	public static void updateSpaceDetail(Long spaceID) throws Exception {
		// The removal forces getForSpaceID to miss and refetch the space, while the cached schema
		// and cluster entries are reused.
		spaces.remove(spaceID);
		getForSpaceID(spaceID, true);
	}

	/** Reloads the schema and drops the spaces that hold its old state. */
	public static void updateSchemaDetail(Long schemaID) throws Exception {
		schemas.remove(schemaID);
		// Each space whose schema id matches still points to the old SchemaDetail, so it is
		// dropped here and reloads on its next lookup; only the schema is reloaded right away.
		spaces.values().removeIf(space -> schemaID.equals(space.getSchemaID()));
		getForSchemaID(schemaID, true);
	}

	public static class DropSpaceNameCache implements Propagator.Task {
		@Override
		public void executeTask(List<Long> work, List<String> work1) throws Exception {
			// Space names come in work1.
			for (String spaceName : work1) {
				removeSpaceName(spaceName);
			}
		}
	}

	public static class UpdateUserCache implements Propagator.Task {
		@Override
		public void executeTask(List<Long> work, List<String> work1) throws Exception {
			// Name-to-id mappings are kept, so a later lookup by name reaches getForSpaceID and
			// refetches the dropped space.
			for (Long spaceID : work) {
				spaces.remove(spaceID);
				LOGGER.log(Level.FINE, "space {0} dropped from cache", spaceID);
			}
		}
	}

	public static class UpdateSchemaCache implements Propagator.Task {
		@Override
		public void executeTask(List<Long> work, List<String> work1) throws Exception {
			// This does the same drop as updateSchemaDetail without the eager reload, which
			// happens on the next lookup of the schema or of any of its spaces.
			for (Long schemaID : work) {
				schemas.remove(schemaID);
				spaces.values().removeIf(space -> schemaID.equals(space.getSchemaID()));
			}
		}
	}
}
