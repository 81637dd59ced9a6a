/*
 * Keeps a FIFO queue whose elements live in two in-memory ring buffers and, when the producer
 * buffer fills, in numbered files on disk that the consumer side reads back in order. Producers
 * write into inRingBuffer under inLock, and a full buffer is serialized to the next write file and
 * replaced. Consumers read under outLock from outRingBuffer, refill it from the oldest disk file,
 * and fall back to inRingBuffer only when no file is pending, which keeps insertion order. Blocked
 * readers wait on two conditions of inLock that add() and interruptIfEmpty() signal. close()
 * writes both buffers (and the ack map) into the folder so a new instance on the same folder
 * resumes from them.
 */
package com.zoho.wms.servercommon.components.queue;

import com.zoho.wms.servercommon.serialization.WMSSerialization;
import com.zoho.wms.servercommon.serialization.WMSSerializationFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BufferedQueue {

    private static Logger logger = Logger.getLogger(BufferedQueue.class.getName());
    /**
     * Producer-side buffer; add() replaces it when full, and readers take from it only after both
     * the out buffer and the disk backlog are empty.
     */
    private CircularList inRingBuffer = null;
    /**
     * Consumer-side buffer; replaced by the contents of each disk file as it is loaded, and
     * restored from the .mem file written by close().
     */
    private CircularList outRingBuffer = null;
    /**
     * incounter counts every element accepted by add(); outcounter counts each non-null result of
     * peek() and get().
     */
    private long incounter = 0;
    private long outcounter = 0;
    /**
     * Snapshots of the two counters taken by getWmsQStats, so that each call reports only the
     * change since the previous call.
     */
    private long  previncounter = 0;
    private long  prevoutcounter = 0;
    /**
     * Separate snapshots for collectStatsAndReset, so it and getWmsQStats can each compute their
     * own deltas without disturbing the other.
     */
    private long bqStatIncounter = 0;
    private long bqStatOutcounter = 0;
    /**
     * Set by close() and cleared by open(); while set, add returns false, reads return null,
     * isEmpty reports true and size reports 0.
     */
    private boolean freezeQ = false;
    private boolean isClosed = false;
    /**
     * Used both as the capacity of each ring buffer and as the element count assumed for every
     * pending disk file in size() and drop().
     */
    private int qSize;
    private final int defaultSize = 500;
    private boolean clearStats = false;
    /**
     * Incremented by Serializer on each successful write and read (including the .mem and ack map
     * files) and zeroed by each getWmsQStats call.
     */
    private int createdfiles = 0;
    private int proccesdfiles = 0;
    /**
     * Whenever both locks are needed, outLock is taken before inLock (peek, get, close,
     * dropFiles); keeping that order is what prevents two such paths from deadlocking.
     */
    private final ReentrantLock inLock;
    private final ReentrantLock outLock;
    /**
     * Number of threads currently blocked on coreCondition (untimed) and maxCondition (timed);
     * add() and interruptIfEmpty() signal only when a count is above zero, untimed waiters first.
     */
    private AtomicLong coreWaitingCount = new AtomicLong();
	private AtomicLong maxWaitingCount = new AtomicLong();
    /**
     * Creation time in milliseconds, used to report alive time in whole minutes.
     */
    private long st;
    private ErrorMonitor em = null;
    private Serializer serializer = null;
    private AckController ackController = null;
    private DiskController diskController = null;
    /**
     * Gates the saving of the ack map in close(); when false, the ack controller's state is not
     * written out.
     */
    private boolean isAckCntlrEnabled = false;
    private String fileName;
    private String folderPath;
    private boolean isAREnabled = false;
    /**
     * Set by interruptIfEmpty(); makes waitTillDataAvailable skip waiting and the next
     * peek()/get() return null, after which that read's finally clears it, so one interrupt
     * affects one read.
     */
    private boolean isInterrupted;
    private QueueListener queueListener;
    /**
     * Passed to CircularList when a failed write strips unserializable elements before retrying.
     */
    private String serialization_type = "FST";
    /**
     * Both conditions belong to inLock, so a waiter releases inLock while blocked and add(), which
     * holds inLock, can signal it.
     */
    private final Condition coreCondition;
    private final Condition maxCondition;

    /**
     * Builds the locks, validates the size, prepares the disk folder and counters, then restores
     * the consumer buffer from a .mem file if a previous close() left one. A directory that cannot
     * be prepared makes the constructor throw a RuntimeException.
     */
    public BufferedQueue(String folderPath, String fileName, int qSize) {
    	this.inLock = new ReentrantLock();
        this.outLock = new ReentrantLock();
        this.coreCondition = inLock.newCondition();
        this.maxCondition = inLock.newCondition();
        // A qSize of zero or below falls back to defaultSize; for example qSize -5 gives ring
        // buffers of 500 elements.
        boolean isSizeValid = qSize > 0;
        if(!isSizeValid) {
            logger.log(java.util.logging.Level.WARNING, "BQ --> QSize is given as Zero, so setting it to default value={0} ", defaultSize);
        }
        this.qSize = isSizeValid ? qSize : defaultSize;
        serializer = new Serializer();
        em = new ErrorMonitor();
        diskController = new DiskController(folderPath, fileName);
        // initialize() scans the folder for existing numbered files so reading resumes at the
        // lowest one and writing continues after the highest.
        if(!diskController.initialize()) {
            logger.severe("HB_ERR --> DiskController is not initialized. filePath="+folderPath+", fileName="+fileName);
            throw new RuntimeException("Unable to initialize the DiskController");
        }
        inRingBuffer = new CircularList(this.qSize);
        // loadMemFile returns null when no .mem file exists, in which case an empty buffer is
        // used; the file is deleted once read.
        outRingBuffer = diskController.loadMemFile();
        if(outRingBuffer == null) {
            outRingBuffer = new CircularList(this.qSize);
        }
        isInterrupted = false;
        this.fileName = fileName;
        this.folderPath = folderPath;
        st = System.currentTimeMillis();
    }

    /**
     * Appends obj and returns true unless the queue is frozen. When the producer buffer is full,
     * it is first serialized to the next numbered file and replaced by an empty buffer before the
     * new element goes in, then one waiting reader is woken.
     */
    public boolean add(Object obj) {
        // A frozen queue refuses new elements with false. Checked again under the lock, since
        // close() may have saved and cleared the buffers while this call waited for it.
        if (freezeQ) { return false; }
        inLock.lock();
        try{
            if (freezeQ) { return false; }
            if (inRingBuffer.isFull()) {
                int tryCount = 0;
                // Allocating the file marks it as being written, so a reader that reaches this
                // file number in getNextReadFile waits until saveToFile marks the write completed.
                File file = diskController.getNextWriteFile();
                while (!diskController.saveToFile(inRingBuffer, file) && tryCount < 3) {
                    tryCount++;
                    em.tryWriteCount++;
                }
                // The save is repeated while it fails and tryCount is below 3, each failure
                // counted in em.tryWriteCount; reaching tryCount 3 is logged as dropping the
                // buffer.
                if (tryCount >= 3) {
                    logger.severe("BQERR--> Failure while saving CL. Dropping CircularList for fileName=" + fileName + " filePath=" + folderPath);
                }
                // The full buffer is replaced whether or not it was saved, so elements of a buffer
                // that could not be written are not kept.
                inRingBuffer = new CircularList(qSize);
            }
            incounter++;
            inRingBuffer.put(obj);
            if(queueListener != null){
                queueListener.onAdd();
            }
            // Only one waiter is woken per add, preferring an untimed waiter over a timed one.
            if(coreWaitingCount.get() > 0){
            	coreCondition.signal();
            }else if(maxWaitingCount.get() > 0){
            	maxCondition.signal();
            }
        }finally{
            inLock.unlock();
        }
        return true;
    }

    /**
     * Waits up to time milliseconds (-1 waits without limit) for data and then returns the head as
     * peek() does.
     */
    protected Object peek(long time) {
		if (freezeQ) {
			return null;
		}
        waitTillDataAvailable(time);
        return peek();
    }

    /**
     * Returns the head element without removing it, or null when frozen, interrupted or nothing is
     * readable. A non-null result still increments outcounter and fires onRemove, the same as
     * get().
     */
    protected Object peek() {
		if (freezeQ) {
			return null;
		}
		
		outLock.lock();
        try{
        	Object obj = null;
	        if (isInterrupted || freezeQ) {
	            return null;
	        }
	        if (outRingBuffer.isEmpty()) {
	            CircularList tempOutRingBuffer = null;
	
	            // The out buffer is empty, so the oldest disk file is loaded next; disk data is
	            // always older than anything in inRingBuffer.
	            if (diskController.hasFilesInDisk()) {
	                tempOutRingBuffer = diskController.loadFromFile();
	                // Each loadFromFile consumes and deletes one file, so files that fail to load
	                // or hold no elements are skipped (counted in skipReadFile) until one has data
	                // or none remain.
	                while ((tempOutRingBuffer == null || tempOutRingBuffer.isEmpty()) && diskController.hasFilesInDisk()) {
	                    em.skipReadFile++;
	                    tempOutRingBuffer = diskController.loadFromFile();
	                }
	            }
	
	            // If no usable file was found, the old empty out buffer stays in place.
	            if (tempOutRingBuffer != null) {
	                outRingBuffer = tempOutRingBuffer;
	            }
	        }
	        if (!outRingBuffer.isEmpty()) {
	            obj = outRingBuffer.peek();
	        } else {
	        	// inLock is taken while outLock is held, following the lock order. The disk check
	        	// is repeated under inLock because a producer may have spilled inRingBuffer to a
	        	// file since the earlier check; reading inRingBuffer then would return an element
	        	// newer than those on disk, so null is returned and counted instead.
	        	inLock.lock();
	            try{
	                if (diskController.hasFilesInDisk()) {
	                    em.ringModifiedOnWait++;
	                    obj = null;
	                } else {
	                    obj = inRingBuffer.peek();
	                }
	            }finally{
	            	inLock.unlock();
	            }
	        }
            // Only a non-null result counts as removed for the counters and the listener.
            if (obj != null) {
                outcounter++;
                if (queueListener != null) {
                    queueListener.onRemove();
                }
            }
	        return obj;
        }finally{
        	// Cleared on every exit, including the early null return, so a pending interrupt is
        	// consumed by exactly one read.
        	isInterrupted = false;
        	outLock.unlock();
        }
    }

    /**
     * Removes and returns the head element, taking from the out buffer, then from the next usable
     * disk file, then from inRingBuffer when no file is pending; returns null when frozen,
     * interrupted, empty, or when a spill happened during the read.
     */
    protected Object get() {
        if (freezeQ) {
            return null;
        }
        
        outLock.lock();
        try{
        	Object obj = null;
	        if(isInterrupted || freezeQ){
	            return null;
	        }
	        if (outRingBuffer.isEmpty()) {
	            CircularList tempOutRingBuffer = null;
	
	            if (diskController.hasFilesInDisk()) {
	                tempOutRingBuffer = diskController.loadFromFile();
	                while ((tempOutRingBuffer == null || tempOutRingBuffer.isEmpty()) && diskController.hasFilesInDisk()) {
	                    em.skipReadFile++;
	                    tempOutRingBuffer = diskController.loadFromFile();
	                }
	            }
	
	            if (tempOutRingBuffer != null) {
	                outRingBuffer = tempOutRingBuffer;
	            }
	        }
	        // The buffer loaded from disk becomes the out buffer, so its remaining elements are
	        // served by later calls before the next file is opened.
	        if (!outRingBuffer.isEmpty()) {
	            obj =  outRingBuffer.take();
	        }else{
	        	// Same re-check under inLock as in peek(): a spill after the first disk check
	        	// makes this call return null rather than break FIFO order.
	        	inLock.lock();
	            try{
	                if (diskController.hasFilesInDisk()) {
	                    em.ringModifiedOnWait++;
	                    obj = null;
	                } else {
	                    obj = inRingBuffer.take();
	                }
	            }finally{
	                inLock.unlock();
	            }
	        }
	        if (obj != null) {
	            outcounter++;
	        }
            if (queueListener != null && obj != null) {
                queueListener.onRemove();
            }
	        return obj;
        }finally{
            isInterrupted = false;
	        outLock.unlock();
        }
    }

    /**
     * Under inLock, marks the queue interrupted only when it is empty and wakes one waiter, so a
     * reader blocked in poll returns null instead of waiting. Returns true in every case,
     * including when an exception is logged.
     */
    protected boolean interruptIfEmpty(){
    	inLock.lock();
        try{
            if(isEmpty()) {
                isInterrupted = true;
                if (coreWaitingCount.get() > 0) {
                	coreCondition.signal();
                } else if (maxWaitingCount.get() > 0) {
                	maxCondition.signal();
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "HB_ERR--> Exception while interruptIfEmpty", e);
            return true;
        }finally{
        	inLock.unlock();
        }
        return true;
    }

    /**
     * Retries get() while it returns null and elements remain, which covers the null that get()
     * returns when a spill raced the read.
     */
    protected Object get(int retryCount)
    {
        // The retry count is capped; for example retryCount 5000 allows at most 1000 calls to
        // get().
        if(retryCount>1000) { retryCount=1000;}
        Object obj = null;
        while(obj==null && retryCount > 0 && size()>0 )
        {
            obj = get();
            retryCount--;
        }
        return obj;
    }

    /**
     * Blocks without limit until data or an interrupt arrives, then returns the result of one
     * get().
     */
    public Object poll() {
        return poll(-1);
    }

    /**
     * With -1 waits without limit and reads once. Otherwise the timeout is split into five waits
     * of timeout/5 ms, each followed by a get(), stopping early on an element or an interrupt; for
     * example 1000 ms gives up to five 200 ms waits. A timeout below 5 gives waits of 0 ms.
     */
    public Object poll(long timeout) {
        if (freezeQ) {
            return null;
        }
        if(timeout == -1){
            waitTillDataAvailable(timeout);
            return get();
        }
        Object obj = null;
        int count = 0;
        int div = 5;
        boolean interruptionStatus = false;
        while (count < div) {
            // Each slice waits only if the queue is empty and not interrupted; pending disk files
            // skip the wait altogether.
            waitTillDataAvailable(timeout/div);
            // Read before get(), because get() clears isInterrupted in its finally block.
            interruptionStatus = isInterrupted;
            obj = get();
            if(obj != null || interruptionStatus){
                break;
            }
            count++;
        }
        return obj;
    }

    /**
     * Waits up to time milliseconds and then takes an element through the ack controller,
     * recording it under seqId in the default category.
     */
    @Deprecated
    protected Object poll(long time, long seqId){
        if (freezeQ) {
            return null;
        }
        waitTillDataAvailable(time);
        return get(seqId);
    }

    @Deprecated
    protected Object poll(String category, long seqId) {
        return poll(-1, category, seqId);
    }

    @Deprecated
    protected Object poll(long time, String category, long seqId) {
        if (freezeQ) {
            return null;
        }
        waitTillDataAvailable(time);
        return get(category, seqId);
    }

    /**
     * Delegates to the ack controller, which records the taken element under seqId until handleAck
     * removes it; the controller must have been assigned first.
     */
    protected Object get(long seqId) {
        return ackController.get(seqId);
    }

    protected Object get(String sid, long seqId) {
        return ackController.get(sid, seqId);
    }

    protected void handleAck(String category, long seqId) {
        ackController.handleAck(category, seqId);
    }

    protected void handleAck(long seqId) {
        ackController.handleAck(seqId);
    }

    /**
     * Returns an element recorded under seqId that has not been acknowledged yet, without removing
     * it.
     */
    protected synchronized Object getUnAckData(String category, long seqId) {
        return ackController.getUnAckData(category, seqId);
    }

    protected synchronized ArrayList getUnAckQueue(String category) {
        return ackController.getUnAckQueue(category);
    }

    protected synchronized ArrayList getUnAckQueue() {
        return ackController.getUnAckQueue(ackController.DEFAULT_CATEGORY);
    }

    /**
     * Blocks the calling reader until data may be available, an interrupt arrives, or the timeout
     * passes. Returns at once when disk files are pending, since those can be read without
     * waiting.
     */
    private void waitTillDataAvailable(long timeout){
        if(diskController.hasFilesInDisk()){
            return;
        }
        try{
        	inLock.lock();
            // The empty and interrupted checks happen under inLock, the same lock add() holds when
            // signalling, so an add cannot slip in between the check and the await unnoticed.
            if(isEmpty() && isInterrupted == false){
                // -1 waits on coreCondition without limit; any other value waits on maxCondition
                // for that many milliseconds. Each wait is counted before await and uncounted in a
                // finally block so add() sees accurate waiter counts.
                if(timeout == -1){
                	coreWaitingCount.incrementAndGet();
                	try {
                	    coreCondition.await();
                	} finally {
                	    coreWaitingCount.decrementAndGet();
                	}
                }else{
                	// A wake-up, a timeout or a thread interrupt simply returns; callers then read
                	// and may get null.
                	maxWaitingCount.incrementAndGet();
                	try {
                	    maxCondition.await(timeout, TimeUnit.MILLISECONDS);
                	} finally {
                	    maxWaitingCount.decrementAndGet();
                	}
                }
            }
        }catch(InterruptedException e){
            return;
        }catch(Exception e){
            return;
        }finally{
        	inLock.unlock();
        }
    }

    /**
     * Tracks elements handed out per category until acknowledged: each category maps sequence ids
     * to taken elements in insertion order, capped at ackQueueSize entries, with one monitor
     * object per category in lockMap.
     */
    class AckController{
        /**
         * Category name to an insertion-ordered map of seqId to the element taken for it; saved to
         * Ackmap.dmp by close().
         */
        private HashMap<String, LinkedHashMap<Long, Object>> categoryMap = null;
        /**
         * Per-category monitor objects, created on first use and held while a category's map is
         * read or changed.
         */
        private Hashtable<String, Object> lockMap = null;
        /**
         * Maximum number of unacknowledged entries per category; get returns null once a category
         * holds this many.
         */
        private int ackQueueSize = 5;

        private static final String DEFAULT_CATEGORY = "default_sid";


        /**
         * Restores the category map from Ackmap.dmp in the disk folder when that file exists (the
         * serializer deletes it after reading), otherwise starts with an empty map.
         */
        public AckController(int ackQueueSize) {
            File file = new File(diskController.directory, "Ackmap.dmp");
            this.ackQueueSize = ackQueueSize;
            if(file.exists()) {
                categoryMap = (HashMap<String, LinkedHashMap<Long, Object>>) serializer.loadFromFile(file);
            } else {
                this.categoryMap = new HashMap<String, LinkedHashMap<Long, Object>>();
            }
            this.lockMap = new Hashtable<String, Object>();
        }

        protected Object get(long seqId) {
            return get(Long.valueOf(seqId));
        }

        protected Object get(Long seqId) {
            return get(DEFAULT_CATEGORY, seqId);
        }

        protected Object get(String category, long seqId) {
            return get(category, Long.valueOf(seqId));
        }

        /**
         * Takes one element from the queue and records it under seqId in the category. Returns
         * null without taking anything when the queue is empty or the category is full; for
         * example with ackQueueSize 5, a sixth get before any ack returns null until handleAck
         * frees a slot.
         */
        protected Object get(String category, Long seqId) {
            Object obj = null;
            // Calls the enclosing queue's isEmpty(), so a frozen queue also returns null here.
            if(isEmpty()){
                return null;
            }
            if(categoryMap.get(category) == null) {
                categoryMap.put(category, new LinkedHashMap<Long, Object>());
            }
            if (categoryMap.get(category).size() == ackQueueSize) {
                logger.fine("AckMap is FULL. category=" + category + ", seqId=" + seqId);
                return null;
            }
            if(lockMap.get(category) == null) {
                lockMap.put(category, new Object());
            }
            // The take and the record happen under the category's monitor, so two calls for one
            // category cannot interleave between taking an element and storing it.
            synchronized (lockMap.get(category)) {
                obj = BufferedQueue.this.get();
                // An already used seqId keeps its earlier element; the newly taken element is
                // returned but not recorded.
                if (categoryMap.get(category).get(seqId) == null) {
                    categoryMap.get(category).put(seqId, obj);
                } else {
                    logger.info("given seqId already found. category=" + category + ", seqId=" + seqId);
                }
            }
            return obj;
        }


        protected void handleAck(long seqId) {
            handleAck(Long.valueOf(seqId));
        }

        protected void handleAck(Long seqId) {
            handleAck(DEFAULT_CATEGORY, seqId);
        }

        protected void handleAck(String category, long seqId) {
            handleAck(category, Long.valueOf(seqId));
        }

        /**
         * Removes the entry for seqId, freeing one slot in the category. Unknown categories, an
         * empty map or a missing seqId are only logged at fine level, and any exception is logged
         * rather than thrown.
         */
        protected void handleAck(String category, Long seqId) {
            try {
                if (categoryMap.get(category) != null) {
                    LinkedHashMap<Long, Object> ackMap = categoryMap.get(category);
                    if (ackMap.size() > 0) {
                        Object obj = null;
                        synchronized (lockMap.get(category)) {
                            obj = ackMap.remove(seqId);
                        }
                        if (obj == null) {
                            logger.fine("ackMap doesn't have the seqId, category=" + category + ", seqId=" + seqId);
                        }
                    } else {
                        logger.fine("AckMap is empty. category=" + category + ", seqId=" + seqId);
                    }
                } else {
                    logger.fine("categoryMap doesn't have the categoryId as key, category=" + category + ", seqId=" + seqId);
                }
            }catch(Exception e){
                logger.log(Level.SEVERE, "HB_ERR --> Unable to handle the ack, category="+category+", seqId="+seqId, e);
            }
        }


        /**
         * Returns the recorded element for seqId without removing it, or null when the category or
         * seqId is absent; exceptions are logged and give null.
         */
        protected Object getUnAckData(String category, long seqId) {
            Object obj = null;
            try {
                if (categoryMap.get(category) != null) {
                    LinkedHashMap<Long, Object> ackMap = categoryMap.get(category);
                    if (ackMap.size() > 0) {
                        synchronized (lockMap.get(category)) {
                            obj = ackMap.get(seqId);
                        }
                        if (obj == null) {
                            logger.fine("[getUnAckData] ackMap doesn't have the seqId, category=" + category + ", seqId=" + seqId);
                        }
                    } else {
                        logger.fine("[getUnAckData] AckMap is empty. category=" + category + " ,seqId" + seqId);
                    }
                } else {
                    logger.fine("[getUnAckData] categoryMap doesn't have the categoryId as key, categoryId=" + category + ", seqId" + seqId);
                }
            }catch(Exception e){
                logger.log(Level.SEVERE, "HB_ERR --> Unable to get unAckData, category="+category+", seqId="+seqId, e);
            }
            return obj;
        }

        /**
         * Returns a new list of the category's unacknowledged elements in the order they were
         * recorded; an unknown category gives an empty list.
         */
        protected synchronized ArrayList getUnAckQueue(String category) {
            ArrayList objs = new ArrayList();
            try{
                LinkedHashMap<Long, Object> currAckMap = null;
                if (categoryMap.get(category) == null) {
                    logger.info("HB_ERR --> categoryMap doesn't have the categoryID, categoryId=" + category);
                    return objs;
                }
                currAckMap = categoryMap.get(category);
                for (Map.Entry<Long, Object> entry : currAckMap.entrySet()) {
                    objs.add(entry.getValue());
                }
            }catch(Exception e){
                logger.log(Level.SEVERE, "HB_ERR --> Unable to get unAckQueue, categoryId="+category, e);
            }
            return objs;
        }

        protected HashMap<String, LinkedHashMap<Long, Object>> getCategoryMap() {
            return categoryMap;
        }

        protected void setCategoryMap(HashMap<String, LinkedHashMap<Long, Object>> categoryMap) {
            this.categoryMap = categoryMap;
        }

        /**
         * Writes the whole category map to Ackmap.dmp, where the constructor will find it.
         */
        protected void close() {
            File file = new File(diskController.directory, "Ackmap.dmp");
            serializer.saveToFile(categoryMap, file);
        }
    }

    protected HashMap<String, LinkedHashMap<Long, Object>> getCategoryMap() {
        return ackController.getCategoryMap();
    }

    protected void setCategoryMap(HashMap<String, LinkedHashMap<Long, Object>> categoryMap) {
        ackController.setCategoryMap(categoryMap);
    }

    /**
     * Unfreezes the queue and reloads the out buffer from the .mem file left by close(); files
     * spilled by close() are still counted by the disk controller and are read after it.
     */
    protected synchronized void open() {
        freezeQ = false;
        isClosed = false;
        // Without a .mem file the current out buffer is kept, which close() left empty.
        CircularList buffer = diskController.loadMemFile();
        if (buffer != null) {
        	outRingBuffer = buffer;
        }
    }

    /**
     * Persists the queue and freezes it; a second call returns at once. The producer buffer
     * becomes the next numbered file and the consumer buffer the .mem file, so a reopened queue
     * reads the .mem elements first and the files after them, preserving order.
     */
    public synchronized void close(){
        if(isClosed){
            return;
        }
        // Freezing before taking the locks makes new add and read calls bail out early instead of
        // queueing behind close().
        freezeQ = true;
        // Both locks are taken in the out-then-in order used by the readers, so no read or spill
        // runs while the buffers are written and cleared.
        outLock.lock();
        inLock.lock();
        try {
            // The producer buffer is written as a numbered file even when not full, so size()
            // counts it as qSize elements until it is read.
            if(!inRingBuffer.isEmpty()) {
                    File file = diskController.getNextWriteFile();
                diskController.saveToFile(inRingBuffer, file);
            }
            // The .mem file is written only when the out buffer has elements; open() and the
            // constructor treat a missing file as empty.
            if (!outRingBuffer.isEmpty()) {
                diskController.saveMemFile(outRingBuffer);
            }
            inRingBuffer.removeAllElements();
            outRingBuffer.removeAllElements();
        } finally {
            inLock.unlock();
            outLock.unlock();
        }
        // Categories with no pending entries are removed first, and the ack map file is written
        // only if some category still has entries.
        if (isAckCntlrEnabled) {
            HashMap<String, LinkedHashMap<Long, Object>> categoryMap = ackController.getCategoryMap();
            Iterator<String> iterator = categoryMap.keySet().iterator();
            String key = null;
            while (iterator.hasNext()) {
                key = iterator.next();
                if (categoryMap.get(key).size() == 0) {
                    iterator.remove();
                }
            }
            if (categoryMap.size() > 0) {
                ackController.close();
            }
        }
        isClosed = true;
    }

    public void setQueueListener(QueueListener queueListener) {
        this.queueListener = queueListener;
    }

    protected boolean isAREnabled(){
        return isAREnabled;
    }

    /**
     * Reads the buffers and file counters without taking any lock, so the answer may already be
     * stale when the caller uses it.
     */
    public boolean isEmpty() {
        if (freezeQ) {
            return true;
        }
        return (inRingBuffer.isEmpty() && outRingBuffer.isEmpty() && !diskController.hasFilesInDisk());
    }

    /**
     * An estimate: each pending file is counted as a full qSize elements. For example 3 in the
     * producer buffer, 10 in the consumer buffer and 2 files with qSize 500 give 1013.
     */
    public int size() {
        if (freezeQ) {
            return 0;
        }
        // Files are counted by number range, whether or not each still exists on disk.
        return inRingBuffer.size() + outRingBuffer.size() + diskController.getFilesCount()*qSize;
    }


    protected int qSize() {
        return qSize;
    }

    /**
     * Drains bq1 into bq2 one element at a time through get and add, then hands bq1's ack map
     * object to bq2 when both have ack controllers.
     */
    protected void swapQueues(BufferedQueue bq1,BufferedQueue  bq2){
        while (!bq1.isEmpty()) {
            bq2.add(bq1.get());
        }
        // The map itself is passed, not copied, so both queues then share one map.
        if (bq1.ackController != null && bq2.ackController != null && bq1.getCategoryMap() != null) {
            bq2.setCategoryMap(bq1.getCategoryMap());
        }
    }
    /**
     * Cumulative statistics as strings; the file entries are the disk controller's read and write
     * file numbers, which continue from earlier runs when files were found at startup.
     */
    protected Hashtable<String, String> getStats() {
        Hashtable<String, String> stats = new Hashtable<String, String>();
        stats.put("in", String.valueOf(incounter));
        stats.put("out", String.valueOf(outcounter));
        stats.put("bqname", diskController.getFileName());
        int cursize = size();
        stats.put("size", String.valueOf(cursize));
        stats.put("bqdir", diskController.getFileDir());
        stats.put("proccesdfiles", String.valueOf(diskController.getFileStartCount()));
        stats.put("createdfiles", String.valueOf(diskController.getFileEndCount()));
        stats.put("pendingfiles", String.valueOf(diskController.getFilesCount()));
        stats.put("alivetime", ((System.currentTimeMillis() - st) / (60 * 1000)) + "min");
        // "overflow" is true when the estimated size exceeds one buffer's capacity.
        stats.put("overflow", String.valueOf(cursize > qSize));
        stats.put("isclosed", String.valueOf(isClosed));
        stats.put("savetofiletime", String.valueOf(serializer.savetofiletime));
        stats.put("loadfromfiletime", String.valueOf(serializer.loadfromfiletime));
        return stats;
    }

    /**
     * Interval statistics: in and out are changes since the last call, and the file counts and
     * serializer times are zeroed after being reported. For example incounter 1200 with
     * previncounter 1000 reports in=200.
     */
    protected Hashtable<String, String> getWmsQStats() {
        Hashtable<String, String> stats = new Hashtable<String, String>();

        stats.put("in", Math.abs(incounter - previncounter)+"");
        stats.put("out", Math.abs(outcounter - prevoutcounter)+"");
        stats.put("bqname", diskController.getFileName());
        int cursize = size();
        stats.put("size", cursize+"");
        stats.put("overflow", (cursize > qSize)+"");
        stats.put("createdfiles", createdfiles+"");
        stats.put("proccesdfiles", proccesdfiles+"");
        stats.put("remainingfiles", diskController.getFilesCount()+"");
        stats.put("savetofiletime", serializer.savetofiletime+"");
        stats.put("loadfromfiletime", serializer.loadfromfiletime+"");

        // A pending clearStats request zeroes the cumulative counters here; the snapshots below
        // then become zero too, so the next delta counts from zero.
        if (clearStats) {
            incounter = 0;
            outcounter = 0;
            clearStats = false;
        }
        createdfiles = 0;
        proccesdfiles = 0;
        serializer.savetofiletime = 0;
        serializer.loadfromfiletime = 0;
        previncounter = incounter;
        prevoutcounter = outcounter;
        return stats;
    }

    /**
     * Cumulative counts under display labels, with sizes and file numbers read at call time.
     */
    protected Hashtable<String, String> getStat() {
        Hashtable<String, String> stats = new Hashtable<String, String>(); //no i18n
        stats.put("PUTS", " "+incounter );  //No I18N
        stats.put("GETS", " "+outcounter );  //No I18N
        stats.put("PendingFiles", " "+diskController.getFilesCount() );  //No I18N
        stats.put("Files Created", " "+diskController.getFileEndCount() );  //No I18N
        stats.put("Files Processed", " "+diskController.getFileStartCount() );  //No I18N
        int cursize = size();
        stats.put("Current Size",  cursize+"" );  //No I18N
        stats.put("Overflow", (cursize > qSize)+"" );  //No I18N
        stats.put("Duration", ((System.currentTimeMillis() - st) / (60 * 1000)) + "min");  //No I18N
        return stats;
    }

    /**
     * Reports the per-category capacity and the number of categories in the map, not the number of
     * pending entries.
     */
    protected Hashtable<String, String> getAckStat() {
        Hashtable<String, String> stats = new Hashtable<String, String>(); //no i18n
        stats.put("AckQueueCapacity", " "+ackController.ackQueueSize ); //No I18N
        // Reads the controller's fields directly; ackController must be assigned before this is
        // called.
        stats.put("AckQueueFilledCount ", " "+ackController.categoryMap.size());   //No I18N
        return stats;
    }

    protected Hashtable<String, String> getErrorStat() {
        return em.getErrorStats();
    }

    /**
     * The reset itself is deferred to the next getWmsQStats call.
     */
    protected void clearStats() {
        clearStats = true;
    }

    protected String getFileName() {
        return fileName;
    }

    protected String getFilePath() {
        return folderPath;
    }

    /**
     * Status values in insertion order, ending with an "_order" entry that lists the key names.
     */
    protected LinkedHashMap<String, Object> getDetailedStatus() {
        LinkedHashMap<String, Object> bqDetails = new LinkedHashMap<String, Object>();
        bqDetails.put("Size", size());
        bqDetails.put("Queue Limit", qSize);
        bqDetails.put("In", incounter+"");
        bqDetails.put("Out", outcounter+"");
        bqDetails.put("File Name", getFileName());
        bqDetails.put("File Path", getFilePath());
        bqDetails.put("Processed Files", diskController.getFileStartCount());
        bqDetails.put("Created Files", diskController.getFileEndCount());
        bqDetails.put("Pending Files", diskController.getFilesCount());
        bqDetails.put("Alive Time", ((System.currentTimeMillis() - st) / (60 * 1000)) + "min");
        bqDetails.put("Backlog", isOverFlowed());
        bqDetails.put("isQueueFrozen", freezeQ);
        // The key list is copied before "_order" is added, so it names only the status entries.
        ArrayList<String> bqDetailsOrder = new ArrayList<String>(bqDetails.keySet());
        bqDetails.put("_order", bqDetailsOrder);
        return bqDetails;
    }

    protected boolean isOverFlowed()
    {
        return size() > qSize;
    }

    /**
     * Drops count elements from the head of the queue. Returns false for a count of zero or below,
     * drops everything when count reaches the estimated size, and otherwise deletes whole files
     * before taking single elements.
     */
    protected synchronized boolean drop( int count)
    {
        if(count <= 0 )
        {
            logger.info("HB--> Invalid drop count. size="+size()+" count="+count);
            return false;
        }
        // size() is the estimate that counts each file as qSize elements.
        if(count >= size())
        {
            return dropAll();
        }
        // Whole files first: with qSize 500, 3 pending files and count 1200, this deletes min(2,
        // 3) = 2 files and leaves 200 elements for dropElements.
        int deleteFilesCount= Math.min(count/qSize, diskController.getFilesCount());
        int dropElementCount = count - deleteFilesCount*qSize;

        logger.info("HB--> deleteFilesCount="+deleteFilesCount+" dropElementCount="+dropElementCount);
        // Files are dropped from the read side, and dropElements then takes from the out buffer
        // and later sources in normal read order.
        dropFiles(deleteFilesCount);
        dropElements(dropElementCount);
        logger.info("HB--> Successfully dropped "+count+" elements");
        return true;
    }

    /**
     * Removes elements by calling get() count times; each call follows get()'s usual source order
     * and locking.
     */
    private synchronized void dropElements(int count)
    {
        for(int i = 0; i<count; i++){
            get();
        }
    }

    private synchronized void dropFiles()
    {
        dropFiles(diskController.getFilesCount());
    }

    /**
     * Deletes the given number of oldest pending files by advancing the read counter, holding both
     * locks so no read or spill runs meanwhile.
     */
    private synchronized void dropFiles(int totalFilesCount)
    {
        if(totalFilesCount<=0)
        {
            return;
        }

        File file;
        // Same out-then-in order as peek, get and close.
        outLock.lock();
        inLock.lock();
        try {
            for (int i = 0; i < totalFilesCount; i++) {
                file = diskController.getNextReadFile();
                try{
                    serializer.deleteFile(file);
                }catch(Exception e){
                    logger.info("Error while dropping the file. file="+file.getAbsolutePath());
                }
            }
            logger.info("HB--> Successfully dropped "+totalFilesCount+" files BQSize "+qSize);
        }finally{
            inLock.unlock();
            outLock.unlock();
        }
    }

    /**
     * Empties the queue: returns false when frozen or already empty, otherwise deletes all pending
     * files and then takes every element left in the two buffers.
     */
    public synchronized boolean dropAll()
    {
        if(freezeQ)
        {
            logger.info("HB --> Queue is frozen. Unable to drop elements.");
            return false;
        }

        int bqSize = size();
        if(bqSize == 0){
            logger.info("HB --> Queue is empty. No elements to drop");
            return false;
        }
        //Dropping files which are already pushed in to disk
        dropFiles();
        // With the files gone, size() here counts only the two ring buffers.
        dropElements(size());
        logger.info("HB--> Successfully dropped "+bqSize+" elements");

        return true;
    }

    private enum STATUS {
        ALLOCATED, COMPLETED
    }

    /**
     * Manages the numbered spill files fileName-N.dmp in the folder. dataFilesStartCount is the
     * next number to read and dataFilesEndCount the next number to write, so the pending count is
     * their difference; currentFileNo and writeStatus let a reader wait for a file still being
     * written.
     */
    class DiskController {
        /**
         * Number of the file most recently allocated for writing; compared with the file a reader
         * is about to open.
         */
        private int currentFileNo;
        /**
         * ALLOCATED from getNextWriteFile until saveToFile finishes, then COMPLETED, including
         * after a failed write.
         */
        private STATUS writeStatus;
        private File directory;
        private String fileName;
        private String strDir;

        /**
         * Both counters are changed only under fileCounterLock in the allocate methods; other
         * readers of them take no lock.
         */
        private int dataFilesStartCount = 0;
        private int dataFilesEndCount = 0;
        private final ReentrantLock fileCounterLock = new ReentrantLock();

        protected DiskController(String strDir, String fileName) {
            this.strDir = strDir;
            this.fileName= fileName;
        }

        /**
         * Creates the folder when missing, restores the counters from existing files, and marks no
         * write in progress. Any exception, including a non-numeric file suffix found during the
         * scan, is logged and gives false.
         */
        protected boolean initialize() {
            try {
                directory = new File(strDir + File.separator);

                if (!directory.isDirectory()) {
                    directory.mkdirs();
                }
                if (directory.exists() == false) {

                    // Reached when mkdirs could not create the folder; the exception is caught
                    // below and turns into false.
                    throw new IllegalArgumentException((new StringBuilder(String.valueOf(strDir))).append(" temp directory does not exist").toString());
                }
                resetFileCounts();
                currentFileNo = dataFilesEndCount;
                writeStatus =  STATUS.COMPLETED;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "HB_ERR --> Unable to initialize the DiskController filePath="+strDir+", fileName="+fileName, e);
                return false;
            }
            return true;
        }

        /**
         * Writes the list to the file and returns whether it succeeded. A RuntimeException with no
         * message, or one saying an element does not implement Serializable or externalizable,
         * triggers one retry after the unserializable elements are removed from the list; any
         * other RuntimeException gives false.
         */
        protected boolean saveToFile(CircularList persistL, File file) {
            boolean status = false;
            try {
                status = serializer.saveToFile(persistL, file);
            }catch (RuntimeException re){
                // A missing message is treated as an unserializable element.
                boolean isUnSerializable = (re.getMessage() == null);
                int unSerializableElements = 0;
                if(isUnSerializable){
                    unSerializableElements = persistL.removeAllUnSerializableElements(serialization_type);
                    logger.severe("[NEW] Number of UnSerializableElements in queue ="+fileName+" in filePath="+folderPath+" is "+unSerializableElements);
                    try{
                        status = serializer.saveToFile(persistL, file);
                    }catch(Exception e){
                        logger.log(Level.SEVERE, "BQERR--> Error while re-writing the CircularList [New]", e);
                    }
                }else if(re.getMessage().contains("does not implement Serializable or externalizable")) {
                    unSerializableElements = persistL.removeAllUnSerializableElements(serialization_type);
                    logger.severe(" Number of UnSerializableElements in queue =" + fileName + " in filePath=" + folderPath + " is " + unSerializableElements);
                    try{
                        status = serializer.saveToFile(persistL, file);
                    }catch(Exception e){
                        logger.log(Level.SEVERE, "BQERR--> Error while re-writing the CircularList ",e);
                    }
                }
                // Returns from inside the catch, but the finally block below still runs.
                return status;
            }finally {
                // Marks the write completed on every path, so a reader waiting in getNextReadFile
                // never waits on a failed write.
                writeStatus = STATUS.COMPLETED;
            }
            return status;
        }

        /**
         * Consumes the next read number even when the file is missing, so a gap in numbering is
         * skipped; returns null for a missing or unreadable file.
         */
        protected CircularList loadFromFile() {
            File file = getNextReadFile();
            // The serializer deletes the file after reading it, so each spilled file is loaded at
            // most once.
            if (file.exists()) {
                return (CircularList) serializer.loadFromFile(file);
            }
            return null;
        }

        /**
         * Hands out the next write number under fileCounterLock and records it as in progress
         * until saveToFile completes.
         */
        protected File getNextWriteFile()
        {
            File file = null;
            try {
                fileCounterLock.lock();
                file = new File(directory, fileName+"-"+dataFilesEndCount + ".dmp"); //No I18N
                currentFileNo = dataFilesEndCount;
                writeStatus = STATUS.ALLOCATED;
                dataFilesEndCount = dataFilesEndCount + 1;
            }finally {
                fileCounterLock.unlock();
            }
            return file;
        }

    /**
     * Hands out the next read number under fileCounterLock, then waits while that number is the
     * file currently allocated for writing and its write has not completed. Time spent waiting is
     * added to the error monitor.
     */
    private File getNextReadFile()
    {
        File file = null;
        try {
            fileCounterLock.lock();
            file = new File(directory, fileName+"-"+dataFilesStartCount + ".dmp"); //No I18N
            dataFilesStartCount = dataFilesStartCount + 1;
        }finally {
            fileCounterLock.unlock();
        }
        // This st is a local start time for the wait, separate from the queue's creation time
        // field.
        boolean waitingToWriteFile = false;
        long st = System.currentTimeMillis();
        // Wait while the file being read is still being written
        while (currentFileNo == dataFilesStartCount - 1 && writeStatus != STATUS.COMPLETED) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                logger.log(Level.FINE, "HB_ERR --> InterruptedException while getting the next read file, file="+file.getAbsolutePath(), e);
            }
            waitingToWriteFile = true;
        }
        if(waitingToWriteFile){
            em.waitingToWriteFile++;
            em.waitingToWriteFileTime += System.currentTimeMillis() - st;
        }
        return file;
    }

        /**
         * Derives the counters from the folder: the lowest N among files named fileName-N becomes
         * the read counter and the highest N plus one the write counter. For example q-3.dmp,
         * q-4.dmp and q-7.dmp give 3 and 8, so five files are counted as pending.
         */
        private void resetFileCounts() {
            int min = -1;
            int max = -1;

            // An empty folder resets both counters to zero, which is how closeAndClear restarts
            // numbering.
            File[] fileList = directory.listFiles();

            // With files present but none matching the prefix, the counters keep their current
            // values.
            if(fileList.length == 0){
                dataFilesStartCount = 0;
                dataFilesEndCount = 0;
                currentFileNo = dataFilesEndCount;
                writeStatus = STATUS.COMPLETED;
                return;
            }

            for (File file : fileList) {
                String currFile = file.getName();
                if (currFile.startsWith(this.fileName+"-")) {
                    // Strips the "fileName-" prefix and a four-character extension such as ".dmp"
                    // to leave the number; the .mem and Ackmap.dmp files do not carry the prefix
                    // and are skipped.
                    String baseName = currFile.substring(this.fileName.length() + 1, currFile.length() - 4);
                    int currVal = Integer.parseInt(baseName);
                    // min == -1 marks the first match; later matches lower it.
                    if (currVal <= min || min == -1) {
                        min = currVal;
                    }
                    // max holds one past the highest number seen, so the comparison with an equal
                    // value still moves it up; for example after 3 it is 4, and a later 4 makes it
                    // 5.
                    if (currVal >= max || max == -1) {
                        max = currVal + 1;
                    }
                }
            }
            // -1 means no file matched, so the counters are left untouched.
            if (min != -1) {
                dataFilesStartCount = min;
            }
            if (max != -1) {
                dataFilesEndCount = max;
            }
        }

        /**
         * Reads the fileName.mem snapshot written by close(); the serializer deletes it after
         * reading, so it is restored only once.
         */
        protected CircularList loadMemFile() {
            File file = new File(directory, this.fileName+".mem");
            if (file.exists()) {
                return (CircularList) serializer.loadFromFile(file);
            }
            return null;
        }

        /**
         * Overwrites the .mem file with the list and returns false when the write fails with a
         * checked exception.
         */
        protected boolean saveMemFile(CircularList persistL) {
            return serializer.saveToFile(persistL, new File(directory, this.fileName+".mem"));
        }

        /**
         * Counts file numbers between the two counters, whether or not each file still exists.
         */
        protected int getFilesCount() {
            return dataFilesEndCount - dataFilesStartCount;
        }

        /**
         * True when at least one file number is waiting to be read.
         */
        protected boolean hasFilesInDisk() {
            if (dataFilesEndCount > dataFilesStartCount) {
                return true;
            }
            return false;
        }

        protected String getFileName() {
            return fileName;
        }

        protected String getFileDir() {
            return strDir;
        }

        protected int getCurrentFileNo() {
            return currentFileNo;
        }

        protected STATUS getWriteStatus() {
            return writeStatus;
        }

        protected int getFileStartCount() {
            return dataFilesStartCount;
        }

        protected int getFileEndCount() {
            return dataFilesEndCount;
        }
    }

    /**
     * Writes and reads objects through the serialization library and totals the time spent, which
     * the statistics methods report and reset.
     */
    class Serializer{

        private long savetofiletime = 0;
        private long loadfromfiletime = 0;

        /**
         * Returns true after a successful write and false for checked exceptions;
         * RuntimeExceptions are logged and rethrown so DiskController.saveToFile can strip
         * unserializable elements and retry.
         */
        private boolean saveToFile(Object persistL, File file)
                throws RuntimeException {
            WMSSerialization oos = null;
            long stime = System.currentTimeMillis();
            try {
                oos = WMSSerializationFactory.getInstance(WMSSerializationFactory.WRITE);
                oos.openStream(file.toString());
                oos.writeObject(persistL);
                createdfiles++;
            }  catch(RuntimeException re) {
                logger.log(Level.SEVERE, "BQERR--> RuntimeException in saveToFile. filePath="+file.getAbsolutePath(), re);
                throw re;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "HB_ERR --> Unable to write the CircularList to filePath="+file.getAbsolutePath(), e);
                return false;
            } finally {
                try {
                    if (oos != null) {
                        oos.closeStream();
                        oos = null;
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "HB_ERR --> Unable to close the file stream(write) filePath="+file.getAbsolutePath(), ex);
                }
                savetofiletime += (System.currentTimeMillis() - stime);
            }
            return true;
        }

        /**
         * Returns the deserialized object, or null when reading fails. The file is deleted in the
         * finally block whether or not reading succeeded, so an unreadable file is consumed and
         * skipped rather than read again.
         */
        protected Object loadFromFile(File file) {
            WMSSerialization ois = null;
            Object data = null;
            long stime = System.currentTimeMillis();
            try {
                ois = WMSSerializationFactory.getInstance(WMSSerializationFactory.READ);
                ois.openStream(file.toString());
                data = ois.readObject();
                proccesdfiles++;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "HB_ERR --> Unable to load the file from disk, filePath="+file.getAbsolutePath(), e);
            } finally {
                try {
                    if (ois != null) {
                        ois.closeStream();
                        ois = null;
                    }
                    // Deletion happens after closing, inside the same try, so a failure to close
                    // also skips the delete.
                    deleteFile(file);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "HB_ERR --> Unable to close the file stream(read) filePath="+file.getAbsolutePath(), e);
                }
            }
            loadfromfiletime += (System.currentTimeMillis() - stime);
            return data;
        }

        private void deleteFile(File file) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Counters of retries and races on the disk path: failed write attempts, skipped files, reads
     * that hit a spill in progress, and waits for a file still being written, with that waiting
     * time in milliseconds.
     */
    class ErrorMonitor{
        private long waitingToWriteFileTime;
        private int waitingToWriteFile;
        private int ringModifiedOnWait;
        private int skipReadFile;
        private int tryWriteCount;

        protected Hashtable<String, String> getErrorStats(){
            Hashtable<String, String> stats = new Hashtable<String, String>(); //No i18n
            stats.put("TryWriteCount", tryWriteCount+"");
            stats.put("SkipReadFile",skipReadFile+"");
            stats.put("RingModifiedOnWait", ringModifiedOnWait+"");
            stats.put("WaitingToWriteFile", waitingToWriteFile+"");
            stats.put("WaitingToWriteFileTime", waitingToWriteFileTime+"");
            return stats;
        }

    }

    /**
     * Returns adds since the last call, takes since the last call and the current estimated size,
     * then stores the counters as the new baseline.
     */
    protected long[] collectStatsAndReset() {
        final long[] bqstats = new long[3];
        bqstats[0] = Math.abs(incounter - bqStatIncounter);
        bqstats[1] = Math.abs(outcounter - bqStatOutcounter);
        bqstats[2] = size();
        bqStatIncounter = incounter;
        bqStatOutcounter = outcounter;
        return bqstats;
    }

    /**
     * Closes the queue, deletes every regular file in the folder (spill files, .mem and
     * Ackmap.dmp), and then rescans, which resets both file counters to zero on an empty folder.
     */
    protected void closeAndClear() {
        close();
        Hashtable<String, Integer> status = deleteDirectory(new File(folderPath));
        // Must run after deleteDirectory; a rescan before the files are gone would restore the old
        // counters.
        diskController.resetFileCounts();
        logger.log(java.util.logging.Level.INFO, "HB--> closeAndClear Status:{0}", status);
    }

    /**
     * Deletes only the top-level regular files of the folder and returns counts of files found,
     * files deleted, subdirectories and delete exceptions; subdirectories are counted but not
     * touched.
     */
    private synchronized Hashtable<String, Integer> deleteDirectory(File file){
        Hashtable<String, Integer> deleteResult = new Hashtable<String, Integer>();
        int filesDeleted = 0;
        int directoryCount = 0;
        int totalFilesCount = 0;
        int securityException = 0;
        boolean isFileDeleted = false;
        for(File subfile : file.listFiles()){
            isFileDeleted = false;
            // A file whose delete returns false is counted in totalFilesCount but not in
            // deletedFilesCount.
            if(subfile.isDirectory()){
                directoryCount++;
            }else{
                totalFilesCount++;
                try{
                    isFileDeleted = subfile.delete();
                }catch (Exception e){
                    securityException++;
                    logger.log(Level.SEVERE, "HB_ERR --> Unable to delete file. fileName="+subfile, e);
                }
                if(isFileDeleted){
                    filesDeleted++;
                }
            }
        }
        deleteResult.put("deletedFilesCount", filesDeleted);
        deleteResult.put("directoryCount", directoryCount);
        deleteResult.put("totalFilesCount", totalFilesCount);
        deleteResult.put("securityException", securityException);
        return deleteResult;
    }
}
