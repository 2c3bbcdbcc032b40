// Stand-in for the host's review detail schema object.
package com.atlassian.fusion.schema.detail.review;

import com.atlassian.fusion.schema.detail.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Review {
    private final String id;
    private final String url;
    private final String state;
    private final String title;
    private final Date dueDate;
    private final Date lastModified;
    private final int commentCount;
    private final User author;
    private final User moderator;
    private final List<Reviewer> reviewers;

    private Review(Builder builder) {
        this.id = builder.id;
        this.url = builder.url;
        this.state = builder.state;
        this.title = builder.title;
        this.dueDate = builder.dueDate;
        this.lastModified = builder.lastModified;
        this.commentCount = builder.commentCount;
        this.author = builder.author;
        this.moderator = builder.moderator;
        this.reviewers = new ArrayList<>(builder.reviewers);
    }

    public static class Builder {
        private final String id;
        private final String url;
        private String state;
        private String title;
        private Date dueDate;
        private Date lastModified;
        private int commentCount;
        private User author;
        private User moderator;
        private final List<Reviewer> reviewers = new ArrayList<>();

        public Builder(String id, String url) {
            this.id = id;
            this.url = url;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder dueDate(Date dueDate) {
            this.dueDate = dueDate;
            return this;
        }

        public Builder lastModified(Date lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder commentCount(int commentCount) {
            this.commentCount = commentCount;
            return this;
        }

        public Builder author(User author) {
            this.author = author;
            return this;
        }

        public Builder moderator(User moderator) {
            this.moderator = moderator;
            return this;
        }

        public Builder addReviewers(Iterable<? extends Reviewer> reviewers) {
            reviewers.forEach(this.reviewers::add);
            return this;
        }

        public Review build() {
            return new Review(this);
        }
    }
}
