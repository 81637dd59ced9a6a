/*
 * Checked exception that carries a ZDAgentError and optional arguments, with constructors for any
 * mix of cause, arguments and plain message. Its toString ignores the message and the cause, and
 * renders only the type, the error's numeric code and the arguments as a JSON-style object.
 */
package com.zoho.agent.exception;

import org.apache.commons.lang3.StringEscapeUtils;

public class ZDAgentException extends Exception {

    private ZDAgentError zdAgentError;
    /**
     * Stays null unless a constructor taking an array is used. The array is kept as passed, not
     * copied.
     */
    private Object[] args = null;

    public ZDAgentException(Throwable throwable, ZDAgentError zdAgentError, Object[] args) {
        super(throwable);
        this.zdAgentError = zdAgentError;
        this.args = args;
    }

    public ZDAgentException(Throwable throwable, ZDAgentError zdAgentError) {
        super(throwable);
        this.zdAgentError = zdAgentError;
    }

    public ZDAgentException(ZDAgentError zdAgentError, Object[] args) {
        this.zdAgentError = zdAgentError;
        this.args = args;
    }

    public ZDAgentException(ZDAgentError zdAgentError,String message) {
        super(message);
        this.zdAgentError = zdAgentError;
    }

    public ZDAgentException(ZDAgentError zdAgentError) {
        this.zdAgentError = zdAgentError;
    }

    public ZDAgentError zdAgentError() {
        return zdAgentError;
    }

    public Object[] args() {
        return args;
    }

    /**
     * The string is built by hand rather than by a JSON library. The "type" field uses the runtime
     * class name, so a subclass reports its own name.
     */
    @Override
    public String toString() {
        StringBuilder toReturn = new StringBuilder();
        toReturn.append("{").append("\"type\":\"").append(this.getClass().getSimpleName()).append("\",").append("\"error_code\":").append(zdAgentError().errorCode());
        // A null array drops the "args" key entirely, while an empty array yields "args":[].
        Object[] args = args();
        if (args != null) {
            toReturn.append(",").append("\"args\":").append("[");
            for (int i = 0; i < args.length; i++) {
                // Each element becomes a quoted string with Java escaping, so quotes and newlines
                // are backslash-escaped, and a null element prints as "null". For example, code
                // 70003 with args {"a", 5} gives
                // {"type":"ZDAgentException","error_code":70003,"args":["a","5"]}.
                toReturn.append("\"").append(StringEscapeUtils.escapeJava(String.valueOf(args[i]))).append("\"");
                if (args.length - 1 != i) {
                    toReturn.append(",");
                }
            }
            toReturn.append("]");
        }
        toReturn.append("}");

        return toReturn.toString();
    }


}
