// Stand-in for the host's dev-summary reviews object.
package com.atlassian.fusion.schema.summary.objects;

import java.util.Date;

public class ReviewsObject {
    public static final String ID = "reviews";

    public enum ReviewState {
        DRAFT, APPROVAL, REVIEW, SUMMARIZE, CLOSED, DEAD, REJECTED, UNKNOWN
    }

    private final ReviewState state;
    private final Date dueDate;
    private final Date lastUpdated;

    private ReviewsObject(Builder builder) {
        this.state = builder.state;
        this.dueDate = builder.dueDate;
        this.lastUpdated = builder.lastUpdated;
    }

    public static class Builder {
        private final ReviewState state;
        private Date dueDate;
        private Date lastUpdated;

        public Builder(ReviewState state) {
            this.state = state;
        }

        public Builder dueDate(Date dueDate) {
            this.dueDate = dueDate;
            return this;
        }

        public Builder lastUpdated(Date lastUpdated) {
            this.lastUpdated = lastUpdated;
            return this;
        }

        public ReviewsObject build() {
            return new ReviewsObject(this);
        }
    }
}
