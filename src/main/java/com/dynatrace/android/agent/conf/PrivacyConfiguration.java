/*
 * Decides for each event type whether it may be collected, from the types given at construction.
 */
package com.dynatrace.android.agent.conf;

import com.dynatrace.android.agent.EventType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * The event types that the privacy settings let through.
 */
public class PrivacyConfiguration {

    /**
     * The EnumSet belongs to this object, so duplicate arguments collapse. With no arguments it
     * stays empty and every query returns false.
     */
    private final Set<EventType> collectedEvents = EnumSet.noneOf(EventType.class);

    public PrivacyConfiguration(EventType... collectedEvents) {
        this.collectedEvents.addAll(Arrays.asList(collectedEvents));
    }

    public boolean shouldCollectEvent(EventType eventType) {
        return collectedEvents.contains(eventType);
    }
}
