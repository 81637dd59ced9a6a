/*
 * Contract for a source of files that an agent can list, filter by modification time and name
 * pattern, turn into a catalog and write out in batches to a temporary directory. The source also
 * exposes a log of what it read.
 */
package com.zoho.agent.filesources;

import com.zoho.datasources.schema.ZDFileCatalog;
import com.zoho.datasources.schema.ZDFileProperty;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface FileSource {
    public ZDFileCatalog getListOfFilesAndFolders(JSONObject catalog,JSONObject dataIntervalConfig) throws Exception;
    public List<String> writeBatchFiles(String tempDir, JSONObject catalog, JSONObject dataIntervalConfig, Long datasourceauditId) throws Exception;

    public ZDFileCatalog getCatalog(JSONObject streamJSON, JSONObject config) throws Exception;

    public JSONArray getSourceLog();

    public List<ZDFileProperty> getFilesCreatedAfterSpecificTime(Long start_time,Long end_time,String folderPath,String filePattern, boolean includeSubFolder,boolean sort_desc) throws Exception;
}
