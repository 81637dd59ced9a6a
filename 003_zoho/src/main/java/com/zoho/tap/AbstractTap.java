package com.zoho.tap;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.exception.TargetException;
import com.zoho.proxy.ZDPProxy;
import com.zoho.taptarget.storage.ZDTTStorage;
import com.zoho.taptarget.storage.ZDTTStorageUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction for Zoho TapBuilders. It accepts the command line arguments being passed and loads them.
 * The {@link ZDPProxy} specified in the configuration is also initialized.
 *
 */
public abstract class AbstractTap {

    private JSONObject config;
    private InvocationMode invocationMode;
    private JSONObject catalog;
    private JSONObject state=null;
    private ZDPProxy zdpProxy = null;

    /**
     * Initializes {@link AbstractTap} with the command line arguments passed.
     *
     * @param args The command line arguments
     * @throws TapException
     */
    public AbstractTap(String[] args) throws TapException {

        DPIOUtil.logError("Initializing tap: " + getClass().getSimpleName());
        // Argument layout: args[1] is the config path, args[2] the mode, args[3] the catalog (sync
        // only) and the last argument after the catalog the state: args[4] as the agent passes it
        // ("--config c sync cat state"), args[5] in the "--config c --catalog cat --state state"
        // form. Fewer than three arguments throws ArrayIndexOutOfBoundsException.
        config = loadASJSONObject(args[1]);
        // Must follow the config load, because proxy and Spark settings are read from the config.
        setSystemProperties();

        // invocation mode (discover/sync)
        invocationMode = InvocationMode.DISCOVER.getName().equals(args[2].replaceAll("-", ""))? InvocationMode.DISCOVER : InvocationMode.SYNC;
        if(InvocationMode.SYNC.equals(invocationMode))
        {
            // In discover mode the catalog stays null.
            catalog = loadASJSONObject(args[3]);
        }
        // State is read only when there are five or more arguments; otherwise getState returns
        // null.
        if(args.length>4)
            state =loadASJSONObject(args[args.length-1]);
    }

    private void setSystemProperties() throws TapException {
        final String http_proxy = "http.proxy";
        try {
            // The proxy is applied only when all four keys exist. If any is missing, the JVM proxy
            // properties are left untouched.
            if (getConfig().has("proxy_hostname")
                    && getConfig().has("proxy_port")
                    && getConfig().has("proxy_username")
                    && getConfig().has("proxy_password")) {
                setZdpProxy(new ZDPProxy(
                        getConfig().getString("proxy_username"),
                        getConfig().getInt("proxy_port"),
                        getConfig().getString("proxy_hostname"),
                        getConfig().getString("proxy_password")));
                // These are JVM-wide system properties, so they apply to every connection in the
                // process. "http.proxy" + "Host" gives "http.proxyHost".
                System.setProperty(http_proxy + "Host",
                        getZdpProxy().getHost());
                System.setProperty(http_proxy + "Port",
                        String.valueOf(getZdpProxy().getPort()));
                System.setProperty(http_proxy + "User",
                        getZdpProxy().getUserName());
                System.setProperty(http_proxy + "Password",
                        getZdpProxy().getPassword());
                System.setProperty("https" + ".proxyHost", getZdpProxy().getHost());
                System.setProperty("https" + ".proxyPort", String.valueOf(getZdpProxy().getPort()));
                System.setProperty("https" + ".proxyUser", getZdpProxy().getUserName());
                System.setProperty("https" + ".proxyPassword", getZdpProxy().getPassword());
            }

            if(getConfig().has("SPARK_HOME"))
            {
                System.setProperty( "spark.home", getConfig().getString( "SPARK_HOME" ) );
                System.setProperty("SPARK_HOME", getConfig().getString("SPARK_HOME"));
            }

        } catch (JSONException e) {
            throw new TapException(TapError.INVALID_CONFIG_PASSED, e);
        }
    }

    /**
     * Return the configuration of the tap source
     *
     * @return The given configuration as {@link JSONObject}
     */
    public JSONObject getConfig() {
        return config;
    }

    /**
     * Set <code>zdpProxy</code> as the proxy to be used by the tap
     *
     * @param zdpProxy The proxy to be used by the tap
     */
    public void setZdpProxy(ZDPProxy zdpProxy) {
        this.zdpProxy = zdpProxy;
    }

    /**
     * Get the Proxy specified in the configuration, to be used by the tap
     *
     * @return the proxy to be used by the tap
     */
    public ZDPProxy getZdpProxy() {
        return zdpProxy;
    }

    /**
     * Return the value for <code>rowbatch</code> configuration, or else <code>-1</code> will be returned.
     * The units of row batch count is in number of Records.
     *
     * @return The row batch count
     */
    public long getRowBatch(){
        // Also returns -1 when the value is present but not numeric.
        return config.optLong("rowbatch",-1);
    }

    /**
     * Return the JSONified Catalog passed to tap.
     *
     * @return The {@link JSONObject} of the Catalog
     */
    public JSONObject getCatalog() {
        return catalog;
    }

    /**
     * Returned the Loaded state if passed as command line argument
     *
     * @return the loaded state, or <code>null</code> if none was passed
     */
    public JSONObject getState() {
        return state;
    }

    /**
     * Returns the {@link InvocationMode} the tap was invoked with
     *
     * @return the invocation mode
     */
    public InvocationMode getInvocationMode() {
        return invocationMode;
    }

    /**
     * Invoke the tap in its {@link InvocationMode}: {@link InvocationMode#SYNC} pulls the data from source,
     * {@link InvocationMode#DISCOVER} discovers the endpoints.
     *
     *
     * @throws TapException
     */
    public void invoke() throws TapException {
        if(InvocationMode.SYNC.equals(getInvocationMode()))
            processSyncMode(catalog);
        else if(InvocationMode.DISCOVER.equals(getInvocationMode()))
            processDiscoverMode();
        else{
            throw new TapException(TapError.INVALID_INVOCATION_MODE);
        }
    }

    /**
     * Use the provided catalog to load the records using {@link InvocationMode#SYNC} and write them to required file type
     *
     * @throws TapException
     */
    public abstract void processSyncMode(JSONObject catalog) throws TapException;

    /**
     * Discover and return all the endpoints which can be extracted along with their columns (fields and {@link com.zoho.schema.ZSSchemaType})
     *
     * @throws TapException
     */
    public abstract void processDiscoverMode() throws TapException;

    /**
     * Utility to ensure if a tap is written to enforce the row batch condition,
     * the same method can be used
     *
     *
     *@param rowBatch:fine tune if required
     * @param totalRows
     * @return if the rows, downloaded so far violates the batch count
     */
    public abstract boolean isRowBatchViolated(long rowBatch, long totalRows);

    /**
     * Return the given file as {@link JSONObject}
     *
     * @param path the path to be streamed
     * @return the JSONified data of path
     * @throws TapException
     */
    private static JSONObject loadASJSONObject(String path) throws TapException {
        InputStream is = null;
        try
        {
            // With use.dfs set to true, every path goes through storage. Otherwise only paths
            // containing "://" do, and plain paths are read from the local file system.
            if(Boolean.parseBoolean( System.getProperty( "use.dfs" , Boolean.FALSE.toString() ) ) )
            {
                ZDTTStorage zdttStorage=ZDTTStorageUtil.getZDTTStorage(path);
                is = zdttStorage.getInputStream();
            }
            else if(path.contains("://"))
            {
                is = ZDTTStorageUtil.getZDTTStorage(path).getInputStream();
            }
            else
                is = new FileInputStream(path);
            // Decoded with the platform default charset.
            String jsonTxt = IOUtils.toString(is);
            return new JSONObject(jsonTxt);
        }
        catch (JSONException e)
        {
            throw new TapException(TapError.INVALID_CONFIG_PASSED,e);
        } catch (FileNotFoundException e) {
            throw new TapException(TapError.INVALID_FILE_PATH,e);
        } catch (IOException e) {
            throw new TapException(TapError.INPUT_OUTPUT_STREAM_EXCEPTION,e);
        } catch (TargetException e) {
            throw  new TapException(TapError.UNABLE_TO_INITIALIZE_STORAGE_OBJECT,e);
        }
        finally {
            // An exception thrown while closing replaces whatever the try block returned or threw.
            if(is!=null)
            {
                try {
                    is.close();
                }
                catch (IOException e)
                {
                    throw new TapException(TapError.INPUT_OUTPUT_STREAM_EXCEPTION,e);
                }
            }
        }
    }
}
