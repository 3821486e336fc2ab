/*
 * Checks that LoggingHelper routes named loggers to the rolling file in the given directory, in a
 * pattern carrying MDC jobId and tenant. It also checks that named and root levels can be changed
 * while running.
 */
package com.ds.apollo.er.crawler.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.ERCrawlerConstants.Logging.Appender;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;

class LoggingHelperTest {

    @Test
    void namedLoggersWriteToTheRollingFileInTheCodePatternAtTheirLevels(@TempDir Path logDir) throws Exception {
        LoggingHelper.configureLoggers(logDir, Map.of("test.logging", Level.INFO), EnumSet.allOf(Appender.class), false);
        final Logger logger = LoggerFactory.getLogger("test.logging.Job");
        MDC.put("tenant", "T1");
        MDC.put("jobId", "J1");
        logger.info("with context");
        // Clearing the MDC before the second line shows that absent context drops the job and
        // tenant brackets entirely instead of printing them empty.
        MDC.clear();
        logger.info("without context");
        // DEBUG is below the configured INFO, so only two lines are expected.
        logger.debug("dropped");

        final List<String> lines = Files.readAllLines(logDir.resolve("er-crawler-service.log"));
        assertEquals(2, lines.size(), lines.toString());
        // The expected line has the level padded to five characters, the logger name abbreviated
        // to "t.l.Job", and then jobId before tenant, whatever order they were put in.
        assertTrue(lines.get(0).matches("\\[[^\\]]+\\]\\[INFO \\]\\[main\\]\\[t.l.Job\\]\\[J1\\]\\[T1\\] with context"), lines.get(0));
        assertTrue(lines.get(1).endsWith("[t.l.Job] without context"), lines.get(1));
    }

    @Test
    void levelsChangeAtRunTime() {
        final Logger logger = LoggerFactory.getLogger("test.levels");
        LoggingHelper.configureLoggersLevel(Map.of("test.levels", Level.ERROR));
        assertFalse(logger.isWarnEnabled());
        LoggingHelper.configureLoggersLevel(Map.of("test.levels", Level.TRACE));
        assertTrue(logger.isTraceEnabled());

        final Logger unconfigured = LoggerFactory.getLogger("test.unconfigured");
        // A logger with no level of its own follows the root level, both down to WARN and back up
        // to DEBUG.
        LoggingHelper.configureRootLogLevel(Level.WARN);
        assertFalse(unconfigured.isInfoEnabled());
        LoggingHelper.configureRootLogLevel(Level.DEBUG);
        assertTrue(unconfigured.isDebugEnabled());
    }
}
