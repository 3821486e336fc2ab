/*
 * Groups constant names the crawler shares: the global tenant, loggers and appenders by name, and
 * the subdirectory names of the crawler's data directory. Each group is a final class or enum
 * whose instances cannot be created from outside.
 */
package com.ds.apollo.er.crawler;

public final class ERCrawlerConstants {

    /**
     * The tenant of the host's own, tenant-less configuration.
     */
    public static final String GLOBAL_TENANT = "global";

    public static final class Logging {

        /**
         * CRAWLER names the crawler's whole package tree, so it is an ancestor of BUS_MESSAGE and
         * DS_PASSPORT in the logger hierarchy; KAFKA covers the Kafka client library.
         */
        public enum Logger {
            BUS_MESSAGE("com.ds.apollo.er.crawler.service.impl.OnBehalfCredentialsLoaderService"),
            CRAWLER("com.ds.apollo.er.crawler"),
            KAFKA("org.apache.kafka"),
            DS_PASSPORT("com.ds.apollo.er.crawler.util.CASHelper");

            private final String name;

            private Logger(String name) {
                this.name = name;
            }

            public String getName() {
                return this.name;
            }
        }

        /**
         * Each appender's name equals its constant's name, so name() and getName() give the same
         * string.
         */
        public enum Appender {
            CONSOLE("CONSOLE"),
            ROLLING_FILE("ROLLING_FILE");

            private final String name;

            private Appender(String name) {
                this.name = name;
            }

            public String getName() {
                return this.name;
            }
        }

        private Logging() {
        }
    }

    public static final class Crawler {

        public static final class DataDir {

            /**
             * LOG maps to the directory "log" and DATASETS to "datasets".
             */
            public enum Component {
                LOG("log"),
                DATASETS("datasets");

                private final String dirName;

                private Component(String dirName) {
                    this.dirName = dirName;
                }

                public String getDirName() {
                    return this.dirName;
                }
            }

            private DataDir() {
            }
        }

        private Crawler() {
        }
    }

    private ERCrawlerConstants() {
    }
}
