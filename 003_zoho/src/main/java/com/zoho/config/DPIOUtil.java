/*
 * Routes a thread's data output, error text and input through per-thread streams, and falls back
 * to System.out, System.err and System.in when none is set. Callers install streams with the
 * setters on the current thread. writeData and logError then prepend a newline and write UTF-8
 * bytes to whatever the getters resolve. The three executor helpers read all four thread-local
 * values on the submitting thread, install them on the worker before the task runs and remove them
 * afterwards. The optional buffer size only adds an error log when a write reaches it; the write
 * itself still goes ahead.
 */
package com.zoho.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DPIOUtil {

    private static final Logger LOGGER = Logger.getLogger(DPIOUtil.class.getName());

    /**
     * Each thread keeps its own data sink; a thread that never sets one resolves to System.out
     * through getDataStream.
     */
    private static final ThreadLocal<OutputStream> DATA_STREAM = new ThreadLocal<>();

    private static final ThreadLocal<OutputStream> ERROR_STREAM = new ThreadLocal<>();

    private static final ThreadLocal<InputStream> INPUT_STREAM = new ThreadLocal<>();

    /**
     * A per-thread size limit that writeData checks against; null means no check is made.
     */
    private static final ThreadLocal<Integer> STREAM_BUFFER = new ThreadLocal<>();

    public static OutputStream getDataStream() {
        OutputStream dataStream = DATA_STREAM.get();
        dataStream = dataStream == null ? System.out : dataStream;
        return dataStream;
    }

    /**
     * Auto-unboxing means this throws NullPointerException on a thread where no buffer size was
     * set, so callers must check STREAM_BUFFER first, as writeData does.
     */
    public static int getStreamBuffer() {
        return STREAM_BUFFER.get();
    }

    public static void writeData(String data) {
        // The newline goes before each record, not after it, so writeData("a") then writeData("b")
        // emits "\na\nb" with no trailing newline.
        data = "\n" + data;
        final byte[] bytesToWrite = data.getBytes(StandardCharsets.UTF_8);
        try {
            Integer streamBuffer = STREAM_BUFFER.get();
            // The check uses the UTF-8 byte count, including the added newline. With a limit of 4,
            // "abc" becomes 4 bytes and is reported. The data is written below either way.
            if (streamBuffer != null && bytesToWrite.length >= DPIOUtil.getStreamBuffer()) {
                DPIOUtil.logError("Data size : " + bytesToWrite.length);
                LOGGER.log(Level.SEVERE, "bytesToWrite.length >= getStreamBuffer(), Data size : {0}", bytesToWrite.length);
            }
            DPIOUtil.getDataStream().write(bytesToWrite);
        } catch (IOException e) {
            // The IOException is wrapped unchecked so that callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static void writeData(Object data) {
        // String.valueOf turns a null argument into the text "null" rather than failing.
        DPIOUtil.writeData(String.valueOf(data));
    }

    public static OutputStream getErrorStream() {
        OutputStream errStream = ERROR_STREAM.get();
        errStream = errStream == null ? System.err : errStream;
        return errStream;
    }

    /**
     * Works the same way as writeData but writes to the error stream and has no size check.
     */
    public static void logError(String errLog) {
        errLog = "\n" + errLog;
        final byte[] bytesToWrite = errLog.getBytes(StandardCharsets.UTF_8);
        try {
            DPIOUtil.getErrorStream().write(bytesToWrite);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void logError(Exception e) {
        String stackTrace = ExceptionUtils.getStackTrace(e);
        // The message and the stack trace are written as two separate newline-prefixed entries. A
        // null message appears as "null" through string concatenation.
        DPIOUtil.logError(e.getMessage());
        DPIOUtil.logError(stackTrace);
    }

    public static void logError(String errorMessage, Exception e) {
        // For example, "Load failed" with an exception message "timeout" becomes "Load failed.
        // Error :: timeout".
        errorMessage  = errorMessage + ". Error :: " + e.getMessage();
        String stackTrace = ExceptionUtils.getStackTrace(e);
        DPIOUtil.logError(errorMessage);
        DPIOUtil.logError(stackTrace);
    }

    public static InputStream getInputStream() {
        InputStream inputStream = INPUT_STREAM.get();
        inputStream = inputStream == null ? System.in : inputStream;
        return inputStream;
    }

    public static void setDataStream(OutputStream dataStream) {
        DATA_STREAM.set(dataStream);
    }

    public static void setErrorStream(OutputStream errorStream) {
        ERROR_STREAM.set(errorStream);
    }

    public static void setInputStream(InputStream inputStream) {
        INPUT_STREAM.set(inputStream);
    }

    /**
     * Passing null disables the size check in writeData but makes getStreamBuffer throw.
     */
    public static void setStreamBuffer(Integer maxBufferPipeSize) {
        STREAM_BUFFER.set(maxBufferPipeSize);
    }
    
    /**
     * After removal the getters fall back to the standard system streams again.
     */
    public static void removeDataStream() {
        DATA_STREAM.remove();
    }

    public static void removeErrorStream() {
        ERROR_STREAM.remove();
    }

    public static void removeInputStream() {
        INPUT_STREAM.remove();
    }

    public static void removeStreamBuffer() {
        STREAM_BUFFER.remove();
    }

    /**
     * The values are captured here because a worker thread cannot see the submitter's
     * thread-locals; the lambda carries them across. This is fire-and-forget, so failures are only
     * visible in the log or through the executor.
     */
    public static void executeRunnable(ExecutorService service, Runnable runnable) {
        OutputStream ds = DATA_STREAM.get();
        InputStream is = INPUT_STREAM.get();
        OutputStream es = ERROR_STREAM.get();
        Integer sb = STREAM_BUFFER.get();
        LOGGER.log(Level.SEVERE,"Going to submit the job");
        service.execute(() -> {
            try {
                DPIOUtil.setInputStream(is);
                DPIOUtil.setDataStream(ds);
                DPIOUtil.setErrorStream(es);
                // Null values are installed as they are, which just leaves the worker on the
                // system fallbacks.
                DPIOUtil.setStreamBuffer(sb);
                runnable.run();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Unable to run the job", e);
                // The exception is rethrown after logging so the executor still sees the failure;
                // the finally block runs regardless.
                throw e;
            } finally {
                // Clearing in finally stops the next task on the same pooled thread from
                // inheriting these streams.
                DPIOUtil.removeDataStream();
                DPIOUtil.removeErrorStream();
                DPIOUtil.removeInputStream();
                DPIOUtil.removeStreamBuffer();
            }
        });
        LOGGER.log(Level.SEVERE,"Job submitted.");
    }

    /**
     * Propagates the streams the same way as executeRunnable but returns a Future. Exceptions are
     * not logged here; they reach the caller as an ExecutionException from Future.get.
     */
    public static Future<?> submitRunnable(ExecutorService service, Runnable runnable) {
        OutputStream ds = DATA_STREAM.get();
        InputStream is = INPUT_STREAM.get();
        OutputStream es = ERROR_STREAM.get();
        Integer sb = STREAM_BUFFER.get();
        return service.submit(() -> {
            try {
                DPIOUtil.setInputStream(is);
                DPIOUtil.setDataStream(ds);
                DPIOUtil.setErrorStream(es);
                DPIOUtil.setStreamBuffer(sb);
                runnable.run();
            } finally {
                DPIOUtil.removeDataStream();
                DPIOUtil.removeErrorStream();
                DPIOUtil.removeInputStream();
                DPIOUtil.removeStreamBuffer();
            }
        });
    }

    /**
     * The callable's result is discarded and the Future yields null on success. Checked exceptions
     * from call still surface through the Future.
     */
    public static Future<?> submitCallable(ExecutorService service, Callable callable) {
        OutputStream ds = DATA_STREAM.get();
        InputStream is = INPUT_STREAM.get();
        OutputStream es = ERROR_STREAM.get();
        Integer sb = STREAM_BUFFER.get();
        return service.submit(() -> {
            try {
                DPIOUtil.setInputStream(is);
                DPIOUtil.setDataStream(ds);
                DPIOUtil.setErrorStream(es);
                DPIOUtil.setStreamBuffer(sb);
                callable.call();
                return null;
            } finally {
                DPIOUtil.removeDataStream();
                DPIOUtil.removeErrorStream();
                DPIOUtil.removeInputStream();
                DPIOUtil.removeStreamBuffer();
            }
        });
    }

    /**
     * Logs the pool's counters at SEVERE to the caller's logger, with keep-alive in seconds. Any
     * exception raised while reading them goes to this class's logger and is swallowed so that it
     * never breaks the caller.
     */
    public static void logExecutorStats(Logger logger, ThreadPoolExecutor executorService) {
        try {
            logger.log(Level.SEVERE, "Active Executor Count : {0}", new Object[]{executorService.getActiveCount()});
            logger.log(Level.SEVERE, "Completed Task Count : {0}", new Object[]{executorService.getCompletedTaskCount()});
            logger.log(Level.SEVERE, "Pool Size : {0}", new Object[]{executorService.getPoolSize()});
            logger.log(Level.SEVERE, "Core Pool Size : {0}", new Object[]{executorService.getCorePoolSize()});
            logger.log(Level.SEVERE, "Thread Alive time : {0}", new Object[]{executorService.getKeepAliveTime(TimeUnit.SECONDS)});
            logger.log(Level.SEVERE, "Tasks in Queue : {0}", new Object[]{executorService.getQueue().size()});
            logger.log(Level.SEVERE, "Thread Info : {0}", new Object[]{executorService.toString()});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to log thread stats", e);
        }
    }
}
