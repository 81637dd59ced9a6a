/*
 * Collects the settings for one incremental file fetch from a stream catalog and an optional data
 * interval config, with Lombok generating the accessors and toString. Catalog values are read
 * first, and the interval config then overrides start time, end time and fetch order.
 */
package com.zoho.agent.filesources;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.json.JSONException;
import org.json.JSONObject;

@Getter
@Setter
@ToString
public class IncrementalFetch {
    private boolean includeSubFolder = false;
    private String filePattern;
    private String folderPath;
    /**
     * Stays -1 when neither input supplies a start time, and endTime defaults to the moment of
     * construction.
     */
    private Long startTime = -1L;
    private boolean fetchIncrementedData;
    private Long endTime= System.currentTimeMillis();
    int fileBatchCount;
    boolean useExistingDataIfNoNewDataAvailable;
    boolean sortDesc;
    public IncrementalFetch(JSONObject catalog, JSONObject dataIntervalConfig) throws JSONException {
        this.folderPath=catalog.optString("path", "/");
        this.filePattern = catalog.getString("pattern");
        this.fetchIncrementedData = catalog.has("fetch_incremented_data") && catalog.getBoolean("fetch_incremented_data");
        this.useExistingDataIfNoNewDataAvailable = dataIntervalConfig != null && dataIntervalConfig.optBoolean("use_existing_data_if_no_new_data", false);
        if(catalog.has("include_subfolders"))
            setIncludeSubFolder(catalog.getBoolean("include_subfolders"));
        if(catalog.has("start_time"))
            setStartTime(catalog.getLong("start_time"));
        if(catalog.has("end_time"))
            setEndTime(catalog.getLong("end_time"));
        if (catalog.has("fetch_order"))
            setSortDesc(catalog.has("fetch_order") && catalog.getString("fetch_order").equalsIgnoreCase("newest"));
        if(dataIntervalConfig != null){
            if(dataIntervalConfig.has("start_time"))
                setStartTime(Long.valueOf(dataIntervalConfig.getString("start_time")));
            if(dataIntervalConfig.has("end_time")) {
                setEndTime(Long.valueOf(dataIntervalConfig.getString("end_time")));
            }
            if (dataIntervalConfig.has("fetch_order")) {
                setSortDesc(dataIntervalConfig.getString("fetch_order").equalsIgnoreCase("newest"));
            }
            // Defaults to 1 when the key is absent; with no interval config the count stays at the
            // int default of 0.
            setFileBatchCount(dataIntervalConfig.optInt("max_file_batch_size", 1));
        }
    }
}
