// Stand-in for the host's dev-status branch event.
package com.atlassian.devstatus.vcs;

import com.atlassian.devstatus.EventEntity;
import com.atlassian.devstatus.EventInitiator;
import com.atlassian.devstatus.JiraIssueEvent;

import java.util.Collection;
import java.util.Date;

public class JiraBranchEvent extends JiraIssueEvent {
    public enum Type {
        CREATE, DELETE, MODIFY
    }

    private final Date date;
    private final String revision;
    private final Type type;

    public JiraBranchEvent(EventInitiator initiator, EventEntity entity, Collection<String> issueKeys,
                           Date date, String revision, Type type) {
        super(initiator, entity, issueKeys);
        this.date = date;
        this.revision = revision;
        this.type = type;
    }
}
