// Stand-in for the host's review overview list detail schema object.
package com.atlassian.fusion.schema.detail.review;

import java.util.ArrayList;
import java.util.List;

public class ReviewOverviews {
    private final int total;
    private final List<ReviewOverview> reviews;
    private final String url;

    private ReviewOverviews(Builder builder) {
        this.total = builder.total;
        this.reviews = new ArrayList<>(builder.reviews);
        this.url = builder.url;
    }

    public static class Builder {
        private final int total;
        private final List<ReviewOverview> reviews = new ArrayList<>();
        private String url;

        public Builder(int total) {
            this.total = total;
        }

        public Builder addReviews(Iterable<? extends ReviewOverview> reviews) {
            reviews.forEach(this.reviews::add);
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public ReviewOverviews build() {
            return new ReviewOverviews(this);
        }
    }
}
