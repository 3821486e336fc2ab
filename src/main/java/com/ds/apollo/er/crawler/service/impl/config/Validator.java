/*
 * Groups the validators for CrawlerConfiguration and LoggingConfiguration. Each implements
 * EcoObjectHelper.IObjectValidator and returns one message per broken rule instead of stopping at
 * the first. The outer class only holds these nested types and cannot be instantiated.
 */
package com.ds.apollo.er.crawler.service.impl.config;

import com.ds.apollo.er.crawler.util.EcoObjectHelper;

import java.util.ArrayList;
import java.util.List;

public final class Validator {

    /**
     * Every count must be at least 1 and the crawl interval not negative.
     */
    public static class CrawlerConfigurationValidator implements EcoObjectHelper.IObjectValidator<CrawlerConfiguration> {
        @Override
        public List<String> validate(CrawlerConfiguration config) {
            // Every check runs and adds to this list, so a config with nbDataLoaderThreads 0 and
            // an interval of -5 yields two messages.
            final List<String> errors = new ArrayList<>();
            requireAtLeastOne(errors, "nbDataLoaderThreads", config.getNbDataLoaderThreads());
            requireAtLeastOne(errors, "maxEventsPerTransaction", config.getMaxEventsPerTransaction());
            requireAtLeastOne(errors, "nbParallelCrawlJobs", config.getNbParallelCrawlJobs());
            requireAtLeastOne(errors, "nbCrawlEndPointThreads", config.getNbCrawlEndPointThreads());
            // Zero is allowed for the interval, unlike the counts, which need at least 1.
            if (config.getIncrementalCrawlIntervalInMilli() < 0) {
                errors.add("incrementalCrawlIntervalInMilli can't be negative");
            }
            return errors;
        }

        private static void requireAtLeastOne(List<String> errors, String name, int value) {
            if (value < 1) {
                errors.add(name + " must be at least 1");
            }
        }
    }

    /**
     * Every logger needs a name and a level.
     */
    public static class LoggingConfigurationValidator implements EcoObjectHelper.IObjectValidator<LoggingConfiguration> {
        @Override
        public List<String> validate(LoggingConfiguration config) {
            final List<String> errors = new ArrayList<>();
            // A null logger list is valid and yields no errors. Each bad entry adds the same
            // message, so three bad loggers give three identical lines.
            if (config.getLoggers() != null) {
                for (final LoggerConfiguration logger : config.getLoggers()) {
                    if (logger == null || logger.getName() == null || logger.getName().isEmpty() || logger.getLevel() == null) {
                        errors.add("logger needs a name and a level");
                    }
                }
            }
            return errors;
        }
    }

    private Validator() {
    }
}
