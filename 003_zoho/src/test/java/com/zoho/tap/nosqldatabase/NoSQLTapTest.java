package com.zoho.tap.nosqldatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.zoho.target.dataprep.PipeRunner;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubs.dataprep.DataprepServer;

/** A nested collection flattened into parent and child tables, piped into the data-prep target. */
class NoSQLTapTest {

	@TempDir
	File dir;

	@Test
	void flattensNestedCollectionIntoDataprepTarget() throws Exception {
		MongoServer mongo = new MongoServer(new MemoryBackend());
		InetSocketAddress address = mongo.bind();
		DataprepServer dataprep = new DataprepServer(0, new File(dir, "dp")).start();
		// The client is used only to insert the seed document; the tap connects on its own through
		// conStrUrl, which points at the same bound port.
		try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + address.getPort())) {
			client.getDatabase("shop").getCollection("customers").insertOne(Document.parse(
					"{\"_id\":1,\"name\":\"Ann\",\"address\":{\"city\":\"Oslo\"},\"orders\":[{\"sku\":\"a-1\",\"qty\":2},{\"sku\":\"b-2\",\"qty\":1}]}"));
			// The same JSONObject is reused further down: put changes it in place, so tap.json
			// holds every key written here plus sampleRowCount.
			JSONObject config = new JSONObject().put("conStrUrl", "mongodb://127.0.0.1:" + address.getPort()).put("connectionType", "DIRECT")
					.put("database_type", 35).put("db_name", "shop").put("noSQLTimeout", new JSONObject().put("maxWaitTime", 10000)
							.put("maxConnectionLifeTime", 60000).put("socketConnectTimeout", 10000).put("socketReadTimeout", 10000));
			File catalog = PipeRunner.write(dir, "catalog.json", "{\"streams\":[{\"collection_name\":\"customers\"}]}");
			File tapOut = new File(dir, "tap.out");
			// This config has no sampleRowCount key, which is the only difference from tap.json.
			File noSample = PipeRunner.write(dir, "bad.json", config.toString());
			assertEquals(1, PipeRunner.run(null, null, tapOut, "com.zoho.tap.nosqldatabase.NoSQLTap", "--config", noSample.getPath(), "sync", catalog.getPath()),
					"a collection that fails fails the run");

			File tapConfig = PipeRunner.write(dir, "tap.json", config.put("sampleRowCount", 100).toString());
			assertEquals(0, PipeRunner.run(null, null, tapOut, "com.zoho.tap.nosqldatabase.NoSQLTap", "--config", tapConfig.getPath(), "sync", catalog.getPath()));
			// The stream map gives the parent collection id 41 and the child named by collection
			// and array field, customers.orders, id 42; the assertions below look the uploads up
			// by these ids.
			File targetConfig = PipeRunner.write(dir, "target.json", new JSONObject().put("portal", "demo").put("accessToken", "t")
					.put("server_url", dataprep.getUrl()).put("datasourceaudit", 9).put("stream", new JSONObject().put("customers", 41).put("customers.orders", 42))
					.put("storage.classname", "com.zoho.taptarget.storage.ZDFileStorage").put("storage.base.path", dir + "/batches/").toString());
			assertEquals(0, PipeRunner.run(dataprep, tapOut, new File(dir, "target.out"), "com.zoho.target.dataprep.DataprepTarget", targetConfig.getPath(), "sync"));

			JSONObject data = new JSONObject();
			// Builds a map from each batch's rawdataset id, as a string, to the text uploaded for
			// that batch, so the two CSVs can be looked up under "41" and "42".
			dataprep.audits.get(9L).getJSONArray("batches").forEach(b -> data.put(String.valueOf(((JSONObject) b).get("rawdataset")),
					new String(dataprep.uploads.get(((JSONObject) b).getString("upload_id")))));
			// The nested address object becomes the column address.city, and customers_Idx is "0"
			// because this is the first and only document.
			assertEquals("address.city,name,customers_Idx,_id\nOslo,Ann,\"0\",1\n", data.getString("41"));
			// Each order row keeps its parent's index 0 and its own position in the array: a-1 at
			// 0 and b-2 at 1.
			assertEquals("qty,customers_Idx,customers.orders_Idx,sku\n2,\"0\",\"0\",a-1\n1,\"0\",\"1\",b-2\n", data.getString("42"));
			JSONObject bookmarks = dataprep.audits.get(9L).getJSONObject("state").getJSONObject("value").getJSONObject("bookmarks");
			assertEquals("42", bookmarks.getJSONObject("customers.orders").getString("rawdataset"));
		} finally {
			dataprep.stop();
			mongo.shutdownNow();
		}
	}
}
