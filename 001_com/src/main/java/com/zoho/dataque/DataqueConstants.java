package com.zoho.dataque;

import com.zoho.conf.Configuration;

/**
 * Keys and URL parts shared by the client and the event handler.
 */
public interface DataqueConstants {

    /*
     * Representation of the value of the JSON returned
     * from the dataque server
     */

    public static final String ENQUEUE_DATA_ACK = "ackOffset";

    /*
     * Represents the constants defined to form the URL with the 
     * dataque event server
     */
    public static final String ENQUEUE_SERVER_DOMAIN = Configuration.getString("dataque.server.domain", "https://dataque.example");
    /**
     * Each URL value is read from configuration once, when the interface is loaded. The segments
     * keep their leading and trailing "/" because the client appends sharedBy directly before them
     * and the topic directly after.
     */
    public static final String ENQUEUE_SERVER_PRODUCE = Configuration.getString("dataque.server.produce", "/produceEvent/");
    public static final String ENQUEUE_SERVER_CONSUME = Configuration.getString("dataque.server.consume", "/consumeEvent/");
    public static final String ENQUEUE_SERVER_ACK = Configuration.getString("dataque.server.ack", "/ackEvent/");
    /**
     * Used whenever a caller passes a null topic.
     */
    public static final String ENQUEUE_SERVER_TOPIC = Configuration.getString("dataque.server.topic", "TestTopic");

    /* 
    * Represent the meta used while sending the event to dataque 
    * server to identify the event
    */
    public static final String ENQUEUE_DATA_KEY = "TT_KEY";
    public static final String ENQUEUE_DATA_TIMESTAMP = "TIMESTAMP";
    public static final String ENQUEUE_DATA_SCHEMA_NAME = "SCHEMA_NAME";
    public static final String ENQUEUE_DATA_SOURCE_CLUSTER = "SOURCE_CLUSTER";
    public static final String ENQUEUE_DATA_SOURCE_APP = "SOURCE_APP";
    public static final String ENQUEUE_DATA_SOURCE_LOGIN = "SOURCE_LOGIN";
    public static final String ENQUEUE_DATA_SOURCE_MODULE = "MODULE";
    public static final String ENQUEUE_DATA_SOURCE_DATA = "DATA";
    public static final String ENQUEUE_DATA_SOURCE_FILTER = "SOURCE_FILTER";

}
