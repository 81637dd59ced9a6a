/*
 * Runs each QueuedJob on a thread pool that belongs to its queue. submitJob wraps the job and
 * hands it to that queue's executor. Executors live in a static map keyed by queue id and are
 * built on first use, sized from the queue manager's thread count. getInstance returns a new
 * object on every call, but all of them share the static map and flag.
 */
package com.zoho.scheduler;

import com.zoho.conf.Configuration;
import com.zoho.scheduler.instrument.WrappedJobWrapper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class JobProcessor {
  /**
   * Set once, when the class is loaded, from com.zoho.taskengine.own.sequence.generation.
   */
  private static boolean isOwnSeqGeneration = false; // No I18N

  private static ConcurrentHashMap<Long, ThreadPoolExecutor> queueIdVsExecutorMap = new ConcurrentHashMap<>();
  private static final Logger LOGGER = Logger
      .getLogger(JobProcessor.class.getName());

  public static JobProcessor getInstance() throws Exception {
    return new JobProcessor();
  }

  static {
    isOwnSeqGeneration = Configuration.getBoolean("com.zoho.taskengine.own.sequence.generation");
  }

  public void submitJob(QueuedJob queuedJob) throws Exception {
    JobWrapper jobWrapper = createJobWrapper(queuedJob);
    getThreadPoolExecutor(queuedJob.getQueueID()).submit(jobWrapper);
  }

  private ThreadPoolExecutor getThreadPoolExecutor(final Long queueID)
      throws Exception {
    ThreadPoolExecutor tpe = queueIdVsExecutorMap.get(queueID);
    if (tpe != null) {
      return tpe;
    }
    ThreadFactory tf = new ThreadFactory() {
      private AtomicLong counter = new AtomicLong(1);

      public Thread newThread(Runnable run) {
        return new Thread(run, queueID + "-" + counter.getAndIncrement());
      }
    };

    int noOfThreads = getNOOfThreads(queueID);

    // The waiting queue holds no more than the thread count. With 4 threads, 4 jobs run and 4
    // wait; a ninth submission goes to CallerRunsPolicy and runs on the submitting thread, which
    // slows down the caller.
    BlockingQueue queue = new LinkedBlockingQueue(noOfThreads);

    tpe = new ThreadPoolExecutor(noOfThreads, noOfThreads, 1, TimeUnit.MINUTES, queue, tf,
        new ThreadPoolExecutor.CallerRunsPolicy());
    // Core threads also end after one idle minute, so an idle queue holds no threads.
    tpe.allowCoreThreadTimeOut(true);
    // Two callers can both build an executor for the same queue. putIfAbsent keeps the first one,
    // and the second is dropped before any of its threads have started.
    ThreadPoolExecutor existing = queueIdVsExecutorMap.putIfAbsent(queueID, tpe);
    return existing != null ? existing : tpe;

  }

  private int getNOOfThreads(Long queueID) throws Exception {
    IQueueManager helper = ProxyFactory.getInstance().getIQueueManager(queueID);
    return helper.getNOOfThreads();
  }

  private JobWrapper createJobWrapper(QueuedJob qj) {
    // The setting is read on every submission, so changing it affects later jobs.
    if (Configuration.getBoolean("com.zoho.instrument")) {
      return new WrappedJobWrapper(qj);
    } else {
      return new JobWrapper(qj);
    }
  }

  static boolean isOwnSeqGeneration() {
    return isOwnSeqGeneration;
  }
}
