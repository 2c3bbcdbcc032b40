// Stand-in for the host's review list detail schema object.
package com.atlassian.fusion.schema.detail.review;

import java.util.ArrayList;
import java.util.List;

public class Reviews {
    private final List<Review> reviews;

    private Reviews(Builder builder) {
        this.reviews = new ArrayList<>(builder.reviews);
    }

    public static class Builder {
        private final List<Review> reviews = new ArrayList<>();

        public Builder addAll(Iterable<? extends Review> reviews) {
            reviews.forEach(this.reviews::add);
            return this;
        }

        public Reviews build() {
            return new Reviews(this);
        }
    }
}
