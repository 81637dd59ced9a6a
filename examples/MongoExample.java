/*
 * Inserts any extra JSON arguments into a MongoDB collection, then reads it back through the
 * library's ZNoSql layer. It prints the lists of databases and collections, the row count and the
 * documents that match the filter, each converted to JSON text.
 */
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.zoho.analytics.db.nonjdbc.*;
import com.zoho.analytics.db.nonjdbc.converter.ZNoSqlJsonConverter;
import com.zoho.analytics.db.nonjdbc.mongodb.*;
import org.bson.Document;

public class MongoExample {
	// args: uri database collection filter [documents to insert first, as JSON]
	public static void main(String[] args) throws Exception {
		// Try-with-resources closes the driver's own client before the library opens its
		// connection from the same URI.
		try (MongoClient client = MongoClients.create(args[0])) {
			for (int i = 4; i < args.length; i++) client.getDatabase(args[1]).getCollection(args[2]).insertOne(Document.parse(args[i]));
		}
		ZNoSqlConnection conn = ZNoSqlConnectionManager.getConnection(new ZMongoConnectionAdapter(args[0]));
		System.out.println("databases: " + conn.getDatabaseList());
		System.out.println("collections in " + args[1] + ": " + conn.getTablesList(args[1]));
		System.out.println("count of " + args[2] + ": " + conn.getRowCount(args[1], args[2]));
		ZNoSqlResultSet<?> rs = conn.executeQuery(args[1], args[2], ZNoSqlQueryManager.getQuery(new ZMongoQueryWrapper(args[3], null)));
		while (rs.hasNext()) System.out.println(ZNoSqlJsonConverter.convert(rs.next()).toJSONString());
		// The result set is closed before the connection it came from.
		rs.close();
		conn.close();
	}
}
