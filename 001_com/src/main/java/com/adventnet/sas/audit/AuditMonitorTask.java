/*
 * Scheduled job that mails two HTML audit reports, one for grid audits and one for application
 * audits, each covering the time since its own last successful mail. run checks a disable flag and
 * takes one end time for both reports. It then calls mailGridAudits and, unless the database type
 * is postgres, mailAppAudits. Each mail method reads its stored start time, gets HTML from its
 * generator, sends it through sendMail, and only then stores the end time. A report that produces
 * nothing or fails therefore keeps its old start, and the next run covers a wider window.
 */
package com.adventnet.sas.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sas.server.GridService;
import com.zoho.conf.Configuration;
import com.zoho.sas.smtp.MailClient;
import com.zoho.scheduler.RunnableJob;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditMonitorTask implements RunnableJob
{

    private static final Logger LOGGER = Logger.getLogger(AuditMonitorTask.class.getName());
    
    @Override
    public void run(long jobID) throws Exception
    {
        // The flag is read on every run, so a change takes effect at the next scheduled execution
        // without a restart.
        boolean isMailAuditDisabled = Configuration.getBoolean("sas.grid.audit.mail.disabled","true");
        if(isMailAuditDisabled)
        {
        	LOGGER.log(Level.INFO, "Skipping audit mailing...");
        	return;
        }
        
        // One end time is shared by both reports, so their windows close at the same instant.
        final long endTime = System.currentTimeMillis();
        mailGridAudits(endTime);
        // Application audits are not mailed on postgres
        if(!"postgres".equalsIgnoreCase(RelationalAPI.getInstance().getDBAdapter().getDBType()))
        {
        	mailAppAudits(endTime);
        }
        
        
    }

    private static void mailAppAudits(final long endTime)
    {
        try
        {
            String time = com.adventnet.sas.provisioning.Configuration.get("AppAuditMailTime");
            // With no stored time the start equals endTime, which gives a zero-length window. For
            // example, a stored 1000 and an endTime of 5000 give the window 1000 to 5000; after a
            // successful send, 5000 is stored and becomes the next start.
            long startTime = time == null ? endTime : new Long(time).longValue();
            String html = GenerateAppAuditHTML.generateHTML(startTime, endTime);
            
            // A null result means there is nothing to mail or the audit is not allowed. Returning
            // here leaves AppAuditMailTime unchanged, so those rows fall into the next run's
            // window.
            if(html == null)
            {
                return;
            }

            String to = Configuration.getString("zoho-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id"));
            String from = Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));

            sendMail(html, "Application Audit", to, from);
            LOGGER.info("Application audit mail sent successfully");
            // This line runs only after sendMail returns normally; an exception skips it and the
            // catch below logs it, so the same window is tried again. sendMail also returns
            // normally when an address is missing, and that still advances the time.
            com.adventnet.sas.provisioning.Configuration.set("AppAuditMailTime", "" + endTime);
        }
        catch(Exception excp)
        {
            LOGGER.info("Application audit mail - Exception occurred when sending");
            LOGGER.log(Level.SEVERE, "", excp);
        }

    }
    
    private static void mailGridAudits(final long endTime)
    {
        try
        {
            String time = com.adventnet.sas.provisioning.Configuration.get("GridAuditMailTime");
            long startTime = time == null ? endTime : new Long(time).longValue();
            String html = GenerateHTML.generateHTML(startTime, endTime);

            if(html == null)
            {
                return;
            }

            // Grid audits go to zorro-mail-id while application audits go to zoho-mail-id; both
            // use the same sender. Each lookup passes the provisioning configuration value as the
            // second argument.
            String to = Configuration.getString("zorro-mail-id", com.adventnet.sas.provisioning.Configuration.get("zorro-mail-id"));
            String from = Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
            sendMail(html, "Grid Audit", to, from);
            LOGGER.info("Grid audit mail sent successfully");
            com.adventnet.sas.provisioning.Configuration.set("GridAuditMailTime", "" + endTime);
        }
        catch(Exception excp)
        {
            LOGGER.info("Grid audit mail - Exception occurred when sending");
            LOGGER.log(Level.SEVERE, "", excp);
        }
    }

    /**
     * Adds a footer with the send time, build label, user name and local address. The footer is
     * its own html/body block placed after the supplied content.
     */
    private static String appendBuildName(final String mailContent) throws Exception
    {
        String buildName = "Build version   :- " + com.adventnet.sas.server.GridService.getBuildLabel();
        String dateAndTime = "Date and Time   :- " + new Date();
        String userName = GridService.USERNAME;
        String localIP = GridService.localAddress;

        return (mailContent + "<html><body><br><br><hr><p>" + dateAndTime + "<br>" + buildName + " <br>This mail is sent from " + userName + " @ " + localIP + "</p></body></html>");
    }

    /**
     * Plain-text counterpart of appendBuildName: three newline-terminated lines with the build
     * label, the current date, and user@address.
     */
    private static String getBuildSignature() throws Exception
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("Build version   : ").append(com.adventnet.sas.server.GridService.getBuildLabel()).append("\n");
        sb.append("Date and time   : ").append(new Date()).append("\n");
        String userName = GridService.USERNAME;
        String localIP = GridService.localAddress;
        sb.append(userName).append("@").append(localIP).append("\n");
        return sb.toString();
    }

    /**
     * Prefixes the subject with the grid's mail prefix and appends the appendBuildName footer to
     * the body. If either address is null or blank, it logs and returns normally without sending.
     */
    public static void sendMail(final String html, final String subject, final String to, final String from) throws Exception
    {
        if (to == null || to.trim().equals("") || from == null || from.trim().equals(""))
        {
            LOGGER.log(Level.INFO, "Mail sending failed for subject '" + subject + "'. Either from '" + from + "' or to '" + to + "' is null or empty. Please check and configure.");
            return;
        }
        Properties mailServerProps = com.adventnet.sas.provisioning.Configuration.getMailServerConf();
        // A new client is built on every call. The port, auth and TLS entries are cast, so they
        // must be stored as Integer and Boolean objects, or a ClassCastException is thrown.
        MailClient mailClient = new MailClient(mailServerProps.getProperty("sas.mail.smtp.server"),
        (Integer) mailServerProps.get("sas.mail.smtp.port"),
        (Boolean) mailServerProps.get("sas.mail.smtp.auth"),
        mailServerProps.getProperty("sas.mail.smtp.user"),
        mailServerProps.getProperty("sas.mail.smtp.pass"),
        (Boolean) mailServerProps.get("sas.mail.smtp.tls.enable"));
        mailClient.sendMail(from, to, GridService.getMailSubPrefix() + subject, appendBuildName(html), "text/html");
        LOGGER.log(Level.INFO, subject + " mail sent successfully, From:" + from + ", To:" + to);
    }
    
    /**
     * Sends a mail with plain text formatting and auto signs with build version.
     */
    public static void sendPlainTextMail(final String content, final String subject, final String to, final String from) throws Exception
    {
        // Uses the same address check and client setup as sendMail, but appends getBuildSignature
        // and sends the mail as text/plain.
        if (to == null || to.trim().equals("") || from == null || from.trim().equals(""))
        {
            LOGGER.log(Level.INFO, "Mail sending failed for subject \"{0}\". Either from \"{1}\" or to \"{2}\" is null or empty. Please check and configure.", new Object[]{subject, from, to});
            return;
        }
        Properties mailServerProps = com.adventnet.sas.provisioning.Configuration.getMailServerConf();
        MailClient mailClient = new MailClient(mailServerProps.getProperty("sas.mail.smtp.server"),
        (Integer) mailServerProps.get("sas.mail.smtp.port"),
        (Boolean) mailServerProps.get("sas.mail.smtp.auth"),
        mailServerProps.getProperty("sas.mail.smtp.user"),
        mailServerProps.getProperty("sas.mail.smtp.pass"),
        (Boolean) mailServerProps.get("sas.mail.smtp.tls.enable"));
        
        String newContent = content + getBuildSignature();
        mailClient.sendMail(from, to, GridService.getMailSubPrefix() + subject, newContent, "text/plain");
        LOGGER.log(Level.INFO, "Mail sending succeeded for subject \"{0}\", from \"{1}\", to \"{2}\".", new Object[]{subject, from, to});
    }
}
