/*
 * Holds load-balancer check statistics: a counter per load-balancer IP, the last check time and
 * the server startup time. The counter map is returned live to readers such as the health
 * streamer.
 */
package com.zoho.sas.appserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class LbHealthCheck {

    private Long lbCheckTime = 0L;
    private ConcurrentHashMap<String, AtomicLong> lbCheckCounter = new ConcurrentHashMap<String, AtomicLong>();
    private Long serverStartupTime = 0L;

    public Long getLbCheckTime() {
        return lbCheckTime;
    }

    public Map<String, AtomicLong> getLbCheckCounter() {
        return lbCheckCounter;
    }

    public Long getServerStartupTime() {
        return serverStartupTime;
    }

    public void setLbCheckTime(Long lbCheckTime) {
        this.lbCheckTime = lbCheckTime;
    }
    

    public void setServerStartupTime(Long serverStartupTime) {
        this.serverStartupTime = serverStartupTime;
    }

    /**
     * Adds one to the count for lbIp and creates it at zero on first use. putIfAbsent makes
     * concurrent first calls for the same IP share one counter, so two calls give 2.
     */
    public void setLbCheckCounter(String lbIp) {
        if(lbCheckCounter.get(lbIp) == null) {
            lbCheckCounter.putIfAbsent(lbIp, new AtomicLong(0L));
        }
        lbCheckCounter.get(lbIp).incrementAndGet();
    }
}
