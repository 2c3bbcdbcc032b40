// Stand-in for the host's dev-status review event.
package com.atlassian.devstatus.vcs;

import com.atlassian.devstatus.EventEntity;
import com.atlassian.devstatus.EventInitiator;
import com.atlassian.devstatus.JiraIssueEvent;

import java.util.Set;

public class JiraReviewEvent extends JiraIssueEvent {
    public enum State {
        APPROVAL, REVIEW, SUMMARIZE, CLOSED, REJECTED, ABANDONED
    }

    private final State state;

    public JiraReviewEvent(EventInitiator initiator, EventEntity entity, Set<String> issueKeys, State state) {
        super(initiator, entity, issueKeys);
        this.state = state;
    }

    @Override
    public String toString() {
        return "JiraReviewEvent{state=" + state + ", issueKeys=" + getIssueKeys() + "}";
    }
}
