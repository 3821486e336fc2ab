package com.ds.apollo.er.crawler.util;

import java.util.List;

public final class EcoObjectHelper {

    /**
     * Lists what is wrong with an object; an empty list means it is valid.
     */
    @FunctionalInterface
    public interface IObjectValidator<T> {
        List<String> validate(T object);
    }

    public static <T> void validateAndThrowOnError(IObjectValidator<T> validator, T object, String message) {
        final List<String> errors = validator.validate(object);
        if (!errors.isEmpty()) {
            // All errors go in one message through List.toString, e.g. "bad config:
            // [nbParallelCrawlJobs must be at least 1]".
            throw new IllegalArgumentException(message + ": " + errors);
        }
    }

    private EcoObjectHelper() {
    }
}
