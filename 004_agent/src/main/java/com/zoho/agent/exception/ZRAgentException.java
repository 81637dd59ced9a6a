/*
 * Unchecked counterpart to the checked agent exception, carrying a ZRAgentErrorCode, optional
 * replacement values and a cause. Its toString emits the same JSON-style shape, reading the
 * numeric code from the error code object's public field.
 */
package com.zoho.agent.exception;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;

import org.apache.commons.lang3.StringEscapeUtils;

public class ZRAgentException extends RuntimeException {

    private ZRAgentErrorCode zrAgentErrorCode;

    private Object[] valsToReplace;

    /**
     * Delegates with no values and no cause. The two nulls bind to the array and Throwable
     * parameters, which leaves the varargs empty.
     */
    public ZRAgentException(ZRAgentErrorCode errCode) {
        this(errCode,null,null);
    }

    /**
     * The cause is handed to RuntimeException, so getCause returns t, which may be null.
     */
    public ZRAgentException(ZRAgentErrorCode errCode, Object[] valsToReplace, Throwable t, Object... arg) {
        super(t);
        this.zrAgentErrorCode = errCode;
        this.valsToReplace = valsToReplace;
    }

    @Override
    public String toString() {
        StringBuilder toReturn = new StringBuilder();
        toReturn.append("{").append("\"type\":\"").append(this.getClass().getSimpleName()).append("\",").append("\"error_code\":").append(getZrAgentErrorCode().errorCode);
        // Null values omit "args". Otherwise each value is escaped and quoted as in the checked
        // exception, so code 7214 with {"x"} gives
        // {"type":"ZRAgentException","error_code":7214,"args":["x"]}.
        Object[] args = getValsToReplace();
        if (args != null) {
            toReturn.append(",").append("\"args\":").append("[");
            for (int i = 0; i < args.length; i++) {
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

    public ZRAgentErrorCode getZrAgentErrorCode() {
        return zrAgentErrorCode;
    }

    public Object[] getValsToReplace(){
        return valsToReplace;
    }
}
