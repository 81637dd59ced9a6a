/*
 * Answers peer requests for site-replication data after SecurityUtil.verifyPeerGACRequest accepts
 * the caller, handling GET the same as POST. The "opr" parameter selects one of three
 * SiteReplicationUtil lookups, and the result is written to the body as one "key=value" line.
 * Errors are written as an errorCode line and an errorMessage line instead.
 */
package com.zoho.sas.servlet;

import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.util.SiteReplicationUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class ReplSyncerServlet extends HttpServlet {
	
	private static final Logger LOGGER = Logger.getLogger(ReplSyncerServlet.class.getName());
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException
	{
		doPost(req,res);
	}
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException 
	{
		PrintWriter out = null;
		try
		{
			// The writer is taken first so that the catch block can write error lines.
			out = res.getWriter();
			SecurityUtil.verifyPeerGACRequest(req);
			
			Object opr = null;
			if ((opr = req.getParameter("opr")) == null)
			{
				throw new Exception("Parameter opr not passed");
			}
			if (opr.equals("gt_mstr_srvr_id"))
			{
				String ip = req.getParameter("ip");
				
				mylog(opr + " " + ip);
				out.println("master_server_id=" + SiteReplicationUtil.getServerIdForIp(ip));
			}
			else if (opr.equals("get_cminfo_from_master"))
			{
				String ip = req.getParameter("ip");
				String timetable = req.getParameter("tt");
				String hashcount = req.getParameter("hc");
				
				mylog(opr + " " + ip + " " + timetable + " " + hashcount);
				out.println("change_mas_query_values=" + SiteReplicationUtil.getChangeMasterInfoFromMaster(ip,timetable,hashcount));
			}
			else if (opr.equals("get_bin_log_for_master_as_slave"))
			{
				String ip = req.getParameter("ip");
				out.println("master_as_slave_op=" + SiteReplicationUtil.getBinlogForMasterAsSlaveFile(ip));
			}
			else
			{
				throw new Exception("Unsupported operation. Check parameter passed against opr");
			}
			LOGGER.log(Level.FINE, "Operation Completed By ReplSyncer Servlet Operation Name {0}", opr);
			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Problem while executing the ReplSynerServlet operation.", e);
			// Code -105 marks a message containing "Access not allowed for this host"; any other
			// failure, including a missing or unknown opr, gets -100.
			if (e.getMessage() != null && e.getMessage().contains("Access not allowed for this host"))
			{
				out.println("errorCode=-105");
			}
			else
			{
				out.println("errorCode=-100");
			}
			out.println("errorMessage=" + e.getMessage());
		}	
		finally
		{
			if (out != null)
			{
				// Closed in finally, so the body is closed on both the success and the error path.
				out.close();
			}
		}
	}
	private void mylog(String message)
	{
		LOGGER.info(message);	
	}
}
