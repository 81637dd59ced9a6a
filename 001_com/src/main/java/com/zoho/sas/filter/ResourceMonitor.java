/*
 * Reports resource pressure by setting a drain header on the health-check response when heap or
 * process CPU use exceeds 90 percent; it never throws, so the health check itself still reports
 * success.
 */
package com.zoho.sas.filter;

import com.sun.management.OperatingSystemMXBean;
import com.zoho.conf.Configuration;

import java.lang.management.ManagementFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A resource monitor. This service notifies the load balancer through a drain header when SAS
 * runs into resource pressure.
 */
public class ResourceMonitor implements AppHealth {

  /**
   * The header name and value are read from configuration once, when the instance is built.
   */
  private final String headerName = Configuration.getString("at.resource.monitor.drain.header", "ZALB_DRAIN");
  private final String headerValue = Configuration.getString("at.resource.monitor.drain.value", "yes");

  ResourceMonitor(){
  }

  @Override
  public void monitor(HttpServletRequest request, HttpServletResponse response) {
    // Short-circuit evaluation means CPU load is not sampled when memory is already high.
    boolean highResourceUsage = isMemoryUsageHigh() || isProcessorUsageHigh();
    if (highResourceUsage)
    {
      response.setHeader(headerName, headerValue);
    }
  }

  private boolean isMemoryUsageHigh(){
    // Get the Java runtime
    Runtime jvm = Runtime.getRuntime();
    // Calculate the used memory
    long freeMemoryInMB = jvm.freeMemory() / 1048576;
    long totalMemoryInMB = jvm.totalMemory() / 1048576;
    long maxMemoryInMB = jvm.maxMemory() / 1048576;
    long usedMemoryInMB = totalMemoryInMB - freeMemoryInMB;
    // Used memory is measured against the maximum heap, not the current heap: total 900 MB, free
    // 100 MB and max 1000 MB give 80 percent, which is not high.
    double usedMemoryPercentage = (usedMemoryInMB * 100.0) / maxMemoryInMB;
    return usedMemoryPercentage > 90;
  }

  private boolean isProcessorUsageHigh(){
    OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    // getProcessCpuLoad returns a fraction from 0.0 to 1.0, or a negative value when unavailable,
    // which is then treated as not high.
    double cpuUsagePercentage = osBean.getProcessCpuLoad() * 100d;
    return cpuUsagePercentage > 90;
  }
}
