/*
 * Serves plain-text runtime diagnostics and a few control actions for one grid server node, chosen
 * by the request's type parameter and written as key=value style lines. doPost first rejects any
 * request whose URL host is not this node's own address, checks the request signature, writes an
 * ip line, then branches on type. The DBCONN branch gathers cluster rows from the database and
 * formats one pool line per data source through getDetails. Other branches read or change shared
 * static state held by the tracing, user-session, metrics and configuration helpers, and the proxy
 * branch runs checkLegacyPath.
 */
package com.zoho.sas.servlet;

import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.sas.ds.ConnectionTracer;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.monitoring.Monitoring;
import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.StatisticsProvider;
import com.adventnet.sas.util.UserDetailsUtil;
import com.zoho.cache.cg.RedisConnectionTracerUtil;
import com.zoho.cp.DBConnectionTracer;
import com.zoho.sas.proxy.ProxyDiagnoser;
import com.zoho.sas.util.NetworkUtil;
import com.zoho.scheduler.TableNameHandler;

import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no instance fields, so every request depends only on its own parameters and the shared
 * static helpers.
 */
public class StatisticsProviderServlet extends HttpServlet {
	
	/**
	 * {@link Logger} instance to log activities 
	 */
	private static final Logger LOGGER = Logger.getLogger(StatisticsProviderServlet.class.getName());

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException 
	{
		PrintWriter out = null;
		try
		{
			res.setContentType("text/plain;charset=UTF-8");
			out = res.getWriter();

			// Only the host part of the requested URL is compared, so the port and path play no
			// part in the check.
			String reqAddress = new URL(req.getRequestURL().toString()).getHost();
			String localAddress = GridService.localAddress;
			// A bracketed IPv6 host such as [::1] is compared against the local address wrapped in
			// the same brackets; otherwise ::1 would never equal [::1].
			if(reqAddress.contains("[") && reqAddress.contains("]"))
			{
				localAddress = "[" + localAddress + "]";
			}
			if(! reqAddress.equals(localAddress))
			{
				out.println("error=Request not allowed for this host");
				return;
			}

			// Runs before any branch is chosen; anything it throws is reported by the outer catch
			// instead of a result.
			SecurityUtil.verifySignature(req) ;

			String type = req.getParameter("type");
			if(type == null)
			{
				out.println("error=Type not passed");
				return;
			}
			// Every successful reply starts with this line, including the CLEAR branch and an
			// early return in the HTTP_ERROR_DETAILS branch.
			String ip = APIFactory.getGridRemote().getLocalServerAddress();
			out.println("ip="+ip);
			
			if(type.equals(StatisticsProvider.DBCONN))
			{
				StringBuilder sb = new StringBuilder();
				// For the package-based filter types the filter packages are rejoined with colons,
				// so a value of a,b becomes a:b; any other filter type reports the trace depth
				// instead.
				if(ConnectionTracer.getFilterType().equals("IncludedPackages") || ConnectionTracer.getFilterType().equals("ExcludedPackages") || ConnectionTracer.getFilterType().equals("NONE")) {
					String[] filterPackages = ConnectionTracer.getFilterPackages().split(",");
					for(String filterPackage: filterPackages) {
						sb.append(filterPackage).append(":");
					}
					// Drops the colon left after the last package; the split always yields at
					// least one element, so the builder is never empty here.
					sb.deleteCharAt(sb.length() - 1);
				} else {
					sb.append(ConnectionTracer.getTraceDepth());
				}
				out.println(DataSourceHandler.needsRestart + ",tracing="+ConnectionTracer.getTracingStatus()+",filterType="+ConnectionTracer.getFilterType()+",filterValue="+sb.toString());
				
				List dbClusters = null;
				List dbClusterDetails = null;
				HashMap dbClusterDetailsMap = null;
				Map map = null;
				Object oldSchema = null;

				// When the app is read-only, the thread-local dbName is pointed at gridconfigdb
				// for these two queries and restored in the finally block, even to a null previous
				// value.
				try{
					if(Configuration.isAppReadOnly){
						map = (Map)SASThreadLocal.getThreadLocal();
						if(map != null){
							oldSchema = map.get("dbName");
							map.put("dbName", "gridconfigdb");
						}
					}

					dbClusters = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetAllDBClusters"),3);
					dbClusterDetails = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.MasterSlaveDetails"),4);
					dbClusterDetailsMap = new HashMap(dbClusterDetails.size());
					for(int j=0;j<dbClusterDetails.size();j++) {
						List oneRowData = (List) dbClusterDetails.get(j);
						// Keys are column 0 and column 1 joined by an underscore, so a row of 7,
						// SLAVE, h1 maps 7_SLAVE to h1; getDetails looks rows up by id and MASTER
						// or SLAVE in exactly this form.
						dbClusterDetailsMap.put(oneRowData.get(0)+"_"+oneRowData.get(1), oneRowData.get(2));
					}
					// The main data source line is written first, before the per-cluster lines.
					out.println(getDetails(DSParams.DBMASTERID, DataSourceHandler.getMainDataSourcePlugIn(), dbClusterDetailsMap, "MASTER", true, null));
				}finally{
					if(Configuration.isAppReadOnly && map != null){
						map.put("dbName", oldSchema);
					}
				}
				for(int i=0;i<dbClusters.size();i++)
				{
					// Each cluster is wrapped on its own, so one bad row or missing plugin skips
					// only that cluster's lines.
					try {
						// Column 2 holds the cluster id and column 1 its IP; going through a
						// string lets any numeric column type parse.
						long ID = Long.parseLong(""+((List) dbClusters.get(i)).get(2));
						DataSourcePlugIn plugin = DataSourceHandler.getDataSourcePlugIn(ID);
						out.println(getDetails(ID, plugin, dbClusterDetailsMap, "MASTER", false, ""+((List) dbClusters.get(i)).get(1)));
						plugin = DataSourceHandler.getSlaveDataSourcePlugIn(ID);
						out.println(getDetails(ID, plugin, dbClusterDetailsMap, "SLAVE", false, ""+((List) dbClusters.get(i)).get(1)));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if(type.equals(StatisticsProvider.MEMORY))
			{
				out.println("memory="+Monitoring.monitorMemory(ip));
				out.println("cpu="+Monitoring.monitorCPU(ip)); 
				// Integer division by 1048576 gives whole megabytes, for example 157286400 free
				// bytes prints 150 MB.
				out.println("vmmemory="+Runtime.getRuntime().freeMemory()/1048576+ " MB");

			}
			else if(type.equals(StatisticsProvider.USERSESSIONS))
			{
				out.println("loggedinuserscount=" + UserDetailsUtil.userNameVsLoginTime.size());
				Enumeration enn = UserDetailsUtil.userNameVsLoginTime.keys();
				while(enn.hasMoreElements())
				{
					Object key = enn.nextElement();
					// Each line holds the login time, last access time and errors; commas inside
					// the errors text become slashes so the line keeps exactly three
					// comma-separated fields.
					out.println(key + "=" + UserDetailsUtil.userNameVsLoginTime.get(key) + "," + UserDetailsUtil.userNameVsLastAccessedTime.get(key) + "," + UserDetailsUtil.userNameVsErrors.get(key).toString().replace(",", "/"));//No I18N
				}								
			}
			else if(type.equals(StatisticsProvider.CLEAR))
			{
				// Writes nothing beyond the ip line.
				UserDetailsUtil.clearAllEntries();
			}
			else if(type.equals(StatisticsProvider.USERSCOUNT))
			{
				out.println("loggedinuserscount=" + UserDetailsUtil.userNameVsLoginTime.size());
			}
			else if(type.equals("db_conn_tracing_info")){
				String dbConnTraceInfo = DBConnectionTracer.getTraceMessageForAllDS();
				out.println(dbConnTraceInfo);
			} 
			
			else if(type.equals("set_stacktrace_filters")){
				// Both values come straight from request parameters and may be null if absent.
				ConnectionTracer.setValuesInMemory(req.getParameter("filterType"), req.getParameter("filterValues"));
				out.println("Success");
			}
			else if(type.equals("notify_add_dbcluster")){
				String clusterIP = req.getParameter("clusterIP");
				// The IP is normalised before being handed to the tracer.
				clusterIP = NetworkUtil.validateAndNormalize(clusterIP);
				ConnectionTracer.addNewClusterIP(clusterIP);
				out.println("Add_Cluster_Notification_Status = success");
			}
			else if(type.equals("enable_trace")){
				ConnectionTracer.enableTracing(0);
				out.println("ON");
			}
			else if(type.equals("disable_trace")){
				ConnectionTracer.disableTracing();
				out.println("OFF");
			}
			else if(type.equals("tracing_status")){
				boolean tracingStatus = ConnectionTracer.getTracingStatus();
				out.println(tracingStatus);
			}
			else if(type.equals(StatisticsProvider.HTTP_ERROR_DETAILS)){
				// The us parameter is decrypted first; with no user or no recorded errors only the
				// ip line goes out and the info is logged.
				String user = Configuration.decrypt(req.getParameter("us"));
				if(user == null || UserDetailsUtil.userName_ErrorVsDetails.get(user) == null){
					LOGGER.info("No Http Errors for.." + user);
					return;
				}
				List props = (List)UserDetailsUtil.userName_ErrorVsDetails.get(user);
				for(int i = 0; i < props.size() ; i++){
					out.println(props.get(i));
				}
			}
			else if(type.equals("temetrics")){
				List allQueueMetricList = null;
				List mapForAQueue = null;
				Map queueStats = null;
				int queueCount = 0;
				int statsSize = 0;

				allQueueMetricList = TableNameHandler.printMetrics();
				int noOfQueues =allQueueMetricList.size();
				// Each queue entry holds its name at index 0, its id at index 1 and one stats map
				// per remaining index.
				for(queueCount = 0; queueCount < noOfQueues ; queueCount++){
					mapForAQueue = (List)allQueueMetricList.get(queueCount);
					out.println("queueName" + queueCount + "=" + mapForAQueue.get(0));
					out.println("queueId" + queueCount + "=" + mapForAQueue.get(1));
					statsSize = mapForAQueue.size();
					for(int mapCount = 2 ; mapCount < statsSize ; mapCount++ ){
						queueStats = (Map)mapForAQueue.get(mapCount);
						// The key joins both counters without a separator, so queue 1 map 2 prints
						// as map12.
						out.println("map" + queueCount + mapCount + "=" + queueStats);
					}
				}
				out.println("queueCount=" + noOfQueues);
				// Reports the entry size of the last queue read, or 0 when there are no queues.
				out.println("statsSize=" + statsSize);
			}
			else if(type.equals(StatisticsProvider.GMODE))
			{
				try {
					// Writes success unconditionally before the configured mode line.
					out.println("status=success");
				} catch(Exception e) {
					e.printStackTrace();
					out.println("status=failure");
				}
				out.println("mode="+com.zoho.conf.Configuration.getString("com.zoho.sas.grid.mysql.mode"));
			}
			else if(type.equals(StatisticsProvider.GRID_DETAILS))
			{
				out.println("Service_Name="+Configuration.get("service_name"));

				List<String> accDetails = (List<String>)DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetDataspceDetailsTotalUsedFree"), 2).get(0);
				// Both counts arrive as decimal text and are cut to whole numbers; 120.0 total and
				// 45.0 used gives 75 free accounts.
				long totalAccount = new Double(accDetails.get(0)).longValue();
				long usedAccount = new Double(accDetails.get(1)).longValue();
				out.println("Total_Accounts="+totalAccount);
				out.println("Free_Accounts="+(totalAccount-usedAccount));
				out.println("Minimum_Free_Accounts="+Configuration.get("min-free-accounts"));
				out.println("Accounts_Per_Schema="+Configuration.get("accounts-per-schema"));

				// Build Version Info
				out.println("Build_Tag="+Configuration.getBuildLabel());
				out.println("Wms_Build_Tag="+Configuration.getBuildLabel("wmsapi.txt"));
				out.println("Iam_Build_Tag="+Configuration.getBuildLabel("zoholite.txt"));
			}
			else if(type.equals("redis_conn_tracing_info")){
				String redisConnTraceInfo = RedisConnectionTracerUtil.getTrace();
				out.println(redisConnTraceInfo);
			}else if(type.equals("redis_disable_trace")){
				RedisConnectionTracerUtil.disableTracing();
				out.println("OFF");
			}
			else if(type.equals("redis_enable_trace")){
				RedisConnectionTracerUtil.enableTracing();
				out.println("ON");
			}
			else if(type.equals("redis_conn_stats")){
				out.println(RedisConnectionTracerUtil.getRedisConnStats());
			}
			else if(type.equals("proxy")){
				// A missing or non-numeric timeoutMs throws here and is answered by the outer
				// catch; zero is accepted.
				int timeoutMs = Integer.parseInt(req.getParameter("timeoutMs"));
				if(timeoutMs >= 0) {
					String response = checkLegacyPath(timeoutMs);
					out.println(response);
				} else {
					out.println("error=Timeout should be a positive integer");
				}
			}
			else
			{
				out.println("error=Unsupported Type");
			}

		}
		catch(Exception excp)
		{
			// The exception message goes to the client with a pointer to the logs; the stack trace
			// is kept only in the server log.
			LOGGER.log(Level.WARNING, "Exception while processing StatisticsProviderServlet request:", excp);
			try{
				res.getWriter().println("error=Exception occurred - " + excp.getMessage() + " Check app server logs for stack trace");
			}
			catch(Exception e)
			{
				// Runs only if getting the writer again fails; out may still be null at this point
				// if the first getWriter call had failed.
				out.println();
			}
		}
		finally
		{
			if(out != null)
			{
				// Closing the writer ends the response, so nothing more can be written after
				// doPost returns.
				out.close();
			}
		}


	}

	/**
	 * Checks if legacy diagnosis is success
	 * @param timeoutMs - timeout in ms
	 * 
	 * @return <code>String</code>, error=Legacy proxy diagnosis failed. Details: &lt;exception_message&gt;, if diagnosis fails<br>
	 *         status=Legacy proxy diagnosis was successful. Details: Legacy proxy is enabled, user and password are configured, able to connect from command-line through legacy proxy to {testUrl}, tunneling system properties are configured, and able to connect from Java through legacy proxy
	 */
	private String checkLegacyPath(int timeoutMs) {
		// Any exception from building or running the diagnoser is turned into an error line with
		// its message, so this method never throws.
		try {
			ProxyDiagnoser proxyDiagnoser = new ProxyDiagnoser(timeoutMs);
			proxyDiagnoser.checkLegacyPath();
			return String.format("status=Legacy proxy diagnosis was successful. Details: Legacy proxy is enabled, user and password are configured, able to connect from command-line through legacy proxy to %s, tunneling system properties are configured, and able to connect from Java through legacy proxy", proxyDiagnoser.getTestUrl());//NO I18N
		} catch (Exception e) {
			return String.format("error=Legacy proxy diagnosis failed. Details: %s", e.getMessage());//NO I18N
		}
	}

	/**
	 * Builds one comma-separated pool line: cluster IP (a single space for the main source), the
	 * host found under id_type with ** for the main source, then max, in-use, available and min
	 * pool sizes and the id. For main id 1 mapped to db1 with sizes 20, 3, 17 and 5 it gives "
	 * ,db1**,20,3,17,5,1".
	 */
	private String getDetails(Long id, DataSourcePlugIn plugin, Map dbClusterDetailsMap, String type, boolean isMain, String clusterIP) throws Exception {
		StringBuffer buf = new StringBuffer();
		String max = "-", inuse = "-", avbl = "-", min = "-";
		// A null plugin leaves every size as a dash instead of failing.
		if(plugin != null){
			max = ""+plugin.getMaxSize();
			inuse = "" + plugin.getInUseConnectionCount();
			avbl = "" + plugin.getAvailableConnectionCount();
			min = "" + plugin.getMinSize();
		}
		if(isMain){
			buf.append(' ').append(',');
		}else{
			buf.append(clusterIP).append(',');
		}
		// A missing map entry is appended as the text null.
		buf.append(dbClusterDetailsMap.get(id+"_"+type));
		if(isMain) buf.append("**");
		buf.append(',').append(max).append(',').append(inuse).append(',').append(avbl).append(',').append(min).append(',').append(id);
		return buf.toString();

	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException 
	{
		// GET requests are handled exactly like POST, with the same host and signature checks.
		doPost(req, res);
	}
}
