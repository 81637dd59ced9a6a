/*
 * Reads the client class name from the system property once, in the static initializer when the
 * class loads, so setting the property later has no effect; useDataprepJavaAPIs is true only for a
 * non-null, non-empty value.
 */
package com.zoho.dataprep.client;

public class DPDataprepConfig {

    private static String dataprepJavaClientClassName;

    public static final String DATAPREP_JAVA_API_PROPERTY_NAME = "dp.dataprep.java.api.class.name";

    static {
        if(System.getProperty(DATAPREP_JAVA_API_PROPERTY_NAME) != null) {
            dataprepJavaClientClassName = System.getProperty(DATAPREP_JAVA_API_PROPERTY_NAME);
        }
    }

    public static boolean useDataprepJavaAPIs() {
        return dataprepJavaClientClassName != null && !dataprepJavaClientClassName.isEmpty();
    }

    public static String getDataprepJavaClientClassName() {
        return dataprepJavaClientClassName;
    }
}
