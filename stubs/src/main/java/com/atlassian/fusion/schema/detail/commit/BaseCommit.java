// Stand-in for the host's base commit detail schema object.
package com.atlassian.fusion.schema.detail.commit;

import java.util.Date;

public class BaseCommit {
    private final String id;
    private final String displayId;
    private final String url;
    private final Date authorTimestamp;

    protected BaseCommit(Builder<?> builder) {
        this.id = builder.id;
        this.displayId = builder.displayId;
        this.url = builder.url;
        this.authorTimestamp = builder.authorTimestamp;
    }

    public static class Builder<B extends Builder<B>> {
        private final String id;
        private String displayId;
        private String url;
        private Date authorTimestamp;

        public Builder(String id) {
            this.id = id;
        }

        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        public B displayId(String displayId) {
            this.displayId = displayId;
            return self();
        }

        public B url(String url) {
            this.url = url;
            return self();
        }

        public B authorTimestamp(Date authorTimestamp) {
            this.authorTimestamp = authorTimestamp;
            return self();
        }

        public BaseCommit build() {
            return new BaseCommit(this);
        }
    }
}
