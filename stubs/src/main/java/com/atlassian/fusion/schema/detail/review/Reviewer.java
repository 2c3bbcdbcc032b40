// Stand-in for the host's reviewer detail schema object.
package com.atlassian.fusion.schema.detail.review;

public class Reviewer {
    private final String name;
    private final String avatar;
    private final boolean complete;

    private Reviewer(Builder builder) {
        this.name = builder.name;
        this.avatar = builder.avatar;
        this.complete = builder.complete;
    }

    public static class Builder {
        private final String name;
        private String avatar;
        private boolean complete;

        public Builder(String name) {
            this.name = name;
        }

        public Builder avatar(String avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder complete(boolean complete) {
            this.complete = complete;
            return this;
        }

        public Reviewer build() {
            return new Reviewer(this);
        }
    }
}
