/*
 * Keeps a stock of free dataspaces for each cluster type on a production primary grid. It mails
 * warnings when the free count runs low, and it refreshes disk and connection-load statistics for
 * the master clusters. run is the entry point. It reads a grid-config flag that can suppress the
 * dataspace work, then calls checkAndAddAccounts (only when auto creation is enabled) and
 * sendWarningMail, and always calls refreshClusterStats; non-production hosts go to
 * SASUtil.checkAndAddSpace instead. checkAccountCreation gates creation on the persisted
 * AccountCreation-Status and commits finished runs. Static fields carry warning counters,
 * last-mail times, the failure counter, the last refresh time and a one-shot skip flag from one
 * scheduler run to the next.
 */
package com.adventnet.sas.signup;

import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.accounts.AccountUtil;
import com.adventnet.sas.accounts.DataspaceCreation;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.startup.SASStartup;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.scheduler.RunnableJob;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every field is static, so counters and timestamps live for the whole JVM, not for one job
 * invocation; each run reads and updates the values left by the previous runs.
 */
public class CorporateAccountMonitoring implements RunnableJob {
    private static final Logger LOGGER = Logger.getLogger(CorporateAccountMonitoring.class.getName());
    /**
     * Service name for the failure mail, read from provisioning configuration on first use and
     * then kept.
     */
    private static String sName = null;
    /**
     * ID of the JVM default time zone, captured when the class loads; mails quote it to show which
     * location raised the alert.
     */
    public static String timezone = TimeZone.getDefault().getID();
    /**
     * Incremented after every failed checkAndAddAccounts. A failure mail goes out when the count
     * is a multiple of 110, so on the first failure and then on every 110th one (0, 110, 220...).
     */
    public static int failureCount = 0;
    /**
     * Consecutive low-stock runs per lowercased cluster type. It goes back to 0 as soon as the
     * type is no longer low, and it paces critical alerts to every tenth run.
     */
    private static Map<String, Integer> clusterTypeVsWarningCount = new ConcurrentHashMap<>();
    /**
     * Epoch seconds of the last warning mail per lowercased cluster type. A missing entry is read
     * as -1, so the three-hour gap counts as elapsed and the first low reading mails at once.
     */
    private static Map<String, Long> clusterTypeVsWarningTime = new ConcurrentHashMap<>();
    /**
     * Epoch seconds of the last disk refresh in which every node succeeded and none was skipped; 0
     * means never, and it throttles disk checks to one every 30 minutes.
     */
    private static long lastUpdatedTime = 0;

    private static final String SLOW_QUERIES = "Slow_queries";
    private static final String THREADS_CONNECTED = "Threads_connected";
    /**
     * An alert is critical when the free count is at most this percent of the required count, e.g.
     * 150 free of 500 required is 30%, which is critical.
     */
    private static final int ALERT_THRESHOLD_PERCENT = 40;

	/**
	 * Default minimum free count for the Default type, used when min-free-accounts is unset or
	 * empty.
	 */
	public static final long MIN_FREE_DS_THRESHOLD = 500L;
	/**
	 * One-shot flag for checkAccountCreation. The first time it finds status "Account Creation"
	 * with no creation process running, it returns false and clears this flag; the next such run
	 * commits and sets it back to true, so the commit waits one extra run.
	 */
	private static boolean doSkip = true;

    /**
     * States of the Disable-Sas-DS-Alert-Mail grid property, matched by their string values
     * against the DB result; run promotes REQUESTED to ENABLED.
     */
    public static enum WarnMailStatus {
        IDLE("0"), REQUESTED("1"), ENABLED("2");
        private String value;

        WarnMailStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Order matters: creation runs before warning mails, so a warning reflects a creation that was
     * just started; cluster stats refresh even when creation and mails are suppressed.
     */
    @Override
    public void run(long jobID) throws Exception{
        boolean production = com.zoho.conf.Configuration.getBoolean("production");
        if(production)
        {
            // Compact deployments and slave grids get no creation, warnings or stats refresh at
            // all.
            if(!SASStartup.IS_COMPACT_DEPLOYMENT && !SiteReplicationUtil.isSlaveGrid())
            {
                boolean dsCrtnInSasliteEnabled = true;
                String result = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "Disable-Sas-DS-Alert-Mail"), 1);
                if (result.equals(WarnMailStatus.ENABLED.getValue())) {
                    dsCrtnInSasliteEnabled = false;
                } else if (result.equals(WarnMailStatus.REQUESTED.getValue())) {
                    // A REQUESTED suppression is saved as ENABLED, so later runs take the plain
                    // ENABLED branch; the current run is suppressed too.
                    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable", WarnMailStatus.ENABLED.value, "Disable-Sas-DS-Alert-Mail"));
                    dsCrtnInSasliteEnabled = false;
                }
                // When suppressed, both auto creation and the low-stock warning mails are skipped.
                if (dsCrtnInSasliteEnabled){
                if(isAutoDsCreationEnabled())
                	checkAndAddAccounts();
                sendWarningMail();}
                LOGGER.log(Level.WARNING,"Production - True, Hence skipping the development mode account creation schedule");
                refreshClusterStats();
            }
        }
        else
            SASUtil.checkAndAddSpace();
    }

    /**
     * Builds and sends an HTML alert about a failed automatic creation; the explanation depends on
     * the AccountCreation-Status value. All exceptions are logged here and not rethrown, so a mail
     * problem never breaks the creation path that called it.
     */
    public static void sendFailureMail(String expMsg){
        try{
            if(sName==null)
                sName = com.adventnet.sas.provisioning.Configuration.get("service_name");
            LOGGER.log(Level.SEVERE,"Auto dataspace creation failed. Trigger manual dataspace creation."  );
            String msg = "Auto Dataspace creation will create the dataspaces automatically once the below is resolved.";
            String accCreationStatus = com.adventnet.sas.provisioning.Configuration.get("AccountCreation-Status").trim();
            // These statuses, or a blank one, mean no blocking operation is pending, so the
            // generic text is kept.
            if(accCreationStatus.equals("Zero Accounts Created") || accCreationStatus.equals("Account Creation Error") || accCreationStatus.equals("Account Creation") || accCreationStatus.equals("")){
                msg = "Auto Dataspace creation will create the dataspaces automatically once the below is resolved.";
            }else{
                String op = accCreationStatus;
                // Any other status is treated as an operation in progress. For example "Import &
                // Export data - DB" is shown as 'Move Schema', and unmapped statuses appear
                // verbatim.
                switch (accCreationStatus){
                    case "Import & Export data - DB":
                        op="Move Schema"; break;
                    case "Import & Export data - ACC":
                        op="Move Dataspace"; break;
                }
                msg = "Auto Dataspace creation will create the dataspaces automatically once the '"+op+"' operation gets completed. If the aforementioned operation is kept on hold, then respective action must be taken to complete the same, until then dataspaces can not be created.";
            }

            String html = "Dear Team," + "<BR><BR>"+"Dataspace creation failed for <b>"+sName+"</b> with the below mentioned cause. "+msg+"<BR><BR><b>Cause:</b> "+expMsg+"<BR><BR>"
                    + "Regards<BR>SAS-Team<BR><BR>";
            String subject="Severe - Auto dataspace creation failed for "+sName+" in "+timezone+".";
            // Each mail id is looked up in the main configuration first, with the provisioning
            // configuration value passed as the default.
            String from = Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
            String to = "dataspace-alerts@alerts.example";
            to = AccountSizingUtil.concatMailIds(to,Configuration.getString("zoho-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id")),"sd-alerts@alerts.example");
            to = AccountSizingUtil.concatMailIds(to,Configuration.getString("zorro-mail-id", com.adventnet.sas.provisioning.Configuration.get("zorro-mail-id")),"sd-alerts@alerts.example");
            AuditMonitorTask.sendMail(html, subject, to, from);
            LOGGER.info("Auto dataspace creation failure mail sent successfully");

        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while sending auto dataspace creation failure mail !!!!!"+e.getMessage());
        }
    }

    /**
     * For each cluster type, compares the free dataspace count with a required minimum and sends
     * throttled warning mails. Example on a weekday: growth rate 300 gives a required 150; 50 free
     * gives 33%, which is critical, so a mail goes out at warning count 0, then at 10, 20 and so
     * on, or sooner once more than three hours have passed since the last mail.
     */
    private static void sendWarningMail() {
        try{
            List<String> type = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.GetType"), 1);

            Long minFreeAccounts = MIN_FREE_DS_THRESHOLD;
            // An empty or unset min-free-accounts keeps the 500 default; any non-empty value must
            // parse as a long, or the whole method ends in the catch.
            String minFreeAcc = (com.adventnet.sas.provisioning.Configuration.get("min-free-accounts") == null) ? "" : com.adventnet.sas.provisioning.Configuration.get("min-free-accounts");
            if (minFreeAcc.length() > 0) {
                minFreeAccounts = Long.parseLong(minFreeAcc);
            }
            for (int i = 0; i < type.size(); i++) {
                String clusterType = type.get(i);
                String query = QueryProvider.get("com.adventnet.sas.signup.CorporateAccountMonitoring.GetFreeDataspaceCountByType", clusterType);
                Long freeDsCount = DBUtil.getResultSetAsLong(query);
                Long rateOfGrowth = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.RateOfGrowth", clusterType));
                // Integer division, so a growth rate of 7 gives 3 and a rate of 1 gives 0.
                Long minRateOfGrowth = 50 * rateOfGrowth / 100;	//50% only
                // On weekends and at night the full growth rate is required; at other times only
                // half.
                Long minRequiredDs = isWeekendOrNigthTime() ? rateOfGrowth : minRateOfGrowth;
                boolean isDefault = clusterType.equalsIgnoreCase("Default");
                // isDefault is taken before lowercasing, so the match ignores case; the map keys
                // and mail text use the lowercase form.
                clusterType = clusterType.toLowerCase();

                int warningCount = clusterTypeVsWarningCount.get(clusterType) == null ? 0 : clusterTypeVsWarningCount.get(clusterType);
                long warningTime = Objects.isNull(clusterTypeVsWarningTime.get(clusterType)) ? -1 : clusterTypeVsWarningTime.get(clusterType);
                boolean isDefaultFreeDsBelowThreshold = isDefault && freeDsCount < minFreeAccounts;
                String addDsStatus = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "Add-Dataspace-Status"), 1);
                // Skips the type and resets its counter when an add-dataspace operation is
                // pending, when account creation is running, or when the count is above both the
                // Default floor and the required minimum.
                if (!addDsStatus.equals("")
                        || com.adventnet.sas.provisioning.Configuration.get("AccountCreation-Status").equals("Account Creation")
                        || !(isDefaultFreeDsBelowThreshold || freeDsCount < minRequiredDs)) {
                    if (warningCount != 0)
                        clusterTypeVsWarningCount.put(clusterType, 0);
                    continue;
                }

                long currentTimeInSecs = System.currentTimeMillis() / 1000;
                // For a Default type below the floor, the percentage is measured against
                // minFreeAccounts instead of the growth-based minimum.
                minRequiredDs = (isDefaultFreeDsBelowThreshold) ? minFreeAccounts : minRequiredDs;
                // A required count of zero is taken as 100%, which is never critical, and avoids
                // dividing by zero.
                int minRequiredDsPercent = (minRequiredDs == 0) ? 100 : (int) (freeDsCount * 100.0 / minRequiredDs);
                boolean isAlertCritical = minRequiredDsPercent <= ALERT_THRESHOLD_PERCENT;
                if ((isAlertCritical && (warningCount % 10 == 0))
                        || (currentTimeInSecs - warningTime) > TimeUnit.MINUTES.toSeconds(3 * 60))
                {
                    boolean isDefaultWarningMailToBeSent = true;
                    String subject = "Warning - Free dataspaces count critically low for category " + clusterType;
                    String from = Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
                    String to = Configuration.getString("zoho-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id"));
                    to = to.concat(",");
                    to = to.concat(Configuration.getString("zorro-mail-id", com.adventnet.sas.provisioning.Configuration.get("zorro-mail-id")));
                    to = to.concat(",").concat("sd-alerts@alerts.example");
                    to = to.concat(",").concat("dataspace-alerts@alerts.example");

                    Map<String, String> propVsValue = DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getGridConfValues",
                            "'max-dataspace-size-allowance','min-free-accounts','disable-upgrade-alert-mail'" ));
                    // max-dataspace-size-allowance must be present and numeric in grid config;
                    // otherwise the exception ends the loop for all remaining types.
                    long maxDiskUsagePercentage = Integer.parseInt(propVsValue.get("max-dataspace-size-allowance"));
                    // Number of dataspaces wanted: the floor for Default, half the growth rate for
                    // other types; it feeds both the AddAccounts query and the upgrade-info
                    // lookup.
                    long noOfDsToBeCreated = isDefault ? minFreeAccounts : minRateOfGrowth;
                    String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.AddAccounts", clusterType, maxDiskUsagePercentage, noOfDsToBeCreated);
                    // The cluster-upgrade mail is tried only when auto creation is on and the
                    // AddAccounts query returns no rows.
                    if (isAutoDsCreationEnabled() && DBUtil.getResultAsList(sql, 8).isEmpty()) {
                        String mailMsg = "Hi Team,<BR><BR>The total number of free dataspaces available for category <b>" + clusterType + "</b> is " + freeDsCount + ". It is below the " + (isDefaultFreeDsBelowThreshold ? "critical threshold" : "weekly signup rate") + " value " + (isDefaultFreeDsBelowThreshold ? minFreeAccounts : minRequiredDs) + ".<BR><BR>";
                        String[] mailContent = AccountSizingUtil.fetchDBClusterUpgradeableInfo(clusterType, propVsValue, noOfDsToBeCreated);
                        // Needs a body at index 0 and a subject suffix at index 1; anything less
                        // falls back to the plain warning mail.
                        if (Objects.nonNull(mailContent) && mailContent.length >= 2) {
                            LOGGER.log(Level.WARNING, mailMsg);
                            mailMsg += mailContent[0];
                            subject += " - " + mailContent[1];
                            AuditMonitorTask.sendMail(mailMsg, subject, to, from);
                            isDefaultWarningMailToBeSent = false;
                        }
                    }
                    if (isDefaultWarningMailToBeSent) {
                        String cont = "The total number of free dataspaces available for category '" + clusterType + "' is " + freeDsCount + ". It is below the " + (isDefaultFreeDsBelowThreshold ? "critical threshold" : "weekly signup rate") + ". Kindly \"Add Dataspace\"s immediately.";
                        LOGGER.log(Level.WARNING, cont);
                        String html = "Dear Team,<BR><BR>" + cont + "<BR>Location : " + timezone + " <BR><BR>Regards<BR>SAS-Team<BR><BR>Min no. of free dataspaces required is " + (isDefaultFreeDsBelowThreshold ? minFreeAccounts : minRequiredDs);
                        AuditMonitorTask.sendMail(html, subject, to, from);
                        LOGGER.info("Warning mail sent successfully");
                    }
                    // The time is stored only after a mail decision was made, so skipped runs do
                    // not push back the three-hour window.
                    clusterTypeVsWarningTime.put(clusterType, currentTimeInSecs);
                }
                // The counter grows on every low run, mailed or not, which is what drives the
                // every-tenth-run pacing above.
                warningCount++;
                clusterTypeVsWarningCount.put(clusterType, warningCount);
            }
        }catch (Exception e){
            LOGGER.log(Level.WARNING,"Exception while sending User accounts low mail !!!!!"+e.getMessage());
        }
    }

    /**
     * Starts creation for the first cluster type found below its threshold, and only when
     * checkAccountCreation reports that no earlier run is pending. In JDBC mode it always returns
     * after that one type. Otherwise it returns unless addSchemas answers "Error", in which case
     * the loop moves on to the next type. Exceptions are logged and throttled into failure mails,
     * and are not rethrown.
     */
    public static void checkAndAddAccounts() throws Exception {
        try {
        	if(checkAccountCreation()) {	//Check whether account creation is going on
                Long minFreeAccounts = new Long(MIN_FREE_DS_THRESHOLD);
                String minFreeAcc = (com.adventnet.sas.provisioning.Configuration.get("min-free-accounts") == null)?"":com.adventnet.sas.provisioning.Configuration.get("min-free-accounts");
                if(minFreeAcc.length()>0){
                    minFreeAccounts = Long.parseLong(minFreeAcc);
                }
                String query = "";
                List<String> type = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.GetType"), 1);
                for(int i=0; i<type.size(); i++){
                    String clusterType = type.get(i);
                    query = QueryProvider.get("com.adventnet.sas.signup.CorporateAccountMonitoring.GetFreeDataspaceCountByType", clusterType);
                    Long no = DBUtil.getResultSetAsLong(query);
                    Long rateOfGrowth = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.RateOfGrowth", clusterType));
                    Long minRateOfGrowth = 50*rateOfGrowth/100;			//50% only
                    boolean isDefaultType = clusterType.equalsIgnoreCase("Default");
                    if((isDefaultType && no < minFreeAccounts) || no < minRateOfGrowth || (no < rateOfGrowth && isWeekendOrNigthTime())){              //Free dataspaces below min-free-accounts (default type), 50% of rate of growth, or rate of growth on weekend/night
                        // Batch size. For non-default types, half the growth rate when that is at
                        // most the floor, or "1" when the rate is exactly 1, since half would be
                        // 0; in every other case the floor. Examples with a floor of 500: a rate
                        // of 300 gives "150", a rate of 1200 gives "500", and the Default type
                        // gives "500".
                        String noOfDataspaces = (!isDefaultType && (minRateOfGrowth <= minFreeAccounts)) ? (rateOfGrowth == 1 ? "1" : minRateOfGrowth.toString()) : minFreeAccounts.toString();
                        if(SASStartup.IS_CREATEDS_VIA_JDBC) {
                    		DataspaceCreation.addDsCreationAndOTJ(clusterType,Long.parseLong(noOfDataspaces));
                    		return;
                        }
                    	else{
                            String result = AccountSizingUtil.addSchemas(clusterType, noOfDataspaces);
                            if(!Objects.nonNull(result) || !result.equals("Error"))    //Preventing duplicate dataspace creation when the same is already going on
	                            return;
	                    }
                    } else {
                        LOGGER.log(Level.FINE,"We have Enough Accounts...");
                    }
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.WARNING, "Exception while creating accounts through corporate account monitoring schedule." + e);
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // The failure counter is checked before it is incremented, so the very first failure
            // mails.
            if(failureCount % 110 == 0)
                sendFailureMail(String.valueOf(e));
            failureCount++;
        }
    }

    /**
     * To check it is weekend or night time or not
     * @return true if weekend or night time.
     * @throws Exception
     */
    private static boolean isWeekendOrNigthTime() throws Exception {
        // Uses the JVM default time zone. The night window is 22:00 to 03:59, and all of Saturday
        // and Sunday count as well.
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY || hourOfDay == 22 || hourOfDay == 23 || (hourOfDay >= 0 && hourOfDay <= 3));
    }

    /**
     * To check whether account creation already going on or not.
     * @return true if complete, false if going on.
     * @throws Exception
     */
    private static boolean checkAccountCreation() throws Exception {
        // Returns true, allowing new creation, when the status is blank, when a completed or
        // zero-result run has just been cleared, or when the status is any other value. Only the
        // in-progress or error states, outside JDBC mode, return false after trying to commit.
        boolean createAccount = true;
        String accCreationStatus = com.adventnet.sas.provisioning.Configuration.get("AccountCreation-Status");
        if(accCreationStatus.equals("")){	//Account creation not yet started
            createAccount = true;
        }else if(accCreationStatus.equals("Account Creation Completed") || accCreationStatus.equals("Zero Accounts Created")){
            com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "", accCreationStatus);
            // Clearing the status and the count makes the next creation start from a blank state.
            com.adventnet.sas.provisioning.Configuration.set("dataspace-creation-count", "");
            createAccount = true;
        }else if( (accCreationStatus.equals("Account Creation Error") || accCreationStatus.equals("Account Creation")) && !(SASStartup.IS_CREATEDS_VIA_JDBC)){
            int noOfDataspace = AccountSizingUtil.getOfflineAccountCount();
            // A blank count is read as 0; with an offline count of 0 the code goes to the process
            // check instead of committing.
            int dcc = (com.adventnet.sas.provisioning.Configuration.get("dataspace-creation-count").trim().equals("")) ? 0 : Integer.parseInt(com.adventnet.sas.provisioning.Configuration.get("dataspace-creation-count"));
            if(noOfDataspace != 0 && noOfDataspace == dcc) {  //Offline count matches the creation count, so add the accounts
                AccountUtil.addAccounts(accCreationStatus);
            }else {
                // Lists createAccount or createAccountNG processes and then prints grep's exit
                // status. Output of exactly "1" means nothing matched, so no creation process is
                // running on the main cluster.
                String cmd = "ps auxwwww | egrep -w 'createAccount|createAccountNG' | grep -v grep; echo $?";
                String ip = DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.GetMainClusterIP"), 1);
                String output = SASSshUtil.execute(ip, cmd);
                if (output.trim().equals("1")) {
                    // On the first idle reading with status "Account Creation", it waits one run
                    // before committing.
                    if (accCreationStatus.equals("Account Creation") && doSkip) {
                        doSkip = false;
                        return false;
                    }
                    AccountUtil.addAccounts(accCreationStatus);
                    APIFactory.getAuditLocal().audit("Dataspace Creation committed. (Total Dataspace committed : " + noOfDataspace + ")");
                    doSkip = true;
                } else {
                    LOGGER.log(Level.INFO, "Account creation is in progress.");
                }
            }
            // The pending run was committed or is still in progress, so no new creation starts in
            // this run.
            createAccount = false;
        }
        return createAccount;
    }

    private static void refreshClusterStats() {
    	// Skipped entirely for RDS databases.
    	if(SASStartup.SAS_DB_TYPE.equals("RDS")) return;
    	try {
			long currentTimeInSecs = (System.currentTimeMillis()) / 1000;
            // Each row has 7 columns, read by index: IP, recorded disk size, account id, node id,
            // recorded free disk, cluster id and DB type.
            List dataList = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.GetAllMasterIpsDiskDetails"), 7);
            String passwd = com.adventnet.sas.provisioning.Configuration.nodePassword();
        	boolean isSucess = true;
            boolean isSkip = false;
            int maxConnThresholdPercent = Integer.parseInt(com.adventnet.sas.provisioning.Configuration.get("max-connections-threshold-percent"));
        	for(List<String> list :(List<List<String>>)dataList) {
        		String clusterIp = list.get(0);
				if(list.get(6).equals("MYSQL")){
					// Load stats for MySQL clusters are updated on every run, before the 30-minute
					// throttle below.
					updateClusterLoadStats(clusterIp, Long.parseLong(list.get(5)), maxConnThresholdPercent);
				}

        		// Within 30 minutes of the last full success, the disk part is skipped; isSkip
        		// then keeps lastUpdatedTime from moving.
        		if(lastUpdatedTime != 0 && (currentTimeInSecs - lastUpdatedTime < TimeUnit.MINUTES.toSeconds(30))){
                    isSkip = true;
                    continue;
                }

				try{
					int oldDiskSize = Integer.parseInt(list.get(1));
					int oldFreeDisk = Integer.parseInt(list.get(4));
					long nodeId = Long.parseLong(list.get(3));
					String accId = list.get(2);

					// The result array holds disk size and free disk as Integers and the pip
					// modified time as a Long, in epoch seconds judging by the comparisons below.
					Number[] resultArr = AccountSizingUtil.getDiskSizeAndPipModifiedTime(clusterIp, "sas", passwd, true);
					int diskSize = (Integer) resultArr[0];
					int freeDisk = (Integer) resultArr[1];
					long pipModifiedTime = (Long) resultArr[2];
					boolean refreshStats = false;

					// Because the free-disk test is a signed difference, only a rise of more than
					// 10240 triggers an update; a fall in free space alone goes to the time check.
					if(diskSize != oldDiskSize || (freeDisk-oldFreeDisk) > 10240) { //changed by more than 10240
						AccountSizingUtil.updateDiskSize(nodeId,new int[]{diskSize,freeDisk});
						refreshStats = true;
					}
					else {
						// With no earlier refresh, a modification in the last 45 minutes (2700 s)
						// triggers the tasks; after that, any modification newer than the last
						// refresh does.
						refreshStats = lastUpdatedTime == 0 ? pipModifiedTime > currentTimeInSecs-TimeUnit.MINUTES.toSeconds(45) : pipModifiedTime>lastUpdatedTime;
					}
					if(refreshStats) AccountSizingUtil.executeSarAndDSMTasks(accId);
				}
				catch(Exception e){
					// Any node failure keeps lastUpdatedTime unchanged, so every node is rechecked
					// on the next run.
					isSucess = false;
					String msg = "Failed to execute SAR and DSM tasks (cluster Ip:"+clusterIp+") Error:"+e.getMessage();
					LOGGER.log(Level.SEVERE, msg,e);
					try {
						APIFactory.getAuditLocal().audit(msg, clusterIp, "SAR and DSM Task Execution Failue");
					} catch (Exception ex) {
						LOGGER.log(Level.SEVERE, "Exception occurred while auditing failure on executing SAR and DSM tasks  " + e.getMessage(), e);
					}
				}
        	}
            if(!isSkip && isSucess){
                lastUpdatedTime = currentTimeInSecs;
            }
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching disk details from all master servers. "+e.getMessage(),e);
		}
    }

    /**
     * Measures connection usage on one cluster and records it. Example: 180 threads connected with
     * max_connections 200 is 90%. Above the threshold, it inserts a row flagged 1 or increments
     * the existing counter; otherwise, in the nightly window, it inserts a baseline row flagged 0
     * if none exists. Failures are logged and audited, not thrown.
     */
    private static void updateClusterLoadStats(String clusterIp, Long clusterID, int maxConnThresholdPercent) {
        Object obj = null;
        try {
            int activeConnPercent = 0;
            Map<String, String> statusVariableVsValue = null;
            try {
				// The caller's thread-local DB context is saved so the finally block can restore
				// it even when the admin queries fail.
				obj = SASThreadLocal.getThreadLocal();
                SASThreadLocal.setToAdminDatabase(clusterID);
				int maxConnCount = Integer.parseInt(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.DBConnectionUtil.MaxConnections"), 1));
				statusVariableVsValue = DBUtil.getResultSetAsMap("show global status where Variable_name in  ('" + THREADS_CONNECTED + "','slow_queries')");
				int activeConnections = Integer.parseInt(statusVariableVsValue.get(THREADS_CONNECTED));
				// Computed in double before truncation, so 199 of 200 gives 99 rather than 0.
				activeConnPercent = (int) (((activeConnections * 100.0) / maxConnCount));
			} finally {
				SASThreadLocal.setThreadLocal(obj);
			}
            
			// Read after the context is restored; the map came from the cluster's admin database.
			long slowQueryCount = Long.parseLong(statusVariableVsValue.get(SLOW_QUERIES));
			if (activeConnPercent > maxConnThresholdPercent) {
				if (!DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.fetchClusterLoadStats", clusterID, clusterIp))) {
					addTodaysStatAndRemoveOld(clusterID, clusterIp, 1, slowQueryCount);
				} else {
					DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.incrMaxConnCounter", clusterID, clusterIp));
				}
			} else if (isCheckBasedonTime() && !DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.fetchClusterLoadStats", clusterID, clusterIp))) {
				addTodaysStatAndRemoveOld(clusterID, clusterIp, 0, slowQueryCount);
			}
		} catch (Exception e) {
            String msg = "Failed to update Cluster load stats for (cluster Ip:"+clusterIp+") Error:"+e.getMessage();
            LOGGER.log(Level.SEVERE, msg,e);
			try {
				APIFactory.getAuditLocal().audit(msg, clusterIp, "Cluster Load Stats Update Failure");
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception occurred while auditing failure on updating cluster load stats " + e.getMessage(), e);
			}
        }
    }

    /**
     * Inserts a stats row carrying the threshold flag and the slow-query count, then runs the
     * pruning query for old rows.
     */
    private static void addTodaysStatAndRemoveOld(Long clusterID, String clusterIp, int maxConnThresReached, long slowQueryCount) throws Exception {
        DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.addEntryforSlowQueryCount",
                        clusterID, clusterIp, maxConnThresReached, slowQueryCount));
        DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.deleteOldClusterLoadStats"));
    }
    
    /**
     * True only during 22:00 to 22:09 and 00:00 to 00:09, which limits baseline rows to those two
     * windows.
     */
    private static boolean isCheckBasedonTime() {
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        return ((hourOfDay == 22 || hourOfDay == 0) && minute >= 0 && minute < 10);
    }

	/**
	 * Any case of "true" enables auto creation; run and sendWarningMail both check it on every
	 * call.
	 */
	public static boolean isAutoDsCreationEnabled() throws Exception
	{
		return com.adventnet.sas.provisioning.Configuration.get("auto_dataspace_creation").equalsIgnoreCase("true");
	}
}
