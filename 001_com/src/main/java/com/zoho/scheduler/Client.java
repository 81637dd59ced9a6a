/*
 * Keeps one socket session to the task engine server for a category, and reconnects whenever the
 * session fails. startProcessing retries every five seconds until reconnect succeeds. A successful
 * reconnect fetches socket details, connects, runs an optional handshake that may derive an
 * encryption key, sends registration properties, and starts a reader thread and a writer thread.
 * The writer drains a static queue shared by all Client instances and sends a keep-alive after
 * five idle minutes. The reader hands each job to IClient, answers keep-alives, and on any error
 * tears the session down and calls retry, which runs startProcessing again. The encryption flag
 * kept in HandShake is global and controls both directions.
 */
package com.zoho.scheduler;

import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.APIFactory;
import com.zoho.conf.Configuration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

public class Client implements Runnable {
    private Long categoryID;
    private String categoryName;
    private boolean isDefault;

    private static final Logger LOGGER = Logger.getLogger(Client.class.getName());
    /**
     * Time of the last connect, received job or keep-alive ack; doKeepAliveAction compares it
     * against keepAliveThreshold.
     */
    private long keepAliveTime;
    public static long keepAliveThreshold = 1200000; //20 minutes
    public static int soTimeOut = 15*60*1000; // 15 minutes
    private static final String AUDITCATEGORY = "TaskEngine";
    private static final String ERR_MSG  = "Connection to TaskEngine failed; error = %s";
    private static final String ERR_KEY = "error";

    private ClientReader clientReader =  null;
    private ClientWriter clientWriter = null;
    /**
     * Static, so addInClientQueue can reach it without an instance and all instances share it;
     * startRW replaces it on each connect and the writer clears it when it fails.
     */
    private static LinkedBlockingDeque<Properties> writeQueue = null;
    /**
     * Set by doHandShake only when the server does not skip encryption; used by writeProperties
     * and by the reader to decrypt.
     */
    private SecretKey encryptionKey = null;

    public Client(Long categoryID, boolean isDefault) throws Exception {
        this.categoryID = categoryID;
        this.isDefault = isDefault;
    }

    @Override
    public void run() {
        try {
            startProcessing();
        } catch (Exception excp) {
            LOGGER.log(Level.SEVERE, "TaskEngine: Exception while initializing taskengine client", excp);
        }
    }

    private void startRW(OutputStream out, BufferedReader reader, Socket socket) throws Exception {
        // The queue is created before either thread starts, so both threads use the new deque.
        writeQueue = new LinkedBlockingDeque<>();
        clientReader = new ClientReader(reader, socket);
        clientWriter = new ClientWriter(out);

        clientReader.start();
        clientWriter.start();
    }

    public static void addInClientQueue(QueuedJob job) throws Exception {
        Properties toServer = new Properties();
        // A null job queues nothing; add on this unbounded deque does not block.
        if (job != null) {
            toServer = QueuedJobMarshaller.getPropsToSendToServer(job);
            writeQueue.add(toServer);
        }
    }

    private void startProcessing() {

        while (true) {
            try {
                // The category name is worked out again on each attempt: the default grid
                // category, the "GAC" app category when the master-grid flag is set, or otherwise
                // the one read from the database.
                categoryName = this.isDefault ? SGSchedulePopulator.getDefaultGridSchedulesCategory() : SGServiceInitializer.isTEMasterGridGacGrp ? SGSchedulePopulator.getAppCategoryName("GAC") : SGSchedulePopulator.getCategoryNamefromDB();
                this.reconnect(); /* Client Thread will connect to its corresponding server channel */
                this.keepAliveTime = System.currentTimeMillis(); // Keep alive checking Parameter
                return;
            } catch (Exception excp) {
                LOGGER.log(Level.INFO, "", excp);
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    LOGGER.info("Interupted exception occurs in Thread.sleep");
                }
            }
        }
    }

    /**
     * On any failure the socket is closed and the exception rethrown so that startProcessing's
     * loop retries; on success the socket passes to ClientReader.
     */
    private void reconnect() throws Exception {
        SocketDetails sockDet = HTTPRequestInvoker.getSocketDetails(this.categoryID);
        InetSocketAddress sockAddress = sockDet.getSockAddress();
        LOGGER.log(Level.INFO, "Remote Socket is : {0} port : {1}", new Object[]{sockAddress.getHostName(), sockAddress.getPort()});
        Socket socket = new Socket();
        try {
        // Connecting waits at most 30 seconds; the read timeout makes a blocked read throw after
        // 15 minutes, which ends the reader and triggers a reconnect.
        socket.connect(sockAddress, 30 * 1000);
        socket.setSoTimeout(soTimeOut);
        OutputStream out = socket.getOutputStream();
        LOGGER.log(Level.INFO, "Local Socket address is {0}", socket.getLocalSocketAddress());
        InputStream  in = socket.getInputStream();
        InputStreamReader inReader = new InputStreamReader(in,"utf8");
        BufferedReader reader = new BufferedReader(inReader);
        // The handshake runs before registration, so writeProperties can encrypt the registration
        // when the handshake turns encryption on.
        if (HandShake.isSSLEnabled()) {
            this.doHandShake(reader, out, sockDet.getServerVersion());
        }
        Properties prop = new Properties();
        prop.setProperty("username", GridService.USERNAME);
        prop.setProperty("version", "1.1");
        prop.setProperty("category", "" + this.categoryID);
        prop.setProperty("categoryName", categoryName);
        prop.setProperty("service-id", HandShake.getServiceIDAsString());
        prop.setProperty("session-ip", socket.getLocalAddress().getHostAddress());
        this.writeProperties(prop, out);
        /* Start read and write handler */
        this.startRW(out, reader, socket);
        } catch (Exception e) {
            socket.close();
            throw e;
        }
    }

    private void doHandShake(BufferedReader reader, OutputStream out, String serverVersion) throws Exception {
        Properties prop = new Properties();
        prop.setProperty("service-id", HandShake.getServiceIDAsString());
        prop.setProperty("category", ""+this.categoryID);
        prop.setProperty("clienthello", "hello");
        // A server reporting version "1" gets getSignature; any other version gets sign().
        if (serverVersion.equals("1")) {
            prop.put("authSignature", TEClientSecurityUtil.getSignature());
        }
        else {
            prop.put("authSignature", TEClientSecurityUtil.sign());
        }
        prop.put("sslversion", "2");
        prop.put("re-register-session", "true");
        String data = this.getAsString(prop);
        // The flag is cleared before the hello, so the hello and its reply travel as plain text
        // even after an earlier encrypted session.
        HandShake.setEncryptionEnabled(false);
        this.writeData(data, out);
        Properties respProps = this.readDataAsProperties(reader);
        LOGGER.log(Level.FINE, "Data from server {0}", respProps.toString());
        // An error reply throws, so the connect attempt fails and is retried; "skiphandshake"
        // returns before authentication, and "skipencryption" returns authenticated but leaves
        // traffic unencrypted.
        if (respProps.containsKey(ERR_KEY)) {
            String errMsg = respProps.getProperty(ERR_KEY);
            throw new TaskEngineException(String.format(ERR_MSG, errMsg));
        }
        else if (respProps.containsKey("skiphandshake")) {
            LOGGER.info("Handshake skipped...");
            return;
        }
        LOGGER.info("Authentication successfull.");
        if (respProps.containsKey("skipencryption")) {
            LOGGER.info("Handshake completed...");
            return;
        }
        LOGGER.info("Encryption enabled.");

        String serverMessage = respProps.getProperty("message");
        String encryptedServerMessage = respProps.getProperty("encryptedmessage");
        String tePublicKeyStr = respProps.getProperty("tepublickey");
        PublicKey tePublicKey = TEClientSecurityUtil.getPublicKeyFromString(tePublicKeyStr);

        PrivateKey privateKey = TEClientSecurityUtil.getPrivateKey();
        // The shared secret comes from this client's private key and the server's public key; the
        // server proves it holds the same key when its encrypted message decrypts to the plain
        // one.
        byte[] secret = KeyDerivationUtil.computeSharedSecret(privateKey, tePublicKey);
        this.encryptionKey = KeyDerivationUtil.deriveSymmetricKey(secret);

        String clientDecryptedMessage = KeyDerivationUtil.decrypt(encryptedServerMessage, encryptionKey);
        if (!clientDecryptedMessage.equals(serverMessage)) {
            throw new Exception("Handshake unsuccessfull; Server and Client message differs");
        }
        // Encryption is turned on only after that check passes; on a mismatch the exception
        // reaches reconnect, which closes the socket.
        HandShake.setEncryptionEnabled(true);

        LOGGER.info("Handshake completed...");
    }

    private void writeProperties(Properties prop, OutputStream out) throws Exception {
        String data = this.getAsString(prop);
        if (HandShake.isEncryptionEnabled()) {
            data = KeyDerivationUtil.encrypt(data, this.encryptionKey);
        }
        this.writeData(data, out);
    }

    private String getAsString(Properties prop) throws Exception {
        StringWriter writer = new StringWriter();
        prop.store(writer, null);
        return writer.toString();
    }

    private void writeData(String data, OutputStream out) throws Exception {
        // Frame: two length bytes, high byte first, then the UTF-8 bytes; 300 bytes are written as
        // 0x01, 0x2C and then the payload.
        byte[] array = data.getBytes("utf8");
        int v = array.length;
        out.write((v >>> 8) & 0xFF);
        out.write((v >>> 0) & 0xFF);
        out.write(array);
        out.flush();
        LOGGER.log(Level.FINE, "Data sent to Server : {0}", data);
    }

    private String readDataAsString(BufferedReader reader) throws Exception {
        String line = null;
        StringBuilder strBuilder = new StringBuilder();
        String data = null;
        // Lines are joined with CRLF up to a line that is exactly "EOF"; "a=1", "b=2", "EOF" gives
        // "a=1\r\nb=2" after trimming.
        while ((line = reader.readLine()) != null) {
            if(line.equals("EOF")) {
                data = strBuilder.toString();
                break;
            }
            strBuilder.append(line);
            strBuilder.append("\r\n");
        } 	 	
        
        // The stream ended before "EOF", so the caller is made to treat the session as broken.
        if(data == null) {
            LOGGER.info("Read data retured null");
            throw new Exception("End of stream reached; retrying connection");
        }
        return data.trim();
    }

    public void closeReader() throws Exception{
        LOGGER.log(Level.INFO,"ClientReader shutdown started. Further jobs can not be read.");
        Properties InActiveSessionProps = QueuedJobMarshaller.getInactiveSessionProps();
        try{
            // putFirst sends the inactive-session message ahead of any jobs already queued.
            writeQueue.putFirst(InActiveSessionProps);
        }
        catch (InterruptedException e){
            LOGGER.log(Level.INFO,"Exception on putting InActiveSessionProps");
        }
        // The reader only sees the flag at its next loop check, after the read in progress
        // returns.
        clientReader.close();
    }

    public boolean isReaderClosed(){
        return clientReader.isReaderClosed;
    }

    private Properties readDataAsProperties(BufferedReader reader) throws Exception {
        String dataProps = readDataAsString(reader);
        Properties properties = new Properties();
        properties.load(new StringReader(dataProps)); 
        return properties;
    }

    private void retry() {
        // On the grid context with the master-grid flag set, a reassignment stops reconnecting; if
        // the check itself fails, reconnecting goes ahead.
        boolean isGridWar = "/grid".equals(Configuration.getString("app.context"));
        if(SGServiceInitializer.isTEMasterGridGacGrp && isGridWar) {
            try{
                String isReassigned = SGServiceInitializer.getValue("IS-GRIDSCHEDULES-REASSIGNED");
                if(Boolean.parseBoolean(isReassigned)){
                    LOGGER.info("TE Master Grid GAC group: GAC is no longer main group. Stopping client reconnect.");
                    return;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while checking main group status", e);
            }
        }
        // Blocks until a new session is up and its threads are started, then records the reconnect
        // in the audit log.
        this.startProcessing();
        auditAndLog("Reconnected to TaskEngine server", null);
    }

    private class ClientReader extends Thread
    {
        BufferedReader reader;
        Socket socket;
        /**
         * Set by the writer when it fails; checked at the top of each loop, so it takes effect
         * only after the current read returns.
         */
        volatile boolean retryConnection = false;

        private volatile boolean isReaderClosed = false;

        public ClientReader(BufferedReader reader, Socket socket) 
        {
	   this.reader = reader;
           this.socket = socket;
           this.setName("scheduler-reader-" + categoryID);
	}

        public void close(){
            isReaderClosed = true;
        }

        /**
         * Asks the reader to reconnect; unlike close() it does not stop the loop, it makes the
         * next pass throw.
         */
        public void close(boolean retryConn){
            retryConnection = retryConn;
        }

        @Override
        public void run()
        {
            try {
                while (!isReaderClosed) {
                if(retryConnection) {
                LOGGER.log(Level.INFO,"ClientWriter is closed causing reader to retry connection.");
					    throw new SocketException(" Client writer was closed ");
                } 
                String data = readDataAsString(reader);
                LOGGER.log(Level.FINE, "Data received from Server : {0}", data);
                // The server's frames are decrypted before parsing whenever the handshake enabled
                // encryption.
                if (HandShake.isEncryptionEnabled()) {
                    data = KeyDerivationUtil.decrypt(data, encryptionKey);
                }
                Properties properties = new Properties();
                properties.load(new StringReader(data)); 
                if (properties.containsKey(ERR_KEY)) {
                    String errMsg = properties.getProperty(ERR_KEY);
                    throw new TaskEngineException(String.format(ERR_MSG, errMsg));
                }
                if (isKeepAlivePacket(properties)) {
                    doKeepAliveAction(writeQueue);
                    continue;
                }
                // Any message that is neither an error nor a keep-alive is taken as a job.
                QueuedJob job = QueuedJobMarshaller.getJobForClient(properties);
                Long queueID = job.getQueueID();
                IClient client = ProxyFactory.getInstance().getIClient();
                client.processJobFromServer(job);
                // Each job counts as activity, which pushes back the keep-alive deadline.
                keepAliveTime = System.currentTimeMillis();
                }
				} catch(Throwable excp) {
                // Any Throwable ends the session: reader and socket are closed, and the writer is
                // interrupted out of its poll.
                LOGGER.log(Level.INFO, "Exception from client while reading: ", excp);
                try {
                	reader.close();
                	socket.close();
                	clientWriter.interrupt();
                    // Waits 30 seconds before reconnecting; retry runs on this thread, starts a
                    // fresh reader and writer, and this reader then ends.
                    Thread.sleep(java.util.concurrent.TimeUnit.SECONDS.toMillis(30));
                } catch (Exception excp1) {
                    LOGGER.log(Level.INFO, "", excp1);
                }
                retry();
				LOGGER.log(Level.INFO,"Client reader ends {0} {1}", new Object[] {Thread.currentThread().getName(), Thread.currentThread().getId()});
			}
		}
    }
    
    private boolean isKeepAlivePacket(Properties prop) throws Exception {
        long queueID = QueuedJobMarshaller.getKeepAlivePacket(prop);
        // The marshaller's value is 1 only for keep-alive packets.
        return queueID == 1;
    }


    private void doKeepAliveAction( BlockingQueue<Properties> writeQueue ) throws Exception {
        long keepAliveTimeDiff = System.currentTimeMillis() - keepAliveTime;
        // For example, 21 minutes without activity is 1,260,000 ms, more than 1,200,000, so the
        // reader's catch reconnects.
        if ( keepAliveTimeDiff > keepAliveThreshold ) {
            LOGGER.log(Level.INFO, "Keep alive time difference is greater than "+keepAliveThreshold+" milliseconds");
            throw new SocketException("keep alive packet was sent long time back ");
        }
        LOGGER.log(Level.INFO,"sending ack for keep alive");
        Properties keepAliveProps = QueuedJobMarshaller.getKeepAliveProps();
        // The ack goes through the writer queue, and the activity time is reset.
        writeQueue.add(keepAliveProps);
        keepAliveTime = System.currentTimeMillis();
    }

    private class ClientWriter extends Thread
    {
        OutputStream out;
        boolean alive = true;

        public ClientWriter(OutputStream out)
        {
            this.out = out;
            this.setName("scheduler-writer-" + categoryID);
        }

        @Override
        public void run()
        {
            try {
                while (alive) {
                    // A five-minute idle poll sends a keep-alive; an interrupt from the reader
                    // makes poll throw and ends this loop.
                    Properties toServer = writeQueue.poll(5, TimeUnit.MINUTES);
                    if( toServer == null ) {
                        toServer = QueuedJobMarshaller.getKeepAliveProps();
                    }
                    writeProperties(toServer, out);
                }
		  			} catch (Throwable excp) {
                // On a write failure the queued messages are dropped and the reader is flagged to
                // reconnect.
                String auditMsg = "TaskEngine session has been terminated; Jobs will dispatch, once connected to TaskEngine: ";
                auditAndLog(auditMsg, null);
                LOGGER.log(Level.SEVERE, auditMsg, excp);
                writeQueue.clear();
                clientReader.close(true);
			}
        }
    }
	
     private void auditAndLog(String msg, Throwable excp) {
        try
        {
            if(excp != null) {
                LOGGER.log(Level.SEVERE, msg, excp);
            }
            // Audit failures are logged and swallowed so that they never disturb reconnecting.
            APIFactory.getAuditLocal().audit(msg, GridService.USERNAME + "@" + APIFactory.getGridRemote().getLocalServerAddress(), AUDITCATEGORY);
        }
        catch (Throwable ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while auditing", ex);
        }
    }
}
