/*
 * Scheduled job that finds virtual nodes running MYSQL and checks each master and slave host over
 * SSH. It audits a MySQL log error count, then any files left in a per-type audit directory, and
 * empties that directory. Log-check failures are logged per host; other exceptions end the pass
 * and are logged by run.
 */
package com.adventnet.sas.provisioning.monitoring;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.scheduler.RunnableJob;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogAnalyser implements RunnableJob{

	private static final Logger LOGGER = Logger.getLogger(LogAnalyser.class.getName());

	public void run(long jobId) throws Exception{
		try{
			LOGGER.info("executeTask called..."); 
			// Column 1 of the named query gives the virtual node IDs, each resolved to its service
			// types and host IPs.
			List list = DBUtil.getResultsAsLong(QueryProvider.get("com.adventnet.sas.provisioning.monitoring.LogAnalyser.GetVirtualNodeIds"), 1);
			for(int i=0;i<list.size();i++){
				Long gvnID = (Long) list.get(i);
				ClusterDetail detail = Cluster.getVirtualNodeDetail(gvnID);
				List services = detail.getType();
				if(services.contains("MYSQL")){
					checkMysqlLog(detail.masterIP);
					checkMysqlLog(detail.slaveIP);
					auditProblemsInMysql(detail);
				}
			}
		}catch(Exception excp){
			LOGGER.log(Level.INFO,"",excp);
		}
	}

	public static void auditProblemsInMysql(ClusterDetail detail) throws Exception{
		auditProblems(detail.masterIP, "mysql");
		auditProblems(detail.slaveIP, "mysql");
	}

	private static void auditProblems(String ip, String type) throws Exception{
		// ls -m joins names with commas and tr turns newlines into spaces, so the first output
		// line holds every name.
		String cmd = "cd /home/sas/fos/"+type+"audit && ls  -m | tr '\\n' ' '";
		String output = null;
		try{
			output = SASSshUtil.getFirstLineOfOutput(ip, cmd);
		}catch(ExecutionException excp){
			// An unreachable host or failed command skips both the report and the delete for this
			// host.
			LOGGER.info(""+excp);
			return;
		}
		if(output != null && output.trim().length()>0)
			APIFactory.getAuditLocal().log("Problems in "+type+" at "+ip +" : "+output, ip, "Log Analyser");

		// The directory is emptied after reporting, so a later run reports only files created
		// since then.
		String delCmd = "rm -rf /home/sas/fos/"+type+"audit/*";
		SASSshUtil.execute(ip, delCmd);
	}

	public static void checkMysqlLog(String ip){
		LOGGER.log(Level.INFO,"checkMysqlLog called in {0}",ip);
		try{
			String cmd = Configuration.get("check-mysql-logs");
			String output = SASSshUtil.getFirstLineOfOutput(ip, cmd);
			// The output must be a bare integer; null or non-numeric output throws
			// NumberFormatException, which the catch below only logs.
			int errorCount = Integer.parseInt(output);
			LOGGER.info("count obtained is "+errorCount);
			if(errorCount >0)
				APIFactory.getAuditLocal().log("Mysql logs has some errors. Please check /home/sas/mysql/data/"+ip+".txt in "+ip, ip, "Log Analyser");		
		}catch(Exception excp){
			LOGGER.log(Level.INFO,"",excp);
		}
	}
}
