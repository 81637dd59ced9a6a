/*
 * Handles signed POST requests that drive cluster migration jobs. It verifies the request
 * signature, switches the thread to the main database and checks each request parameter against a
 * fixed pattern. It then dispatches on the "method" parameter to add a job, start criteria-file
 * creation on a background thread, run the locked-account pretask, report DD sync state or answer
 * a ping. Results go back only through response headers, plus a body for ddSync, with dcm_action
 * set to "success" or "error". The thread-local database context saved before the switch is
 * restored in the finally block.
 */
package com.zoho.sas.clustermigration;

import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.util.NetworkUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MigrationServlet extends HttpServlet {
    
    private static final Logger LOGGER = Logger.getLogger(MigrationServlet.class.getName());
    
    /**
     * Whole-value patterns used by validateAndGet, since Pattern.matches must match the entire
     * parameter. For example, "DataCleanup,DBUpgrade" passes while "DBUpgrade,SchemaCleanup" is
     * rejected.
     */
    private static final String OPERATION_REGEX = "DataCleanup|DBUpgrade|Mysql2Postgres|DataCleanup,DBUpgrade|DBUpgrade,DataCleanup|SchemaCleanup";
    private static final String UPGRADE_METHOD_REGEX = "BinaryUpgrade|CopyData";
    private static final String METHOD_REGEX = "addJob|copyData|pretask|ddSync|ping|criteriaFileFormation";
    private static final String TO_VERSION_REGEX = "[\\d+\\.?]*";
    /**
     * Also used for dbclusterID, so both parameters must be plain digit strings such as "42".
     */
    private static final String MGJOBID_REGEX = "\\d+";
    private static final String BUILD_REGEX = "\\w+\\.tar";
    private static final String BOOLEAN_REGEX = "false|true";
    
    /**
     * Returns the parameter value after checking it against the pattern for its name, or "" when
     * the parameter is absent or empty, so callers never see null. Address parameters come back in
     * the form produced by NetworkUtil.validateAndNormalize rather than as sent. A parameter name
     * with no case here leaves valid false, so any non-empty value for it is rejected.
     */
    private String validateAndGet(HttpServletRequest req, String param) throws Exception {
        String incoming_response = req.getParameter(param);
        if (incoming_response != null && !incoming_response.isEmpty()) {
            boolean valid = false;
            switch (param) {
                case "operation":
                    valid = Pattern.matches(OPERATION_REGEX, incoming_response);
                    break;
                case "method":
                    valid = Pattern.matches(METHOD_REGEX, incoming_response);
                    break;
                case "upgradeMethod":
                    valid = Pattern.matches(UPGRADE_METHOD_REGEX, incoming_response);
                    break;
                case "toVersion":
                    valid = Pattern.matches(TO_VERSION_REGEX, incoming_response);
                    break;
                case "mgJobID":
                case "dbclusterID":
                    valid = Pattern.matches(MGJOBID_REGEX, incoming_response);
                    break;
                case "build":
                    valid = Pattern.matches(BUILD_REGEX, incoming_response);
                    break;
                case "isTwoNode":
                    valid = Pattern.matches(BOOLEAN_REGEX, incoming_response);
                    break;
                case "OFFLINE_NODE1":
                case "OFFLINE_NODE2":
                case "OFFLINE_NODE3":
                case "clusterIP":
                    // A normalization failure is logged and then rethrown with the same generic
                    // message used for pattern mismatches.
                    try {
                        return NetworkUtil.validateAndNormalize(incoming_response);
                    }catch (Exception ex) {
                        LOGGER.log(Level.SEVERE,"NetworkUtil.validateAndNormalize failed for input(incoming_response)",ex);
                        throw new Exception("Invalid parameter set for " + param + ": " + incoming_response);
                    }
            }
            if (!valid) {
                throw new Exception("Invalid parameter set for " + param + ": " + incoming_response);
            }
            return incoming_response;
        }
        return "";
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
    	Object oldTh = null;
        try {
            // The signature check comes first, so an unsigned request fails before any
            // thread-local change. In that case oldTh stays null and the finally block restores
            // nothing.
            SecurityUtil.verifySignature(req);
            LOGGER.info("Verification done .");
            // Keeps the previous thread-local context so the finally block can put it back.
            oldTh = SASThreadLocal.setToMainDatabase();
            // On a slave grid, addJob takes the DR path, which is keyed by an existing migration
            // job id.
            boolean dr = SiteReplicationUtil.isSlaveGrid();
            
            String operation = validateAndGet(req, "operation");
            String method = validateAndGet(req, "method");
            String upgradeMethod = validateAndGet(req, "upgradeMethod");
            String toVersion = validateAndGet(req, "toVersion");
            String mgJobId = validateAndGet(req, "mgJobID");
            String build = validateAndGet(req, "build");
            MigrationJob job = null;
            LOGGER.info("Build for migration : " + build);
            LOGGER.info("method " + method);
            
            // A missing method parameter arrives as "" and matches no case, so the request still
            // ends with dcm_action set to success.
            switch (method) {
                case "addJob": {
                    // Any offline-node parameter that is absent leaves its slot as "".
                    String[] offLineNodes = {"", "", ""};
                    String clusterIP = validateAndGet(req, "clusterIP");
                    for (int i = 1; i <= 3; i++) {
                        offLineNodes[i - 1] = validateAndGet(req, "OFFLINE_NODE" + i);
                    }
                    if (dr) {
                        // The DR path needs mgJobID. When it is absent, parseLong("") throws
                        // NumberFormatException and the response carries dcm_action error.
                        Long mg_jobid = Long.parseLong(mgJobId);
                        job = MigrationJob.addDRJob(clusterIP, mg_jobid, offLineNodes);
                    } else {
                        // Non-DR jobs are created with -1L in the job id position.
                        job = MigrationJob.addJob(clusterIP, operation, upgradeMethod, toVersion, -1L, build, offLineNodes);
                    }
                    resp.setHeader("dcm_response", "Job Added : " + job.jobID);
                    resp.setHeader("dcm_jobid", "" + job.jobID);
                    break;
                }
                case "copyData": {
                    Long mg_jobid = Long.parseLong(mgJobId);
                    job = new MigrationJob(mg_jobid);
                    DataCopyTask dct = new DataCopyTask(job);
                    // Criteria files are built on a separate thread, so the response reports only
                    // that the work was initiated. Any failure inside createCriteriaFiles is not
                    // reflected in the headers.
                    Thread thread = new Thread(() -> {
                        dct.createCriteriaFiles();
                    });
                    thread.start();
                    resp.setHeader("dcm_response", "copyData initiated for  : " + job.jobID);
                    break;
                }
                case "pretask": {
                    Long mg_jobid = Long.parseLong(mgJobId);
                    job = new MigrationJob(mg_jobid);
                    job.removeLockedAccounts();
                    break;
                }
                case "ddSync": {
                	StringBuilder builder = new StringBuilder();
                	// isDDinSync fills builder with details that are written to the response body,
                	// while the returned boolean goes into dcm_ddsync.
                	boolean sync = DataCopyTask.isDDinSync(builder);
                	resp.setHeader("dcm_ddsync",Boolean.toString(sync));
                	resp.getWriter().println(builder.toString());
                	break;
                }
                case "ping":
                    resp.setHeader("dcm_ping", "OK");
                    resp.setHeader("build_compatability", "OK");
                    break;
                case "criteriaFileFormation": {
                    String dbclusterID = validateAndGet(req, "dbclusterID");
                    String clusterIP = validateAndGet(req, "clusterIP");
                    // An absent isTwoNode becomes "" and parses to false, so three offline nodes
                    // are read.
                    boolean isTwoNode = Boolean.parseBoolean(validateAndGet(req, "isTwoNode"));
                    String[] offLineNodes = new String[]{"", "", ""};
                    // Two-node clusters read only OFFLINE_NODE1 and OFFLINE_NODE2.
                    int noIndex = isTwoNode ? 2 : 3;
                    for (int i = 1; i <= noIndex; i++) {
                        offLineNodes[i - 1] = validateAndGet(req, "OFFLINE_NODE" + i);
                    }
                    // The third slot reuses the second node, so nodes A and B give [A, B, B].
                    if (isTwoNode) {
                    	offLineNodes[2] =  offLineNodes[1];
                    }
                    // Builds one positional 13-value row from the request parameters, with
                    // dbclusterID at both the first and the eleventh positions.
                    List<String> detail = Arrays.asList(dbclusterID, operation, upgradeMethod, toVersion, "0", "0", clusterIP, offLineNodes[0], offLineNodes[1], offLineNodes[2], dbclusterID, mgJobId,"true");
                    LOGGER.info(detail.toString());
                    // Arrays.asList(detail) wraps the row so the job receives a list holding this
                    // single row.
                    job = new MigrationJob(Arrays.asList(detail));
                    // Runs the locked-account pretask only when it has not already completed for
                    // this job.
                    if (!job.doesPreTaskCompleted()) {
                        job.removeLockedAccounts();
                    }
                    DataCopyTask dct = new DataCopyTask(job);
                    Thread thread = new Thread(() -> {
                        dct.createCriteriaFiles();
                    });
                    thread.start();
                    break;
                }
            }
            resp.setHeader("dcm_action", "success");
            
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "failed", ex);
            // Any failed step, including validation and number parsing, is reported in headers
            // only, and the exception message becomes dcm_response.
            resp.setHeader("dcm_action", "error");
            resp.setHeader("dcm_response", ex.getMessage());
        }
        finally {

			// oldTh is null when the failure happened before the database switch, and in that case
			// nothing is restored.
			if( oldTh != null ) {
				try {
					SASThreadLocal.setThreadLocal( oldTh );
				}
				catch( Exception ex ) {
					LOGGER.log( Level.SEVERE, "reset thread local failed", ex );
				}
			}
		}
    }
}
