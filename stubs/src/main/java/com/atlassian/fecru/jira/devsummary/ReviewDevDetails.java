// Stand-in for the host's review details for the development panel.
package com.atlassian.fecru.jira.devsummary;

import java.util.Collection;
import java.util.Date;

public final class ReviewDevDetails {
    public static class ReviewDetails {
        private final String id;
        private final String state;
        private final String title;
        private final Date dueDate;
        private final Date lastModified;
        private final int commentCount;
        private final DevDetailsUser author;
        private final DevDetailsUser moderator;
        private final Collection<Reviewer> reviewers;

        public ReviewDetails(String id, String state, String title, Date dueDate, Date lastModified, int commentCount,
                             DevDetailsUser author, DevDetailsUser moderator, Collection<Reviewer> reviewers) {
            this.id = id;
            this.state = state;
            this.title = title;
            this.dueDate = dueDate;
            this.lastModified = lastModified;
            this.commentCount = commentCount;
            this.author = author;
            this.moderator = moderator;
            this.reviewers = reviewers;
        }

        public String getId() {
            return id;
        }

        public String getState() {
            return state;
        }

        public String getTitle() {
            return title;
        }

        public Date getDueDate() {
            return dueDate;
        }

        public Date getLastModified() {
            return lastModified;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public DevDetailsUser getAuthor() {
            return author;
        }

        public DevDetailsUser getModerator() {
            return moderator;
        }

        public Collection<Reviewer> getReviewers() {
            return reviewers;
        }
    }

    public static class DevDetailsUser {
        private final String name;

        public DevDetailsUser(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class Reviewer {
        private String name;
        private boolean complete;

        public Reviewer() {
        }

        public Reviewer(String name, boolean complete) {
            this.name = name;
            this.complete = complete;
        }

        public String getName() {
            return name;
        }

        public boolean isComplete() {
            return complete;
        }
    }
}
