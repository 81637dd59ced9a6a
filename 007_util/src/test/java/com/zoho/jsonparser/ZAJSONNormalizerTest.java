/*
 * Runs the normalizer end to end the way its callers do: a metadata pass over one stream, then a
 * data pass over a fresh stream of the same text, with one handler per table collecting batches.
 * The tests cover table naming, the order of flattened columns, the generated _Idx keys that tie
 * child rows to their parent, batch sizes, arrays of arrays, a root object and the exception for
 * malformed input.
 */
package com.zoho.jsonparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.jsonparser.exception.ZAJSONParserException;
import com.zoho.jsonparser.fetcher.ZAJSONDataFetcher;
import com.zoho.jsonparser.json.components.ZAJSONMetaData;
import com.zoho.jsonparser.json.components.ZAJSONNormalizer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.junit.jupiter.api.Test;

class ZAJSONNormalizerTest
{
	/** table name to its batches, as the normalizer's callers (the NoSQL tap) read them */
	static Map<String, List<JSONArray>> flatten(String json, String name, Map<String, List<String>> columns)
	{
		ZAJSONNormalizer normalizer = ZAJSONManager.getJSONNormalizer(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), name);
		// The batch count of 1 is given to the metadata pass only; the data batches in
		// rowsComeInBatchesWithContinuousKeys still come in 500s.
		ZAJSONMetaData meta = normalizer.getMetaData(1L);
		// The data pass needs a new stream because the metadata pass has already read the first
		// one to its end.
		ZAJSONDataFetcher fetcher = normalizer.getJSONDataFetcher(meta, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		Map<String, List<JSONArray>> out = new LinkedHashMap<>();
		for (String table : meta.getTablesList())
		{
			List<JSONArray> batches = new ArrayList<>();
			out.put(table, batches);
			// columns is filled as a second output so a test can check each table's column order.
			columns.put(table, meta.getTable(table).getColumnsList());
			// Each handler call appends one batch; because every table is asked for with its full
			// column list, each row carries every column.
			fetcher.addTableToFetch(table, meta.getTable(table).getColumnsList(), (cols, data) -> batches.add((JSONArray) data));
		}
		fetcher.execute();
		return out;
	}

	@Test
	void flattensNestedJsonIntoParentAndChildTablesWithGeneratedKeys()
	{
		String json = "[{\"id\":7,\"name\":\"a\",\"address\":{\"city\":\"X\",\"geo\":{\"lat\":1}},\"items\":[{\"sku\":\"p\",\"qty\":2},{\"sku\":\"q\",\"qty\":null}],\"tags\":[\"t1\",\"t2\"]},"
				+ "{\"id\":8,\"name\":\"b\",\"ok\":true,\"items\":[]}]";
		Map<String, List<String>> columns = new LinkedHashMap<>();
		Map<String, List<JSONArray>> tables = flatten(json, "orders", columns);

		// Table names come out sorted, because writeMetaData walks them through a TreeSet:
		// "orders" < "orders.items" < "orders.tags".
		assertEquals(List.of("orders", "orders.items", "orders.tags"), new ArrayList<>(tables.keySet()));
		// nested objects become dotted columns; a column missing in a row reads as ""
		assertEquals(List.of("id", "name", "address.city", "address.geo.lat", "orders_Idx", "ok"), columns.get("orders"));
		// Scalars come back as strings ("7"), the generated key as a number and true as a boolean;
		// the second order has no address, so its two address columns read as "".
		assertEquals("[{\"id\":\"7\",\"name\":\"a\",\"address.city\":\"X\",\"address.geo.lat\":\"1\",\"orders_Idx\":0,\"ok\":\"\"},"
				+ "{\"id\":\"8\",\"name\":\"b\",\"address.city\":\"\",\"address.geo.lat\":\"\",\"orders_Idx\":1,\"ok\":true}]", tables.get("orders").get(0).toJSONString());
		// child rows carry the parent's generated key and their own position
		assertEquals("[{\"sku\":\"p\",\"qty\":\"2\",\"orders_Idx\":0,\"orders.items_Idx\":0},{\"sku\":\"q\",\"qty\":\"\",\"orders_Idx\":0,\"orders.items_Idx\":1}]",
				tables.get("orders.items").get(0).toJSONString());
		// An array of scalars becomes a table with one column named after the array field.
		assertEquals("[{\"tags\":\"t1\",\"orders_Idx\":0,\"orders.tags_Idx\":0},{\"tags\":\"t2\",\"orders_Idx\":0,\"orders.tags_Idx\":1}]",
				tables.get("orders.tags").get(0).toJSONString());
	}

	@Test
	void rowsComeInBatchesWithContinuousKeys()
	{
		StringBuilder json = new StringBuilder("[");
		// 1200 rows at the default of 500 per batch give batches of 500, 500 and 200.
		for (int i = 0; i < 1200; i++)
		{
			json.append(i == 0 ? "" : ",").append("{\"n\":").append(i).append('}');
		}
		List<JSONArray> batches = flatten(json.append(']').toString(), "rows", new LinkedHashMap<>()).get("rows");

		assertEquals(List.of(500, 500, 200), batches.stream().map(JSONArray::size).toList());
		long key = 0;
		for (JSONArray batch : batches)
		{
			for (Object row : batch)
			{
				assertEquals(String.valueOf(key), ((Map<?, ?>) row).get("n"));
				// rows_Idx keeps counting across batches, so the first row of the second batch has
				// key 500, not 0.
				assertEquals(key++, ((Map<?, ?>) row).get("rows_Idx"));
			}
		}
	}

	@Test
	void arrayOfThreeInnerArraysIsReadToTheEnd()
	{
		Map<String, List<JSONArray>> tables = flatten("[[1,2],[3,4],[5,6]]", "x", new LinkedHashMap<>());

		// The expected tables put the first inner array's values in x_1 and the values of the
		// other two arrays in x, each under a column named after its table; all six values are
		// read.
		assertEquals(List.of("1", "2"), tables.get("x_1").stream().flatMap(b -> b.stream()).map(r -> ((Map<?, ?>) r).get("x_1")).toList());
		assertEquals(List.of("3", "4", "5", "6"), tables.get("x").stream().flatMap(b -> b.stream()).map(r -> ((Map<?, ?>) r).get("x")).toList());
	}

	@Test
	void rootObjectStreamKeepsItsNestedArrays()
	{
		Map<String, List<String>> columns = new LinkedHashMap<>();
		Map<String, List<JSONArray>> tables = flatten("{\"id\":7,\"name\":\"a\",\"items\":[{\"sku\":\"p\"},{\"sku\":\"q\"}]}", "order", columns);

		assertEquals(List.of("order", "order.items"), new ArrayList<>(tables.keySet()));
		// A root object yields exactly one parent row, with key 0.
		assertEquals("[{\"id\":\"7\",\"name\":\"a\",\"order_Idx\":0}]", tables.get("order").get(0).toJSONString());
		// child rows carry the root's generated key and their own position
		assertEquals(List.of(Map.of("sku", "p", "order_Idx", 0L, "order.items_Idx", 0L), Map.of("sku", "q", "order_Idx", 0L, "order.items_Idx", 1L)),
				tables.get("order.items").get(0));
	}

	@Test
	void malformedJsonFailsWithParserException()
	{
		ZAJSONNormalizer normalizer = ZAJSONManager.getJSONNormalizer(new ByteArrayInputStream("[{\"a\":1},{\"b\"".getBytes(StandardCharsets.UTF_8)), "t");
		// The input ends inside the second object, so the metadata pass fails with the library's
		// own ZAJSONParserException.
		assertThrows(ZAJSONParserException.class, () -> normalizer.getMetaData(1L));
	}
}
