/*
 * Keeps one static WebSocket connection from the agent to a DMS server and feeds incoming messages
 * to WMSAdapter. initializeConnectivity sets up the NIO and SSL client pools once, connects with
 * the agent's identifiers and starts a ping thread; pingData then loops forever, writing a payload
 * every 30 seconds, reopening the connection after 25 minutes and calling handleDisconnect
 * whenever the connection is not open. DMSEventHandler passes responses to HandleResponse, which
 * acknowledges sequence numbers, stores the uid/sid session, switches servers on re-registration
 * and forwards data messages. handleDisconnect reconnects with the stored session when a sid is
 * known, otherwise from scratch. All state is static and shared by the ping thread and the handler
 * callbacks.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.NetworkEventProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.zr.agent.communication.ZRAgentCommunicationService;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class DMSClient
{

    /**
     * Replaced by every initializeConnectivity and reinitializeConnectivity call; pingData,
     * StopConnectivity and sendDataToServer call methods on it, so a first initializeConnectivity
     * must have run before any of them.
     */
    private static WebSocketRequest request = null;
    /**
     * Counts connection and authentication failures; reset to 0 on re-registration (mtype -1/-11)
     * and wrapped to 0 in reinitializeConnectivity once above 6.
     */
    public static int  retryCount           = 0;
    /**
     * Session ids taken from an mtype 0 message; reinitializeConnectivity sends them back, and a
     * non-null sid makes handleDisconnect choose that path.
     */
    private static String uid               = null;
    private static String sid               = null;
    /**
     * Makes the pool and SSL setup run once per process.
     */
    private static boolean isConnectivityThreadInitialized  = false;
    private static final String MODULE      = "SYSOUT";

    /**
     * Host names used in the wss URL and the SSL valid-domain list; replaced when the server sends
     * mtype -1 or -11.
     */
    public static String primaryServer = null;
    public static String secondaryServer = null;

    /**
     * Set after the first successful connect call so later initializeConnectivity calls start no
     * further ping thread.
     */
    public static boolean isPingInitialised =false;

    /**
     * Initializes the DMS connectivity threads by setting up the connection pools and network event processors.
     *
     * @throws Exception if any error occurs during the initialization.
     */
    private static void initializeConnectivityThreads() throws Exception
    {
        if(!isConnectivityThreadInitialized){
            // Called first so primaryServer is resolved before it is joined into the SSL
            // valid-domain list below.
            getDMSServer();
            SelectorPoolFactory.init(443, 2, -1, 1);
            NIONetDataProcessor.initialize(2, 2);
            NetworkEventProcessor.initialize(2);
            EventDispatcher.initialize(4);
            SSLManager.setValidDomains(primaryServer + "," + secondaryServer);

            // On macOS the running JVM's home is used; elsewhere the jre folder under the eum.home
            // system property.
            if(System.getProperty("os.name").toLowerCase().contains("mac")) {
                SSLManager.setJREHome(System.getProperty("java.home"));
            } else {
                SSLManager.setJREHome(System.getProperty("eum.home") + File.separator + "jre");
            }
            NioConfManager.disableTcpNoDelay();
            SSLManager.initializeClientManager();
            // Set only after every step above returns, so an exception leaves it false and the
            // next call repeats the whole setup.
            isConnectivityThreadInitialized = true;
        }else {
            ZDBLoggerUtil.logErrorMessage(MODULE,"[ DMS ] [ CONNECTIVITY THREADS ALREADY INITIALIZED ] ");
        }
    }


    /**
     * Initializes the DMS connectivity by setting up the necessary threads and creating a WebSocket request.
     * Handles the configuration and headers required for establishing the connection.
     *
     * @throws Exception if the connectivity threads cannot be initialized.
     */
    public static void initializeConnectivity() throws Exception
    {
        // Outside the try, so a setup failure is thrown to the caller and is not counted in
        // retryCount.
        initializeConnectivityThreads();
        try
        {

            DMSEventHandler impl = new DMSEventHandler();
            request = new WebSocketRequest(getDMSServer(), 443, impl);
            request.setPingInterval(25);
            request.setRequestURI("/wsconnect");
            if (ServerAgentConstants.isProxyNeeded())
            {
                ZDBLoggerUtil.logErrorMessage(MODULE,"[ Set Proxy ] - Host : " + ServerAgentConstants.getProxyHost() + " " + Integer.parseInt(ServerAgentConstants.getProxyPort()) + " " + ServerAgentConstants.getProxyUser() + " ****");
                request.setProxy(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()), ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
            }
            // A first connection identifies the agent by its unique id and customer key;
            // reinitializeConnectivity sends the stored uid and sid instead of zuid.
            request.addParam("zuid", ServerAgentConstants.getAgentUniqueID());
            request.addParam("prd", ServerAgentConstants.getProductId());
            request.addParam("config", "16");
            request.addParam("key", ServerAgentConstants.getCustomerID());

            // With a cluster id the request carries it as an x-cluster header and adds the
            // authtype parameter.
            if(ServerAgentConstants.getClusterId() != null){
                request.addHeader("x-cluster", ServerAgentConstants.getClusterId());
                request.addParam("authtype", "6");
            }

            request.connect();

            if(!isPingInitialised){
                // The thread name carries the id of the calling thread.
                Thread thread = new Thread(DMSClient::pingData,"PingThread-"+Thread.currentThread().getId());
                thread.start();
                isPingInitialised =true;
            }

        }
        catch (Exception ex)
        {
            ZDBLoggerUtil.logErrorMessage(MODULE,"Error while initializing DMS Connectivity : ",ex);
            // Failures here are logged and counted but not rethrown, so callers such as
            // handleDisconnect see a normal return and pingData retries later.
            retryCount++;

        }

    }

    /**
     * Re-initializes the DMS connectivity if needed.
     * Handles the logic for reconnecting after failures and retrying the connection.
     */
    private static void reinitializeConnectivity()
    {
        try
        {
            // Wraps the counter: a value of 7 becomes 0, so reconnection from this path keeps
            // going without limit.
            if(retryCount >6)
            {
                retryCount = 0;
            }

            DMSEventHandler impl = new DMSEventHandler();
            ZDBLoggerUtil.logErrorMessage(MODULE,"[ DMS ] [ RE - INITIALIZE CONNECTIVITY ] ");
            request = new WebSocketRequest(getDMSServer(), 443, impl);
            request.setPingInterval(25);

            if (ServerAgentConstants.isProxyNeeded())
            {
                ZDBLoggerUtil.logErrorMessage(MODULE,"[ Set Proxy ] - Host : " + ServerAgentConstants.getProxyHost() + " " + Integer.parseInt(ServerAgentConstants.getProxyPort()) + " " + ServerAgentConstants.getProxyUser() + " ****");
                request.setProxy(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()), ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
            }
            request.setRequestURI("/wsconnect");
            request.addParam("config", "16");
            request.addParam("prd", ServerAgentConstants.getProductId());
            // Resumes the session stored from the last mtype 0 message; the a parameter is the
            // current time in milliseconds.
            request.addParam("c", uid);
            request.addParam("key" , ServerAgentConstants.getCustomerID());
            request.addParam("i", sid, true);
            request.addParam("a", String.valueOf(System.currentTimeMillis()));

            if(ServerAgentConstants.getClusterId() != null){
                request.addHeader("x-cluster", ServerAgentConstants.getClusterId());
                request.addParam("authtype", "6");
            }

            request.connect();
        }
        catch (Exception ex)
        {
            retryCount++;
            ZDBLoggerUtil.logErrorMessage(MODULE,"DMS Connection retry count : " + retryCount,ex);
            // The connection is closed here and the ping loop retries on a later pass.
            StopConnectivity();
        }
    }

    /**
     * Continuously pings the server with data to maintain the connection.
     * Handles reconnection logic if the ping fails.
     */
    public static void pingData()
    {
        // Start time of the connection this loop is tracking, used to recycle it.
        long connStartTime = System.currentTimeMillis();
        while (true)
        {
            try
            {
                if(request.isConnectionOpen())
                {
                    // 25 minutes is 1,500,000 ms; past that the connection is closed and reopened
                    // even while healthy, and the timer restarts.
                    if((System.currentTimeMillis() - connStartTime) > 25 * 60 * 1000)
                    {
                        connStartTime = System.currentTimeMillis();
                        StopConnectivity();
                        reinitializeConnectivity();
                    }

                    // The sleep comes before the write, so each payload goes out 30 seconds after
                    // the previous check.
                    Thread.sleep(30000L);
                    ZDBLoggerUtil.logErrorMessage(MODULE,"[ DMS ] [ PINGING WITH DATA ] ");
                    request.write("{\"header\":{\"bye\":\"great\"},\"data\":{\"hi\":\"data\"}}");
                }
                else
                {
                    // Counts the failed check, reconnects, then waits 30 seconds before checking
                    // the new connection.
                    retryCount++;
                    handleDisconnect();
                    Thread.sleep(30000L);
                }
            }
            catch (Exception e)
            {
                // The catch path has no sleep, so the next pass starts at once after
                // handleDisconnect.
                ZDBLoggerUtil.logErrorMessage(MODULE,"Error while ping data : " + e.getMessage(),e);
                handleDisconnect();
                retryCount++;
            }
        }

    }

    /**
     * Stops the DMS connectivity by closing the WebSocket request, if open.
     */
    private static void StopConnectivity()
    {
        // Closes only an open request, so repeated calls from pingData and handleDisconnect are
        // harmless.
        if(!request.isClosed())
        {
            request.close();
        }

    }

    /**
     * Retrieves the DMS server URL, updating the DMS domains first if no primary server is known.
     *
     * @return the server address for DMS connection.
     * @throws Exception if any error occurs while updating the DMS domains.
     */
    public static String getDMSServer() throws Exception
    {
        if (primaryServer == null)
        {
            ZRAgentCommunicationService.updateDmsDomains();
        }
        return "wss://" + primaryServer;
    }

    /**
     * Handles the response from the server and processes the data.
     * Logs acknowledgements and processes different message types.
     *
     * @param response the server response.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void HandleResponse(String response)
    {
        try
        {
            ZDBLoggerUtil.logErrorMessage(MODULE,"[ DMS ] [ RESPONSE ] " + response);

            // The payload is a list of messages, each a Hashtable, handled in order.
            ArrayList al = (ArrayList) HttpDataWraper.getObject(response);
            Iterator itr = al.iterator();
            while (itr.hasNext())
            {
                Hashtable ht = (Hashtable) itr.next();
                // A message with a seq is acknowledged before it is handled: seq 12 writes
                // {"s":"12"}.
                if (ht.get("seq") != null)
                {
                    String data = "{\"s\":\"" + ht.get("seq") + "\"}";
                    ZDBLoggerUtil.logErrorMessage(MODULE,"Ack : " + data);
                    request.write(data);
                }
                // A message without mtype becomes "null", whose parse throws; the catch below then
                // drops the rest of the batch.
                int mtype = Integer.parseInt(String.valueOf(ht.get("mtype")));
                ZDBLoggerUtil.logErrorMessage(MODULE,"Mtype : " + mtype);
                // mtype 0 carries the session; its uid and sid are kept for
                // reinitializeConnectivity.
                if (mtype == 0)
                {
                    Hashtable details = (Hashtable) ht.get("msg");
                    uid = (String) details.get("uid");
                    sid = (String) details.get("sid");
                }
                else if (mtype == -2 || mtype == -5)
                {
                    retryCount++;
                    ZDBLoggerUtil.logErrorMessage(MODULE,"[DMS] [MTYPE : " + mtype + "] Wms Authentication failure/Unauthorized user. Retry : "+retryCount);
                    // From the seventh failure on only a log line is written and no reconnect is
                    // requested, e.g. retryCount going from 6 to 7 stops retries.
                    if(retryCount > 6)
                    {
                        ZDBLoggerUtil.logErrorMessage(MODULE,"[DMS] [MTYPE : " + mtype + "] Wms Authentication failure/Unauthorized user. Retry : " +retryCount + ". All Retries Done. Going to Stop DMS.");
                    }
                    else
                    {
                        WMSAdapter.processReconnectRequest("Reconnect Due to DMS Response is -2 or -5 | Retrying : "+retryCount);
                    }
                }
                else if (mtype == -1 || mtype == -11)
                {
                    ZDBLoggerUtil.logErrorMessage(MODULE,"[DMS] [MTYPE : " + mtype + "]. Re-Registering");
                    // primarydc holds the key of another entry that contains the host:
                    // {"primarydc":"dc1","dc1":"host1"} sets "host1"; a missing entry yields the
                    // string "null".
                    primaryServer = String.valueOf(ht.get(ht.get("primarydc")));

                    if (ht.containsKey("secondarydc"))
                    {
                        secondaryServer = String.valueOf(ht.get(ht.get("secondarydc")));
                    }
                    SSLManager.setValidDomains(primaryServer + "," + secondaryServer);

                    // Re-registration restarts the failure count.
                    retryCount = 0;

                    // Only -1 drops the session, so the next handleDisconnect takes the
                    // initializeConnectivity path; -11 keeps uid and sid.
                    if(mtype==-1)
                    {
                        ZDBLoggerUtil.logErrorMessage(MODULE,"[DMS] [MTYPE : " + mtype + "]. Clearing old sessions.");
                        sid = null;
                        uid = null;
                    }

                    WMSAdapter.processReconnectRequest("Reconnect Due to DMS Response is -1 | Re-Registering ");
                }
                else
                {
                    // Only this data message is passed on; control messages of the batch are not.
                    ArrayList single = new ArrayList();
                    // Each data message is handed over in its own one-element list.
                    single.add(ht);
                    WMSAdapter.handleWmsEvent(single);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception ends the loop, so later messages of the same batch are not handled.
            ZDBLoggerUtil.logErrorMessage(MODULE,"Error while handle response : " + e.getMessage(),e);
        }

    }

    /**
     * Handles disconnection from DMS, cleaning up resources and reinitializing the connectivity.
     */
    public static void handleDisconnect()
    {
        try
        {
            ZDBLoggerUtil.logErrorMessage(MODULE,"[ DMS ] [ RECONNECT] [ STOP THE DMSWORKER ]");
            StopConnectivity();
            ZDBLoggerUtil.logErrorMessage(MODULE,"[ DMS ] [ RECONNECT] [ DMSWORKER ] [STOPPED]");
            // A known sid means a session can be resumed; otherwise a full connect with the agent
            // id is made.
            if(sid != null){
                ZDBLoggerUtil.logErrorMessage(MODULE,"[ DMS ] [ ON RECONNECT ] [reinitializeConnectivity] "+request);
                reinitializeConnectivity();
            }else{
                ZDBLoggerUtil.logErrorMessage(MODULE,"[ DMS ] [ ON RECONNECT ] [initializeConnectivity] "+request);
                initializeConnectivity();
            }
        }
        catch (Exception e)
        {
            ZDBLoggerUtil.logErrorMessage(MODULE,"Error while handle disconnect : " + e.getMessage(),e);
        }

    }

    /**
     * Sends data to the server through the DMS connection.
     *
     * @param data the data to be sent to the server.
     */
    public static void sendDataToServer(String data)
    {
        try
        {
            // When the connection is closed the data is dropped with only a log line; nothing is
            // queued for resend.
            if(request.isConnectionOpen())
            {
                ZDBLoggerUtil.logErrorMessage(MODULE,"[ DMS ] [ TASK SUBMITTED ] [ ACKNOWLEDGEMENT -> SUCCESS ] ");
                request.write(data);
            }
            else
            {
                ZDBLoggerUtil.logErrorMessage(MODULE,"[ DMS ] [ TASK SUBMITTED ] [ ACKNOWLEDGEMENT -> FAILED]");
            }
        }
        catch (Exception e)
        {
            ZDBLoggerUtil.logErrorMessage(MODULE,"Error while sending data : " + e.getMessage(),e);
        }
    }

}
