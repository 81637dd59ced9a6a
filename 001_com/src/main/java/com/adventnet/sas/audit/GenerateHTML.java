/*
 * Builds the HTML body of the grid audit mail. generateHTML checks Audit.allowAudit with the
 * zorro-mail-id recipient, then loads the template through readFile. generate turns each GridAudit
 * query row into a table row, with getRowTemplate choosing the colour from the row's subtype and
 * description. The rows replace TABLECONTENT in the template. Null comes back when auditing is not
 * allowed or no rows match, and AuditMonitorTask then sends nothing. readFile is also used by
 * GenerateAppAuditHTML.
 */
package com.adventnet.sas.audit;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.Date;

class GenerateHTML
{
    public static final String GRID_AUDIT_TABLE = "GridServerAudit";
    private static final String GRID_AUDIT_TIME_KEY = "GridAuditMailTime";
    private static final String DEF_COLOR = "000000"; 
    private static final String PROV_COLOR = "118F01";
    private static final String FAIL_COLOR = "ff0000";
    /**
     * Resolved once at class load from app.home.
     */
    private static final String AUDIT_MAIL_TEMPLATE_FILE = Configuration.getString("app.home") + "/conf/SAS/audit-mail-template.html";

    static String generateHTML(long startTime, long endTime) throws Exception
    {
        if(!Audit.allowAudit(startTime, endTime, GRID_AUDIT_TABLE, GRID_AUDIT_TIME_KEY, Configuration.getString("zorro-mail-id", com.adventnet.sas.provisioning.Configuration.get("zorro-mail-id"))))
        {
            return null;
        }

        String file = readFile();

        String tableContent = generate(startTime, endTime);

        if(tableContent == null)
        {
            return null;
        }

        file = file.replace("TABLECONTENT", tableContent);

        return file;
    }

    private static String readFile() throws Exception
    {
        return readFile(AUDIT_MAIL_TEMPLATE_FILE);
    }

    static String readFile(String filename) throws Exception
    {
        File file = new File(filename);
        // The canonical path resolves ".." segments, so a name that leads outside the app.home
        // tree is refused with IllegalArgumentException before any read.
        if (!file.getCanonicalPath().startsWith(Configuration.getString("app.home"))) {
            throw new IllegalArgumentException("Invalid file path: '"+file.getCanonicalPath()+"'");
        }
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try
        {
            String line = null;
            // readLine drops line breaks and none are added back, so the template becomes a single
            // line.
            while( (line = reader.readLine()) != null )
            {
                buffer.append(line);
            }
        }
        finally
        {
            reader.close();
        }

        return buffer.toString();
    }

    private static String generate(long startTime, long endTime) throws Exception
    {
        StringBuffer buffer = new StringBuffer();

        // The bounds are passed here as raw millisecond longs, while the application audit query
        // gets Timestamp objects.
        String sql = QueryProvider.get("com.adventnet.sas.audit.GenerateHTML.GridAudit", startTime, endTime);

        DBUtil.RS rs = DBUtil.executeQuery(sql);

        try
        {
            boolean hasData = false;
            while(rs.result.next())
            {
                hasData = true;
                // Column 1 holds epoch milliseconds, which are formatted below in the default
                // locale's medium date and time style.
                long time = rs.result.getLong(1);
                String affectedNode = rs.result.getString(2);
                // Null node and description become a single space. getRowTemplate rereads columns
                // 3 and 6 and lowercases them, so column 6 must be non-null.
                affectedNode = affectedNode == null ? " " : affectedNode;
                String desc = rs.result.getString(3);
                desc = desc == null ? " " : desc;
                String auditedBy = rs.result.getString(4);
                String threadname = rs.result.getString(5);
                String subType = rs.result.getString(6);
                String template = getRowTemplate(rs.result);

                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                String dateStr = df.format(new Date(time));
                template = template.replace("TIME", dateStr);
                template = template.replace("AFFECTEDNODE", affectedNode);
                // Uses the same cut as the application audit: descriptions of 300 or more
                // characters keep their first 299.
                desc = desc.length() < 300 ? desc : desc.substring(0,299);
                template = template.replace("DESCRIPTION", desc);
                template = template.replace("TYPE", subType);
                template = template.replace("AUDITEDBY", auditedBy);
                template = template.replace("THREADNAME", threadname);

                buffer.append(template);
            }
            if(!hasData)
            {
                return null;
            }
        }
        finally
        {
            rs.close();
        }

        return buffer.toString();
    }

    /**
     * Reads columns 3 and 6 from the current row, so it must be called before the cursor moves.
     * Matching is on lowercase text, and failure words win over provisioning. Subtype
     * "Provisioning" with description "Space created" gets PROV_COLOR, the same subtype with
     * "Provisioning failed" gets FAIL_COLOR, and anything else stays DEF_COLOR.
     */
    private static String getRowTemplate(ResultSet result) throws Exception{
        String color = DEF_COLOR;
        String desc = result.getString(3);
        desc = desc == null ? "" : desc.toLowerCase();
        String subType = result.getString(6).toLowerCase();

        if( subType.indexOf("failure") != -1 || desc.indexOf("unsuccessful") != -1 || desc.indexOf("exception") != -1 || desc.indexOf("failed") != -1)
        {
            color = FAIL_COLOR;
        }
        else
        {
            if(subType.indexOf("provisioning") != -1 && subType.indexOf("failure") == -1)
            {
                color = PROV_COLOR;
            }
        }

        // The colour is applied through a font tag inside every cell.
        String fontTag = "<font face=\"verdana\" color=\"#" + color + "\" size=\"2\"> ";
        String closeTag ="</font>";

        String DEF_TEMPLATE = "<tr><td width=\"15%\" >"+fontTag+"TIME"+closeTag+"</td>" +
                "<td width=\"12%\" >"+fontTag+"AUDITEDBY"+closeTag+"</td>"+
                "<td width=\"12%\" >"+fontTag+"AFFECTEDNODE"+closeTag+"</td>"+
                "<td width=\"13%\" >"+fontTag+"TYPE"+closeTag+"</td>"+
                "<td width=\"35%\" >"+fontTag+"DESCRIPTION"+closeTag+"</td>"+
                "<td width=\"13%\" >"+fontTag+"THREADNAME"+closeTag+"</td></tr>";
        return DEF_TEMPLATE.replace("COLOUR", color);
    }
}
