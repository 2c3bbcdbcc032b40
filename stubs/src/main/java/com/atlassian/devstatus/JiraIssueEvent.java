// Stand-in for the host's base type of dev-status events about issues in the issue tracker.
package com.atlassian.devstatus;

import com.atlassian.event.remote.RemoteEvent;

import java.util.ArrayList;
import java.util.Collection;

public abstract class JiraIssueEvent implements RemoteEvent {
    private final EventInitiator initiator;
    private final EventEntity entity;
    private final Collection<String> issueKeys;

    protected JiraIssueEvent(EventInitiator initiator, EventEntity entity, Collection<String> issueKeys) {
        this.initiator = initiator;
        this.entity = entity;
        this.issueKeys = issueKeys == null ? new ArrayList<>() : new ArrayList<>(issueKeys);
    }

    public Collection<String> getIssueKeys() {
        return issueKeys;
    }
}
