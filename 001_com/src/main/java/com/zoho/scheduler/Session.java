/*
 * Holds the state of one connected client session (its identity, authentication and encryption
 * settings, and queue list) and frames jobs and keep-alive messages for it. A job or keep-alive is
 * either handed straight to the proxy server object for this session, or turned into properties
 * text, optionally encrypted, and appended to a buffer under a lock. getEnqueuedJobAsString then
 * drains that buffer in one step. Equality and hashing use the session ID alone, so a Session
 * works as a map key.
 */
package com.zoho.scheduler;

import java.io.StringWriter;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKey;

public class Session
{
    private Long sessionID; 
    
    String ip,userName,categoryName,version;
    Long categoryID;
    StringBuilder builder= new StringBuilder();
    Object key=null;
    /**
     * Lock shared by enQueueWrite and getEnqueuedJobAsString; builder itself is replaced on every
     * drain, so it cannot serve as the lock.
     */
    Object mutex=new Object();
    List<Long> queueList;
    SecretKey encryptionKey;
    boolean authenticated;
    String serviceId;
    boolean encryptionEnabled;
    boolean activeStatus;
    boolean closeSession;
    boolean isNoDBAppSession;
    
   public boolean getCloseSession(){
    return this.closeSession;
    }
    public void setCloseSession(boolean closeSession){
        this.closeSession = closeSession;
    }
    
    /**
     * A new session starts active; key stays null until setKey is called.
     */
    Session(Long sessionID,String ip)
    {
        this.ip=ip;
        this.sessionID=sessionID;
        this.activeStatus = true;
    }
    
    Session(Long sessionID,Object key,String ip)
    {
        this.ip=ip;
        this.sessionID=sessionID;
        this.key = key;
        this.activeStatus = true;
    }
    
    public void setAuthenticated (boolean status){
        authenticated = status;
    }
    
    public boolean isAuthenticated () {
        return this.authenticated;
    }
    
    public void setEncryptionKey(SecretKey encryptionKey){
        this.encryptionKey = encryptionKey;
    }
    
    public SecretKey getEncryptionKey () {
        return this.encryptionKey;
    }
    public void setQueueList(List<Long> queueList){
        this.queueList = queueList;
    }
    
    public List<Long> getQueueList()
    {
        return this.queueList;
    }
    public void setKey(Object key)
    {
        this.key=key;
    }

    public Object getKey()
    {
        return this.key;
    }

    public Long getSessionID()
    {
        return this.sessionID;
    }

    public void setActiveStatus(boolean status)
    {
       activeStatus = status;
    }
    
    public boolean getActiveStatus()
    {
        return activeStatus;
    }
    
    /**
     * Sends the job at once through the proxy server for this session, bypassing the buffer that
     * enQueueWrite fills.
     */
    public void submitJobToServer(QueuedJob job)throws Exception
    {
       IServer server = ProxyFactory.getInstance().getIServer(this);
       server.giveJobToClient(job);
    }
    
    public void submitKeepAlive() throws Exception
    {
        IServer server = ProxyFactory.getInstance().getIServer(this);
        server.giveKeepAliveToClient();
    }
    
    public void enQueueWrite (QueuedJob job) throws Exception {
        Properties prop = QueuedJobMarshaller.getPropsToSendToClient(job);
        enQueueWrite(prop);
    }
    
    /**
     * Each message already ends with an EOF line from getPropertyAsString. When the session is
     * both authenticated and encrypting, the whole text, marker included, is encrypted with
     * encryptionKey and a plain EOF line is added after it, so every buffered message ends with
     * that marker either way.
     */
    public void enQueueWrite(Properties props) throws Exception {
        
        String sendToClient = getPropertyAsString(props);
        if (isAuthenticated() && isEncryptionEnabled()) {
            sendToClient  = ( KeyDerivationUtil.encrypt(sendToClient, encryptionKey) + "\nEOF\r\n");
        }
        
         // Serialising and encrypting happen before this point, so the lock covers only the
         // append.
         synchronized(mutex)
        {
                builder.append(sendToClient); 
        }
    }
    public void enQueueKeepAlive() throws Exception
    {
        Properties prop = QueuedJobMarshaller.getKeepAliveProps();
        enQueueWrite(prop);
    }
    /**
     * Produces the standard Properties text form, a date comment line and then one key=value line
     * per entry, followed by an EOF line.
     */
    private static String getPropertyAsString(Properties prop) throws Exception
    {
        StringWriter writer = new StringWriter();
        prop.store(writer, null);
        writer.write("EOF\r\n");
        writer.close();
        return writer.toString();
    }
    /**
     * Takes everything buffered since the last call and installs an empty builder under the same
     * lock, so a concurrent append lands in this batch or the next and none is dropped; with
     * nothing queued the result is an empty string.
     */
    public String getEnqueuedJobAsString() throws Exception
    {
        String toClient;
        synchronized(mutex)
        { 
            toClient= builder.toString();
            builder=new StringBuilder();
        }
        
        return toClient;
    }

    /**
     * Compares by sessionID only; a null sessionID makes this and hashCode throw
     * NullPointerException.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (!(obj instanceof Session)) return false;
        Session session=(Session)obj;

        return sessionID.equals(session.sessionID);
    }

    @Override
    public int hashCode()
    {
        return this.sessionID.hashCode();
    }
    
    @Override
    public String toString()
    {
        return userName + "@"+ ip + " category:" + categoryID +" categoryName: "+categoryName+ " sessionId:"+sessionID;
    }
    
    /**
     * Comma-separated categoryName, categoryID, ip and sessionID, written as the enqueued-session
     * entry of job tracker logs.
     */
    public String getString()
    {
        StringBuilder str = new StringBuilder();
        String spliter =", ";
        str.append(categoryName);
        str.append(spliter);
        str.append(categoryID);
        str.append(spliter);
        str.append(ip);
        str.append(spliter);
        str.append(sessionID);
        return str.toString();
    }    
    
    public String getServiceId()
    {
        return serviceId;
    }
    
    public void setServiceId(String serviceId)
    {
        this.serviceId = serviceId;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version)
    {
        this.version = version;
    }
    
    public boolean isEncryptionEnabled ()
    {
        return this.encryptionEnabled;
    }
    
    public void setEncryptionEnabled(boolean encryptionEnabled)
    {
        this.encryptionEnabled=encryptionEnabled;
    }
    
    public boolean isNoDBAppSession()
    {
        return this.isNoDBAppSession;
    }
    
    public void setNoDBAppSession(boolean isNoDBAppSession)
    {
        this.isNoDBAppSession=isNoDBAppSession;
    }
}
