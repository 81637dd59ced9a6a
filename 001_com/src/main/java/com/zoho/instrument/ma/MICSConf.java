/*
 * Holds process-wide settings in static fields, written through the setters and read through the
 * getters, with no validation, so any unset value stays null. getURL builds a static-file address
 * from the static domain and version, and getConfigurations exposes the service id and in-product
 * domain as JSON.
 */
package com.zoho.instrument.ma;

import org.json.JSONObject;

public class MICSConf {

    private static String serviceID = null;
    private static String staticdomain = null;
    private static String inproductdomain = null;
    private static String inproductstaticversion = null;


    public static void setServiceID(String serviceID) {
        MICSConf.serviceID = serviceID;
    }

    public static void setJSStaticDomain(String staticdomain) {
        MICSConf.staticdomain = staticdomain;
    }

    public static void setInproductDomain(String inproductdomain) {
        MICSConf.inproductdomain = inproductdomain;
    }
    public static void setInproductStaticVersion(String inproductstaticversion) {
        MICSConf.inproductstaticversion = inproductstaticversion;
    }
    
    public static String getServiceID() {
        return serviceID;
    }
    /**
     * Returns the same value as getServiceID, because no separate field exists for it.
     */
    public static String getSpaceID() {
        return serviceID;
    }   
    
    public static String getJSStaticDomain() {
        return staticdomain;
    }       
    
    public static String getInproductDomain() {
        return inproductdomain;
    }

    public static String getInproductStaticVersion() {
        return inproductstaticversion;
    }

    public static String getURL( String filename ) {
        return "https://"+MICSConf.staticdomain+ "/micsinproduct/"+inproductstaticversion+"/"+filename;
    }

    public static JSONObject getConfigurations() {
        JSONObject json = new JSONObject();
        // In org.json, putting a null value removes the key, so unset fields are left out of the
        // JSON.
        json.put("serviceid",serviceID);
        json.put("inproductdomain", inproductdomain);
        return json;
    }
    
}
