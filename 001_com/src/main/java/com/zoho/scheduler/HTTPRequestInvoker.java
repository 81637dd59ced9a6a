/*
 * Sends administrative and task-invocation requests over HTTP to a remote scheduling server and
 * turns the replies into JSON or unmarshalled results. Each static admin operation builds a
 * parameter map keyed by "opr" and passes it to sendHttpRequest, which posts to the admin
 * endpoint. That endpoint is null until setLVSandScheme or reloadAdminServletURL builds it, so one
 * of them must run first. With SSL enabled, parameters travel as a signed JSON body; otherwise
 * they travel as request headers, and the response headers are merged with the body. Each instance
 * wraps one method call: invoke marshals it, posts it to a schedule servlet host cached per queue
 * in queueIPMap, retries once on a coded server error, and unmarshals the reply.
 */
package com.zoho.scheduler;

import com.adventnet.iam.security.SecurityUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPRequestInvoker
{
    private static final String HTTPS = "https://";
    private static final String HTTP = "http://";
    /**
     * Request header sent with value "y" only when the call is routed through the shared domain
     * instead of a queue-specific host.
     */
    private static final String DOMAIN_NAME_HEADER = "s";
    private static final String QUEUEIDHEADER = "q";
    private static final String SERVICEIDHEADER = "sh";
    private static final String SERVICENAMEHEADER = "te-service-name";
    private static final String ADMIN_SERVLET = "/AdminServlet";
    private static final String AUTH_ADMIN_SERVLET = "/AuthAdminServlet";
    private static final String SCHEDULE_SERVLET = "/ScheduleServlet";
    private static final String AUTH_SCHEDULE_SERVLET = "/AuthScheduleServlet";
    
    private static final String ISC_SIGNATURE_HEADER_KEY = "Authorization";
    private static final String ISC_SIGNATURE_HEADER_VALUE = "SystemAuth %s";
    private static final String DELIMITER = ".";

    private Method method;
    private Object[] args;
    /**
     * Queue whose host the call is dispatched to; also the key into queueIPMap and sent as the "q"
     * header.
     */
    private Long queueID;
    private boolean useDomainName = false;
    /**
     * Domain set by setLVSandScheme; used to build the admin endpoint and, when useDomainName is
     * true, the schedule servlet URL.
     */
    private static String lvs = null;
    static Map<Long, String> queueIPMap = new ConcurrentHashMap<>();
    
    /**
     * Starts as HTTPS; setLVSandScheme may switch it to HTTP, and the shown code never switches it
     * back.
     */
    private static String scheme = HTTPS;
    private static String te_admin_servlet_endpoint;
    private static boolean overrideTrustManager = true;

    private static final Logger LOGGER = Logger.getLogger(HTTPRequestInvoker.class.getName());

    static void setLVSandScheme(String domainName, boolean setHTTPScheme)
    {
        lvs = domainName;            
        if (setHTTPScheme || isValidIP(lvs))
        {
            scheme = HTTP;
            overrideTrustManager = false;                       
        }        
        LOGGER.log(Level.INFO, "TaskEngine domain is: {0}", lvs);
        // The servlet path depends on the SSL state at this moment; reloadAdminServletURL must be
        // called if that state changes later.
        te_admin_servlet_endpoint = scheme + lvs + (HandShake.isSSLEnabled() ? AUTH_ADMIN_SERVLET : ADMIN_SERVLET);
    }
    
    /**
     * One instance describes one remote call. useDomainName true sends it to the shared domain
     * rather than the host looked up for queueID.
     */
    public HTTPRequestInvoker(Method meth, Object[] args, Long queueID, boolean useDomainName)
    {
        this.method = meth;
        this.args = args;
        this.queueID = queueID;
        this.useDomainName = useDomainName;
    }

    public HTTPRequestInvoker(Method meth, Object[] args, Long queueID)
    {
        this(meth, args, queueID, false);
    }
    
    /**
     * Returns the server's "service-id" string, or throws IllegalArgumentException when the
     * response lacks that key.
     */
    static String addService(String serviceName, String publicKey) throws Exception
    {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("opr", "add-service");
        paramMap.put("servicename", serviceName);           
        paramMap.put("public-key", publicKey);
        
        JSONObject response = sendHttpRequest(paramMap, te_admin_servlet_endpoint);
        return requiresNonNull(response, "service-id");
    }
    
    /**
     * reassignTPs must be non-null, since it is sent through toString.
     */
    static String addCategory(String categoryName, String serviceID, Boolean reassignTPs) throws Exception
    {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("opr", "add-category");
        paramMap.put("serviceid", serviceID);
        paramMap.put("category-name", categoryName);
        paramMap.put("reassign-threadpools", reassignTPs.toString());
 
        JSONObject response = sendHttpRequest(paramMap, te_admin_servlet_endpoint);
        return requiresNonNull(response, "category-id");
    }

    /**
     * API to create new queue
     * 
     * @param queue
     *            queue name and server mappings
     * @param categoryID
     *            {@code categoryID} to which the new queue needs to be added
     * @throws Exception
     *             if any error occurred while sending HTTP request TE servers
     */
    public static void createQueue(Queue queue, String categoryID) throws Exception
    {
        // The queue is serialized to its marshalled text form before being placed in the
        // parameters.
        String str = Marshaller.create(queue).toString();

        HashMap<String, String> paramMap = new HashMap<>(2);
        paramMap.put("service-id", HandShake.getServiceIDAsString());
        paramMap.put("opr", "add-queue");
        paramMap.put("categoryid", categoryID);
        paramMap.put("queue", str);
       
        // The response is discarded; failure surfaces only as an exception from sendHttpRequest.
        sendHttpRequest(paramMap, te_admin_servlet_endpoint);        
    }

    /**
     * return the queueId of the queueName
     * 
     * @param queueName
     * @return queue ID
     */
    public static Long getQueueID(String queueName, String serviceID) throws Exception
    {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("opr", "get-queueid-of-queue");        
        paramMap.put("queue", queueName);
        paramMap.put("service-id", serviceID);
        
        JSONObject response = sendHttpRequest(paramMap, te_admin_servlet_endpoint);
        String queueIdStr = requiresNonNull(response, "queue-id");
        // Throws NumberFormatException if the server returns a non-numeric queue ID.
        return Long.valueOf(queueIdStr);
    }

    /**
     * Reads the cache and fetches from the admin servlet on a miss, then returns whatever is
     * stored for the queue. Concurrent misses may each fetch and put.
     */
    private static String getIPForQueue(Long queueID) throws Exception
    {
        String ip = queueIPMap.get(queueID);
        if (ip == null)
        {
            String hostPortSsl = getIPPortForQueue(queueID);
            queueIPMap.put(queueID, hostPortSsl);
        }
        return queueIPMap.get(queueID);
    }

    private static String getIPPortForQueue(Long queueID) throws Exception
    {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("opr", "get-ip-port-of-queue");        
        paramMap.put("queue", queueID.toString());
        paramMap.put("service-id", HandShake.getServiceIDAsString());
        paramMap.put("version", "2.1");        

        JSONObject response = sendHttpRequest(paramMap, te_admin_servlet_endpoint);        

        String ip = requiresNonNull(response, "ip");
        String port = requiresNonNull(response, "port");
        // A response without "sslenabled" is treated as "false".
        String sslEnabled = getOrDefault(response, "sslenabled", "false");
        
        String ipPortAndSSL = ip + ":" +  port + ":" + sslEnabled;
        return ipPortAndSSL;   
    }

    /**
     * Method to get name of queue.
     * 
     * @param queueId
     *            the id of queue
     * @return Name of the queue
     * @throws Exception
     *             if any error occurred while sending HTTP request TE servers
     */
    public static String getQueueName(String queueId) throws Exception
    {
        String queueName = null;
        
        HashMap<String, String> paramMap = new HashMap<>(2);
        paramMap.put("opr", "get-queue-for-queueid");
        paramMap.put("queueid", queueId);
        paramMap.put("service-id", HandShake.getServiceIDAsString());
        
        JSONObject response = sendHttpRequest(paramMap, te_admin_servlet_endpoint);        
        
        // When "queue" is absent, the fallback below calls requiresNonNull, which throws
        // IllegalArgumentException, so null is never returned.
        if (response.has("queue"))
        {
            queueName = response.getString("queue");
        }        

        if (queueName == null)
        {
            queueName = requiresNonNull(response, "queue");
        }
        return queueName;
    }

    /**
     * Method to get the IP and port of Master server
     * 
     * @param category
     *            ID of category
     * @return {@link SocketDetails} holding the socket address and server version
     * @throws Exception
     *             if any error occurred while sending HTTP request TE servers
     * @throws UnknownHostException
     *             if IP is unknown
     */
    public static SocketDetails getSocketDetails(Long category) throws Exception
    {      
        HashMap<String, String> paramMap = new HashMap<>(2);
        paramMap.put("category", "" + category);
        paramMap.put("opr", "get-ip-port-of-category");
        paramMap.put("service-id", HandShake.getServiceIDAsString());
        
        JSONObject response = sendHttpRequest(paramMap, te_admin_servlet_endpoint);        

        String ip = requiresNonNull(response, "ip");
        String port = requiresNonNull(response, "port");
        // Servers that omit "version" are treated as version "1".
        String serverVersion = response.optString("version", "1");

        int portNumber = Integer.parseInt(port);
        // InetAddress.getByName may perform a DNS lookup and throws UnknownHostException for an
        // unresolvable host.
        InetSocketAddress sockAddress = new InetSocketAddress(InetAddress.getByName(ip), portNumber);

        SocketDetails sockDetails = new SocketDetails(sockAddress, serverVersion);

        return sockDetails;
    }

    /**
     * API to delete category
     * 
     * @param categoryID
     *            ID of category
     * @param serviceID
     *            Service ID of task
     * @throws Exception
     *             if any error occurred while sending HTTP request TE servers
     */
    public static void deleteCategory(String categoryID, String serviceID) throws Exception
    {
        HashMap<String, String> paramMap = new HashMap<>(3);
        paramMap.put("opr", "delete-category");
        // This operation uses underscore key names, unlike the hyphenated names of the other
        // operations.
        paramMap.put("service_id", serviceID);
        paramMap.put("category_id", categoryID);
        
        sendHttpRequest(paramMap, te_admin_servlet_endpoint);                
    }

    /**
     * API to update category Name
     * 
     * @param serviceID
     *            service ID
     * @param categoryID
     *            ID of category which need to get renamed
     * @param categoryName
     *            The new category name
     * @throws Exception
     *             if any error occurred while sending HTTP request TE servers
     */
    public static void updateCategory(String serviceID, String categoryID, String categoryName) throws Exception
    {
        HashMap<String, String> paramMap = new HashMap<>(4);
        
        paramMap.put("opr", "update-category");
        paramMap.put("service-id", serviceID);
        paramMap.put("category-id", categoryID);
        paramMap.put("category-name", categoryName);

        sendHttpRequest(paramMap, te_admin_servlet_endpoint);        
    }

    /**
     * API to get list of category
     * 
     * @param serviceID
     *            Service ID of task
     * @return list of category
     * @throws Exception
     *             if any error occurred while sending HTTP request TE servers
     */
    public static String getCategoryList(String serviceID) throws Exception
    {
        HashMap<String, String> paramMap = new HashMap<>(2);
        
        paramMap.put("opr", "get-category-list");
        paramMap.put("service-id", serviceID);
        
        JSONObject response = sendHttpRequest(paramMap, te_admin_servlet_endpoint);        
        // Returns the category list as raw text; parsing it is left to the caller.
        String categoryID = requiresNonNull(response, "category-list");
        return categoryID;
    }

    /**
     * API to update service Name
     * 
     * @param serviceID
     *            Service ID of task
     * @param serviceName
     *            The new service name
     * @throws Exception
     *             if any error occurred while sending HTTP request TE servers
     */
    public static void updateServiceName(String serviceID, String serviceName) throws Exception
    {
        HashMap<String, String> paramMap = new HashMap<>(3);
        
        paramMap.put("opr", "update-serviceName");
        paramMap.put("service-id", serviceID);
        paramMap.put("service-name", serviceName);
        
        sendHttpRequest(paramMap, te_admin_servlet_endpoint);
    }

    /**
     * Method to get service id
     * 
     * @param serviceName
     *            The name of service
     * @return Id of service
     * @throws Exception 
     */
    public static String getServiceID(String serviceName) throws Exception
    {
        HashMap<String, String> paramMap = new HashMap<>(2);
        paramMap.put("serviceName", serviceName);
        paramMap.put("opr", "get-service-id");
        
        JSONObject response = sendHttpRequest(paramMap, te_admin_servlet_endpoint);
        // Unlike the other lookups, a missing "service-id" yields null instead of an exception.
        String serviceID = response.optString("service-id", null);
        return serviceID;
    }

    /**
     * Method to add public key to respective serviceId in server
     * 
     * @param serviceId      Id of service
     * @throws Exception     if any error occurred while sending HTTP request TE servers
     */
    public static void addPublicKey(String serviceId, String publicKey) throws Exception
    {        
        HashMap<String, String> paramMap = new HashMap<String, String>();
        
        paramMap.put("opr", "add-public-key");
        paramMap.put("service-id", serviceId);
        paramMap.put("public-key", publicKey);             
        
        sendHttpRequest(paramMap, te_admin_servlet_endpoint);
    }
    
    /**
     * Method to get all queue Ids for given task engine service id
     * 
     * @param serviceID the id of service
     * @return JSONArray        list of queue id as JSON Array
     * @throws Exception if any error occurred while sending HTTP request TE servers
     */
    public static JSONArray getQueueIDsForService(Long serviceID) throws Exception
    {
        HashMap<String, String> paramMap = new HashMap<String, String>();        
        paramMap.put("opr", "get-queueids-for-service");
        paramMap.put("service-id", "" + serviceID);
        
        JSONObject response = sendHttpRequest(paramMap, te_admin_servlet_endpoint);
        
        if (!response.has("queue-list"))
        {
            String msg = "queue-list is null";
            throw new IllegalArgumentException(msg);
        }
        // getJSONArray throws a JSONException if the value is present but not an array.
        JSONArray queueIDList = response.getJSONArray("queue-list");
        return queueIDList;
    }

    /**
     * Both branches return a JSONObject built from the reply, and error states arrive as
     * exceptions. The SSL branch checks a "status" field in the body. The plain branch checks an
     * "excp" response header, then folds the body into the header JSON.
     */
    public static JSONObject sendHttpRequest(HashMap<String, String> paramMap, String endPoint) throws Exception
    {
        final String STATUS = "status";
        JSONObject responseJson = null;
        
        if (HandShake.isSSLEnabled())
        {
            // getISCSignature returns null instead of throwing when no private key is configured.
            String iscSignature = String.format(ISC_SIGNATURE_HEADER_VALUE, getISCSignature());

            HashMap<String, String> headers = new HashMap<>(1);
            headers.put(ISC_SIGNATURE_HEADER_KEY, iscSignature);
            headers.put(SERVICENAMEHEADER, SGSchedulePopulator.getServiceName());
            
            // Parameters with null values are dropped from the JSON body.
            String jsonData = getParamsAsJson(paramMap);
            LOGGER.log(Level.FINE, "Request data to server: {0}", jsonData);            
            
            WrappedURL wrappedUrl = new WrappedURL(endPoint, overrideTrustManager, AUTH_ADMIN_SERVLET, true);
            String response = HttpUtil.sendHttpPostRequest(wrappedUrl, jsonData, headers, null);            
            responseJson = new JSONObject(response);
            // getString throws if "status" is missing; any value other than "success" is thrown
            // with the status text as its message.
            String msg = responseJson.getString(STATUS);            
            
            if (!msg.equals("success"))
            {
                throw new TaskEngineException(msg);
            }
        }
        else
        {
            Map<String, List<String>> respHeaders = new HashMap<>();            
            // The parameter map is passed in the headers position with a null body, so each
            // parameter travels as a request header.
            WrappedURL wrappedUrl = new WrappedURL(endPoint, overrideTrustManager, ADMIN_SERVLET, true);
            // This mutates the caller's map by adding the service name.
            paramMap.put(SERVICENAMEHEADER, SGSchedulePopulator.getServiceName());
            String bodyResponse = HttpUtil.sendHttpPostRequest(wrappedUrl, null, paramMap, respHeaders);
            JSONObject data = new JSONObject(bodyResponse);
            
            // Response headers form the base of the result; an "excp" header aborts before the
            // body is merged.
            responseJson = convertHeadersToJson(respHeaders);
            
            if (responseJson.has("excp"))
            {
                String excpMsg = (String) responseJson.get("excp");
                throw new Exception(excpMsg);
            }
            
            // Body keys are copied over the header JSON, so a body value replaces a header of the
            // same name.
            for (Iterator<String> keys = data.keys(); keys.hasNext();)
            {
                String key = keys.next();
                Object value = data.get(key);
                responseJson.put(key, value);
            }
        }
        
        return responseJson;
    }

    /**
     * Serializes the map to a JSON object string, skipping null values; e.g. {opr=x, a=null}
     * becomes {"opr":"x"}.
     */
    private static String getParamsAsJson(HashMap<String, String> paramMap) throws Exception
    {
        JSONObject json = new JSONObject(paramMap.size());
        
        for (Map.Entry<String, String> entry : paramMap.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value != null)
            {
                json.put(key, value);
            }
        }        
        return json.toString();
    }

    /**
     * Flattens response headers into JSON, keeping only the first value of each header and
     * skipping a null key.
     */
    private static JSONObject convertHeadersToJson(Map<String, List<String>> respHeaders)
    {
        JSONObject response = new JSONObject();
        
        Iterator<String> itr = respHeaders.keySet().iterator();
        
        while (itr.hasNext())
        {
            String key = itr.next();
            String value = respHeaders.get(key).get(0);
            
            if (key == null)
            {
                continue;
            }
            response.put(key, value);
        }
        
        return response;
    }

    /**
     * Evicts the cached host so the next getIPForQueue call fetches it from the admin servlet
     * again.
     */
    static void removeIPForQueue(Long queueID)
    {
        queueIPMap.remove(queueID);
    }

    public static String getLVS()
    {
        return lvs;
    }

    private WrappedURL getScheduleServletURL() throws Exception
    {
        String scheduleServlet = HandShake.isSSLEnabled() ? AUTH_SCHEDULE_SERVLET : SCHEDULE_SERVLET;

        String urlString = null;
        WrappedURL wrappedUrl = null;
        
        if (useDomainName)
        {            
            urlString = scheme + lvs + scheduleServlet;
            wrappedUrl = new WrappedURL(urlString, false, scheduleServlet, true);
        }
        else
        {
            String ipPortAndSSL = getIPForQueue(queueID);
            String[] params = ipPortAndSSL.split(":");
            // Only the first two fields form the host part; a third field, when present, is the
            // SSL flag.
            String ipPort = params[0] + ":" + params[1];  
            String sslStatus = "false";
            
            if (params.length == 3)
            {
               sslStatus = params[2];
            }
            
            if (sslStatus.equals("true"))
            {
                urlString = HTTPS + ipPort + scheduleServlet;
                wrappedUrl = new WrappedURL(urlString, true, scheduleServlet, false);
            }
            else
            {
                urlString = HTTP + ipPort + scheduleServlet;
                wrappedUrl = new WrappedURL(urlString, false, scheduleServlet, false);
            }
        }
        
        return wrappedUrl;
    }
   
    /**
     * Rebuilds a URL on the shared domain and current scheme, keeping only the servlet path of the
     * given wrapped URL.
     */
    static String getUrlString(WrappedURL wrappedUrl)
    {
        String servletUri = wrappedUrl.getServletUri();
        String urlString = scheme + lvs + servletUri;
        return urlString;
    }
    
    /**
     * Recomputes the admin endpoint from the current scheme, domain and SSL state, as
     * setLVSandScheme does.
     */
    static void reloadAdminServletURL()
    {
        te_admin_servlet_endpoint = scheme + lvs + (HandShake.isSSLEnabled() ? AUTH_ADMIN_SERVLET : ADMIN_SERVLET);
    }
    
    /**
     * Posts the marshalled call with routing headers and interprets the "excp" and "code" response
     * headers. The public invoke passes retries as 1. When the server returns "excp" together with
     * "code", the cached host is evicted and the call repeats once with retries 2. A second coded
     * error throws a plain Exception, and an "excp" without "code" throws
     * IllegalArgumentException.
     */
    private String invoke(String params, int retries) throws Exception
    {
        HashMap<String, String> headers = new HashMap<>(3);

        if (useDomainName)
        {
            headers.put(HTTPRequestInvoker.DOMAIN_NAME_HEADER, "y");
        }

        headers.put(QUEUEIDHEADER, String.valueOf(queueID));
        headers.put(SERVICEIDHEADER, HandShake.getServiceIDAsString());
        headers.put(SERVICENAMEHEADER, SGSchedulePopulator.getServiceName());
        
        if (HandShake.isSSLEnabled())
        {
            String iscSignature = String.format(ISC_SIGNATURE_HEADER_VALUE, getISCSignature());
            headers.put(ISC_SIGNATURE_HEADER_KEY, iscSignature);
        }
        
        WrappedURL wrappedUrl = getScheduleServletURL();
        
        Map<String, List<String>> respHeaders = new HashMap<>();       
        String response = HttpUtil.sendHttpPostRequest(wrappedUrl, params, headers, respHeaders);
        
        // With a null default, getOrDefault behaves like get; only the first value of each header
        // is used.
        List<String> excpValues = respHeaders.getOrDefault("excp", null);
        String exception = (excpValues != null) ? excpValues.get(0) : null; 
        
        List<String> errorCodeValues = respHeaders.getOrDefault("code", null);
        String errorCode = (errorCodeValues != null) ? errorCodeValues.get(0) : null;        
        
        if (exception != null)
        {
            if (errorCode != null)
            {
                // The retry counter caps recursion at a single re-dispatch after a host change.
                if (retries > 1)
                {
                    throw new Exception(exception);
                }
                LOGGER.log(Level.INFO, "Dispatching server for {0} threadpool changed. Will retry once.", queueID);

                removeIPForQueue(queueID);
                retries++;
                return invoke(params, retries);
            }
            throw new IllegalArgumentException(exception);
        }
        
        // The response body is returned unchanged, whether or not a "code" header arrived without
        // "excp".
        return response;
    }

    /**
     * Marshals the method and arguments, sends them, and unmarshals the reply against the method.
     */
    public Object invoke() throws Exception
    {
        String data = Marshaller.create(method, args);
        String response = null;
        String params = null;
        
        if (HandShake.isSSLEnabled())
        {
            // Under SSL the marshalled text is wrapped as {"data": ...}; otherwise it is sent as
            // is.
            HashMap<String, String> paramMap = new HashMap<>(1);
            paramMap.put("data", data);
            params = getParamsAsJson(paramMap);
        }
        else
        {
            params = data;
        }
        
        try
        {
            response = invoke(params, 1);
        }
        catch(IllegalArgumentException excp)
        {
            LOGGER.log(Level.FINE, "", excp);
            throw excp;
        }
        catch(Exception excp)
        {
            LOGGER.log(Level.FINE, "", excp);
            removeIPForQueue(queueID);
            throw excp;
        }
        
        return UnMarshaller.unmarshal(method, response);
    }

    /**
     * Throws IllegalArgumentException with the message "<key> is null" when the key is absent, and
     * otherwise returns the value via getString.
     */
    private static String requiresNonNull(JSONObject responseJson, String key) throws Exception
    {
        if (!responseJson.has(key))
        {
            String msg = key + " is null";
            throw new IllegalArgumentException(msg);
        }
        return responseJson.getString(key);
    }
    
    private static String getOrDefault(JSONObject responseJson, String key, String defaultValue) throws Exception
    {
        if (!responseJson.has(key))
        {
            return defaultValue;
        }
        return responseJson.getString(key);
    }
    
    /**
     * Signs the request via SecurityUtil. Only an exception whose message contains the
     * unconfigured-key marker is swallowed and logged, and the method then returns null; every
     * other exception propagates.
     */
    private static String getISCSignature() throws Exception
    {
        String sign = null;
        try
        {
            sign = SecurityUtil.sign();
        }
        catch (Exception e)
        {            
            if (e.getMessage() == null || !e.getMessage().contains("ISC_PRIVATE_KEY_NOT_CONFIGURED"))
            {
                throw e;
            }
            LOGGER.log(Level.INFO, "{0}", e.getMessage());
        }
        return sign;
    }
    
    private static boolean isValidIP(String ipStr)
    {
        if (ipStr == null)
        {
            return false;
        }
        
        if (ipStr.contains(":"))
        {
            String[] domainParts = ipStr.split(":");
            // Only the text before the first ':' is checked as the address.
            ipStr = domainParts[0];
            
            if (domainParts.length > 1 && domainParts[1].equals("8443"))
            {
                return false;
            }
        }
        
        int dots = 0;            
        int len = ipStr.length();

        int count = 0;

        for (int i = 0; i < len; i++)
        {
            if (ipStr.charAt(i) == '.')
            {
                count++;
            }
        }
        
        // Exactly three dots are required, so "1.2.3" fails here.
        if (count != 3)
        {
            return false;
        }

        // StringTokenizer skips empty tokens, so "1..2.3" passes the dot count but yields only
        // three parts. The dots counter below then reaches 2 and rejects it.
        StringTokenizer st = new StringTokenizer(ipStr, DELIMITER);

        while (st.hasMoreTokens())
        {
            String part = st.nextToken();

            if (!isValidPart(part))
            {
                return false;
            }

            // Counts separators between returned parts; a valid address gives four parts and three
            // such separators.
            if (st.hasMoreTokens())
            {
                dots++;
            }
        }
        
        if (dots != 3)
        {
            return false;
        }        
        return true;
    }

    /**
     * Accepts one to three digits with no leading zero unless the part is "0", and a value from 0
     * to 255. For example, "0" and "255" pass, while "01" and "256" fail.
     */
    private static boolean isValidPart(String domain)
    {
        int n = domain.length();

        if (n > 3)
        {
            return false;
        }

        for (int i = 0; i < n; i++)
        {
            if (domain.charAt(i) < '0' || domain.charAt(i) > '9')
            {
                return false;
            }
        }

        if (domain.indexOf('0') == 0 && n > 1)
        {
            return false;
        }

        // An empty part reaches parseInt and fails with NumberFormatException, which is turned
        // into false.
        try
        {
            int x = Integer.parseInt(domain);
            return (x >= 0 && x <= 255);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
