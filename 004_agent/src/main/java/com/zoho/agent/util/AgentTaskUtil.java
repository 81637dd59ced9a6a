/*
 * Static argument checks that throw ZRAgentException with ILLEGAL_ARGUMENT_PASSED, wrapping an
 * IllegalArgumentException, on the first bad value.
 */
package com.zoho.agent.util;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;

import java.util.List;
import java.util.Map;

/**
 * Implementing the error-code interface lets ILLEGAL_ARGUMENT_PASSED be used without
 * qualification.
 */
public class AgentTaskUtil implements ZRAgentErrorCodes {
    public static void stringValidate(String... strings) {
        for (String string : strings) {
            nullValidate(string);
            // Only an empty string fails here; a string made only of spaces passes.
            if (string.isEmpty()) {
                throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED, null, new IllegalArgumentException("String is empty " + string));
            }
        }
    }

    public static void longValidate(long... longs) {
        for (long l : longs) {
            // Zero is accepted; only negative values fail.
            if (l < 0) {
                throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED, null, new IllegalArgumentException("argument is invalid " + l));
            }
        }
    }
    public static void mapValidate(Map... maps) {
        // The Map array itself is passed as the Object varargs array, so each element is checked
        // for null before any isEmpty call.
        nullValidate(maps);
        for (Map map : maps) {
            if (map.isEmpty()) {
                throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED, null, new IllegalArgumentException("map passed is empty " + map));
            }
        }
}

    public static void nullValidate(Object... objects) {
        for (Object object : objects) {
            if (object == null) {
                throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED, null, new IllegalArgumentException("null is passed as an argument " + object));
            }
        }
    }

    public static void listValidate(List... lists) {
        nullValidate(lists);
        for (List list: lists) {
            if (list.isEmpty()) {
                throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED, null, new IllegalArgumentException("list passed is empty " + list));
            }
        }
    }
}
