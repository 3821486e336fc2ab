/*
 * Holds configuration validators as nested classes; each returns a list of error messages, which
 * is empty when the object passes.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlConfiguration;
import com.ds.apollo.er.crawler.util.EcoObjectHelper;

import java.util.ArrayList;
import java.util.List;

public final class Validator {

    /**
     * A crawl configuration needs its endpoint configuration.
     */
    public static class CrawlConfigurationValidator implements EcoObjectHelper.IObjectValidator<CrawlConfiguration> {
        @Override
        public List<String> validate(CrawlConfiguration config) {
            final List<String> errors = new ArrayList<>();
            if (config.getCrawlEndPointConfiguration() == null) {
                errors.add("crawlEndPointConfiguration can't be null");
            }
            return errors;
        }
    }

    private Validator() {
    }
}
