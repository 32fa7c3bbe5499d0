package com.ixnenor.gameflux.utils;

public class StringUtils {

    /**
     * Masks a secret for the log: null stays "null", up to 4 characters become "****", longer
     * values keep their first 2 characters and their length, e.g. "ab****(12)".
     */
    public static String safeRedact(String value) {
        if (value == null) {
            return "null";
        }
        if (value.length() <= 4) {
            return "****";
        }
        return value.substring(0, 2) + "****(" + value.length() + ")";
    }
}
