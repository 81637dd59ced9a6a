/*
 * Runs shell commands on remote hosts over SSH and returns their trimmed output; it also caches a
 * MySQL root password. Every execute overload ends in one of two worker methods. Each worker
 * checks reachability, fills in missing credentials from Configuration, turns the millisecond
 * timeout into seconds and hands an SshConfig to SshExecutor. On an ExecutionException the message
 * goes through removePassword and is rethrown with the same exit code. mysqlrootPassword is a
 * static field shared by all callers; the getter fills it lazily and the setter fills it directly.
 */
package com.zoho.sas.ssh;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.rexec.ServerNotReachableException;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.cp.SecondaryDataSource;
import com.zoho.sas.util.GridUtil;
import com.zoho.sas.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SASSshUtil {
	
	private static final Logger LOGGER = Logger.getLogger(SASSshUtil.class.getName());
	
        /**
         * In milliseconds; the workers divide by 1000, so 300000 becomes a timeout of 300 seconds.
         */
        public static final int DEFAULT_TIMEOUT = 300000; 
	private static String mysqlrootPassword;
	
	/**
	 * Always connects as the configured server user with the node password.
	 */
	public static String execute(String ip,String cmd,int timeout) throws Exception{
		String username=null;
		String password=null;
		try{

			boolean reachable = NetworkUtil.isReachable(ip);
			if(!reachable){
				throw new ServerNotReachableException("Host "+ip+" not reachable.");
			}
			
                        // Integer division: 1500 ms becomes 1, and anything under 1000 ms becomes
                        // 0.
                        timeout = timeout/1000;
                    	username=Configuration.get("server-username");
                        password = Configuration.nodePassword();
                        SshConfig config = new SshConfig(ip, username, password, cmd);
                        config.setTimeout(timeout);
                        LOGGER.fine("Command to be executed:"+cmd+" , IPAddress: "+ip);
                        String result=SshExecutor.executeScriptFile(config);
                        // Removes carriage returns so CRLF output becomes LF-only, then trims
                        // surrounding whitespace.
                        return result.replaceAll("\r", "").trim();

		}catch(ExecutionException exc){
			String message = exc.getMessage();
			message=removePassword(message, password);
			ExecutionException exec = new ExecutionException(message);
			exec.setExitCode(exc.getExitCode());
			throw exec;
		}
	}

        public static String execute(String ip,String cmd) throws Exception{
            return  execute(ip,cmd,DEFAULT_TIMEOUT);
        }
        
	public static String execute (String ip,  String userName,String cmd) throws Exception {
            return execute(ip,userName,null,cmd);
	}
	
	public static String execute (String ip,  String userName,String password,String cmd) throws Exception {
          return execute(ip,userName,password,cmd,DEFAULT_TIMEOUT);   
	}
	
        public static String execute (String ip,  String userName,String password,String cmd, int timeout) throws Exception {
	    try{
	          boolean reachable = NetworkUtil.isReachable(ip);
	          if(!reachable){
	              throw new ServerNotReachableException("Host "+ip+" not reachable.");
	          }
	          
                  // A null user name or password falls back to the configured defaults;
                  // removePassword later filters the password actually used.
                  if (userName == null){
                      userName = Configuration.get("server-username");
                  }
                  if (password == null){
                      password = Configuration.nodePassword();
                  }
          
                  timeout = timeout/1000;
                  SshConfig config = new SshConfig(ip, userName, password, cmd);
                  config.setTimeout(timeout);
                  LOGGER.fine("Command to be executed:"+cmd+" , IPAddress: "+ip);
                  String result=SshExecutor.executeScriptFile(config);
                  return result.replaceAll("\r", "").trim();
	    }catch(ExecutionException exc){
	          String message = exc.getMessage();
	          message=removePassword(message, password);
	          ExecutionException exec = new ExecutionException(message);
	          exec.setExitCode(exc.getExitCode());
	          throw exec;
	    }          
        }
        
        public static String getFirstLineOfOutput(String ip, String cmd,String userName,String password) throws Exception{
            String out  = execute(ip,userName,password,cmd);
            // Empty output splits into a single empty string, so the result is "" rather than
            // null.
            String[] array = out.split(System.getProperty("line.separator"));
            if(array.length == 0 ){
                return null;
            }
            return array[0];
        }
        
        
        
        public static String getFirstLineOfOutput(String ip, String cmd) throws Exception{
            return getFirstLineOfOutput(ip,cmd,null,null);
        }
        
    	/**
    	 * Fetches the GridAccount row for accID with its GridAddress data and runs the command at
    	 * ADDRESS as USERNAME. No password is passed, so the configured node password is used.
    	 */
    	public static String execute(Long accID, String cmd) throws Exception{
    		
    	List list = new ArrayList(2);
    	list.add("GridAccount");
    	list.add("GridAddress");
    	Row row = new Row("GridAccount");
    	row.set("ACCOUNTID", accID);
    	DataObject dObj = SASPersistenceUtil.getPersistence().get(list,row);
	return execute((String)dObj.getFirstValue("GridAddress","ADDRESS"), (String)dObj.getFirstValue("GridAccount", "USERNAME"), cmd);
    }
    /**
     * Pattern.LITERAL makes regex characters in the password match as plain text. Each occurrence
     * becomes a fixed word, and then fadeCredentials is applied. On any exception this logs it and
     * returns the message as far as it was processed.
     */
    private static String removePassword(String message, String password){
		
		try{
			if(password == null){
				return Configuration.fadeCredentials(message);
			}
						
			Pattern p = Pattern.compile(password,Pattern.LITERAL); 
		    Matcher m = p.matcher(message);
			message = m.replaceAll("hey");
			message=Configuration.fadeCredentials(message);
		}catch(Exception excp){
                    LOGGER.info(""+excp);
		}
		return message;
    }
    
    /**
     * Resolves the password once and caches it. It prefers zcp.secondarypassword.root from the
     * secondary data source properties when that string is set. Otherwise Objects.toString falls
     * back to the decrypted mysql-root-password. decryptAndGet runs even when the secondary value
     * exists. On any exception this logs it and returns null, leaving the cache empty so the next
     * call tries again.
     */
    public static String getMysqlRootPassword() {
        try
        {
	    if(mysqlrootPassword == null){
                Map<String, String> secondaryDSMap = new HashMap<>();
                String secondaryDSDetails = com.zoho.conf.Configuration.getString("zcp.seconarydatasource.properties");
                if (!GridUtil.isNullOrEmpty(secondaryDSDetails))
                {
                    secondaryDSMap = SecondaryDataSource.getSecDsAsMap(secondaryDSDetails);   
                }
		mysqlrootPassword = Objects.toString(secondaryDSMap.get("zcp.secondarypassword.root"), (Configuration.decryptAndGet("mysql-root-password"))); 
		}
            return mysqlrootPassword;
        }
	    catch (Exception exc)
        {
            LOGGER.log(Level.INFO, "Exception while getting the mysql root password", exc);
        }
        return null;
    }
    
    /**
     * Null or empty input is ignored, so this can't clear the cache. A value set here is returned
     * from then on, since the getter resolves only while the field is null.
     */
    public static void setMysqlRootPassword(String password) {
        if (!GridUtil.isNullOrEmpty(password)){
            mysqlrootPassword=password;
        }
    }
}
