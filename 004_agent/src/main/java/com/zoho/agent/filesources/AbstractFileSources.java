/*
 * Holds the shared state of a file source: its JSON config, the directory and file path derived
 * from it, a connection or audit id, and a lazily built audit log of fetched files. Both
 * constructors hand the config to setConfig immediately, so a subclass's setDirectoryPath() runs
 * during construction. getCatalog turns the stream and interval settings into an IncrementalFetch
 * and asks the subclass's time-filtered listing for matching files in the requested order. It then
 * keeps either one file or a batch of them.
 */
package com.zoho.agent.filesources;

import com.zoho.agent.exception.ZDAgentError;
import com.zoho.agent.exception.ZDAgentException;
import com.zoho.datasources.ftp.FTPUtil;
import com.zoho.datasources.schema.ZDFileCatalog;
import com.zoho.datasources.schema.ZDFileProperty;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFileSources implements FileSource{
    private JSONObject config;
    private Long datasourceauditId;
    private Long connectionId;
    private String filePath,directoryPath;
    private JSONArray sourceAuditlog = null;

    public AbstractFileSources(Long connectionId,JSONObject config){
        this.connectionId = connectionId;
        setConfig(config);
    }
    public AbstractFileSources(JSONObject config,Long datasourceauditId){
        this.datasourceauditId = datasourceauditId;
        setConfig(config);
    }

    /**
     * The directory path is chosen in priority order: an explicit "path" key wins, an SSH-type FTP
     * server falls back to "/", and otherwise the subclass supplies its default. A JSONException
     * here ends parsing early and is not rethrown, so filePath can stay unset.
     */
    public void setConfig(JSONObject config){
        this.config = config;
        try{
            if(config.has("path")) {
                setDirectoryPath(config.getString("path"));
            }
            else if(config.has("ftpservertype") && config.getString("ftpservertype").equals(FTPUtil.FTPTYPE.SSH.getName())) {
                setDirectoryPath("/");
            }else {
                // This runs inside the superclass constructor, so an override sees its own
                // subclass fields before their initializers have run.
                setDirectoryPath();
            }
            if(config.has("filePath")) {
                setFilePath(config.getString("filePath"));
            }
        }catch (JSONException e){
        }
    }

    public void setDirectoryPath(String directoryPath){
        this.directoryPath = directoryPath;
    }

    public abstract void setDirectoryPath();

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    /**
     * Appends one entry keyed by streamId, for example
     * {"s1":{"lastModifiedTime":"1700","file_name":"a.csv","path":"/in"}}. The array is created on
     * first use, so getSourceAuditlog returns null until this has been called.
     */
    public void setSourceAuditLog(String streamId,String fileName, String folderPath, Long lastModifiedTime) throws JSONException {
        JSONObject log = new JSONObject();
        log.put("lastModifiedTime",String.valueOf(lastModifiedTime));
        log.put("file_name",fileName);
        log.put("path",folderPath);
        if(sourceAuditlog == null){
            sourceAuditlog = new JSONArray();
        }
        sourceAuditlog.put(new JSONObject().put(streamId,log));
    }

    /**
     * Sorts the given list in place and returns that same list. For descending order the
     * comparator swaps its arguments, so modification times 5, 9, 7 become 9, 7, 5, and ascending
     * order gives 5, 7, 9.
     */
    protected List<ZDFileProperty> getSortedZDFileProperties(List<ZDFileProperty> zdFileProperties,boolean sortDesc){
        Comparator<ZDFileProperty> sortByTime =new Comparator<ZDFileProperty>() {
            @Override
            public int compare (ZDFileProperty o1, ZDFileProperty o2) {
                if(sortDesc)
                {
                    ZDFileProperty temp = o1;
                    o1 = o2;
                    o2 = temp;
                }
                return Long.compare(o1.getLastModifiedTime(), o2.getLastModifiedTime());
            }
        };
        Collections.sort(zdFileProperties, sortByTime);
        return zdFileProperties;
    }

    @Override
    public ZDFileCatalog getCatalog(JSONObject streamCatalog, JSONObject dataIntervalConfig) throws Exception {
        ZDFileCatalog.ZDFileCatalogBuilder zdFileCatalogBuilder=ZDFileCatalog.builder();
        IncrementalFetch incrementalFetch=new IncrementalFetch(streamCatalog,dataIntervalConfig);
        boolean sortDesc = incrementalFetch.isSortDesc();
        int importFileMaxLimit=incrementalFetch.getFileBatchCount();
        // Several files are kept only for fetch_type import_all_data, or for
        // import_modified_and_new_data with fetch_order exactly "all". For example,
        // import_all_data with a batch count of 3 and 5 matches keeps 3 files, while any other
        // fetch type keeps just the first.
        boolean mergeFiles = dataIntervalConfig.has("fetch_type") &&
                (dataIntervalConfig.has("fetch_order") && dataIntervalConfig.getString("fetch_order").equals("all") && dataIntervalConfig.getString("fetch_type").equalsIgnoreCase("import_modified_and_new_data")
                || dataIntervalConfig.getString("fetch_type").equalsIgnoreCase("import_all_data"));
        List<ZDFileProperty> zdFileProperties = getFilesCreatedAfterSpecificTime(incrementalFetch.getStartTime(), incrementalFetch.getEndTime(),
                incrementalFetch.getFolderPath(), incrementalFetch.getFilePattern(), incrementalFetch.isIncludeSubFolder(), sortDesc);
        // No match is treated as an error rather than an empty catalog. The message carries the
        // source class, pattern, start time, folder and subfolder flag.
        if (zdFileProperties.isEmpty()) {
            throw new ZDAgentException(ZDAgentError.NO_INCREMENTAL_FILE_PRESENT, new String[] {this.getClass().getSimpleName(),
                    incrementalFetch.getFilePattern(),new Date(incrementalFetch.getStartTime()).toString(),incrementalFetch.getFolderPath(),String.valueOf(incrementalFetch.isIncludeSubFolder())});

        }
        // Files are kept from the front of the list in the order returned above, so the requested
        // sort order decides which file wins when only one is kept.
        zdFileCatalogBuilder.fileProperties(zdFileProperties.subList(0,Math.min(mergeFiles ? importFileMaxLimit : 1,zdFileProperties.size())));
        return zdFileCatalogBuilder.build();
    }
    private ZDFileProperty getDummyZDFileProperty(String filePath) {
        ZDFileProperty.ZDFilePropertyBuilder zdFilePropertyBuilder = ZDFileProperty.builder();
        zdFilePropertyBuilder.isFile(true).isDirectory(false).size(-1L).absPath(filePath).path(filePath).lastModifiedTime(-1L)
                .name(FilenameUtils.getName(filePath));
        return zdFilePropertyBuilder.build();
    }
    public JSONObject getConfig(){
        return config;
    }

    public Long getDatasourceauditId() {
        return datasourceauditId;
    }

    public Long getConnectionId() {
        return connectionId;
    }
    public String getFilePath() {
        return filePath;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public JSONArray getSourceAuditlog() {
        return sourceAuditlog;
    }

}
