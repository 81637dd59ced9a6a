/*
 * Holds the request paths, parameter and JSON key names and content type that SASDataEventServlet
 * uses for event filter requests, plus a bean name string.
 */
package com.adventnet.sas.persistence.event;

public interface SASDataEventConstants
{
    /**
     * The servlet compares these three paths with the full request URI, so a request must match
     * one exactly to be handled.
     */
    public static final String EVENT_FILTER_CREATE    = "/sasde/createFilter";
    public static final String EVENT_FILTER_UPDATE    = "/sasde/updateFilter";
    public static final String EVENT_FILTER_REMOVE    = "/sasde/removeFilter";
    /**
     * Name of the request parameter whose value is parsed as a JSON array of filter rows.
     */
    public static final String EVENT_FILTER_REQUEST_JSON_FILTERS_KEY = "filters";
    public static final String EVENT_FILTER_RESPONSE_JSON_ERROR_KEY = "Error";
    public static final String EVENT_FILTER_RESPONSE_CONTENT_TYPE = "application/json";
    public static final String EVENT_FILTER_RESPONSE_JSON_STATUS = "status";
    public static final String EVENT_FILTER_RESPONSE_JSON_MESSAGE = "message";
    public static final String EVENT_FILTER_RESPONSE_JSON_MESSAGE_INVALID_URL = "Invalid request url";
    
    public static final String PERSISTENCE_BEAN   = "PersistenceLite";
}
