/*
 * Runs the NoSQL connection layer against an in-memory MongoDB server on a free local port, seeded
 * once with three documents in shop.orders. find sends a query wrapper through ZNoSqlQueryManager,
 * turns each result document into JSON text in server order, and closes the result set. The tests
 * cover listing databases and collections, counting, filter with projection and sort, an
 * aggregation pipeline, and the SOCKS mode marking the host until close.
 */
package com.zoho.analytics.db.nonjdbc.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.zoho.analytics.db.connectivity.socks.SocksProxyAPI;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConnection;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConnectionManager;
import com.zoho.analytics.db.nonjdbc.ZNoSqlQueryManager;
import com.zoho.analytics.db.nonjdbc.ZNoSqlResultSet;
import com.zoho.analytics.db.nonjdbc.converter.ZNoSqlJsonConverter;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MongoConnectionTest
{
	static MongoServer server;
	static String uri;

	@BeforeAll
	static void start()
	{
		server = new MongoServer(new MemoryBackend());
		// Binding to port 0 takes a free port, which is read back to build the URI.
		server.bind("127.0.0.1", 0);
		uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
		try (MongoClient client = MongoClients.create(uri))
		{
			// Only the first document mixes types (a double, a null, a nested document and a mixed
			// array) to exercise the converter; the others are plain ints.
			client.getDatabase("shop").getCollection("orders").insertMany(List.of(
					new Document("_id", 1).append("item", "pen").append("qty", 5.0).append("price", 1.5).append("ok", true)
							.append("note", null).append("box", new Document("w", 2)).append("tags", List.of("a", 3)),
					new Document("_id", 2).append("item", "ink").append("qty", 20),
					new Document("_id", 3).append("item", "pad").append("qty", 7)));
		}
	}

	@AfterAll
	static void stop()
	{
		server.shutdownNow();
	}

	static List<String> find(ZNoSqlConnection conn, ZMongoQueryWrapper query)
	{
		List<String> docs = new ArrayList<>();
		ZNoSqlResultSet<Document> rs = conn.executeQuery("shop", "orders", ZNoSqlQueryManager.getQuery(query));
		while (rs.hasNext())
		{
			docs.add(ZNoSqlJsonConverter.convert(rs.next()).toJSONString());
		}
		rs.close();
		return docs;
	}

	@Test
	void listsCountsAndFindsDocuments() throws Exception
	{
		ZNoSqlConnection conn = ZNoSqlConnectionManager.getConnection(new ZMongoConnectionAdapter(uri));
		try
		{
			assertTrue(conn.getDatabaseList().contains("shop"));
			assertEquals(List.of("orders"), conn.getTablesList("shop"));
			assertEquals(3L, conn.getRowCount("shop", "orders"));
			// values become plain JSON: whole doubles and ints as longs, booleans as text, null as ""
			assertEquals(List.of("{\"_id\":1,\"item\":\"pen\",\"qty\":5,\"price\":1.5,\"ok\":\"true\",\"note\":\"\",\"box\":{\"w\":2},\"tags\":[\"a\",3]}"),
					find(conn, new ZMongoQueryWrapper("{\"item\":\"pen\"}", null)));
			assertEquals(List.of("{\"item\":\"pad\"}", "{\"item\":\"ink\"}"),
					find(conn, new ZMongoQueryWrapper("{\"qty\":{\"$gt\":6}}", "{\"_id\":0,\"item\":1}", "{\"qty\":1}", null, null, null, null)));
			assertEquals(List.of("{\"_id\":\"all\",\"total\":32}"),
					find(conn, new ZMongoQueryWrapper("[{\"$group\":{\"_id\":\"all\",\"total\":{\"$sum\":\"$qty\"}}}]")));
		}
		finally
		{
			conn.close();
		}
	}

	@Test
	void socksConnectionMarksHostsUntilClosed() throws Exception
	{
		// The SOCKSCONNECTION argument marks the host from the moment the connection is obtained.
		ZNoSqlConnection conn = ZNoSqlConnectionManager.getConnection(new ZMongoConnectionAdapter(uri, null, "SOCKSCONNECTION"));
		assertTrue(SocksProxyAPI.canUseSocksProxyForHost("127.0.0.1"));
		assertEquals(3L, conn.getRowCount("shop", "orders"));
		conn.close();
		// Closing the connection removes the mark.
		assertFalse(SocksProxyAPI.canUseSocksProxyForHost("127.0.0.1"));
	}
}
