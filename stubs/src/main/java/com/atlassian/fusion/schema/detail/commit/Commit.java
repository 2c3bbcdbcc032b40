// Stand-in for the host's commit detail schema object.
package com.atlassian.fusion.schema.detail.commit;

import com.atlassian.fusion.schema.detail.review.ReviewOverviews;

import java.util.ArrayList;
import java.util.List;

public class Commit extends BaseCommit {
    private final Committer author;
    private final int fileCount;
    private final String message;
    private final boolean merge;
    private final List<File> files;
    private final CommitBranches branches;
    private final ReviewOverviews reviews;
    private final String createReviewUrl;

    protected Commit(Builder builder) {
        super(builder);
        this.author = builder.author;
        this.fileCount = builder.fileCount;
        this.message = builder.message;
        this.merge = builder.merge;
        this.files = new ArrayList<>(builder.files);
        this.branches = builder.branches;
        this.reviews = builder.reviews;
        this.createReviewUrl = builder.createReviewUrl;
    }

    public static class Builder extends BaseCommit.Builder<Builder> {
        private Committer author;
        private int fileCount;
        private String message;
        private boolean merge;
        private final List<File> files = new ArrayList<>();
        private CommitBranches branches;
        private ReviewOverviews reviews;
        private String createReviewUrl;

        public Builder(String id) {
            super(id);
        }

        public Builder author(Committer author) {
            this.author = author;
            return self();
        }

        public Builder fileCount(int fileCount) {
            this.fileCount = fileCount;
            return self();
        }

        public Builder message(String message) {
            this.message = message;
            return self();
        }

        public Builder merge(boolean merge) {
            this.merge = merge;
            return self();
        }

        public Builder addFiles(Iterable<? extends File> files) {
            files.forEach(this.files::add);
            return self();
        }

        public Builder branches(CommitBranches branches) {
            this.branches = branches;
            return self();
        }

        public Builder reviews(ReviewOverviews reviews) {
            this.reviews = reviews;
            return self();
        }

        public Builder createReviewUrl(String createReviewUrl) {
            this.createReviewUrl = createReviewUrl;
            return self();
        }

        @Override
        public Commit build() {
            return new Commit(this);
        }
    }
}
