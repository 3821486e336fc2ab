package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.service.impl.util.EnvironmentHelper;

/**
 * The standard auth account, read from the process each time it is asked for.
 */
class EnoviaCloudInfo {
    private static final String ENV_VAR_USERNAME = "ENOVIA_CLOUD_USERNAME";
    private static final String ENV_VAR_PASSWORD = "ENOVIA_CLOUD_PASSWORD";
    /**
     * Holds no state. Each getter reads the process variable again, so a changed value shows at
     * the next call.
     */
    private static final EnoviaCloudInfo INSTANCE = new EnoviaCloudInfo();

    static EnoviaCloudInfo getInstance() {
        return INSTANCE;
    }

    String getUsername() {
        return EnvironmentHelper.readProcessVariable(ENV_VAR_USERNAME);
    }

    /**
     * Null when not set.
     */
    String getPassword() {
        return EnvironmentHelper.readProcessVariable(ENV_VAR_PASSWORD);
    }

    private EnoviaCloudInfo() {
    }
}
