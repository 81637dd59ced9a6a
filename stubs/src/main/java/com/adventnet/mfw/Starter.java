/*
 * Stand-in for the app framework's server start (the service loader and its servlet container),
 * which can't be had.
 */
package com.adventnet.mfw;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.zoho.conf.Configuration;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the server from its home folder (argument 1, else the system property app.home):
 * <ol>
 * <li>reads HOME/conf/configuration.properties (system properties win), runs the conf processors and
 * sets the system property sas.http.port (default 8080) when it is not given;</li>
 * <li>loads the data dictionary HOME/conf/MODULE/data-dictionary.xml of each module of
 * conf/module.xml and creates its tables when the module is new to the database (its first table is
 * missing; a known module's tables are left to the upgrade steps): the start is cold when the first
 * module is new, else warm; on a cold start the static boolean field named
 * by the setting com.adventnet.mfw.ColdStartFlag ("pkg.Class.field") is set to true, and the rows of
 * HOME/conf/MODULE/data.xml (if any) are added; then the data dictionaries of the framework's modules
 * MetaPersistence and SQGen (HOME/conf/MODULE, if there) are loaded without creating their tables;</li>
 * <li>creates, then starts, each Service row (CLASSNAME) of conf/services.xml, in order; until then reads and writes
 * run without the persistence interceptors of the setting persistence.interceptors;</li>
 * <li>runs Jetty on sas.http.port (default 8080) with HOME/WEB-INF/web.xml under app.context (e.g. /grid; a leading slash may be left out);
 * a request that signs in (HTTP basic) as a user of HOME/conf/users.properties ("NAME: PASSWORD[, ROLE...]" lines) carries
 * that user as its principal, other requests none;</li>
 * <li>publishes "startupNotification" with the Properties start.type=cold|warm.</li>
 * </ol>
 */
public class Starter {

	private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

	public static void main(String[] args) throws Exception {
		String home = new File(args.length > 0 ? args[0] : System.getProperty("app.home", ".")).getAbsolutePath();
		System.setProperty("app.home", home);
		if (System.getProperty("conf.file") == null) {
			System.setProperty("conf.file", home + "/conf/configuration.properties");
		}
		Configuration.runProcessors();
		// the persistence interceptors come into place once the services have set up what they need
		DataAccess.setInterceptorsInPlace(false);
		// the container's HTTP port, as the servlet container publishes it
		if (System.getProperty("sas.http.port") == null) {
			System.setProperty("sas.http.port", Configuration.getString("sas.http.port", "8080"));
		}
		boolean cold = loadModules(home);
		LOGGER.info("start type: " + (cold ? "cold" : "warm"));
		if (cold) {
			setColdStartFlag();
		}
		List<Service> services = new ArrayList<>();
		DataObject serviceDO = Xml2DoConverter.transform(new File(home, "conf/services.xml").toURI().toURL());
		for (Iterator<Row> it = serviceDO.getRows("Service"); it.hasNext();) {
			Row r = it.next();
			Service s = (Service) Class.forName((String) r.get("CLASSNAME")).getDeclaredConstructor().newInstance();
			DataObject one = new WritableDataObject();
			one.addRow(r);
			LOGGER.info("creating service " + r.get("CLASSNAME"));
			s.create(one);
			services.add(s);
		}
		for (Service s : services) {
			LOGGER.info("starting service " + s.getClass().getName());
			s.start();
		}
		DataAccess.setInterceptorsInPlace(true);
		startWebServer(home);
		Properties p = new Properties();
		p.setProperty("start.type", cold ? "cold" : "warm");
		Messenger.publish("startupNotification", p);
		LOGGER.info("server started");
	}

	/** Loads every module data dictionary and creates the missing tables; true when the start is cold. */
	static boolean loadModules(String home) throws Exception {
		DataObject modules = Xml2DoConverter.transform(new File(home, "conf/module.xml").toURI().toURL());
		Boolean cold = null;
		for (Iterator<Object> it = modules.get("Module", "MODULENAME"); it.hasNext();) {
			String module = (String) it.next();
			File dd = new File(home, "conf/" + module + "/data-dictionary.xml");
			if (!dd.exists()) {
				continue;
			}
			DataDictionary d = PersistenceInitializer.loadDD(module, dd.getParent());
			boolean newModule = !d.getTableDefinitions().isEmpty() && !exists(d.getTableDefinitions().get(0));
			if (cold == null && !d.getTableDefinitions().isEmpty()) {
				cold = newModule;
			}
			// a module already in the database keeps its tables as they are: the upgrade steps change them
			if (newModule) {
				DataAccess.createTables(d);
			}
			File data = new File(dd.getParent(), "data.xml");
			if (cold != null && cold && data.exists()) {
				DataAccess.add(Xml2DoConverter.transform(data.toURI().toURL()));
			}
		}
		// the framework's own modules, whose tables each customer schema gets (the grid's copies are in its own module)
		for (String module : new String[] { "MetaPersistence", "SQGen" }) {
			if (new File(home, "conf/" + module + "/data-dictionary.xml").exists()) {
				PersistenceInitializer.loadDD(module, new File(home, "conf/" + module).getPath());
			}
		}
		return cold == null || cold;
	}

	private static boolean exists(TableDefinition td) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, td.getTableName(), null)) {
			return rs.next();
		}
	}

	private static void setColdStartFlag() throws Exception {
		String flag = Configuration.getString("com.adventnet.mfw.ColdStartFlag");
		if (flag != null) {
			int i = flag.lastIndexOf('.');
			Class.forName(flag.substring(0, i)).getField(flag.substring(i + 1)).setBoolean(null, true);
		}
	}

	static Server startWebServer(String home) throws Exception {
		if (!new File(home, "WEB-INF/web.xml").exists()) {
			return null;
		}
		Server server = new Server(Integer.parseInt(Configuration.getString("sas.http.port", "8080")));
		server.setHandler(webApp(home, Configuration.getString("app.context", ""), new File(home, "conf/users.properties")));
		server.start();
		return server;
	}

	/** The web application of HOME/WEB-INF/web.xml at the context, with the container's sign-in when the users file exists. */
	public static WebAppContext webApp(String home, String context, File users) {
		WebAppContext ctx = new WebAppContext();
		ctx.setContextPath(context.startsWith("/") ? context : "/" + context);
		ctx.setResourceBase(home);
		ctx.setDescriptor(new File(home, "WEB-INF/web.xml").getAbsolutePath());
		ctx.setParentLoaderPriority(true);
		ctx.setThrowUnavailableOnStartupException(true);
		// the container's sign-in (an outside service): HTTP basic against the users of HOME/conf/users.properties
		if (users.exists()) {
			ConstraintSecurityHandler security = (ConstraintSecurityHandler) ctx.getSecurityHandler();
			security.setAuthenticator(new BasicAuthenticator());
			security.setRealmName("grid");
			security.setLoginService(new HashLoginService("grid", users.getPath()));
		}
		return ctx;
	}
}
