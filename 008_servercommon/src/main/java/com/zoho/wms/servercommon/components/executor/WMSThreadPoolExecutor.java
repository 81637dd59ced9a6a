/*
 * Runs a pool of worker threads that take events from one queue, either a BufferedQueue or a
 * java.util.concurrent BlockingQueue chosen by the constructor, and pass each event to a single
 * WmsTask handler. execute either refuses an event (when blocked or over maxQueueLimit, counting
 * it as blocked) or enqueues it, then may start a core worker while below corePoolSize, or a
 * non-core worker once the queue length reaches threadCreationLimit. Core workers fetch without a
 * timeout; non-core workers wait up to keepAliveTime and retire when nothing arrives, returning
 * their id to freeWorkerIds. mainLock guards the worker sets and the id set, while pool sizes and
 * counters are atomics read without it. Pause, block, drain and shutdown work through flags that
 * execute and the workers read between events.
 */
package com.zoho.wms.servercommon.components.executor;

import com.zoho.wms.servercommon.components.queue.BufferedQueue;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread pool executor that passes every queued event to one WmsTask handler.
 *
 */


public class WMSThreadPoolExecutor {
    private Logger logger = Logger.getLogger(WMSThreadPoolExecutor.class.getName());
    private final String name;
    private String queueType;
    /**
     * Selects which of workQueue and workBlockingQueue is in use; each constructor sets exactly
     * one of them and leaves the other null.
     */
    private final Boolean isBlockingQueue;
    private final BufferedQueue workQueue;
    private final BlockingQueue workBlockingQueue;
    private final ReentrantLock mainLock = new ReentrantLock();
    /**
     * Insertion-ordered sets guarded by mainLock, so setCorePoolSize promotes or demotes the
     * oldest workers first.
     */
    private final HashSet<Worker> coreWorkers = new LinkedHashSet<>();
    private final HashSet<Worker> nonCoreWorkers = new LinkedHashSet<>();
    /**
     * Ids that non-core workers may take, lowest first; with core 2 and max 5 it starts as {3, 4,
     * 5}.
     */
    private final SortedSet<Integer> freeWorkerIds = new TreeSet<>();
    /**
     * High-water marks updated without the lock; the protected reset methods set them back to the
     * current values.
     */
    private int largestPoolSize = 0;
    private int largestActivePoolSize = 0;
    /**
     * Counts started workers; it is raised in addWorker before the thread starts and lowered only
     * when a worker's run loop exits.
     */
    private AtomicInteger currentPoolSize = new AtomicInteger();
    private AtomicInteger activePoolSize = new AtomicInteger();
    /**
     * Events refused by block() or by the queue limit; they are never queued.
     */
    private AtomicLong blockedCount = new AtomicLong();
    private AtomicLong completedTaskCount = new AtomicLong();
    /**
     * Stored in milliseconds whatever unit the caller passed.
     */
    private volatile long keepAliveTime;
    private boolean isShutDown = false;
    private volatile int corePoolSize;
    private volatile int maximumPoolSize;
    /**
     * Queue length at or above which execute may add a non-core worker.
     */
    private int threadCreationLimit;
    /**
     * Zero means no limit; an event is refused only when the queue already holds more than this,
     * so the queue can reach limit + 1.
     */
    private int maxQueueLimit;
    private WmsTask wmstask;
    /**
     * Only shown by toString; behaviour is driven by the boolean flags.
     */
    private String state = "Running";
    private boolean isPaused = false;
    private boolean isBlocked = false;
    /**
     * Static, so installing one stats handler turns stats on for every executor in the process.
     */
    private static boolean isTpeStats = false;
    /**
     * Workers wait on pauseCondition while isPaused is set; play signals it.
     */
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition pauseCondition = pauseLock.newCondition();
    private AtomicLong newThreadsStarted = new AtomicLong(0);
    private static AbsTPEStatHandler tpeStatsHandler;

    public WMSThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                 BufferedQueue workQueue, WmsTask wmstask) {
        // Uses maximumPoolSize as threadCreationLimit, so non-core workers are added only once the
        // queue holds that many events.
        this(name, corePoolSize, maximumPoolSize, keepAliveTime, unit, maximumPoolSize, workQueue, wmstask);
    }

    public WMSThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                 int threadCreationLimit, BufferedQueue workQueue, WmsTask wmstask) {
        // Same rules as java.util.concurrent.ThreadPoolExecutor: core not negative, max positive
        // and not below core, keep-alive not negative.
        if (corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0)
            throw new IllegalArgumentException();
        if (workQueue == null || wmstask == null)
            throw new NullPointerException();
        // threadCreationLimit is raised to at least corePoolSize; with core 0 it becomes 1 so the
        // first event can start a non-core worker (core 0, max 4: 0 < 0 fails, queue size 1 >= 1
        // adds one).
        if (corePoolSize > threadCreationLimit)
            threadCreationLimit = corePoolSize;
        if (threadCreationLimit <= 0 || corePoolSize == 0)
            threadCreationLimit = 1;

        this.workBlockingQueue = null;
        this.name = name;
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.workQueue = workQueue;
        this.isBlockingQueue = false;
        this.keepAliveTime = unit.toMillis(keepAliveTime);
        this.wmstask = wmstask;
        this.threadCreationLimit = threadCreationLimit;
        this.queueType = "BufferedQueue";

        // A duplicate name is only logged; the executor is still built and started.
        if (!WMSThreadPoolExecutorInventory.register(name,this)) {
            logger.info("VS -->  Executor Name is duplicated name - "+name);
        }
        initialize();
    }

    public WMSThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                 BlockingQueue workBlockingQueue, WmsTask wmstask) {
        this(name, corePoolSize, maximumPoolSize, keepAliveTime, unit, maximumPoolSize, workBlockingQueue, wmstask);
    }

    public WMSThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                 int threadCreationLimit, BlockingQueue workBlockingQueue, WmsTask wmstask) {
        // Same validation and clamping as the BufferedQueue constructor.
        if (corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0)
            throw new IllegalArgumentException();
        if (workBlockingQueue == null || wmstask == null)
            throw new NullPointerException();
        if (corePoolSize > threadCreationLimit)
            threadCreationLimit = corePoolSize;
        if (threadCreationLimit <= 0 || corePoolSize == 0)
            threadCreationLimit = 1;

        this.workQueue = null;
        this.name = name;
        this.isBlockingQueue = true;
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.workBlockingQueue = workBlockingQueue;
        this.keepAliveTime = unit.toMillis(keepAliveTime);
        this.wmstask = wmstask;
        this.threadCreationLimit = threadCreationLimit;
        this.queueType = "BlockingQueue";

        if (!WMSThreadPoolExecutorInventory.register(name,this)) {
            logger.info("VS -->  Executor Name is duplicated name - "+name);
        }
        initialize();
    }

    /**
     * Only resets the flags; it does not re-register with the inventory that shutdown removed it
     * from, and new workers start only as later execute calls need them.
     */
    public void restart() {
        this.state = "Running";
        this.isShutDown = false;
    }

    /**
     * Rebuilds the free id set, then pre-starts workers only when a BufferedQueue already holds
     * events, one per event up to the maximum; with core 2, max 5 and 4 queued events it starts 2
     * core and 2 non-core workers.
     */
    private void initialize() {
        freeWorkerIds.clear();
        // Core workers take ids 1..corePoolSize from the pool count, so only ids above
        // corePoolSize go into this set.
        for (int i= corePoolSize+1;i<= maximumPoolSize;i++) {
            freeWorkerIds.add(i);
        }
        if (!this.isBlockingQueue) {
            if (!workQueue.isEmpty()) {
                int queueSize = workQueue.size();
                if (queueSize < corePoolSize) {
                    for (int i = 0; i < queueSize; i++) {
                        addWorker(true);
                    }
                } else if (queueSize < maximumPoolSize) {
                    for (int i = 0; i < corePoolSize; i++) {
                        addWorker(true);
                    }
                    for (int i = corePoolSize; i < queueSize; i++) {
                        addWorker(false);
                    }
                } else {
                    for (int i = 0; i < corePoolSize; i++) {
                        addWorker(true);
                    }
                    for (int i = corePoolSize; i < maximumPoolSize; i++) {
                        addWorker(false);
                    }
                }
            }
        }
        this.isShutDown = false;
        logger.info("NSTPE--> Pool="+name+" started sucessfully. CurrentPoolSize="+currentPoolSize.get()+" CorePoolSize="+corePoolSize+" MaxPoolSize="+maximumPoolSize);
    }

    /**
     * Applies to all executors, because both the flag and the handler are static.
     */
    public static void setTPEStatsHandler(AbsTPEStatHandler tpestatshandler) {
        isTpeStats = true;
        tpeStatsHandler = tpestatshandler;
    }

    public void execute(Object event) {
        if (event == null)
            throw new NullPointerException();
        // Blocked events are dropped and counted, not queued.
        if (isBlocked) {
            if (isTpeStats) {
                tpeStatsHandler.addTPEBlockedStats(name, queueType, "blocked");
            }
            this.blockedCount.incrementAndGet();
            return;
        }
        if (this.isBlockingQueue) {
            // The size check and the add are separate steps, so concurrent callers can push the
            // queue past the limit.
            if (maxQueueLimit!=0 && workBlockingQueue.size() > maxQueueLimit) {
                if (isTpeStats) {
                    tpeStatsHandler.addTPEBlockedStats(name, queueType, "queuefull");
                }
                this.blockedCount.incrementAndGet();
                return;
            }
            workBlockingQueue.add(event);
        } else {
            if (maxQueueLimit!=0 && workQueue.size() > maxQueueLimit) {
                if (isTpeStats) {
                    tpeStatsHandler.addTPEBlockedStats(name, queueType, "queuefull");
                }
                this.blockedCount.incrementAndGet();
                return;
            }
            workQueue.add(event);
        }
        if (isTpeStats) {
            tpeStatsHandler.addTPEInStats(name, queueType);
        }
        // After shutdown events are still queued, but no worker is started for them.
        if (isShutDown)
            return;
        if (this.isBlockingQueue) {
            // Growth rule: fill the core first, then add one non-core worker per event while the
            // queue holds at least threadCreationLimit events; core 2, limit 5, max 8 with 2
            // workers adds a third only when the fifth event is queued. addWorker rechecks the
            // limits under its own lock.
            if (currentPoolSize.get() < corePoolSize) {
                addWorker(true);
            } else if (workBlockingQueue.size() >= threadCreationLimit && currentPoolSize.get() < maximumPoolSize){
                addWorker(false);
            }
        } else {
            if (currentPoolSize.get() < corePoolSize) {
                addWorker(true);
            } else if (workQueue.size() >= threadCreationLimit && currentPoolSize.get() < maximumPoolSize) {
                addWorker(false);
            }
        }
    }

    /**
     * Zero turns the queue limit off.
     */
    public void setMaxQueueLimit(int maxlimit) {
        this.maxQueueLimit = maxlimit;
        logger.info("MG --> Wmstpe "+this.name+" maxQueueLimit updated as "+maxlimit);
    }

    public int getMaxQueueLimit() {
        return this.maxQueueLimit;
    }

    public boolean isBlockingQueue() {
        return this.isBlockingQueue;
    }

    public int getActivePoolSize() {
        return activePoolSize.get();
    }

    /**
     * Same clamping as the constructor, except a core size of 0 does not force the limit to 1
     * here.
     */
    public void setThreadCreationLimit(int threadCreationLimit) {
        if (corePoolSize > threadCreationLimit)
            threadCreationLimit = corePoolSize;
        if (threadCreationLimit <= 0)
            threadCreationLimit = 1;
        this.threadCreationLimit = threadCreationLimit;
    }

    /**
     * Returns -1 for a BufferedQueue, whose capacity is not exposed here.
     */
    public int getQueueRemainingCapacity() {
        if (isBlockingQueue)
            return workBlockingQueue.remainingCapacity();
        return -1;
    }

    public int getQueueSize() {
        if (isBlockingQueue)
            return workBlockingQueue.size();
        return workQueue.size();
    }

    public int getThreadCreationLimit() {
        return threadCreationLimit;
    }

    public int getCurrentPoolSize() {
        return currentPoolSize.get();
    }

    /**
     * Completed plus waiting events; events being handled, and those whose handler threw, are in
     * neither count.
     */
    public long getTotalTaskCount() {
        if (isBlockingQueue)
            return getCompletedTaskCount() + workBlockingQueue.size();
        return getCompletedTaskCount() + workQueue.size();
    }

    public long getCompletedTaskCount() {
        return completedTaskCount.get();
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public long getKeepAliveTime(TimeUnit unit) {
        return unit.convert(keepAliveTime, TimeUnit.MILLISECONDS);
    }

    public int getLargestPoolSize() {
        return largestPoolSize;
    }

    public int getLargestActivePoolSize() {
        return largestActivePoolSize;
    }

    protected void resetLargestPoolSize(){
        this.largestPoolSize = this.currentPoolSize.get();
    }

    protected void resetLargestActivePoolSize() {
        this.largestActivePoolSize = this.activePoolSize.get();
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public long getBlockedCount() {
        return blockedCount.get();
    }

    public BufferedQueue getBufferedQueue() {
        return workQueue;
    }

    public BlockingQueue getBlockingQueue() {
        return this.workBlockingQueue;
    }

    /**
     * Calls addWorker(true) until the pool reaches corePoolSize or is shut down, returning how
     * many threads it started.
     */
    public int prestartAllCoreThreads() {
        int n = 0;
        while (addWorker(true)) {
            ++n;
        }
        return n;
    }

    @Override
    public String toString() {
        if (isBlockingQueue)
            return super.toString()
                    + "[" + this.state
                    + ", pool size = " + currentPoolSize.get()
                    + ", active threads = " + activePoolSize.get()
                    + ", queued tasks = " + workBlockingQueue.size()
                    + ", maximum queue limit = " + this.maxQueueLimit
                    + ", blockedCount = " + this.blockedCount.get()
                    + ", completed tasks = " + completedTaskCount.get()
                    + "]";
        else
            return super.toString()
                    + "[" + this.state
                    + ", pool size = " + currentPoolSize.get()
                    + ", active threads = " + activePoolSize.get()
                    + ", queued tasks = " + workQueue.size()
                    + ", maximum queue limit = " + this.maxQueueLimit
                    + ", blockedCount = " + this.blockedCount.get()
                    + ", completed tasks = " + completedTaskCount.get()
                    + "]";
    }

    /**
     * Orders the two setters so core never exceeds max in between: from (4, 8) to (2, 3) the core
     * is lowered first because 3 < 4; from (4, 8) to (10, 12) the max is raised first, since
     * setting core 10 against max 8 would throw.
     */
    public synchronized void setPoolSize(int corePoolSize, int maxPoolSize) {
        if (corePoolSize < 0 || maxPoolSize <= 0 || maxPoolSize < corePoolSize || keepAliveTime < 0)
            throw new IllegalArgumentException();
        if (maxPoolSize < this.corePoolSize) {
            setCorePoolSize(corePoolSize);
            setMaximumPoolSize(maxPoolSize);
        } else {
            setMaximumPoolSize(maxPoolSize);
            setCorePoolSize(corePoolSize);
        }
    }

    /**
     * Reclassifies existing workers instead of starting or stopping threads; raising the core
     * starts none here, and later execute calls add core workers while below the new size.
     */
    public synchronized void setCorePoolSize(int corePoolSize) {
        if (isShutDown) {
            return;
        }
        try {
            mainLock.lock();
            if (corePoolSize > maximumPoolSize || corePoolSize < 0)
                throw new IllegalArgumentException();
            int delta = corePoolSize - this.corePoolSize;
            this.corePoolSize = corePoolSize;
            if (delta > 0) {
                // Promotes up to delta non-core workers; their next fetch no longer uses the
                // keep-alive timeout.
                if (!nonCoreWorkers.isEmpty()) {
                    for (Iterator<Worker> iterator = nonCoreWorkers.iterator(); iterator.hasNext(); ) {
                        Worker worker = iterator.next();
                        worker.setasCore();
                        coreWorkers.add(worker);
                        iterator.remove();
                        if (--delta == 0)
                            break;
                    }
                }
            } else if (delta < 0) {
                // Demotes core workers; an idle one is interrupted so that, if its wait ends
                // without an event, it takes the non-core retire path.
                for (Iterator<Worker> iterator = coreWorkers.iterator(); iterator.hasNext(); ) {
                    Worker worker = iterator.next();
                    worker.removeAsCore();
                    if (!worker.isHandleInProgress)
                        worker.interrupt();
                    iterator.remove();
                    nonCoreWorkers.add(worker);
                    if (++delta == 0)
                        break;
                }
            }
        } finally {
            mainLock.unlock();
        }
        // Keeps threadCreationLimit at least the new core size, and at 1 when the core is 0.
        if (corePoolSize > threadCreationLimit)
            threadCreationLimit = corePoolSize;
        if (corePoolSize == 0)
            threadCreationLimit = 1;
    }

    /**
     * Shrinking marks up to |delta| non-core workers to stop once their current event ends, and
     * only when the pool exceeds the new max; growing adds the new ids and starts delta non-core
     * workers after the lock is released (max 5 to 8 adds ids 6, 7, 8 and three workers).
     */
    public synchronized void setMaximumPoolSize(int maximumPoolSize) {
        if (isShutDown) {
            return;
        }
        int delta = 0;
        try {
            mainLock.lock();
            if (this.corePoolSize > maximumPoolSize || maximumPoolSize < 1)
                throw new IllegalArgumentException();
            delta = maximumPoolSize - this.maximumPoolSize;
            if (delta < 0) {
                if (currentPoolSize.get() > maximumPoolSize) {
                    for (Iterator iterator = nonCoreWorkers.iterator(); iterator.hasNext(); ) {
                        Worker worker = (Worker) iterator.next();
                        worker.shutdown();
                        if (!worker.isHandleInProgress)
                            worker.interrupt();
                        if (++delta == 0)
                            break;
                    }
                }
            } else if (delta != 0) {
                for (int i = 1; i <= delta; i++) {
                    freeWorkerIds.add(i + this.maximumPoolSize);
                }
            }
            this.maximumPoolSize = maximumPoolSize;
        } finally {
            mainLock.unlock();
        }
        // Runs only for a positive delta; addWorker re-enters this object's monitor and takes
        // mainLock itself.
        for (int i=0;i<delta;i++) {
            addWorker(false);
        }
    }

    /**
     * Workers read this field on each timed wait, so a new value applies from their next fetch.
     */
    public void setKeepAliveTime(long time, TimeUnit unit) {
        if (isShutDown) {
            return;
        }
        this.keepAliveTime = unit.toMillis(time);
    }

    /**
     * Refuses new events from execute; events already queued are still processed.
     */
    public void block() {
        logger.info("MG --> Wmstpe Blocked "+this.name);
        this.isBlocked = true;
    }

    public void unblock() {
        logger.info("MG --> Wmstpe Unblocked "+this.name);
        this.isBlocked = false;
    }

    /**
     * Stops every worker after its current event and interrupts its wait, then checks every 50 ms
     * until activePoolSize reads 0 twice in a row, 50 ms apart. Queued events are left in the
     * queue. mainLock is held throughout, so exiting workers wait for it until the loop ends.
     * Returns false if already shut down.
     */
    public boolean shutdown() {
        if (isShutDown) {
            return false;
        }
        try {
            mainLock.lock();
            this.state = "Shutting down";
            for(Worker worker : coreWorkers) {
                worker.shutdown();
                worker.interrupt();
            }
            for(Worker worker : nonCoreWorkers) {
                worker.shutdown();
                worker.interrupt();
            }
            while(true) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+this.name);
                }
                if (activePoolSize.get() == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+this.name);
                    }
                    if (activePoolSize.get() == 0) {
                        this.state = "Terminated";
                        this.isShutDown = true;
                        break;
                    }
                }
            }
        } finally {
            mainLock.unlock();
        }
        WMSThreadPoolExecutorInventory.remove(this.name);
        this.isShutDown = true;
        return true;
    }

    /**
     * Waits, checking every 100 ms, until the queue is empty (events added meanwhile extend the
     * wait), then stops workers as shutdown does; unlike shutdown it leaves isShutDown false and
     * the executor registered.
     */
    public boolean drain() {
        if (isShutDown) {
            return false;
        }
        this.state = "Draining";
        if (isBlockingQueue) {
            while (!workBlockingQueue.isEmpty()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+this.name);
                }
            }
        } else {
            while (!workQueue.isEmpty()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+this.name);
                }
            }
        }

        try {
            mainLock.lock();
            for(Worker worker : coreWorkers) {
                worker.shutdown();
                worker.interrupt();
            }
            for(Worker worker : nonCoreWorkers) {
                worker.shutdown();
                worker.interrupt();
            }
            while(true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+this.name);
                }
                if (activePoolSize.get() == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        logger.fine("VS_ERR --> InterruptedException while ShuttingDown "+this.name);
                    }
                    if (activePoolSize.get() == 0) {
                        this.state = "Terminated";
                        return true;
                    }
                }
            }
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Workers stop at their next pause check; events already being handled run to the end.
     */
    public void pauseAsync() {
        this.state = "Paused";
        this.isPaused = true;
    }

    /**
     * Also waits, checking every 500 ms, until no handler is running.
     */
    public void pauseSync() {
        this.state = "Paused";
        this.isPaused = true;
        while (activePoolSize.get() != 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                logger.fine("VS --> InterruptedException");
            }
        }
    }

    /**
     * Clears the flag before signalling under pauseLock, so a worker that rechecks isPaused under
     * the lock does not wait again.
     */
    public void play() {
        if (!isPaused)
            return;
        this.state = "Running";
        try {
            this.isPaused = false;
            pauseLock.lock();
            pauseCondition.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * Synchronized with the pool-size setters. Returns false at the size limit, when no id is free
     * for a non-core worker, or after shutdown. A core worker's id is the new pool size, so with
     * core 2 and max 5 the core threads are name_1 and name_2 and the first non-core one is
     * name_3.
     */
    private synchronized boolean addWorker(boolean isCore) {
        if(currentPoolSize.get() >= (isCore ? corePoolSize : maximumPoolSize)) {
            return false;
        }
        if (!isCore && freeWorkerIds.isEmpty())
            return false;

        int count = 0;
        try {
            mainLock.lock();
            if (isShutDown)
                return false;
            // Raised before the thread starts so concurrent checks see the new worker at once.
            count = currentPoolSize.incrementAndGet();
            // non-core workers take the lowest free worker id instead of the pool size
            if (!isCore) {
                count = freeWorkerIds.iterator().next();
            }
            Worker worker = null;
            if (this.isBlockingQueue)
                worker = new Worker(isCore, keepAliveTime, workBlockingQueue, wmstask, this.name+"_"+count, count);
            else
                worker = new Worker(isCore, keepAliveTime, workQueue, wmstask, this.name+"_"+count, count);
            worker.start();
            if(isCore) coreWorkers.add(worker);
            else nonCoreWorkers.add(worker);
            newThreadsStarted.incrementAndGet();
            // Removes the id taken; a core worker's id is removed too if it happens to be in the
            // set.
            freeWorkerIds.remove(count);
        }
        finally {
            mainLock.unlock();
        }
        if (currentPoolSize.get() > largestPoolSize)
            largestPoolSize = currentPoolSize.get();
        return true;
    }

    /**
     * Read-and-reset: each call returns the threads started since the previous call.
     */
    public long getNewThreadStartedCount() {
        long count =  this.newThreadsStarted.get();
        newThreadsStarted.set(0);
        return count;
    }

    public String getQueueType() {
        return this.queueType;
    }

    /**
     * Discarded events are counted neither as blocked nor as completed.
     */
    protected void clearQueue() {
        if (this.isBlockingQueue) {
            workBlockingQueue.clear();
        } else {
            workQueue.dropAll();
        }
    }

    /**
     * One thread per worker; isCore decides whether its fetch waits without a timeout or up to
     * keepAliveTime.
     */
    class Worker extends Thread
    {
        private int threadIndex;
        private boolean isCore;
        private WmsTask handler;
        private BufferedQueue workQueue;
        private BlockingQueue workBlockingQueue;
        private boolean isBlockingQueue;
        /**
         * Cleared by shutdown() or by retiring; the loop checks it only between events.
         */
        private boolean isThreadAlive = true;
        /**
         * Read by the pool-size setters so a running handler is not interrupted.
         */
        private boolean isHandleInProgress = false;

        public Worker(boolean isCore, long keepAliveTime, BufferedQueue workQueue, WmsTask handler, String name, int index)
        {
            this.isCore = isCore;
            this.workQueue = workQueue;
            this.handler = handler;
            this.setName(name);
            this.threadIndex = index;
            this.isBlockingQueue = false;
        }

        public Worker(boolean isCore, long keepAliveTime, BlockingQueue workBlockingQueue, WmsTask handler, String name, int index) {
            this.isCore = isCore;
            this.workBlockingQueue = workBlockingQueue;
            this.handler = handler;
            this.setName(name);
            this.threadIndex = index;
            this.isBlockingQueue = true;
        }

        @Override
        public void run()
        {
            while(isThreadAlive) {
                try {
                    Object event = null;
                    // Checked again under pauseLock so a play() between the two reads does not
                    // leave the worker waiting.
                    if (isPaused) {
                        try {
                            pauseLock.lock();
                            if (isPaused)
                                pauseCondition.await();
                        } catch (InterruptedException e) {
                            logger.fine("VS --> InterruptedException");
                        } finally {
                            pauseLock.unlock();
                        }
                    }
                    // An InterruptedException leaves event null: a core worker goes back to
                    // waiting, a non-core worker retires.
                    try {
                        if (isBlockingQueue) {
                            if (isCore) {
                                event = workBlockingQueue.take();
                            } else {
                                event = workBlockingQueue.poll(keepAliveTime, TimeUnit.MILLISECONDS);
                            }
                        } else {
                            if (isCore) {
                                event = workQueue.poll();
                            } else {
                                event = workQueue.poll(keepAliveTime);
                            }
                        }
                    } catch (InterruptedException e) {
                        logger.fine("VS --> InterruptedException");
                    }
                    // activePoolSize covers only the time inside the handler, which is what
                    // pauseSync, shutdown and drain wait on.
                    if (event != null) {
                        if (activePoolSize.incrementAndGet() > largestActivePoolSize)
                            largestActivePoolSize = activePoolSize.get();
                        try {
                            isHandleInProgress = true;
                            long srtTime = System.currentTimeMillis();
                            handler.handle(event);
                            completedTaskCount.incrementAndGet();
                            if (isTpeStats) {
                                tpeStatsHandler.addTPEOutStats(name, queueType,(System.currentTimeMillis() - srtTime));
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "VS_ERR --> Exception while processing in WMSThreadPoolExecutor in "+name, e);
                        } catch (Error e) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("VS_ERR --> Error while processing in WMSThreadPoolManager in ").append(name).append(" thred id - ").append(threadIndex);
                            logger.log(Level.SEVERE, buffer.toString(), e);
                            if (isTpeStats) {
                                tpeStatsHandler.handleError(name, queueType, e);
                            }
                        } finally {
                            isHandleInProgress = false;
                        }
                        activePoolSize.decrementAndGet();
                    } else {
                        // no event within keep-alive: a non-core worker retires and frees its id
                        try {
                            mainLock.lock();
                            if (!isCore) {
                                isThreadAlive = false;
                                nonCoreWorkers.remove(this);
                                // The id is returned only while in range, so after max drops from
                                // 8 to 5 a retiring worker 7 does not give id 7 back.
                                if (threadIndex <= maximumPoolSize && threadIndex >= corePoolSize) {
                                    freeWorkerIds.add(threadIndex);
                                }
                            }
                        } finally {
                            mainLock.unlock();
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "VS_ERR --> Exception in worker threads", e);
                }
            }
            // Runs once the loop ends, for both retiring and stopped workers, and is the only
            // place the pool count is lowered.
            try {
                mainLock.lock();
                if (isCore) {
                    coreWorkers.remove(this);
                } else {
                    nonCoreWorkers.remove(this);
                }
                currentPoolSize.decrementAndGet();
            } finally {
                mainLock.unlock();
            }
        }

        /**
         * Only clears the flag; the thread exits after its current iteration.
         */
        void shutdown() {
            this.isThreadAlive = false;
        }

        /**
         * Changes the wait mode from the next fetch on.
         */
        void setasCore() {
            this.isCore = true;
        }

        void removeAsCore() {
            this.isCore = false;
        }
    }

    /**
     * Each value is read separately, so the snapshot is not atomic; WaitingThreadSize is current
     * minus active, e.g. 6 workers with 4 handling gives 2, and only the key for the queue type in
     * use is added.
     */
    public Hashtable<String, String> getStats() {
        Hashtable<String, String> table = new Hashtable<>();
        int activePoolSize = getActivePoolSize();
        int currentPoolSize = getCurrentPoolSize();
        table.put("CorePoolSize", Integer.toString(getCorePoolSize()));
        table.put("MaxPoolSize", Integer.toString(getMaximumPoolSize()));
        table.put("KeepAliveTime", Long.toString(getKeepAliveTime(TimeUnit.MILLISECONDS)) + " ms");
        table.put("CompletedTaskCount", Long.toString(getCompletedTaskCount()));
        table.put("ActivePoolSize", Integer.toString(activePoolSize));
        table.put("LargestPoolSize", Integer.toString(getLargestPoolSize()));
        table.put("LargestActivePoolSize", Integer.toString(getLargestActivePoolSize()));
        table.put("CurrentPoolSize", Integer.toString(currentPoolSize));
        table.put("WaitingThreadSize", Integer.toString(currentPoolSize - activePoolSize));
        if (isBlockingQueue) {
            table.put("BlockingQueueSize", Integer.toString(getBlockingQueue().size()));
        } else {
            table.put("BufferedQueueSize", Integer.toString(getBufferedQueue().size()));
        }
        return table;
    }

}
