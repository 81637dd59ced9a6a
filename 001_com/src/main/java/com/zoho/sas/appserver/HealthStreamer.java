/*
 * Runs one background thread per process that pushes a Health message on the most recent gRPC
 * stream at a configurable interval. The first start call creates the thread and starts it, and
 * later calls complete the old stream and swap in the new one. The stream is replaced and read
 * only under the instance lock, so a swap never happens in the middle of a send. Each message
 * combines per-IP load-balancer check counters from ServerHealthCheckFilter with the grid's
 * started flag and two timestamps.
 */
package com.zoho.sas.appserver;

import com.adventnet.sas.server.GridService;
import com.zoho.conf.Configuration;
import com.zoho.sas.filter.ServerHealthCheckFilter;
import com.zoho.sas.grpc.appserver.Health;
import com.zoho.sas.grpc.appserver.LbCheck;

import io.grpc.stub.ServerCallStreamObserver;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

class HealthStreamer extends Thread {

  private static final Logger LOGGER = Logger.getLogger(HealthStreamer.class.getName());

  private static HealthStreamer healthStreamer;

  private ServerCallStreamObserver<Health> stream;

  private HealthStreamer(ServerCallStreamObserver<Health> stream) {
    super("HealthStreamer");
    this.stream = stream;
    // The thread begins running as soon as it is constructed.
    start();
  }

  /**
   * Being synchronized at class level ensures concurrent first calls create only one thread.
   */
  static synchronized void start(ServerCallStreamObserver<Health> stream) {
    if (healthStreamer == null) {
      healthStreamer = new HealthStreamer(stream);
    }
    else {
      healthStreamer.restart(stream);
    }
  }

  private synchronized void restart(ServerCallStreamObserver<Health> stream) {
    // Completing the previous stream lets that client see the end of its stream before the new one
    // takes over.
    this.stream.onCompleted();
    this.stream = stream;
  }

  @Override
  public void run() {
    try {
      streamForever();
    }
    catch (Exception e) {
      // The loop ends only if an exception escapes it, such as an interrupt during the sleep.
      LOGGER.log(Level.WARNING,"HealthStreamer thread quit: ", e);
    }
  }

  private void streamForever() throws Exception {
    while (true) {
      synchronized (this) {
        // A message is sent only when the transport can accept it. A stream that is not ready or
        // has been cancelled is skipped this round and checked again after the sleep.
        if (stream.isReady()) {
          String msg = "Health stream available: sending health metrics.";
          logDebug(msg);
          try {
            stream.onNext(metrics());
          }
          catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Health stream send failed: ", e);
          }
        }
        else if (stream.isCancelled()) {
          String msg = "Health stream was cancelled.";
          logDebug(msg);
        }
      }
      // The sleep happens outside the lock so restart is not blocked for the interval. The
      // interval, 60000 ms by default, is read on every pass, so a change applies from the next
      // round.
      Thread.sleep(Configuration.getLong("sas.appserver.health.metrics.interval.ms", 60000L));
    }
  }

  private Health metrics() {
    Health.Builder builder = Health.newBuilder();
    LbHealthCheck lbHealthCheck = ServerHealthCheckFilter.getLBHealthCheckMetrics();
    Map<String, AtomicLong> lbHealthCheckCounters = lbHealthCheck.getLbCheckCounter();

    for (Map.Entry<String, AtomicLong> entry : lbHealthCheckCounters.entrySet()) {
      LbCheck.Builder lbHealthCheckBuilder = LbCheck.newBuilder();
      lbHealthCheckBuilder.setIp(entry.getKey());
      lbHealthCheckBuilder.setLbCheckCounter(entry.getValue().get());

      builder.addLbChecks(lbHealthCheckBuilder.build());
    }

    builder
      .setCurrentHealth(GridService.isStarted)
      .setLbCheckTime(lbHealthCheck.getLbCheckTime())
      .setServerStartupTime(lbHealthCheck.getServerStartupTime());
    return builder.build();
  }
  
  private void logDebug(String msg) {
    // The flag is read for each message, so raising debug logging to INFO needs no restart.
    boolean isDebugEnabled = Configuration.getBoolean("enable.health.check.metrics.debug", "false");
    if (isDebugEnabled) {
      LOGGER.log(Level.INFO, msg);
    }
    else {
      LOGGER.log(Level.FINE, msg);
    }
  }
}
