/*
 * Starts an embedded Jetty with a sign-in filter, then GACFilter, then a servlet that answers
 * "ok", and requests a page as three different roles. Before that, the restricted-roles row is
 * replaced with "Viewer,Auditor". Viewer and Auditor should therefore get 411, while Admin reaches
 * the servlet and gets 200.
 */
package com.adventnet.sas.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.provisioning.Configuration;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/** GACFilter refuses users in the grid's restricted roles (GridConfiguration "restricted-roles") with 411. */
class GACFilterTest {

	@Test
	void restrictedRolesAreRefused() throws Exception {
		TestGridHome.init();
		// The old row is deleted first so that the value added next is the only restricted-roles
		// entry.
		DataAccess.delete(new Criteria(new Column("GridConfiguration", "PROPNAME"), "restricted-roles", 0));
		Configuration.addGridConfiguration("restricted-roles", "Viewer,Auditor");

		// Port 0 lets Jetty pick a free port, read back later through getURI.
		Server jetty = new Server(0);
		ServletContextHandler ctx = new ServletContextHandler();
		// the container's sign-in: the role comes in the request parameter "role"
		Filter signIn = (req, res, chain) -> chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) req) {
			@Override
			public boolean isUserInRole(String role) {
				return role.equals(req.getParameter("role"));
			}
		}, res);
		// Registered before GACFilter with the same mapping, so GACFilter receives the wrapped
		// request.
		ctx.addFilter(new FilterHolder(signIn), "/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addFilter(GACFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				resp.getWriter().write("ok");
			}
		}), "/*");
		jetty.setHandler(ctx);
		jetty.start();
		try {
			for (String[] c : new String[][] { { "Viewer", "411" }, { "Auditor", "411" }, { "Admin", "200" } }) {
				URL u = new URL("http://127.0.0.1:" + jetty.getURI().getPort() + "/grid/page?role=" + c[0]);
				// getResponseCode returns 411 without throwing, so each role's code can be
				// compared directly.
				assertEquals(Integer.parseInt(c[1]), ((HttpURLConnection) u.openConnection()).getResponseCode(), c[0]);
			}
		} finally {
			jetty.stop();
			// Puts back the configuration that TestGridHome had before this test.
			TestGridHome.restore();
		}
	}
}
