/*
 * Keeps per-thread job context in a map held by one ThreadLocal: user ID, schema ID, repetition
 * and a deleted-schedule flag. set replaces the whole map and returns the previous one, clear
 * empties the slot, and the getters read the current map.
 */
package com.zoho.scheduler;

import java.util.HashMap;
import java.util.Map;

public class TEThreadLocal {

    public static final String USER_ID = "user-id";
    public static final String SCHEMA_ID = "schema-id";
    public static final String REPETITION = "repetition";
    public static final String IS_SCHEDULE_DELETED = "is-schedule-deleted";
    private static ThreadLocal tl = new ThreadLocal();

    public static Object set(long userId, long schemaId, String repetition) {
        Object oldTl = tl.get();
        Map obj = new HashMap();
        obj.put(REPETITION, repetition);
        obj.put(USER_ID, userId);
        obj.put(SCHEMA_ID, schemaId);
        tl.set(obj);
        return oldTl;
    }
    
    public static boolean isSet () {
        return tl.get() != null;
    }

    /**
     * Call set first on this thread; with no map the null cannot be unboxed and
     * NullPointerException is thrown.
     */
    public static long getUserId() {
        return (long)get(USER_ID);
    }

    public static long getSchemaId() {
        return (long)get(SCHEMA_ID);
    }

    public static String getRepetition() {
        return (String)get(REPETITION);
    }
    
    /**
     * Does nothing when no context is set on the thread. Once it is set, shouldRescheduleJob
     * returns false until the next set or clear.
     */
    public static void setRescheduleFlag(){
        set(IS_SCHEDULE_DELETED, true);
    }
    
    public static boolean shouldRescheduleJob(){
        if(get(IS_SCHEDULE_DELETED) != null){
            return false;
        }
        else{
            return true;
        }
    }

    public static void clear() {
        tl.set(null);
    }

    private static Object get(String key) {
        Map obj = (HashMap) tl.get();
        if (obj != null) {
            return obj.get(key);
        }
        return null;
    }

    private static void set(String key, Object val) {
        Map obj = (HashMap) tl.get();
        if (obj != null) {
            obj.put(key, val);
        }
    }
}
