/*
 * Keeps one process-wide holder for the agent's Configuration and PrivacyConfiguration, which the
 * agent sets at start and other code reads through getInstance. Both stay null until their setter
 * runs, so code that reads them before start sees null.
 */
package com.dynatrace.android.agent;

import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.conf.PrivacyConfiguration;

/**
 * Holds the configuration and privacy settings that the agent's start sets.
 */
public final class AdkSettings {

    private static final AdkSettings instance = new AdkSettings();

    /**
     * Volatile, so a value set on one thread is seen by reader threads without locking.
     */
    private volatile Configuration configuration;

    private volatile PrivacyConfiguration privacyConfiguration;

    private AdkSettings() {
    }

    public static AdkSettings getInstance() {
        return instance;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public PrivacyConfiguration getPrivacyConfiguration() {
        return privacyConfiguration;
    }

    public void setPrivacyConfiguration(PrivacyConfiguration privacyConfiguration) {
        this.privacyConfiguration = privacyConfiguration;
    }
}
