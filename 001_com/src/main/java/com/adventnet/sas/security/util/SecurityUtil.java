/*
 * Static helpers for the SASAccounts table and for request security. Account helpers add, rename,
 * relink or retire SASAccounts rows while switching the SASThreadLocal context to the main
 * database or to a dataspace and restoring it afterwards, then drop caches through Redis,
 * SpaceDetailCache and Propagator. CSRF cookie and parameter names are read once, at class load,
 * from security-properties.xml under app.home. Grid requests are checked against an EC public key
 * from GridApiAuthKey, held in static state that GridApiAuthKeyTask resets. Peer GAC requests
 * carry an ECDSA signature made by sign() on one side and checked by verifyPeerGACRequest on the
 * other, using keys from configuration or the InterDCGACAuthKey table.
 */
package com.adventnet.sas.security.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.RedisSpaceDetail;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SpaceDetailCache;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.zoho.sas.util.GridUtil;
import com.zoho.sas.util.NetworkUtil;
import com.zoho.scheduler.SGSchedulePopulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility methods for dataspace association, dissociation and deactivation,
 * CSRF attribute lookup and grid / peer GAC signature handling.
 */

public class SecurityUtil {
	
	/**
	 * Property names looked up in security-properties.xml. getCSRFattributes also uses them to
	 * pick which default to fall back on.
	 */
	private static String CSRF_COOKIE = "csrf.cookie.name";
	private static String CSRF_PARAM = "csrf.param.name";
	private static String CSRF_COOKIE_DEFAULT = "gridcsr";
	private static String CSRF_PARAM_DEFAULT = "gridreqcsr";
	/**
	 * LOGGER must stay declared above CSRF_COOKIE_NAME. The static initializers run in textual
	 * order, and getCSRFattributes logs through LOGGER when it fails.
	 */
	private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());
	/**
	 * Resolved once at class initialization. Editing security-properties.xml later has no effect
	 * until the class is loaded again.
	 */
	private static String CSRF_COOKIE_NAME = getCSRFattributes(CSRF_COOKIE);
	private static String CSRF_PARAM_NAME = getCSRFattributes(CSRF_PARAM);
	
	public static boolean isLogEnabled = false;

	/**
	 * Shared grid-auth state. getPublicKey sets the flag to FALSE when no key is stored, and from
	 * then on verification is skipped. GridApiAuthKeyTask sets it back to TRUE and clears
	 * publicKey.
	 */
	private static Boolean gridAuthCheckEnabled = Boolean.TRUE;
	private static PublicKey publicKey = null;
	private static KeyFactory keyFactory = null;
	private static final String KEY_ALGORITHM = "EC";
	/**
	 * If the SUN provider does not offer this SecureRandom algorithm, SecureRandom.getInstance
	 * throws, and generateEcDSAKeyPair rethrows the error.
	 */
	private static final String RANDOM_ALGORITHM = "NativePRNGnonblocking";
	private static final String CURVE = "secp256r1";
	private static final String PROVIDER = "SUN";
	private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
	/**
	 * Request header that carries the grid signature, in the form time-algorithm-signature with an
	 * optional fourth part.
	 */
	private static final String GRID_SIGNATURE = "grid-signature";
	public static final String PEER_GAC_SIGNATURE = "peer-gac-signature";
	/**
	 * Key passed to QueryProvider for the raw query that read-only app servers run against
	 * GridApiAuthKey.
	 */
	private static final String FETCH_GRID_API_AUTH_KEY = "com.adventnet.sas.security.util.SecurityUtil.fetchGridApiAuthKey";
	public static final String SIGNATURE_VERIFICATION_FAILED = "Signature Verification Failed";
	public static final String INVALID_SIGNATURE = "Invalid Signature";
	public static final String SIGNATURE_EXPIRED = "Signature Expired";
	public static final String SIGNATURE_NOT_PRESENT = "Signature Not Present";
	private static final String KEY_NOT_PRESENT = "AuthKey Is Not Present to Perform Authentication";
	public static final String PRIVATE_KEY = "privateKey";
	public static final String PUBLIC_KEY = "publicKey";
	public static final String ACCESS_DENIED_FOR_THIS_HOST = "Access not allowed for this host";
	
	/**
	 * Configuration keys read only when USE_INTERDC_GAC_AUTHKEYS_FROM_CE is true. The private keys
	 * stored under them are passed through Configuration.checkAndDecrypt before use.
	 */
	private static final String INTER_DC_GAC_PRIMARY_PRIVATE_KEY = "sas.gac.interdc.primary.privatekey";
	private static final String INTER_DC_GAC_SECONDARY_PRIVATE_KEY = "sas.gac.interdc.secondary.privatekey";
	private static final String INTER_DC_GAC_PEER_DC_NAME = "sas.gac.interdc.peer.dc.name";
	private static final String LOCAL_DC_NAME = "zcp.de";

	private static String getCSRFattributes(String paramName)
	{
		// Picks the fallback before any I/O. Any name containing the cookie key gets the cookie
		// default; every other name gets the parameter default.
		String paramVal =  paramName.contains(CSRF_COOKIE)?CSRF_COOKIE_DEFAULT:CSRF_PARAM_DEFAULT;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are not resolved while reading the properties file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A missing file is not an error; the default is returned without logging.
			File f = new File(com.zoho.conf.Configuration.getString("app.home")+"/security-properties.xml");
			if(!f.exists()) {
				return paramVal;
			}
			Document document;
			try (FileInputStream fis = new FileInputStream(f)) {
				InputSource is = new InputSource(fis);
				document = builder.parse(is);
			}
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("property");
			// Returns the value attribute of the first property element whose name matches. If
			// that attribute is absent, DOM getAttribute yields an empty string rather than the
			// default.
			for(int i=0; i < nodelist.getLength(); i++) {
				Node node = nodelist.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) (nodelist.item(i));
					String name = element.getAttribute("name");
					if(paramName.equals(name)) {
						return element.getAttribute("value");
					}	
				}
		   }
		   return paramVal;
		   
		}catch (ParserConfigurationException | SAXException | IOException e) {
			LOGGER.log(Level.SEVERE, "Exception while returning CSRF cookie name and "
					+ "param name from security-properties.xml file" , e );
		}
		return paramVal;
	}

	/**
	 * Looked up again on every call. Callers that persist several times pay for the bean lookup
	 * each time.
	 */
	public static Persistence getPurePersistence() throws Exception{
		return (Persistence)APIFactory.beanLookup("PurePersistence");
	}
	/**
	 * Deactivates all login names linked to the given login name.
	 * 
	 * @param lName
	 * @throws java.lang.Exception
	 */

	public static void Deactivate(String lName) throws Exception{
		LOGGER.log(Level.INFO, "Deactivating login name {0}",lName );
		// Keeps the previous thread-local context so that the finally block can restore it.
		Object obj = SASThreadLocal.setToMainDatabase();
		try{
			/*
			 * Any new addition of relation with SASAccounts has be added here
			 * too.
			 */
			Criteria cr = new Criteria(new Column("SASAccounts", "LINKEDLOGINNAME"), lName, QueryConstants.EQUAL);
			DataObject dao = DataAccess.get("SASAccounts", cr);
			LOGGER.log(Level.FINE, "Deactivating login name >>>>>>>>>>>>{0}",dao );
			if(!dao.isEmpty()) {
				Iterator i1 = dao.getRows("SASAccounts");
				// A single timestamp is shared by all renamed rows. For example, at t=1000 the
				// name "acme" becomes "acme_$*$_DELETED1000", and every row linked to it gets the
				// same suffix.
				String t = String.valueOf(System.currentTimeMillis());
				while(i1.hasNext()) {
					Row r1 = (Row) i1.next();
					r1.set("LOGINNAME", r1.get("LOGINNAME") + "_$*$_DELETED" + t);
					r1.set("LINKEDLOGINNAME", r1.get("LINKEDLOGINNAME") + "_$*$_DELETED"+ t);
					dao.updateRow(r1);
				}
				// All renamed rows are written in one update through the pure persistence bean,
				// not through DataAccess.
				getPurePersistence().update(dao);
			}
		}finally{
			SASThreadLocal.setThreadLocal(obj);
		}
	}
	
	/**
	 * Deactivating scheduled jobs
	 * 
	 * @param lName
	 * @throws java.lang.Exception
	 */
	public static void disableJobs(String lName) throws Exception{
		Object obj = SASThreadLocal.setToMainDatabase();
		try{
			LOGGER.log(Level.INFO,"Deactivating jobs for login name :"+lName);
			SelectQuery sq = new SelectQueryImpl(new Table("UserDomains"));
			String[] relation = {"ID"};
			// Joins UserDomains to SASAccounts on their ID columns, so that a login name resolves
			// to its UserDomains row.
			sq.addJoin(new Join("UserDomains", "SASAccounts", relation, relation, 2));
			Criteria cr = new Criteria(new Column("SASAccounts", "LOGINNAME"), lName, QueryConstants.EQUAL);
			sq.setCriteria(cr); 
			sq.addSelectColumn(Column.getColumn("UserDomains", "ID"));
			sq.addSelectColumn(Column.getColumn("UserDomains", "CUSTOMERID"));
			sq.addSelectColumn(Column.getColumn("SASAccounts", "ID"));
			Persistence persistence = (Persistence) BeanUtil.lookup("PurePersistenceLite");
			DataObject dobj = persistence.get(sq);
			// Only the first UserDomains row is used. When the login name matches nothing, the
			// method returns quietly and no jobs change.
			Row row = dobj.getRow("UserDomains");
			if(row != null){
				Long sqid = (Long) row.get("ID");
				Long schemaID = (Long) row.get("CUSTOMERID");
				// Passes the dataspace ID and the customer ID to the scheduler with status 0.
				SGSchedulePopulator.updateAppJobs(sqid.longValue(), schemaID.longValue(), new Integer(0));
			}
		}catch(Exception excp){
			LOGGER.log(Level.SEVERE,"Exception while disabling jobs during account deactivation",excp);
			throw excp;
		}finally{
			SASThreadLocal.setThreadLocal(obj);
		}
	}
	
	
	/**
	 * Check whether DataSpace exists or not
	 * 
	 * @param lName
	 * @throws java.lang.Exception
	 */
	public static boolean dataSpaceExists(String lName) throws Exception{
		LOGGER.log(Level.FINE, "IS DataSpce Exists {0}",lName);
		// Runs in whatever thread-local context the caller has set; unlike Deactivate, it does not
		// switch to the main database.
		Criteria cr = new Criteria(new Column("SASAccounts", "LOGINNAME"), lName, QueryConstants.EQUAL,false);
		DataObject dao = DataAccess.get("SASAccounts", cr);
		if(dao.isEmpty()){
			return false;
		}
		return true;
	}
	
	/**
	 * Check whether DataSpace exists or not
	 * 
	 * @param userID
	 * @throws java.lang.Exception
	 */
	public static boolean dataSpaceExists(Long userID) throws Exception{
		LOGGER.log(Level.FINE, "IS DataSpce Exists {0}",userID);
		Criteria cr = new Criteria(new Column("SASAccounts", "ID"), userID, QueryConstants.EQUAL,false);
		DataObject dao = DataAccess.get("SASAccounts", cr);
		if(dao.isEmpty()){
			return false;
		}
		return true;
	}
	
	
	/**
	 * Check whether schema exists or not
	 * 
	 * @param schemaId
	 * @throws java.lang.Exception
	 */
	public static boolean doesSchemaExists(Long schemaId) throws Exception{
		LOGGER.log(Level.FINE, "checking schema existence for schema: {0}",schemaId);
		// The lookup key is the CUSTOMERID column of CustomerDatabase; the table's own ID is not
		// used.
		Criteria cr = new Criteria(new Column("CustomerDatabase", "CUSTOMERID"), schemaId, QueryConstants.EQUAL,false);
		DataObject dao = DataAccess.get("CustomerDatabase", cr);
		if(dao.isEmpty()){
			return false;
		}
		return true;
	}
	

	/**
	 * Associates a Data Space with User Domain
	 * 
	 * @param sqid
	 *            -> (Long) Data Space.
	 * @param userDomain
	 *            -> account Name.
	 * @param dao
	 *            -> DataObject to be persisted in the data space.
	 * @param params
	 *            -> additional login names linked to the account name.
	 * @throws Exception
	 */
	public static void associateDataSpace(Long sqid, String userDomain, DataObject dao, String... params)
			throws Exception {
		// Every row shares the same ID, sqid. The first row links userDomain to itself, and each
		// extra name becomes a row whose LINKEDLOGINNAME is userDomain.
		DataObject dataObject = DataAccess.constructDataObject();
		Row r = new Row("SASAccounts");
		r.set("ID", sqid);
		r.set("LOGINNAME", userDomain);
		r.set("LINKEDLOGINNAME", userDomain); //No I18N
		dataObject.addRow(r);
		if(params != null) {
			for(int i=0; i<params.length; i++) {
				// Null and blank extra names are skipped, so associateDataSpace(5L, "acme", null,
				// "", "alias") adds two rows: (acme, acme) and (alias, acme).
				if(params[i] != null && params[i].trim().length() > 0) {
					Row r1 = new Row("SASAccounts");
					r1.set("ID", sqid);
					r1.set("LOGINNAME", params[i]);
					r1.set("LINKEDLOGINNAME", userDomain); //No I18N
					dataObject.addRow(r1);
				}
			}
		}
		// The account rows are saved before any dataspace data. If the later add fails, these rows
		// remain.
		DataAccess.add(dataObject);
		if (dao != null && !dao.isEmpty()) {
			try {
				// The supplied DataObject is written inside the dataspace's own context, after
				// getRefinedDO has rebuilt it.
				SASThreadLocal.setThreadLocalForSQId(sqid);
				getPurePersistence().add(getRefinedDO(dao));
			} finally {
				// The finally block switches to the main database and does not restore a saved
				// value, so the caller always returns in the main database context.
				SASThreadLocal.setToMainDatabase();
			}
		}
	}

	/**
	 * Dissociate Data Space from User Domain.
	 * 
	 * @param datespaceName
	 * @param linkedSpaceName
	 * @throws Exception
	 */
	public static void dissociateDataSpace(String datespaceName, String linkedSpaceName) throws Exception {		
		if(datespaceName == null) {
			throw new Exception("Dataspace name is null");
		}
		
		if(linkedSpaceName == null) {
			throw new Exception("Link name is null");
		}
		
		if(datespaceName.equals(linkedSpaceName)) {
			throw new Exception("Dataspace name and linked space name should not be same.");
		}
		
		// Resolves the dataspace ID through the thread local, then switches to the main database
		// for the delete.
		SASThreadLocal.setThreadLocalForDomain(datespaceName);	//Setting thread local to dataspace name.
		
		Long sqid = SASThreadLocal.getUserId(); //Resolving the dataspace id from the thread local
		Object threadLocal = SASThreadLocal.setToMainDatabase();
		try{
			// Deleting the linked login name entry
			DeleteQuery dq = new DeleteQueryImpl("SASAccounts");
			Criteria cr1 = new Criteria(new Column("SASAccounts", "ID"), sqid, QueryConstants.EQUAL);
			Criteria cr2 = new Criteria(new Column("SASAccounts", "LOGINNAME"), linkedSpaceName, QueryConstants.EQUAL);
			// Only the row matching both the ID and the linked name is removed. The primary row,
			// where the dataspace name links to itself, is never matched here because equal names
			// were rejected above.
			dq.setCriteria(cr1.and(cr2));
		
			DataAccess.delete(dq);
					
			//Executing the cache clear propagation tasks for the linked space name.
			dropCacheForSpace(linkedSpaceName);
			LOGGER.log(Level.INFO, "Linked space dissociated, Dataspace name: {0} Linked name: {1}", new Object[] { datespaceName, linkedSpaceName });
		}finally{
			// Restores the value that setToMainDatabase returned, which is the dataspace context
			// set a few lines above.
			SASThreadLocal.setThreadLocal(threadLocal);
		}
	}
	
	
	/**
	 * Renames the login name and the linked login name entries
	 * 
	 * @param oldval
	 * @param nval
	 * @throws Exception
	 */
	public static void updateDataSpaceName(String oldval, String nval) throws Exception {
		// Two separate updates, run in this order. For old name "old" and new name "new", the
		// primary row goes (old, old) to (new, old) to (new, new), and a linked row goes (alias,
		// old) to (alias, new).
		UpdateQuery query = new UpdateQueryImpl("SASAccounts");
		Criteria cr = new Criteria(new Column("SASAccounts", "LOGINNAME"), oldval, QueryConstants.EQUAL);
		query.setCriteria(cr);
		query.setUpdateColumn("LOGINNAME", nval);
		getPurePersistence().update(query);
		UpdateQuery query1 = new UpdateQueryImpl("SASAccounts");
		Criteria cr1 = new Criteria(new Column("SASAccounts", "LINKEDLOGINNAME"), oldval, QueryConstants.EQUAL);
		query1.setCriteria(cr1);
		query1.setUpdateColumn("LINKEDLOGINNAME", nval);
		getPurePersistence().update(query1);		
	}
		
	public static DataObject getRefinedDO(DataObject dao) throws Exception{
		// Serializes the DataObject in the main database context, then restores the caller's
		// context before parsing it back. The returned copy is independent of the source
		// DataObject.
		Object obj = SASThreadLocal.setToMainDatabase();
		LOGGER.log(Level.INFO, "Transforming the DO 2 XML "+dao );
		Do2XmlConverter do2 = new Do2XmlConverter();
		Element el  = do2.getXmlFromDO(dao, "root", false);
		SASThreadLocal.setThreadLocal(obj);
		// Re-reads the XML as a fresh DataObject. associateDataSpace adds it in the dataspace
		// context, not the original object.
		DataObject newDo = Xml2DoConverter.transform(new InputSource(new StringReader(getDocAsString(el))));
		LOGGER.log(Level.INFO, "Successfuly transformed XML 2 DO {0}",newDo );
		return newDo;
	}
	
	private static String getDocAsString(Element rootEl) throws Exception{
		// Wraps every serialized child element of the converter's root in a data element,
		// separated by blank lines.
		StringBuffer strBuf = new StringBuffer("<data>\n\n");
		NodeList nl = rootEl.getChildNodes();
		for(int i=0; i < nl.getLength(); i++){
			Node childNode = nl.item(i);
			// Text and whitespace children of the root are skipped; only elements are written out.
			if(childNode.getNodeType() == Node.ELEMENT_NODE)
			{
				TransformerFactory factory = TransformerFactory.newInstance();
				factory.setAttribute("indent-number", new Integer(4));
				// A new Transformer is built for each child element, with indenting on and the XML
				// declaration left out, so the pieces can be joined under one wrapper.
				Transformer t = factory.newTransformer();
				Properties prop = new Properties();
				prop.setProperty(OutputKeys.ENCODING, "iso-8859-1");
				prop.setProperty(OutputKeys.INDENT, "yes");
				prop.setProperty(OutputKeys.METHOD, "xml");
				prop.put("{http://xml.apache.org/xslt}indent-amount", "4");
				t.setOutputProperties(prop);
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				try
				{
					t.transform(new DOMSource(childNode), new StreamResult(new OutputStreamWriter(byteStream)));
				}
				finally
				{
					byteStream.close();
				}
				// ByteArrayOutputStream.close has no effect, so its content can still be read
				// after the finally block.
				strBuf.append(byteStream.toString());
				strBuf.append("\n\n");    
			}
		}
		strBuf.append("</data>");
		return strBuf.toString();
	}
	
	public static String getCSRFCookieValue(HttpServletRequest request, String cookieName) throws Exception{
		String csrfValue = null;
		// getCookies returns null when the request has no cookies. That case, like a missing name,
		// gives null.
		Cookie[] cookies = request.getCookies();
		if(cookies != null) {
			for (Cookie cookie : cookies) {
				// The first cookie with a matching name wins; later cookies with the same name are
				// ignored.
				if(cookie.getName().equals(cookieName)){
					csrfValue = cookie.getValue();
					break;	
				}
			}
		}
	    return csrfValue;
	}
	
	public static String getCSRFCookieName() throws Exception{
		
		return CSRF_COOKIE_NAME;
	}
	
	public static String getCSRFParameterName() throws Exception{
		
		return CSRF_PARAM_NAME;
	}
	
	private static KeyFactory getKeyFactoryInstance() throws Exception {
		// Lazily creates one EC KeyFactory with double-checked locking and shares it for all key
		// parsing in this class.
		if (Objects.isNull(keyFactory)) {
			synchronized (SecurityUtil.class) {
				if (Objects.isNull(keyFactory)) {
					keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
				}	
			}
		}
		return keyFactory;
	}
	
	private static List<String> getApiAuthKeyRow() throws Exception {
		String publicKeyStr = null;
		String isCacheable = null;
		if (Configuration.isAppReadOnly) {
			// Read-only app servers run a raw query on a dedicated connection. When several rows
			// come back, the last row's values are kept.
			try (Statement statement = Cluster.getDedicatedConnectionForROAppServer().createStatement(); ResultSet resultSet = statement.executeQuery(QueryProvider.get(FETCH_GRID_API_AUTH_KEY, SASInitializer.getProp("schemaname")))) {
				while(resultSet.next()) {
					publicKeyStr = resultSet.getString(1);
					isCacheable = resultSet.getString(2);
				}
			}
		}
		else {
			// Other servers read GridApiAuthKey in the main database context and use only its
			// first row.
			Object obj = null;
			try {
				obj = SASThreadLocal.setToMainDatabase();
				SelectQuery sq = new SelectQueryImpl(new Table("GridApiAuthKey"));
				sq.addSelectColumn(Column.getColumn("GridApiAuthKey", "*"));
				DataObject dobj = DataAccess.get(sq);
				if (!dobj.isEmpty()) {
					Row row = dobj.getFirstRow("GridApiAuthKey");
					publicKeyStr = String.valueOf(row.get("PUBLIC_KEY"));
					isCacheable = String.valueOf(row.get("IS_CACHEABLE"));
				}
			} finally {
				SASThreadLocal.setThreadLocal(obj);
			}
		}
		// Always returns two entries, the key string and the cacheable flag, and either may be
		// null.
		return Arrays.asList(publicKeyStr,isCacheable);
	}
	
	private static PublicKey getPublicKey() throws GridSecurityException {
		// A load happens only while the check is enabled and nothing is cached. After the check is
		// disabled, every call returns null without touching the database.
		if (Objects.isNull(publicKey) && gridAuthCheckEnabled) {
			try {
				List<String> authKeyRow = getApiAuthKeyRow();
				String publicKeyStr = authKeyRow.get(0);
				if (Objects.nonNull(publicKeyStr) && !publicKeyStr.isEmpty()) {
					// A flag of "1" stores the parsed key in the static field. Any other flag
					// parses and returns the key without storing it, so every later call reads the
					// table again.
					if("1".equals(authKeyRow.get(1))) {
						publicKey = getKeyFactoryInstance().generatePublic(new X509EncodedKeySpec(GridUtil.BASE16_DECODE(publicKeyStr)));
						LOGGER.log(Level.INFO, "Public key loaded sucessfully.");
						return publicKey;
					}
					return getKeyFactoryInstance().generatePublic(new X509EncodedKeySpec(GridUtil.BASE16_DECODE(publicKeyStr)));
				} else {
					// An empty stored key turns grid auth off for this JVM until
					// GridApiAuthKeyTask runs.
					gridAuthCheckEnabled = Boolean.FALSE;
					LOGGER.log(Level.INFO, "Public key is not present in DB, hence disabling the authentication check.");
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while initializing public key.", e);
				audit("Exception occured while initializing public key. Ex : " + e);
				throw new GridSecurityException("Exception occured while initializing public key. Ex : " + e);
			}
		}

		return publicKey;
	}

	public static void verifySignature(HttpServletRequest req) throws GridSecurityException {
		PublicKey publicKey = getPublicKey();

		// A null key means the check is disabled, and the request passes without any signature
		// being examined.
		if (Objects.nonNull(publicKey)) {
			verify(req.getHeader(GRID_SIGNATURE), publicKey);
		}
	}

	public static void unlinkDataSpace(String name) throws Exception {
		LOGGER.info("Unlinking dataspace for login name : "+name);
		Criteria cr = new Criteria(new Column("SASAccounts", "LINKEDLOGINNAME"), name, QueryConstants.EQUAL,false);
		DataObject dao = DataAccess.get("SASAccounts", cr);
		Long id = null;
		if(dao!=null && !dao.isEmpty()) {
			Row row = dao.getFirstRow("SASAccounts");
			if(row != null) {
				id = row.getLong("ID");
				// Reads one details row with six columns. By index these are space ID, association
				// count, customer ID, schema name, cluster IP and cluster label.
				List customerInfo = (List) DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.security.util.SecurityUtil.getDSDetails",id),6).get(0);
				Long custommerId = Long.parseLong((String) customerInfo.get(2));
				int count = Integer.parseInt((String) customerInfo.get(1));
				String schemaName = (String) customerInfo.get(3);
				String clusterIP = (String) customerInfo.get(4);
				String clusterLabel = (String) customerInfo.get(5);
				Long spaceId = Long.parseLong((String) customerInfo.get(0));
				Long now = System.currentTimeMillis();
				// A count above one stops the unlink before anything is changed.
				if(count>1) {
					throw new Exception("Multiple dataspaces are associated with DataspaceID: "+ id + ". Please deassoicate them before unlink.");
				} else {
					UpdateQuery updateQuery = new UpdateQueryImpl("UserDomains");
					Criteria userCriteria = new Criteria(new Column("UserDomains", "ID"), id, QueryConstants.EQUAL);
					updateQuery.setCriteria(userCriteria);
					// Sets the account status in UserDomains to 5 before the DeletedDataspace
					// record is written.
					updateQuery.setUpdateColumn("ACCOUNTSTATUS", 5);
					getPurePersistence().update(updateQuery);
					Criteria c1 = new Criteria(new Column("DeletedDataspace", "ID"), id, QueryConstants.EQUAL);
					Criteria c2 = new Criteria(new Column("DeletedDataspace", "LOGINNAME" ), name, QueryConstants.EQUAL);
					// Looks up an existing entry for this ID and name, so repeated unlinks update
					// one record instead of adding duplicates.
					DataObject dob = getPurePersistence().get("DeletedDataspace", c1.and(c2));
					Row row1 = new Row("DeletedDataspace");
					row1.set("ID", id);
					row1.set("LOGINNAME",name);
					row1.set("CUSTOMERID", custommerId);
					row1.set("UPDATETIME", now);
					row1.set("SCHEMANAME", schemaName);
					row1.set("CLUSTER_IP", clusterIP);
					row1.set("CLUSTER_LABEL", clusterLabel);
					row1.set("TYPE","UNLINK"); //No I18N
					if (!dob.isEmpty()) {
						LOGGER.info("Deleted Dataspace entry exists, updating the row");
						dob.updateRow(row1);
						getPurePersistence().update(dob);
					}else {
						dob.addRow(row1);
						getPurePersistence().add(dob);
					}
					// The Redis entry is cleared and propagated using the space ID from the
					// details row, not the SASAccounts ID.
					RedisSpaceDetail.deleteKey(RedisSpaceDetail.LongType.SID, spaceId);
					Propagator.propagate(spaceId, Propagator.PropagationType.USER_THREADLOCAL_CACHE_PROPAGATION);
				}
			}else
			{
				throw new Exception("Dataspace does not exist.");
			}
			
		} else {
			throw new Exception("Dataspace does not exist."); 
		}
	}

	public static void verifySignature(String signature) throws GridSecurityException {
		PublicKey publicKey = getPublicKey();

		if (Objects.nonNull(publicKey)) {
			verify(signature, publicKey);
		}
	}

	private static void verify(String signature, PublicKey publicKey) throws GridSecurityException {
		try {
			// Each failure below throws a GridSecurityException whose message is one of the public
			// constants, and the message names the reason.
			if (!Objects.nonNull(signature)) {
				LOGGER.log(Level.SEVERE, "The signature is not present.");
				throw new GridSecurityException(SIGNATURE_NOT_PRESENT);
			}

			// The header is split on "-". For example, "1000-SHA256withECDSA-ab12-cd34" gives a
			// time, an algorithm name, a primary signature and an alternative signature.
			String[] signParams = signature.split("-");
			if (signParams.length < 3) {
				LOGGER.log(Level.SEVERE, "Invalid signature. length : {0}", new Object[] { signParams.length });
				throw new GridSecurityException(INVALID_SIGNATURE);
			}

			String signGeneratedTime = signParams[0];
			// The window is symmetric. With now = 1,000,000 ms, a time of 400,000 gives a
			// difference of exactly 10 minutes and is accepted, while 399,999 is rejected. Clocks
			// running ahead are also allowed up to 10 minutes.
			long diffTime = Math.abs(System.currentTimeMillis() - Long.parseLong(signGeneratedTime));
			if (diffTime > TimeUnit.MINUTES.toMillis(10)) {
				LOGGER.log(Level.SEVERE, "The signature is expired. Please check if the system time is in sync. Generated Time: {0}, Diff Time: {1}", new Object[] { signGeneratedTime, diffTime });
				throw new GridSecurityException(SIGNATURE_EXPIRED);
			}

			if (!verifySignature(signParams, publicKey)) {
				LOGGER.log(Level.SEVERE, "The signature verification is failed.");
				throw new GridSecurityException(SIGNATURE_VERIFICATION_FAILED);
			}
		} catch (GridSecurityException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while verifying the signature.", e);
			audit("Exception occured while verifying the signature. Ex : " + e);
			throw new GridSecurityException("Exception occured while verifying the signature. Ex : " + e);
		}
	}

	private static boolean verifySignature(String[] signParams, PublicKey publicKey) throws Exception {
		// The algorithm comes from the signature itself, and only the time string is signed.
		Signature sig = Signature.getInstance(signParams[1].trim());
		sig.initVerify(publicKey);
		sig.update(signParams[0].trim().getBytes());
		boolean verification = sig.verify(GridUtil.BASE16_DECODE(signParams[2].trim()));
		// The fourth part is tried only when the third fails, so either of two signatures is
		// accepted.
		if (!verification && signParams.length == 4) {
			sig = Signature.getInstance(signParams[1].trim());
			sig.initVerify(publicKey);
			sig.update(signParams[0].trim().getBytes());
			verification = sig.verify(GridUtil.BASE16_DECODE(signParams[3].trim()));
		}
		return verification;
	}

	/**
	 * Audit failures are logged and swallowed, so they never replace the security exception the
	 * caller is about to throw.
	 */
	private static void audit(String msg) {
		try {
			APIFactory.getAuditLocal().audit(msg);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occured while auditing signature verfication failure. Ex : ", e);
		}
	}

	public static class GridSecurityException extends Exception {

		public GridSecurityException(String msg) {
			super(msg);
		}
	}

	/**
	 * Propagated task that resets the grid-auth state on each server it reaches; its work lists
	 * are not read. The next getPublicKey call reloads the key from the table.
	 */
	public static class GridApiAuthKeyTask implements Propagator.Task {

		@Override
		public void executeTask(List<Long> work, List<String> work1) throws Exception {
			publicKey = null;
			gridAuthCheckEnabled = Boolean.TRUE;
			LOGGER.log(Level.INFO, "Public Key Cache Cleared & Grid Auth Check Enabled");
		}
	}

	/** This Method is to generate the EC Key-Pair for inter-DC GAC authentication.
	 * 
	 * @return Map<String,String> encrypted key pairs
	 * @throws Exception
	 */
	public static Map<String,String>  generateEcDSAKeyPair() throws Exception {
		Map<String,String> interDCGACAuthkeypair = new HashMap<>();
		try {
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
			keyPairGen.initialize(new ECGenParameterSpec(CURVE), SecureRandom.getInstance(RANDOM_ALGORITHM, PROVIDER));
			KeyPair keyPair = keyPairGen.generateKeyPair();
			LOGGER.log(Level.INFO, "Inter DC GAC authentication key generated successfully");
			// Both keys are stored as their standard encodings (X.509 for the public key, PKCS#8
			// for the private key) in base-16, then encrypted. getPublicKeyObjectFromString and
			// getPrivateKeyObjectFromString reverse these steps.
			interDCGACAuthkeypair.put(PUBLIC_KEY, Configuration.encrypt(GridUtil.BASE16_ENCODE(keyPair.getPublic().getEncoded())));
			interDCGACAuthkeypair.put(PRIVATE_KEY, Configuration.encrypt(GridUtil.BASE16_ENCODE(keyPair.getPrivate().getEncoded())));
			LOGGER.log(Level.INFO, "Inter DC GAC communication authentication key encrypted successfully");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to generate Authentication key pair Error : ",e);
			throw e;
		}
		return interDCGACAuthkeypair;
	}
	
	

	/**
	 * this method is to generated signature for inter-DC GAC communication
	 * 
	 * @param paramsStr
	 *            request parameter string containing the operation name (opr)
	 * @return signature signed by key pair
	 * @throws Exception
	 */
	public static String sign(String paramsStr) throws Exception {
		// The result is time_localDC_signature, with a second signature appended when both keys
		// exist.
		StringJoiner signature = new StringJoiner("_");
		try {
			String primaryPrivateKeyStr = null;
			String secondaryPrivateKeyStr = null;
			String localDCName = null;
			String peerDCName = null;
			// Keys and data center names come either from configuration or from the
			// InterDCGACAuthKey row. When reading from the table, getInterDCAuthKeyRow is called
			// without a peer name.
			if (com.zoho.conf.Configuration.getBoolean(USE_INTERDC_GAC_AUTHKEYS_FROM_CE, false)) {
				primaryPrivateKeyStr = com.zoho.conf.Configuration.getString(INTER_DC_GAC_PRIMARY_PRIVATE_KEY);
				secondaryPrivateKeyStr = com.zoho.conf.Configuration.getString(INTER_DC_GAC_SECONDARY_PRIVATE_KEY);
				localDCName = com.zoho.conf.Configuration.getString(LOCAL_DC_NAME);
				peerDCName = com.zoho.conf.Configuration.getString(INTER_DC_GAC_PEER_DC_NAME);

			} else {
				DataObject dobj = getInterDCAuthKeyRow(null);
				if (dobj == null || dobj.isEmpty()) {
					throw new Exception("Failed to create signature for peer GAC authentication. Missing required Auth Key.");
				}

				Row row = dobj.getFirstRow("InterDCGACAuthKey");
				primaryPrivateKeyStr = (String) row.get("PRIMARY_PRIVATE_KEY");
				secondaryPrivateKeyStr = (String) row.get("SECONDARY_PRIVATE_KEY");
				localDCName = (String) row.get("LOCAL_DC_NAME");
				peerDCName = (String) row.get("PEER_DC_NAME");
			}
			PrivateKey primaryPrivateKey = null;
			PrivateKey secondaryPrivateKey = null;
			if (Objects.nonNull(primaryPrivateKeyStr) && !primaryPrivateKeyStr.isEmpty()) {
				LOGGER.log(Level.FINE, "Primary private key present in table/CE,will use this key for create privateKey Object");
				primaryPrivateKey = getPrivateKeyObjectFromString(primaryPrivateKeyStr);
				LOGGER.log(Level.INFO, "Primary private key Object created successfully");
			}
			if (Objects.nonNull(secondaryPrivateKeyStr) && !secondaryPrivateKeyStr.isEmpty()) {
				LOGGER.log(Level.FINE, "Secondary private key present in table/CE,will use this key for create privateKey Object");
				secondaryPrivateKey = getPrivateKeyObjectFromString(secondaryPrivateKeyStr);
				LOGGER.log(Level.INFO, "Secondary private key Object created successfully");
			}
			if (Objects.nonNull(primaryPrivateKey) || (Objects.nonNull(secondaryPrivateKey))) {
				String currentTimeStr = String.valueOf(System.currentTimeMillis());
				StringJoiner signatureSalt = new StringJoiner("&");
				String param = "";

				// Takes the value of the first opr parameter. For "a=1&opr=sync&b=2" it is "sync",
				// and with no opr parameter it stays empty.
				for (String key : paramsStr.split("&")) {
					if (key.startsWith("opr=")) {
						param = key.split("=")[1];
						break;
					}
				}
				// The signed salt is opr&peerDC&time, for example "sync&dc2&12345". The receiver
				// rebuilds it with its own local data center name in the middle, which must equal
				// this peer name.
				signatureSalt.add(param).add(peerDCName).add(currentTimeStr);
				signature.add(currentTimeStr);
				signature.add(localDCName);

				// The primary signature is appended first. When only the secondary key exists, its
				// signature takes the primary position.
				checkAndCreateSignature(primaryPrivateKey, signatureSalt.toString(), signature);
				checkAndCreateSignature(secondaryPrivateKey, signatureSalt.toString(), signature);
			} else {
				throw new Exception("No Keys are available for signature creation");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while create Signature for Peer GAC authentication ", e);
		}

		return signature.toString();
	}

	/**
	 * Method to identify the private key availability and create the signature
	 * 
	 * @param privateKey
	 *            private key of the DataCenter
	 * @param signatureSalt
	 *            signature salt string
	 * @param signatureStr
	 *            output string
	 * @throws Exception
	 */
	private static void checkAndCreateSignature(PrivateKey privateKey, String signatureSalt, StringJoiner signatureStr) throws Exception {
		// A null key adds nothing, so the caller can pass both keys unconditionally.
		if (Objects.nonNull(privateKey)) {
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign(privateKey);
			signature.update(signatureSalt.getBytes());
			signatureStr.add(GridUtil.BASE16_ENCODE(signature.sign()));
			LOGGER.log(Level.INFO, "Signature created using authentication Key");
		}
	}

	/**
	 * this method is to check the incoming header signature
	 * 
	 * @param req
	 *            HttpServletRequest object
	 * @throws Exception
	 */
	private static void verifyGACSignature(HttpServletRequest req) throws Exception {
		try {
			LOGGER.log(Level.FINE, "Enter to verifying peer GAC signature");
			String signatureHeader = req.getHeader(PEER_GAC_SIGNATURE);
			if (!Objects.nonNull(signatureHeader)) {
				throw new GridSecurityException(SIGNATURE_NOT_PRESENT);
			}
			// Splits on "_", the delimiter used by sign(), and at least time, data center name and
			// one signature are needed.
			String[] signParams = signatureHeader.split("_");
			if (signParams.length <= 2) {
				throw new GridSecurityException(INVALID_SIGNATURE);
			}
			String signGeneratedTime = signParams[0];
			long diffTime = Math.abs(System.currentTimeMillis() - Long.parseLong(signGeneratedTime));
			// 1 min expiration time acceptable
			if (diffTime > TimeUnit.MINUTES.toMillis(1)) {
				LOGGER.log(Level.SEVERE, "The signature is expired. Please check if the system time is in sync. Generated Time: {0}, Diff Time: {1}", new Object[] { signGeneratedTime, diffTime });
				throw new GridSecurityException(SIGNATURE_EXPIRED);
			}
			String peerDCName = signParams[1];
			// The sender's data center name from the header selects the public key used to verify
			// the request.
			PublicKey publicKey = getGACPublicKey(peerDCName);
			String salt = getAuthenticationSaltFromPeerGACRequest(req, signGeneratedTime, peerDCName);
			String primarySignature = signParams[2];
			String secondarySignature = null;
			if (signParams.length > 3) {
				secondarySignature = signParams[3];
			}
			// Passes when the primary signature verifies, or when a secondary is present and it
			// verifies.
			if (!verifySignature(SIGNATURE_ALGORITHM, salt, publicKey, primarySignature) && (!Objects.nonNull(secondarySignature) || !verifySignature(SIGNATURE_ALGORITHM, salt, publicKey, secondarySignature))) {
				LOGGER.log(Level.SEVERE, "The signature verification is failed.");
				throw new GridSecurityException(SIGNATURE_VERIFICATION_FAILED);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while verifying the peer GAC signature.", e);
			throw e;
		}
	}

	/**
	 * this method is to check the signature validity
	 * 
	 * @param algorithm
	 *            algorithm name used in inter dc communication
	 * @param salt
	 *            salt used to create signature
	 * @param publicKey
	 *            public key of the data center
	 * @param signature
	 *            signature passed from peer
	 * @return boolean value to represent signature valid or not
	 * @throws Exception
	 */
	private static boolean verifySignature(String algorithm, String salt, PublicKey publicKey, String signature) throws Exception {
		LOGGER.log(Level.FINE, "Going to check peer GAC signature valid or not");
		Signature sig = Signature.getInstance(algorithm);
		sig.initVerify(publicKey);
		// The salt is trimmed before hashing; sign() does not trim it, so the two match only when
		// the salt has no outer whitespace.
		sig.update(salt.trim().getBytes());
		boolean verification = sig.verify(GridUtil.BASE16_DECODE(signature));
		LOGGER.log(Level.INFO, "Is peer GAC signature verified {0}", verification);
		return verification;
	}

	/**
	 * This method is to get the Public key from CE or table
	 * 
	 * @param peerDCName
	 *            data center name of the peer
	 * @return PublicKey object
	 * @throws Exception
	 */
	private static PublicKey getGACPublicKey(String peerDCName) throws Exception {
		LOGGER.log(Level.FINE, "Going to get a public key");
		String publicKeyStr = null;
		if (com.zoho.conf.Configuration.getBoolean(USE_INTERDC_GAC_AUTHKEYS_FROM_CE, false)) {
			// From configuration, the key is read under a name built from the peer, for example
			// sas.gac.interdc.dc1.publickey for peer dc1.
			publicKeyStr = com.zoho.conf.Configuration.getString("sas.gac.interdc." + peerDCName + ".publickey");
		} else {
			DataObject dobj = getInterDCAuthKeyRow(peerDCName);
			if (Objects.isNull(dobj) || dobj.isEmpty()) {
				LOGGER.log(Level.SEVERE, "Unable to fetch a public key.Public key not present");
				throw new GridSecurityException(KEY_NOT_PRESENT);
			}
			Row row = dobj.getFirstRow("InterDCGACAuthKey");
			publicKeyStr = (String) row.get("PUBLIC_KEY");
		}
		PublicKey publicKey = null;
		// A missing or empty key fails with KEY_NOT_PRESENT, whichever source it came from.
		if (Objects.nonNull(publicKeyStr) && !publicKeyStr.isEmpty()) {
			LOGGER.log(Level.FINE, "Public key is present");
			publicKey = getPublicKeyObjectFromString(publicKeyStr);
			LOGGER.log(Level.INFO, "Public key Object created");
		} else {
			throw new GridSecurityException(KEY_NOT_PRESENT);
		}
		return publicKey;
	}

	/**
	 * this method is to get the salt for signature verification
	 * 
	 * @param req
	 *            HttpServletRequest object
	 * @param signatureCreatedTime
	 *            Generated Time passed by the peer
	 * @param peerDCName
	 *            Name of the peer data center
	 * @return salt string, which is derived from params and time
	 * @throws Exception
	 */
	private static String getAuthenticationSaltFromPeerGACRequest(HttpServletRequest req, String signatureCreatedTime, String peerDCName) throws Exception {
		String localDCName = "";
		StringJoiner salt = new StringJoiner("&");
		// Rebuilds the salt in the same order as sign(): opr, then this data center's name, then
		// the time taken from the header.
		salt.add(req.getParameter("opr"));
		if (com.zoho.conf.Configuration.getBoolean(USE_INTERDC_GAC_AUTHKEYS_FROM_CE, false)) {
			localDCName = com.zoho.conf.Configuration.getString(LOCAL_DC_NAME);
		} else {
			DataObject dobj = getInterDCAuthKeyRow(peerDCName);
			if (dobj != null && !dobj.isEmpty()) {
				Row row = dobj.getFirstRow("InterDCGACAuthKey");
				localDCName = (String) row.get("LOCAL_DC_NAME");
			}
		}
		// An empty local name is only logged. The salt is still built, and the signature check
		// then decides the result.
		if (localDCName.isEmpty()) {
			LOGGER.log(Level.SEVERE, "Unable to get the local DC Name for verifying peer GAC Signature");
		}
		salt.add(localDCName).add(signatureCreatedTime);

		return salt.toString();
	}

	public static void verifyPeerGACRequest(HttpServletRequest req) throws Exception{ // Method which will be used to validate any incoming requests from peers.
		// Only the host part of the request URL is compared, without port or path.
		String reqAddress = new URL(req.getRequestURL().toString()).getHost();
		String errorMessage = "";
		// The checks run in order: app server group, grid context, host match, then the signature.
		// The first failure throws.
		boolean isMainAppServerGroup = APIFactory.getGridRemote().isMainAppGridAppServer();//Checking whether current instance is in GAC-app server group.
		if (!isMainAppServerGroup) {
			errorMessage = "Site replication / ReplSyncer servlet can be invoked only in GAC ( Main ) App. Server Group ";
			LOGGER.log(Level.SEVERE, errorMessage);
			throw new GridSecurityException(errorMessage);
		}
		if (!AccountSizingUtil.isGridContext()) { //Method to check whether or not current instance grid enabled.
			errorMessage = "Site replication / ReplSyncer servlet can be invoked only in Grid context";
			LOGGER.log(Level.SEVERE, errorMessage);
			throw new GridSecurityException( errorMessage);
		}
		String localAddress = GridService.localAddress;
		localAddress = NetworkUtil.normalizeAddress( localAddress );
		// IPv6 request hosts keep their brackets in the URL, so the local address is bracketed
		// too. For example, host "[::1]" is compared with "[::1]" rather than "::1".
		if( reqAddress.contains( "[" ) && reqAddress.contains( "]" ) ){	//Wrapping the local address in brackets for ip6 request hosts
			localAddress = "[" + localAddress + "]" ;
		}
		if ( ! reqAddress.equals(localAddress)) { //Checking whether the requested host is the address of the current instance.
			LOGGER.log(Level.SEVERE, ACCESS_DENIED_FOR_THIS_HOST);
			throw new GridSecurityException(ACCESS_DENIED_FOR_THIS_HOST);
		}
		// When this flag is false, a request that passes the host checks is accepted without any
		// signature.
		if(isSecurePeerGACCommunication) {
			verifyGACSignature(req);
		}
	}

	/**
	 * Read once when the class is initialized. Changing the configuration later has no effect
	 * unless this public field is reassigned.
	 */
	public static Boolean isSecurePeerGACCommunication = Configuration.getBoolean("is-secure-inter-dc-gac-communication", false);// Static variable for GAC interdc authentication

	// below constant for USE_INTERDC_GAC_AUTHKEYS_FROM_CE to use key from configuration or InterDCGACAuthKey table

	private static final String USE_INTERDC_GAC_AUTHKEYS_FROM_CE = "sas.gac.interdc.authkeys.use.from.ce";

	/**
	 * this method to get the inter datacenter GAC communication authentication key details
	 * @return SelectQuery execution result
	 * @throws Exception
	 */
	private static DataObject getInterDCAuthKeyRow(String peerDCName) throws Exception{
		DataObject dobj = null;
		SelectQuery sq = new SelectQueryImpl(new Table("InterDCGACAuthKey"));
		sq.addSelectColumn(Column.getColumn("InterDCGACAuthKey", "*"));
		Criteria criteria1 = null ;
		
		// With a peer name, the row is selected by PEER_DC_NAME. Without one, the filter is on the
		// PUBLIC_KEY column, which is the form sign() uses to read its own private keys.
		if (Objects.nonNull(peerDCName)) {
			criteria1 = new Criteria(Column.getColumn( "InterDCGACAuthKey", "PEER_DC_NAME"),peerDCName,QueryConstants.EQUAL);
		}
		else {
			criteria1 = new Criteria(Column.getColumn( "InterDCGACAuthKey", "PUBLIC_KEY"),"",QueryConstants.EQUAL);
		}
		sq.setCriteria(criteria1);
		dobj = DataAccess.get(sq);
		return dobj;
	}
	
	/**
	 * Method to generate PrivateKey object from String
	 * @param privateKeyStr 
	 * @return
	 * @throws Exception
	 */
	private static PrivateKey getPrivateKeyObjectFromString(String privateKeyStr) throws Exception {
		// Decrypts when needed, decodes the base-16 text and parses PKCS#8 bytes, reversing the
		// encoding used by generateEcDSAKeyPair.
		return getKeyFactoryInstance().generatePrivate(new PKCS8EncodedKeySpec(GridUtil.BASE16_DECODE(Configuration.checkAndDecrypt(privateKeyStr))));
	}
	
	/**
	 * Method to get public key object from String
	 * @param publicKeyStr
	 * @return
	 * @throws Exception
	 */
	private static PublicKey getPublicKeyObjectFromString(String publicKeyStr) throws Exception {
		// Decrypts, decodes and parses X.509 bytes. Unlike the grid key path in getPublicKey, this
		// path also applies checkAndDecrypt.
		return getKeyFactoryInstance().generatePublic(new X509EncodedKeySpec(GridUtil.BASE16_DECODE(Configuration.checkAndDecrypt(publicKeyStr))));
	}
	
	/**
	 * Dropping the cache and executing cache clear propagation of spaceName.
	 * @param spaceName Linked Login.
	 */
	private static void dropCacheForSpace(String spaceName) {
		try {
			// Clears the Redis entry, the local SpaceDetailCache entry, and through propagation
			// the copies on other servers. A failure in any step stops the remaining steps.
			RedisSpaceDetail.deleteKey(RedisSpaceDetail.StringType.LOGIN_NAME, spaceName);
			SpaceDetailCache.removeSpaceName(spaceName);
			Propagator.propagate(spaceName, Propagator.PropagationType.SPACENAME_THREADLOCAL_CACHE_PROPAGATION);
		} catch (Exception exc) {
			// Logged at INFO and swallowed, so a cache or propagation failure never fails the
			// caller.
			LOGGER.log(Level.INFO, "Exception while propagating cache drop of spaceName : " + spaceName, exc);
		}
	}
}
