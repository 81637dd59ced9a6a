/*
 * Drives a ZDPDemuxer in this JVM, with file storage chosen through system properties set before
 * the demuxer is built. A stream named b_query is looked up as b. A RECORD sent before its SCHEMA
 * is refused. After a schema, a record, two STATE messages and an UNDO_DELETE_RECORD, the test
 * checks the columns, the batch row count, the merged bookmark and the deleted ids. An unknown
 * message type is rejected.
 */
package com.zoho.target.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;

/** Demuxer routing: records to their stream's batch, STATE bookmarks merged, undo-delete ids, bad messages refused. */
class ZDPDemuxerTest {

	@TempDir
	File dir;

	@Test
	void routesMessagesByType() throws Exception {
		// These properties stay set for the rest of the JVM and must be in place before the
		// constructor runs.
		System.setProperty("storage.classname", "com.zoho.taptarget.storage.ZDFileStorage");
		System.setProperty("storage.base.path", dir + "/");
		ZDPDemuxer demuxer = new ZDPDemuxer(new JSONObject("{\"stream\":{\"a\":1,\"b_query\":2}}"), new HashMap<>());
		assertEquals(2L, demuxer.getStreamNameVsIdMap().get("b"), "a query stream keeps its name before the suffix");

		TargetException early = assertThrows(TargetException.class, () -> demuxer.processRecord("{\"type\":\"RECORD\",\"stream\":\"a\",\"record\":{\"x\":1}}"));
		assertEquals(TargetError.SCHEMA_NOT_RECEIVED_FOR_STREAM, early.getTargetError());

		demuxer.processRecord("{\"type\":\"SCHEMA\",\"stream\":\"a\",\"schema\":{\"properties\":{\"x\":{},\"y\":{}}}}");
		demuxer.processRecord("{\"type\":\"RECORD\",\"stream\":\"a\",\"record\":{\"x\":1,\"y\":\"p,q\"}}");
		// The first STATE has no bookmarks and the second adds one; the bookmark value 7 is still
		// there when read back below.
		demuxer.processRecord("{\"type\":\"STATE\",\"value\":{\"currently_syncing\":\"a\"}}");
		demuxer.processRecord("{\"type\":\"STATE\",\"value\":{\"bookmarks\":{\"a\":{\"replication-key-value\":\"7\"}}}}");
		// Only the succeeded id list, 11 and 12, ends up in getDeletedIdsArr.
		demuxer.processRecord("{\"type\":\"UNDO_DELETE_RECORD\",\"stream\":\"a\",\"record\":{\"summary\":{\"succeeded\":2},\"ids\":{\"succeeded\":[\"11\",\"12\"],\"failed\":[]}}}");

		Stream a = demuxer.getStreams().get("a");
		assertEquals(java.util.List.of("x", "y"), a.getSelectedCols());
		// The value "p,q" holds a comma, yet the batch still counts two rows, the header and the
		// one record.
		assertEquals(2, a.getBatches().get(0).getRowCount(), "header row and one record");
		assertEquals("7", demuxer.getStateJson().getJSONObject("value").getJSONObject("bookmarks").getJSONObject("a").getString("replication-key-value"));
		assertEquals("[\"11\",\"12\"]", demuxer.getDeletedIdsArr().toString());

		TargetException bad = assertThrows(TargetException.class, () -> demuxer.processRecord("{\"type\":\"PING\",\"stream\":\"a\"}"));
		assertEquals(TargetError.INVALID_RECORD_TYPE, bad.getTargetError());
	}
}
