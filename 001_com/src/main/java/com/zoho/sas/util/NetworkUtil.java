package com.zoho.sas.util;

import com.googlecode.ipv6.IPv6Address;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Validation, IPv6 normalization and ping-based reachability checks for IP addresses and domain
 * names.
 */
public class NetworkUtil {
	private static final Logger LOGGER = Logger.getLogger(NetworkUtil.class.getName());
	private static final String CMD_PING_IPV4 = "ping -c %d -w %d %s";
	private static final String CMD_PING_IPV6 = "ping6 -c %d -w %d %s";
	private static final String LABEL_IPV4 = "IPv4";
	private static final String LABEL_IPV6 = "IPv6";
	private static final int PING_PACKET_COUNT = 1;
	private static final int DEFAULT_TIMEOUT_IN_MILLIS = 10*1000;
	private static final int CMD_STATUS_SUCCESS = 0;
	private static final int CONVERT_MILLIS_TO_SEC = 1000; 
	
	/**
	 * Executes the network reachability command.
	 * @param cmd
	 * @param ip
	 * @param ipType
	 * @return true if reachable
	 * @throws Exception
	 */
	private static boolean execute(String cmd, String ip, String ipType) throws Exception{
		int returnVal = 0;
	    Process process = null;
		try {
		     // exec(String) splits the command on whitespace without a shell. checkPingTarget runs
		     // first so that the target stays a single host argument.
		     process = Runtime.getRuntime().exec(cmd);
		     returnVal = process.waitFor();
	    } catch (Exception e) {
	    	throw new Exception("Exception occured while executing cmd: "+cmd+"\n"+e);
		}
		// Exit code 0 means a reply arrived. Any other code, including ping's own errors, logs
		// both output streams and returns false.
		if(returnVal == CMD_STATUS_SUCCESS) {
			return true;
		}
		
		//returnVal != 0 : reachability failure
		try (BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()))	) {
			
			String line = "";
			StringBuilder errSb = new StringBuilder("\n");
			StringBuilder inputSb = new StringBuilder("\n");
			while((line = error.readLine()) != null){
				errSb.append(line).append("\n");
			}
			while ((line = input.readLine()) != null) {
                inputSb.append(line).append("\n");
            }
			String typeWithIp = ipType+" address "+ip+" with command "+cmd+" : ";
			LOGGER.log(Level.SEVERE, "Error during reachability test for "+typeWithIp+errSb.toString());
			LOGGER.log(Level.SEVERE, "Output during reachability test for "+typeWithIp+inputSb.toString());
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while processing IP reachability error:", e);
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param ip IP to verify if reachable.
	 * @param timeoutInMillis Timeout in milliseconds.
	 * @return true if reachable. Returns false if it exceeds the given <code>timeoutInMillis</code> duration.
	 * @throws Exception 
	 */
	public static boolean isReachable(String ip, int timeoutInMillis) throws Exception {
		String cmd = null;
		// Integer division: 10000 ms gives 10 s and 1500 ms gives 1 s, while a positive value below
		// 1000 ms gives 1 s, the smallest deadline ping accepts here.
		int timeoutInSeconds = timeoutInMillis/CONVERT_MILLIS_TO_SEC;
		if(timeoutInMillis > 0 && timeoutInSeconds == 0) {
			timeoutInSeconds = 1;
		}
		checkPingTarget(ip);
		
		InetAddressValidator validator = InetAddressValidator.getInstance(); 
		// Only an address that is IPv6 and not IPv4 uses ping6. IPv4 addresses and domain names
		// use ping.
		if(validator.isValidInet6Address(ip) && ! validator.isValidInet4Address(ip)) { //Check exclusively IPv6 address.
			cmd = String.format(CMD_PING_IPV6, PING_PACKET_COUNT, timeoutInSeconds, ip);
			return execute(cmd, ip, LABEL_IPV6);
		}
		cmd = String.format(CMD_PING_IPV4, PING_PACKET_COUNT, timeoutInSeconds, ip);
		return execute(cmd, ip, LABEL_IPV4);
	}
	
	/**
	 * 
	 * @param ip IP to verify if reachable.
	 * @return true if reachable within the default timeout duration.
	 * @throws Exception
	 */
	public static boolean isReachable(String ip) throws Exception {
		return isReachable(ip, DEFAULT_TIMEOUT_IN_MILLIS);
	}
	
	/**
	 * Checks the validity.
	 * @param ip to be validated.
	 * @throws Exception if the {@code ip} is not a valid IP address or a valid domain name.
	 */
	public static void validate(String ip) throws Exception{

		// Null or empty input passes without error.
		if(ip == null || ip.isEmpty()) {
			return;
		}
		checkValidity(ip);
	}
	
	/**
	 * Validates and normalizes the ip passed.
	 * @param ip to be validated.
	 * @throws Exception if the {@code ip} is not a valid IP address or a valid domain name.
	 */
	public static String validateAndNormalize(String ip) throws Exception{
		if(ip == null || ip.isEmpty()) {
			return "";
		}
		checkValidity(ip);
		return normalize(ip);
	}
	
	public static String normalizeAddress(String ip) {
		if(ip == null || ip.isEmpty()) {
			return "";
		}
		return normalize(ip);
	}

	private static String normalize(String ip) {
		InetAddressValidator validator = InetAddressValidator.getInstance(); 
		if(validator.isValidInet6Address(ip) && ! validator.isValidInet4Address(ip)) { //Check exclusively IPv6 address.		
			// Different spellings of one IPv6 address come out as the same string. IPv4 addresses
			// and domain names are returned unchanged.
			return IPv6Address.fromString(ip).toString();
		}
		return ip;
	}


	private static void checkPingTarget(String ip) throws Exception {
		// A leading "-" or any whitespace is rejected so that the target cannot be read as a ping
		// option or split into extra arguments. Null passes this check.
		if(ip != null && (ip.startsWith("-") || Pattern.compile("\\s").matcher(ip).find())) {
			throw new Exception("IP Address/Domain name: "+ip +" is invalid. Please check");
		}
	}

	private static void checkValidity(String ip) throws Exception {
		// Any valid IPv4 or IPv6 literal is accepted before the domain pattern is tried.
		if(! InetAddressValidator.getInstance().isValid(ip)){
			LOGGER.log(Level.INFO, "IP Address validation failed for {0}.Proceeding with Domain name validation.", ip);
			//Not a valid IP. Check if domain name is valid.
			if(! isValidDomainName(ip)) {
				throw new Exception("IP Address/Domain name: "+ip +" is invalid. Please check");
			}
			LOGGER.log(Level.INFO, "Domain name: {0} is valid", ip);
		}
	}
	/**
	 * Validates a given Domain Name.
	 * @param domainName
	 * @return true if the domain name matches the expected format
	 */
	private static boolean isValidDomainName(String domainName) throws Exception{
		LOGGER.log(Level.INFO, "Validating Domain name: {0}",domainName);
		// Each label has 1 to 63 letters, digits or hyphens, does not start or end with a hyphen,
		// and is followed by a dot. The final label is 2 to 6 letters. "mail.example.com" matches,
		// but "localhost", "a.b.c1" and a trailing dot do not.
		String regex = "^((?!-)[A-Za-z0-9-]" + "{1,63}(?<!-)\\.)" + "+[A-Za-z]{2,6}";

		Pattern pattern = Pattern.compile(regex);
		
		if (domainName == null) {
			return false;
		}

		Matcher matcher = pattern.matcher(domainName);
		return matcher.matches();
	}
}
