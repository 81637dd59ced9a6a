/*
 * Registers this server with the task engine at startup and keeps the handshake data in a
 * name/value table reached through QueryProvider and DBUtil. init picks the task engine address
 * and sets up HttpUtil. It then registers or looks up the service ID and, when SSL is on, pushes a
 * generated public key, and finally makes sure a category exists for the sub-grid. The service ID,
 * SSL flag and encryption flag live in static fields that the other methods read, so init must run
 * before their values are relied on. A marker row lets a failed public-key upload be retried on a
 * later start.
 */
package com.zoho.scheduler;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.startup.PortConfigurator;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HandShake
{
	/** true if new category is added in the TaskEngine */
	private static boolean isCategoryNewlyAdded = false;
	/** ServiceId provisioned in the TaskEngine */
	private static String serviceId = null;
	/** Enable SSL flag */
	private static boolean enableSSL;
	/** Enable Encryption flag */
	private static boolean enableEncryption;
	/**
	 * Query keys resolved by QueryProvider; the name and value arguments passed alongside them are
	 * filled into the returned SQL.
	 */
	private static final String GET_VALUE = "com.zoho.scheduler.HandShake.getValue";
	private static final String SET_VALUE = "com.zoho.scheduler.HandShake.setValue";
	private static final String UPDATE_VALUE = "com.zoho.scheduler.HandShake.updateValue";
	
	///SET_VALUE_ON_DUPL_KEY_UPDATE and DELETE_VALUE are used on TE Auth
	
	private static final String SET_VALUE_ON_DUPL_KEY_UPDATE = "com.zoho.scheduler.HandShake.setValue.on.duplicateKey.update";
	private static final String DELETE_VALUE = "com.zoho.scheduler.HandShake.deleteValue";
	private static final String GET_NAME = "com.zoho.scheduler.HandShake.getName";
	private static final Logger LOGGER = Logger.getLogger( HandShake.class.getName() );
	
	/**
	 * In production, the address is localhost plus the port configured as sas.http.port on a task
	 * engine grid, and the configured domain otherwise. HttpUtil.init must run before any
	 * registration call because it sets timeouts and the TLS socket factory. The service step
	 * precedes the category step because the category is created under the service ID. A transient
	 * app server only reads the stored ID. Outside production, loadServiceId gets the fixed ID "1"
	 * from getServiceIDAsString.
	 */
	public static void init() throws Exception
	{
		if( Configuration.getBoolean( "production" ) )
		{
			enableSSL = Configuration.getBoolean( "taskengine.enable.ssl",false );

			int tePort = PortConfigurator.getPort("sas.http.port");

			String lvs = SGServiceInitializer.isTEGrid ? "localhost:" + tePort : SGSchedulePopulator.getSGDomainName();
			HTTPRequestInvoker.setLVSandScheme(lvs, SGServiceInitializer.isTEGrid);

			HttpUtil.init();

			if (Configuration.getBoolean("is.transient.app.server", "false"))
			{
				loadServiceId();
				return;
			}
			
			checkAndAddServiceInSG();
			checkAndAddCategoryInSG();	
		}
		else
		{
			loadServiceId();
		}
	}
	/**
	 * Registration only happens on a cold start. With no configured service name and no grid, the
	 * service is added under the populator's name and its ID is stored. A configured name is
	 * looked up and must already exist. On a grid, only the key step runs. On a warm start the
	 * stored ID is loaded, and with SSL a pending public key is retried.
	 */
	public static void checkAndAddServiceInSG() throws Exception
	{
		String serviceName = null;
		String teServiceName = Configuration.getString( "te.service.name" );

		if (SASPreProcessor.isColdStart)
		{
			if (teServiceName == null && !SGServiceInitializer.isTEGrid)
			{
				serviceName = SGSchedulePopulator.getServiceName();
				if( serviceName == null || serviceName.trim().equals( "" ) )
				{
					throw new RuntimeException( "Service name is mandatory. Please add service name and start" );
				}
				String sgDomainName = SGSchedulePopulator.getSGDomainName();
				if( sgDomainName == null || sgDomainName.trim().equals( "" ) )
				{
					throw new RuntimeException( "TaskEngine domain is mandatory. Please add TaskEngine domain and start" );
				}
				if( enableSSL )
				{
					// The public key travels in the addService call itself, so no separate upload
					// or marker row is needed on this path.
					JSONObject keyPairJson = TEClientSecurityUtil.generateKeyPair();

					serviceId = HTTPRequestInvoker.addService( serviceName, keyPairJson.getString( "public-key" ) );
					setValue( "service-id", serviceId );

					// Only the remaining key material is encrypted and kept under "auth-key".
					keyPairJson.remove( "public-key" );
					String encryptedKeyPairJsonStr = TEClientSecurityUtil.encrypt( keyPairJson.toString() );
					setValue( "auth-key", encryptedKeyPairJsonStr );
				}
				else
				{
					serviceId = HTTPRequestInvoker.addService( serviceName, null );
					setValue( "service-id", serviceId );
				}
			}
			else if(teServiceName != null && ! SGServiceInitializer.isTEGrid ){ //Using Taskengine service defined in provisioning configurations

				String regServId = HTTPRequestInvoker.getServiceID( teServiceName );
								
				if( regServId == null ){
					throw new Exception( "Service not registered in TaskEngine during provisioning" );
				}
				setValue("service-id", regServId);
				
				//check add public key to TE for pre-provisioned service
				if ( isSSLEnabled() )
				{
					checkAndAddPublicKeyToTE();	
				}
			}
			else if( SGServiceInitializer.isTEGrid ){
				//check add public key to TE for taskengine service created
				if ( isSSLEnabled() )
				{
					checkAndAddPublicKeyToTE();
				}
			}	
		}
		else
		{
			loadServiceId();
			if( enableSSL )
			{
				checkAndAddPublicKeyToTE();
			}
		}
	}
	/**
	 * Throws when neither the cache nor the table yields an ID, which stops startup.
	 */
	private static void loadServiceId() throws Exception
	{
		serviceId = getServiceIDAsString();
		if( serviceId == null )
		{
			throw new RuntimeException( "Service not registered during cold start" );
		}
	}
	/**
	 * With no stored key pair, the "add-public-key" marker is written first, so an interrupted or
	 * failed upload leaves a trace. The pair is then stored as plain JSON and read back before the
	 * upload. With a stored pair, the upload is retried only while the marker row remains, because
	 * a successful upload deletes it. Errors are logged and rethrown.
	 */
	private static void checkAndAddPublicKeyToTE() throws Exception
	{
		JSONObject keyPairJson = null;
		String keyPairJsonStr = null;
		try
		{
			keyPairJsonStr = getValue( "auth-key" );
			if( keyPairJsonStr == null )
			{
				setValueOnDuplicateKeyUpdate( "add-public-key", "true" );
				
				keyPairJsonStr = TEClientSecurityUtil.generateKeyPair().toString();
				setValueOnDuplicateKeyUpdate( "auth-key", keyPairJsonStr );
				
				// The table value is read back rather than reusing the generated string, so the
				// upload uses whatever the table holds under "auth-key".
				keyPairJsonStr = getValue( "auth-key" );
				keyPairJson = new JSONObject( keyPairJsonStr );
				addPublicKeyInTaskEngine( keyPairJson );
			}
			else 
			{
				//	public key failed to reach TE in last attempt. Make a second attempt here.
				String retry = getValue("add-public-key"); 
				if ( retry != null )
				{
					keyPairJson = new JSONObject( keyPairJsonStr );
					addPublicKeyInTaskEngine( keyPairJson );
				}
			}
		}
		catch( Exception e )
		{
			LOGGER.log( Level.INFO, "Exception occurred while check and add public key to TaskEngine; ", e );
			throw e;
		}
	}
	private static void removePublicKeyFromDB( JSONObject keyPairJson ) throws Exception
	{
		keyPairJson.remove( "public-key" );

		String encryptedKeyPairJsonStr = TEClientSecurityUtil.encrypt( keyPairJson.toString() );
		updateValue( "auth-key", encryptedKeyPairJsonStr );
		deleteValue( "add-public-key" );
		LOGGER.log( Level.INFO, "Public key removed from DB" );
	}

	/**
	 * On success, the stored pair loses its public key and the marker is removed. On failure, the
	 * exception is swallowed, SSL and encryption are turned off for this run and the admin servlet
	 * URL is reloaded. The marker stays, so the next start retries the upload.
	 */
	private static void addPublicKeyInTaskEngine( JSONObject keyPairJson ) throws Exception
	{
		String publicKey = keyPairJson.getString( "public-key" );
		boolean removeKey = false;
		try
		{
			HTTPRequestInvoker.addPublicKey( getServiceIDAsString(), publicKey );
			LOGGER.log( Level.INFO, "Public key added to TaskEngine" );
			removeKey = true;
		}
		catch( Exception e )
		{
			LOGGER.log( Level.INFO, "Public key addition failed; ", e );
		}

		if( removeKey )
		{
			removePublicKeyFromDB( keyPairJson );
		}
		else
		{
			enableSSL = false;
			setEncryptionEnabled(false);
			HTTPRequestInvoker.reloadAdminServletURL();
		}
	}
	/**
	 * Skipped for read-only apps. The category ID is kept under the sub-grid's property name and
	 * is created in the task engine only when absent. When the category name is the default one,
	 * callbacks are turned off. A separate grid-schedules category is then also created and stored
	 * under "subgrid-sasdefault", and the main category is added without callbacks as well.
	 */
	public static void checkAndAddCategoryInSG() throws Exception
	{
		if (com.adventnet.sas.provisioning.Configuration.isAppReadOnly) {
			return;
		}
		
		boolean sendCallback = !APIFactory.getGridRemote().isLocalServerSchedulesDisabled(true);
		
		//Get Taskengine service ID 
		//Get the subgrid name from Grid class 
		//Get the category ID ( Add one if one doesn't exist in the Handshake table )
		//Add the category ID if it does not exist
		String serviceID = getServiceIDAsString();
		String name = SGSchedulePopulator.getSubGridPropName();
		String category = getValue(name);
		if(category == null)
		{						
			String categoryName = SGSchedulePopulator.getCategoryName();
			if(categoryName.equals(SGSchedulePopulator.getDefaultCategoryName()))
			{
				sendCallback = false;
				setValueOnDuplicateKeyUpdate("subgrid-sasdefault", HTTPRequestInvoker.addCategory(SGSchedulePopulator.getDefaultGridSchedulesCategory(), serviceID, sendCallback));				
			}
			category = HTTPRequestInvoker.addCategory(categoryName, serviceID, sendCallback);
			setValueOnDuplicateKeyUpdate(name, category);
			// Set only when a category was created in this run.
			isCategoryNewlyAdded = true;
		}	
	}
	static boolean getIsCategoryNewlyAdded()
	{
		return isCategoryNewlyAdded;
	}
	/**
	 * Assumes the category row exists: a missing row yields null, and Long.valueOf then throws
	 * NumberFormatException.
	 */
	public static Long getCategoryID() throws Exception
	{
		String name = SGSchedulePopulator.getSubGridPropName();
		String category = getValue(name);
		return Long.valueOf( category );
	}
	public static Long getGridSchedulesCategoryID() throws Exception
	{
		String category = getValue("subgrid-sasdefault");
		return Long.valueOf( category );
	}

	/**
	 * Returns the first column of the lookup. The literal text "null" is mapped to Java null, so
	 * callers need only one check.
	 */
	public static String getValue( String name ) throws Exception
	{
		String sql = QueryProvider.get( GET_VALUE, name );
		String result= DBUtil.getResult(sql,1);

		if(result!= null && result.equals("null")) return null;
		return result;
	}
	public static int setValue( String name, String value ) throws Exception
	{
		String sql = QueryProvider.get( SET_VALUE, name, value );
		return DBUtil.executeUpdate( sql );
	}
	/**
	 * On PostgreSQL a plain insert is tried; a unique violation (SQLSTATE 23505) is logged and
	 * returns 0, leaving the existing row unchanged. Other databases use the dedicated
	 * duplicate-key query. Any other error is rethrown.
	 */
	public static int setValueOnDuplicateKeyUpdate( String name, String value ) throws Exception
	{
		int rowsAffected = 0;
		
		if(SASThreadLocal.isPostgresDBThread())
		{
			try
			{
				rowsAffected = setValue(name,value);
			}
			catch (Exception e) 
			{
				LOGGER.log( Level.INFO, "", e );
				if(e instanceof SQLException)
				{
					SQLException sExp = (SQLException)e;
					if(sExp.getSQLState().equals("23505"))
					{
						return rowsAffected;
					}
					throw e;
				}
				else
				{
					throw e;
				}
			}
		}
		else
		{
			String sql = QueryProvider.get( SET_VALUE_ON_DUPL_KEY_UPDATE, name, value );
			rowsAffected = DBUtil.executeUpdate( sql );
		}
		return rowsAffected;
	}
	public static int updateValue( String name, String value ) throws Exception
	{
		String sql = QueryProvider.get( UPDATE_VALUE, name, value );
		return DBUtil.executeUpdate( sql );
	}
	public static void deleteValue( String name ) throws Exception
	{
		String sql = QueryProvider.get( DELETE_VALUE, name );
		DBUtil.executeUpdate( sql );
	}
	public static Long getServiceID() throws Exception
	{
		return Long.valueOf( getServiceIDAsString() );
	}
	/**
	 * The ID is cached in the static field after the first successful lookup, so later table
	 * changes are not seen. Outside production the ID is fixed at "1". A null from the table is
	 * not cached and is looked up again on the next call.
	 */
	public static String getServiceIDAsString() throws Exception
	{
		if( serviceId != null )
		{
			return serviceId;
		}
		
		if( ! Configuration.getBoolean("production") )
		{
			serviceId = "1";
		}
		else
		{
			serviceId = getValue("service-id");	
		}
		
		return serviceId;
	}
	public static String getName( String value ) throws Exception
	{
		String sql = QueryProvider.get( GET_NAME, value );
		return DBUtil.getResult( sql, 1 );
	}
	public static boolean isSSLEnabled()
	{
		return enableSSL;
	}
	public static boolean isEncryptionEnabled() {
		return enableEncryption;
	}
	public static void setEncryptionEnabled(boolean status) {
		enableEncryption = status;
	}
}
