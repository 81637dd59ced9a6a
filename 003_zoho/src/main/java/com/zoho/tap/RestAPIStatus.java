/*
 * Carries the outcome of a REST export job for one module: its STATUS, creation time, total record
 * count, current page, whether more records remain, and free-form details. With no setters, values
 * are fixed at construction.
 */
package com.zoho.tap;

import org.json.JSONObject;

public class RestAPIStatus {

    private String jobCreatedTime;

    private String moduleName;

    private int totalRecordCount;

    private STATUS status;

    private boolean hasMoreRecords;

    private int currentPage;

    private JSONObject statusDetails;

    private RestAPIStatus(){}

    public RestAPIStatus(STATUS status,String moduleName,String jobCreatedTime,int totalRecord,int currentPage,boolean hasMoreRecords,JSONObject details){
      this.status = status;
      this.jobCreatedTime = jobCreatedTime;
      this.totalRecordCount = totalRecord;
      this.hasMoreRecords = hasMoreRecords;
      this.currentPage = currentPage;
      this.statusDetails = details;
      this.moduleName = moduleName;
    }

    /**
     * Leaves module name, time, counts, paging and details unset, so their getters return null, 0
     * or false.
     */
    public RestAPIStatus(STATUS status){
        this.status = status;
    }

    /**
     * Same as the single-argument form but keeps the details object, e.g. an error body for a
     * FAILED status.
     */
    public RestAPIStatus(STATUS status,JSONObject details){
        this.status = status;
        this.statusDetails = details;
    }

    public String getJobCreatedTime() {
        return jobCreatedTime;
    }

    public String getModuleName() {
        return moduleName;
    }

    public int getTotalRecordCount() {
        return totalRecordCount;
    }

    public STATUS getStatus() {
        return status;
    }

    public boolean isHasMoreRecords() {
        return hasMoreRecords;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public JSONObject getStatusDetails() {
        return statusDetails;
    }

    public enum STATUS{
        COMPLETED,INPROGRESS,FAILED;
    }
}
