/*
 * Command-line form of the normalizer flow: args[0] is a JSON file and args[1] the name for its
 * root table. It prints each table's columns, then each batch of rows as the handler receives it.
 */
import com.zoho.jsonparser.ZAJSONManager;
import com.zoho.jsonparser.fetcher.ZAJSONDataFetcher;
import com.zoho.jsonparser.json.components.*;
import java.io.FileInputStream;

public class JsonExample {
	public static void main(String[] args) throws Exception {
		ZAJSONNormalizer normalizer = ZAJSONManager.getJSONNormalizer(new FileInputStream(args[0]), args[1]);
		ZAJSONMetaData meta = normalizer.getMetaData(1L);
		// The file is opened a second time because the metadata pass has read the first stream to
		// its end.
		ZAJSONDataFetcher fetcher = normalizer.getJSONDataFetcher(meta, new FileInputStream(args[0]));
		for (String table : meta.getTablesList()) {
			ZAJSONTable tableMeta = meta.getTable(table);
			System.out.println("table " + table + " columns " + tableMeta.getColumnsList());
			fetcher.addTableToFetch(table, tableMeta.getColumnsList(), (cols, rows) -> System.out.println(table + " rows " + rows));
		}
		fetcher.execute();
	}
}
