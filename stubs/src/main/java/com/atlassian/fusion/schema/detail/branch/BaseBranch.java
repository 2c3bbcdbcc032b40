// Stand-in for the host's base branch detail schema object.
package com.atlassian.fusion.schema.detail.branch;

public class BaseBranch {
    private final String name;
    private final String url;

    protected BaseBranch(Builder<?> builder) {
        this.name = builder.name;
        this.url = builder.url;
    }

    public static class Builder<B extends Builder<B>> {
        private final String name;
        private final String url;

        public Builder(String name, String url) {
            this.name = name;
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        public BaseBranch build() {
            return new BaseBranch(this);
        }
    }
}
