/*
 * Seeds the test MariaDB database with a grid account, a "tenants" database cluster and two user
 * domains on one customer. It writes the container's sign-in users and serves the web app with an
 * extra "/space" servlet that echoes the thread's user id and schema. call sends Basic credentials
 * and returns "200 <body>" or the bare code, so each assertion shows where a request ran. The
 * DSParams main-database fields are set before serving, which gives the unsigned request a known
 * answer of customer 1 and schema "gridmain".
 */
package com.adventnet.sas.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.server.GridService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

/**
 * A signed-in request passes the tenant filters of the grid's web.xml and runs in its user's dataspace; an inactive
 * account gets 409, a user with no account in the grid 401, a request without sign-in stays on the main database.
 */
class TenantSignInTest {

	@Test
	void signedInRequestRunsInItsUsersDataspace() throws Exception {
		Path home = TestGridHome.init();
		String address = System.getProperty("mariadb.address", "127.0.0.1:3306");
		// Connects as root with an empty password to the database named by db.name, which defaults
		// to gridwebtest.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + address + "/" + System.getProperty("db.name", "gridwebtest"), "root", "");
				Statement s = c.createStatement()) {
			s.execute("insert into GridAddress (ADDRESSID, ADDRESS) values (9401, '127.0.0.1')");
			s.execute("insert into GridAccount (ACCOUNTID, ADDRESSID, USERNAME) values (9402, 9401, 'sas')");
			s.execute("insert into GridServices (SERVICEID, ACCOUNTID) values (9403, 9402)");
			s.execute("insert into GridVirtualNode (VIRTUALNODEID, CLUSTERID) values (9407, 9402)");
			s.execute("insert into GridResources (RESOURCEID) values (9403)");
			// These rows make one chain to the tenant database: driver 9408 holds the URL, cluster
			// 9403 uses that driver, and customer 9404 sits on cluster 9403 with schema "tenants".
			s.execute("insert into DatabaseDrivers (DBDRIVERID, DRIVER, URL) values (9408, 'org.mariadb.jdbc.Driver', 'jdbc:mariadb://" + address + "/tenants')");
			s.execute("insert into DBCluster (DBCLUSTERID, DBDRIVERID, PORT, USERNAME, PASSWD, DBNAME) values (9403, 9408, 3306, 'root', '', 'tenants')");
			s.execute("insert into DBClusterConfiguration (CLUSTERID, PROPNAME, PROPVAL) values (9403, 'MAXCONNECTIONS', '5')");
			s.execute("insert into CustomerDatabase (CUSTOMERID, DBMASTERID, SCHEMANAME) values (9404, 9403, 'tenants')");
			// Both domains belong to customer 9404 and differ only in ACCOUNTSTATUS: 9405 has 1
			// and 9406 has 2.
			s.execute("insert into UserDomains (ID, CUSTOMERID, ACCOUNTSTATUS) values (9405, 9404, 1), (9406, 9404, 2)");
			// The SASAccounts ids equal the UserDomains ids, which links alice to domain 9405 and
			// bob to 9406. carol has no row here.
			s.execute("insert into SASAccounts (ID, LOGINNAME, LINKEDLOGINNAME) values (9405, 'alice', 'alice'), (9406, 'bob', 'bob')");
		}
		Path users = home.resolve("conf/users.properties");
		// All three users can sign in to the container, so carol's 401 comes from having no grid
		// account, not from a wrong password.
		Files.writeString(users, "alice: pa\nbob: pb\ncarol: pc\n");
		GridService.isStarting = false;
		// the main database as the grid's start sets it
		DSParams.MAIN_CUSTOMER_ID = 1L;
		DSParams.DBMASTERID = 9403L;
		DSParams.SCHEMA_NAME = "gridmain";

		// the container's sign-in against these users, as the server's start sets it up
		WebAppContext ctx = TestGridHome.webApp();
		// an application route: answers the space and schema the request runs in
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				try {
					// The answer reads the thread-local user id and schema, so it shows the
					// dataspace the filters chose for this request.
					resp.getWriter().write(SASThreadLocal.getUserId() + " " + SASThreadLocal.getSchemaName());
				} catch (Exception e) {
					throw new java.io.IOException(e);
				}
			}
		}), "/space");
		Server jetty = TestGridHome.serve(ctx);
		try {
			URL u = new URL("http://127.0.0.1:" + jetty.getURI().getPort() + "/space");
			// alice resolves to user 9405 and the schema "tenants" of customer 9404. bob, with
			// status 2, gets 409.
			assertEquals("200 9405 tenants", call(u, "alice:pa"));
			assertEquals("409", call(u, "bob:pb"));
			assertEquals("401", call(u, "carol:pc"));
			// Without credentials the request keeps the main database values set above: customer 1
			// and "gridmain".
			assertEquals("200 1 gridmain", call(u, null));
		} finally {
			jetty.stop();
			// The server stop and home restore run in finally, so a failed assertion does not
			// leave the server running.
			TestGridHome.restore();
		}
	}

	static String call(URL u, String user) throws Exception {
		HttpURLConnection con = (HttpURLConnection) u.openConnection();
		if (user != null) {
			// The Basic value is base64 of "user:password" in UTF-8. For example, "alice:pa" is
			// sent as its base64 text.
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		int code = con.getResponseCode();
		return code == 200 ? code + " " + new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : String.valueOf(code);
	}
}
