// Stand-in for the host's review (filled from the host's data).
package com.atlassian.crucible.spi.data;

import com.atlassian.fecru.jira.devsummary.ReviewDevDetails;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ReviewData {
    public enum State {
        Draft, Approval, Review, Summarize, Closed, Dead, Rejected, Unknown
    }

    private int id;
    private String permaId;
    private List<String> permaIdHistory = Collections.emptyList();
    private String project;
    private String title;
    private State state;
    private String author;
    private String moderator;
    private List<ReviewDevDetails.Reviewer> reviewers = Collections.emptyList();
    private Set<String> linkedIssues;
    private Date dueDate;
    private Date lastModified;
    private int commentCount;

    public int getId() {
        return id;
    }

    public String getPermaId() {
        return permaId;
    }

    /** Every perma id the review has had, the current one included. */
    public List<String> getPermaIdHistory() {
        return permaIdHistory.isEmpty() ? Collections.singletonList(permaId) : permaIdHistory;
    }

    public String getProject() {
        return project;
    }

    /** The review's title. */
    public String getName() {
        return title;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getAuthor() {
        return author;
    }

    public String getModerator() {
        return moderator;
    }

    public List<ReviewDevDetails.Reviewer> getReviewers() {
        return reviewers;
    }

    /** The issues linked to the review, or null. */
    public Set<String> getLinkedIssues() {
        return linkedIssues;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public int getCommentCount() {
        return commentCount;
    }
}
