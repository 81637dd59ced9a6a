/*
 * Builds the HTML body of the application audit mail for a time window. Once Audit.allowAudit
 * approves, it reads the mail template from under app.home and runs the GetApplicationAudit query
 * with Timestamp bounds. Each result becomes one coloured table row, and all rows replace
 * TABLECONTENT in the template. Null is returned when auditing is not allowed or the query gives
 * no rows, and AuditMonitorTask then sends nothing.
 */
package com.adventnet.sas.audit;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.util.DBUtil;

import java.sql.Timestamp;
import java.util.logging.Logger;

public class GenerateAppAuditHTML
{
    private static final String DB_COLOR = "f39705";
    private static final String FILE_COLOR = "118F01";
    private static final String OTHER_COLOR = "de0707";
    /**
     * COLOUR is replaced first; each remaining upper-case word is then swapped for a column value
     * using literal String.replace.
     */
    private static final String DEF_TEMPLATE = "<tr><td style=\"color:#COLOUR;\" class=\"tableRow\">TIME</td><td style=\"color:#COLOUR;\" class=\"tableRow\">USER</td><td style=\"color:#COLOUR;\" class=\"tableRow\">SUBTYPE</td><td style=\"color:#COLOUR;\" class=\"tableRow\">NAME</td><td style=\"color:#COLOUR;\" class=\"tableRow\">THREAD</td><td style=\"color:#COLOUR;\" class=\"tableRow\">DESCRIPTION</td><td style=\"color:#COLOUR;\" class=\"tableRow\">AUDITEDBY</td></tr>";
    private static final String APP_AUDIT_TABLE = "GridApplicationAudit";
    private static final String APP_AUDIT_TIME_KEY = "AppAuditMailTime";
    private static final Logger LOGGER = Logger.getLogger(GenerateAppAuditHTML.class.getName());

    public static String generateHTML(long startTime, long endTime) throws Exception{
        if(!Audit.allowAudit(startTime, endTime, APP_AUDIT_TABLE, APP_AUDIT_TIME_KEY, com.zoho.conf.Configuration.getString("zoho-mail-id", Configuration.get("zoho-mail-id"))))
        {
            return null;
        }
        String filename = com.zoho.conf.Configuration.getString("app.home") + "/conf/SAS/app-audit-mail-template.html";
        String html = GenerateHTML.readFile(filename);

        String sql = QueryProvider.get("com.adventnet.sas.audit.GenerateAppAuditHTML.GetApplicationAudit", new Timestamp(startTime), new Timestamp(endTime));
        DBUtil.RS rs = DBUtil.executeQuery(sql);
        try
        {
            StringBuilder builder = new StringBuilder();
            boolean hasData = false;
            while(rs.result.next())
            {
                hasData = true;
                String time = rs.result.getString(1);
                long userID = rs.result.getLong(2);
                // Column 3 is used only to choose the row colour, after its '$' characters are
                // escaped.
                String type = replace(rs.result.getString(3));
                String subtype = rs.result.getString(4);
                String spacename = rs.result.getString(5);
                String threadname = rs.result.getString(6);
                String desc = rs.result.getString(7);

                // Descriptions of 300 or more characters keep only their first 299; shorter ones
                // pass through unchanged.
                desc = desc.length() < 300 ? desc : desc.substring(0,299);
                String ip = rs.result.getString(8);
                String color = getColour(type); 
                String row = DEF_TEMPLATE.replace("COLOUR", color);

                row = row.replace("TIME", ""+time);
                row = row.replace("USER",  ""+userID);
                row = row.replace("SUBTYPE",  subtype);
                row = row.replace("NAME",  spacename);
                row = row.replace("THREAD",  threadname);
                row = row.replace("DESCRIPTION",  desc);
                row = row.replace("AUDITEDBY",  ip);

                builder.append(row);
            }
            if(!hasData)
            {
                LOGGER.info("Nothing to send");
                return null;
            }

            String tmp = builder.toString();
            html = html.replace("TABLECONTENT", tmp);
        }
        finally
        {
            rs.close();
        }

        return html;

    }	

    /**
     * The match is exact and case-sensitive, so "db" or "file" falls through to OTHER_COLOR.
     */
    private static String getColour(String type) {
        if(type.equals("DB")) {
            return DB_COLOR;
        }
        if(type.equals("File")) {
            return FILE_COLOR;
        }
        return OTHER_COLOR;
    }

    /**
     * replaceAll treats its arguments as regex, so the pattern matches a literal dollar and the
     * replacement puts one backslash before it. For example, "a$b" becomes "a\$b".
     */
    private static String replace(String str)
    {
        // escape every '$' with a backslash
        str = str.replaceAll("\\$", "\\\\\\$");
        return str;
    }
}
