// Stand-in for the host's review overview detail schema object.
package com.atlassian.fusion.schema.detail.review;

public class ReviewOverview {
    private final String permaId;
    private final String url;
    private final String state;
    private final String title;

    protected ReviewOverview(Builder<?> builder) {
        this.permaId = builder.permaId;
        this.url = builder.url;
        this.state = builder.state;
        this.title = builder.title;
    }

    public static class Builder<B extends Builder<B>> {
        private final String permaId;
        private final String url;
        private String state;
        private String title;

        public Builder(String permaId, String url) {
            this.permaId = permaId;
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        public B state(String state) {
            this.state = state;
            return self();
        }

        public B title(String title) {
            this.title = title;
            return self();
        }

        public ReviewOverview build() {
            return new ReviewOverview(this);
        }
    }
}
