/*
 * Carries a TapError together with a JSON meta object, an optional cause and optional arguments,
 * and renders them as a JSON-shaped string tagged with type "tap". Constructors differ only in how
 * meta is filled: empty, given by the caller, or built from a wrapped throwable. getMeta adds the
 * error code into the meta each time it is read, and toString relies on that.
 */
package com.zoho.exception;

import com.zoho.config.DPIOUtil;

import java.util.Arrays;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TapException extends Exception {

    TapError tapError;
    JSONObject meta;
    Throwable throwable;

    Object[] args;

    public TapException(TapError tapError) {
        this.tapError = tapError;
        this.meta = new JSONObject();
    }

    public TapException(TapError tapError, JSONObject metaValues) {
        this.tapError = tapError;
        this.meta = metaValues;
    }

    /**
     * Meta records the cause's message under "exception" and its stack trace as one string under
     * "stack_trace"; a JSONException here is logged rather than thrown.
     */
    public TapException(TapError tapError, Throwable throwable) {
        super(throwable);
        this.tapError = tapError;
        this.throwable = throwable;
        try {
            this.meta = new JSONObject().put("exception", throwable.getMessage()).put("stack_trace", Arrays.toString(throwable.getStackTrace()));
        } catch (JSONException e) {
            DPIOUtil.logError(e);
        }

    }

    /**
     * A call with only an error and a throwable resolves to the two-argument constructor, so args
     * stays null and toString leaves out "args".
     */
    public TapException(TapError tapError, Throwable throwable, Object... args) {
        this(tapError, throwable);
        this.args = args;
    }

    public TapError getTapError() {
        return this.tapError;
    }

    public boolean isRetryableException() {
        return this.tapError.isRetryableError();
    }

    /**
     * Writes "code" into the stored meta object itself, so repeated calls overwrite the same key,
     * and callers get that shared object rather than a copy.
     */
    public JSONObject getMeta() {
        try {
            return this.meta.put("code", this.tapError.errorCode);
        } catch (JSONException e) {
        }
        return this.meta;
    }

    public Object[] getArgs() {
        return this.args;
    }

    public Throwable getThrowable() {
        return this.throwable;
    }

    @Override
    public String toString() {
        StringBuilder toReturn = new StringBuilder();
        toReturn.append("{\"type\":\"tap\",");
        toReturn.append("\"error_code\":");
        toReturn.append(getTapError().getErrorCode());
        toReturn.append(",\"errorobj\":");
        // Example: an error built without meta prints
        // {"type":"tap","error_code":50014,"errorobj":{"code":50014}}.
        toReturn.append(getMeta());
        Object[] args = getArgs();
        if (args != null) {
            toReturn.append(",\"args\":").append("[");
            for (int i = 0; i < args.length; i++) {
                // Each argument is turned to text, Java-escaped so quotes and backslashes stay
                // inside the string, and wrapped in quotes, with commas between items but none
                // after the last.
                toReturn.append("\"").append(StringEscapeUtils.escapeJava(String.valueOf(args[i]))).append("\"");
                if ((args.length - 1) != i) {
                    toReturn.append(",");
                }
            }
            toReturn.append("]");
        }
        toReturn.append("}");
        return toReturn.toString();
    }
}
