// Stand-in for the host's dev-status commit event.
package com.atlassian.devstatus.vcs;

import com.atlassian.devstatus.EventEntity;
import com.atlassian.devstatus.EventInitiator;
import com.atlassian.devstatus.JiraIssueEvent;

import java.util.Collection;
import java.util.Date;

public class JiraCommitEvent extends JiraIssueEvent {
    public enum Type {
        CREATE
    }

    private final Type type;
    private final Date date;
    private final boolean merge;

    public JiraCommitEvent(EventInitiator initiator, EventEntity entity, Collection<String> issueKeys,
                           Type type, Date date, boolean merge) {
        super(initiator, entity, issueKeys);
        this.type = type;
        this.date = date;
        this.merge = merge;
    }
}
