/*
 * Wraps the agent's monitoring mode in an immutable object, which is kept in AdkSettings.
 */
package com.dynatrace.android.agent.conf;

/**
 * The agent's configuration.
 */
public class Configuration {

    public final AgentMode mode;

    public Configuration(AgentMode mode) {
        this.mode = mode;
    }
}
