/*
 * Carries a TargetError with a JSON meta object, an optional cause and optional arguments, and
 * renders them as a JSON-shaped string tagged with type "target". Meta is either empty, passed by
 * the caller, or built from a wrapped throwable; getMeta adds the error's code to it, and toString
 * embeds that result. The layout matches TapException so both kinds of error print in one shape.
 */
package com.zoho.exception;

import java.util.Arrays;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetException extends Exception {

    TargetError targetError;
    JSONObject meta;
    Throwable throwable;

    Object[] args;

    public TargetException(TargetError targetError) {
        this.targetError = targetError;
        this.meta = new JSONObject();
    }

    public TargetException(TargetError targetError, JSONObject metaValues) {
        this.targetError = targetError;
        this.meta = metaValues;
    }

    /**
     * Stores the cause's message under "exception" and its stack trace as a single string under
     * "stack_trace"; a JSONException while building this is silently ignored.
     */
    public TargetException(TargetError targetError, Throwable throwable) {
        super(throwable);
        this.targetError = targetError;
        this.throwable = throwable;
        try {
            this.meta = new JSONObject().put("exception", throwable.getMessage()).put("stack_trace", Arrays.toString(throwable.getStackTrace()));
        } catch (JSONException e) {
        }

    }

    /**
     * Takes a plain array rather than varargs, so callers must build the array; without this
     * constructor args stays null.
     */
    public TargetException(TargetError targetError, Throwable throwable, Object[] args) {
        this(targetError, throwable);
        this.args = args;
    }

    public TargetError getTargetError() {
        return this.targetError;
    }

    /**
     * Puts "code" into the stored meta object on every call and returns that same object.
     */
    public JSONObject getMeta() {
        try {
            return this.meta.put("code", this.targetError.errorCode);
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
        toReturn.append("{\"type\":\"target\",");
        toReturn.append("\"error_code\":");
        toReturn.append(getTargetError().getErrorCode());
        toReturn.append(",\"errorobj\":");
        toReturn.append(getMeta());
        Object[] args = getArgs();
        if (args != null) {
            // Arguments are emitted as a quoted, Java-escaped string array, comma-separated, only
            // when an args array was supplied.
            toReturn.append(",\"args\":").append("[");
            for (int i = 0; i < args.length; i++) {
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
