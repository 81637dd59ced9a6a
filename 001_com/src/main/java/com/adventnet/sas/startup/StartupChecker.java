/*
 * Waits, on its own thread, for the local app server to answer its health endpoint, then runs each
 * registered startup listener in the order it registered. Other code calls register while the
 * static isPingable flag is false; run sets the flag under the class lock, so later registrations
 * throw. Once every listener returns, the grid service is marked started; an exception from the
 * polling setup or from any listener halts the JVM instead.
 */
package com.adventnet.sas.startup;

import com.adventnet.sas.server.GridService;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartupChecker extends Thread {

    private int port = 8080;
    /**
     * Shared by all instances and written only under the class lock, so a register call either
     * lands before notification starts or is rejected.
     */
    private static boolean isPingable = false;
    private static List<StartupNotifierInterface> registeredClasses = new ArrayList<StartupNotifierInterface>();
    private String healthCheckURL;
    
    StartupChecker(int port) {
        this.port = port;
        boolean isGridWar = "/grid".equals(Configuration.getString("app.context"));
        String context = isGridWar ? "/grid" : "";
        this.healthCheckURL = "http://localhost:"+this.port+ context + "/_app/health?te_internalcheck=true";
    }

    private static Logger logger = Logger.getLogger(StartupChecker.class.getName());

    public static synchronized void register(StartupNotifierInterface obj) throws Exception{
        if(!isPingable) {
            registeredClasses.add(obj);
        } else {
            throw new Exception("App server already started. No more registrations allowed");
        }
    }

    @Override
    public void run() {
        try {
            // Outside production the loop is skipped, so listeners run at once with no health
            // check; otherwise each failed ping waits 5 seconds and retries with no limit.
            while(SASPreProcessor.isProduction && !doPing()) {
                Thread.sleep(5000);
            }
            synchronized (StartupChecker.class) {
                isPingable = true;
            }

            Iterator<StartupNotifierInterface> it = registeredClasses.iterator();
            while(it.hasNext()) {
                StartupNotifierInterface obj = it.next();
                obj.notifyStartup();
            }
            logger.log(Level.INFO, "All the registered services are initialized successfully, Hence setting server started as true.");
            GridService.isStarted = true;
        } catch(Exception excp) {
            logger.log(Level.SEVERE, "Startup check has failed...Halting app server: ", excp);
            try {
                Thread.sleep(3000);
                // halt stops the JVM with exit status 103 without running shutdown hooks, after a
                // 3 second pause.
                Runtime.getRuntime().halt(103);
            } catch (InterruptedException e) {
                logger.log(Level.INFO,"Unable to quit app server..Exception occured:"+e);
            }
        }
    }

    private boolean doPing() throws Exception
    {
        boolean isPinging = false;
        // The URL and connection are built outside the try, so their exceptions reach run and halt
        // the server instead of causing a retry.
        URL url = new URL(healthCheckURL);
        logger.log(Level.FINE,"Health check URL is {0}",healthCheckURL);

        HttpURLConnection con = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
        try {
            con.setConnectTimeout(5*1000);
            con.setReadTimeout(30*1000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.connect();

            int responseCode=con.getResponseCode();
            logger.log(Level.INFO,"Health check response code: {0}",responseCode);

            if(responseCode==200) {                                                    //Means startup check is successful
                isPinging=true;                
            } else if(com.adventnet.sas.provisioning.Configuration.isAppReadOnly || !SiteReplicationUtil.isMasterGrid()) {
                if(responseCode != 300) {
                    throw new Exception("Health check returned unexpected status");
                }
                isPinging = true;
            }
        } catch (Exception excp) {
            isPinging = false;
            logger.log(Level.INFO,"Health check has failed. Retrying after 5 sec ...");
            logger.log(Level.FINE,"Exception occured while connecting to health check url : ", excp);
        } finally{
            con.disconnect();
        }

        return isPinging;
    }

    
}
