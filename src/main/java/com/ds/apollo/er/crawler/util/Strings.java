package com.ds.apollo.er.crawler.util;

public final class Strings {

    /**
     * Returns the value; a null or empty one throws an IllegalArgumentException naming it.
     */
    public static String requireNotNullOrEmpty(String value, String name) {
        // An empty value fails like a null one, but a value of only spaces passes.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("'" + name + "' can't be null or empty");
        }
        return value;
    }

    private Strings() {
    }
}
