/*
 * Asks the server for an update, then downloads the file at the returned headerurl and saves it as
 * update/update.zip under the working directory. An existing update.zip is deleted first; if none
 * exists, the update directory is created. When unzipData is set, the saved archive is extracted
 * into the working directory with ProbeUpdator.extractFiles, and a failed extraction raises an
 * IOException. If the response has no headerurl, nothing is downloaded and no error is raised.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.zr.agent.AgentCommInterfaceUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

class DataDownloader extends AbstractAgentDataSender {

    public String module = "AGENT";
    /**
     * This field is separate from the base class's action field. The super call sets the base
     * field to UPDATEDOWNLOADER, which builds the URL; downloadAction is stored only here and is
     * used only in the log line.
     */
    public String action = null;
    public boolean unzipData = false;
    
    DataDownloader(String downloadAction) {
        super("UPDATEDOWNLOADER");
        this.action=downloadAction;
    }
    
    /**
     * The Boolean argument is unboxed into unzipData, so passing null throws NullPointerException.
     */
    DataDownloader(String downloadAction,Boolean unzip) {
        super("UPDATEDOWNLOADER");
        this.action=downloadAction;
        this.unzipData=unzip;
    }
    
    @Override
    protected void transferData() throws Exception {

        paramValues = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getZRAgentDataDownloaderParamsMap();
        EUMLog.log(module, "[ Data Downloader - Starting Download ] - " + paramValues + "-------------" + action);

        headersPair = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getHeadersPair();
        // this.url is the base class URL, made of host.url plus the UPDATEDOWNLOADER servlet path.
        HashMap respHeader = AgentDSInterfaceUtil.getAgentDSInterface().getAgentClient().updateDownloader(this.url, paramValues, headersPair);

        EUMLog.log(module, "[ Data Downloader -  Download Completed ]");
        String downloadurl = (String) respHeader.get("headerurl");
        EUMLog.log(module, "[ Data Downloader -  Header URL -"+downloadurl);
        String fileName = "update.zip";
        if (downloadurl != null) {
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            try {
                File updateFile = null;
                    // A relative path, so the file is placed under the process's current working
                    // directory.
                    updateFile = new File("."+File.separator+"update"+File.separator+fileName);
                
                if (updateFile.exists()) {
                    EUMLog.log(module, "[ Data Downloader ] Update File already Exist . Removing Old one");
                    updateFile.delete();
                }else{
                    // Runs only when the file is absent. If directory creation fails, opening the
                    // FileOutputStream below throws instead.
                    updateFile.getParentFile().mkdirs();
                }

                URL url = new URL(downloadurl);
                bis = new BufferedInputStream(url.openStream());
                    fos = new FileOutputStream(updateFile);
                byte[] buffer = new byte[1024];
                int count = 0;
                    // Copies in chunks of up to 1024 bytes until read returns -1. Each write uses
                    // count, so a short final read writes only the bytes it actually received.
                    while ((count = bis.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, count);
                }
            } catch (IOException e) {
                ZDBLoggerUtil.logErrorMessage(e);
                // Logged and rethrown, so AgentProbeUpdator.downloadProbe reports the download as
                // failed.
                throw e;
            } finally {
                // Both streams are closed before the extraction step below reads the file.
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            }
            EUMLog.log(module, "[ Data Downloader ] [Success ]");

            if (unzipData) {
                EUMLog.log(module, "[ Data Downloader ] Going to extract the downloaded data ");
                if (!ProbeUpdator.extractFiles("update"+File.separator+fileName, ".")) {
                    throw new IOException("Extracting the update failed");
                }
            }
        }
    }
}
