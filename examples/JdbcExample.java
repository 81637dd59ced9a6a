/*
 * Runs one SQL query, given as args[1], against the database named by args[0] through
 * DirectJDBCConnection, and prints each result row with its columns joined by " | ".
 */
import com.zoho.analytics.db.jdbc.DBConnection;
import com.zoho.analytics.db.jdbc.DirectJDBCConnection;
import java.sql.ResultSet;
import java.util.Properties;

public class JdbcExample {
	public static void main(String[] args) throws Exception {
		Properties login = new Properties();
		login.setProperty("user", "root");
		login.setProperty("password", "");
		DBConnection conn = new DirectJDBCConnection(args[0], login, 10).getConnection();
		ResultSet rs = conn.createStatement().executeQuery(args[1]);
		int columnCount = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			// JDBC columns are numbered from 1; for a SQL NULL getString returns null, which
			// StringBuilder appends as the text "null".
			for (int i = 1; i <= columnCount; i++) row.append(i > 1 ? " | " : "").append(rs.getString(i));
			System.out.println(row);
		}
		conn.close();
	}
}
