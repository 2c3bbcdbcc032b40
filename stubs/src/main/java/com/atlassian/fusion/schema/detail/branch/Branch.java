// Stand-in for the host's branch detail schema object.
package com.atlassian.fusion.schema.detail.branch;

import com.atlassian.fusion.schema.detail.BaseRepository;
import com.atlassian.fusion.schema.detail.commit.BaseCommit;
import com.atlassian.fusion.schema.detail.review.ReviewOverviews;

public class Branch extends BaseBranch {
    private final BaseRepository repository;
    private final BaseCommit lastCommit;
    private final ReviewOverviews reviews;
    private final String createReviewUrl;

    protected Branch(Builder builder) {
        super(builder);
        this.repository = builder.repository;
        this.lastCommit = builder.lastCommit;
        this.reviews = builder.reviews;
        this.createReviewUrl = builder.createReviewUrl;
    }

    public static class Builder extends BaseBranch.Builder<Builder> {
        private BaseRepository repository;
        private BaseCommit lastCommit;
        private ReviewOverviews reviews;
        private String createReviewUrl;

        public Builder(String name, String url) {
            super(name, url);
        }

        public Builder repository(BaseRepository repository) {
            this.repository = repository;
            return self();
        }

        public Builder lastCommit(BaseCommit lastCommit) {
            this.lastCommit = lastCommit;
            return self();
        }

        public Builder addReviews(ReviewOverviews reviews) {
            this.reviews = reviews;
            return self();
        }

        public Builder createReviewUrl(String createReviewUrl) {
            this.createReviewUrl = createReviewUrl;
            return self();
        }

        @Override
        public Branch build() {
            return new Branch(this);
        }
    }
}
