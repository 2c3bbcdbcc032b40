// Stand-in for the host's dev-summary commits object.
package com.atlassian.fusion.schema.summary.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class CommitsObject {
    public static final String ID = "commits";

    private final List<String> ids;
    private final int count;
    private final Date lastUpdated;
    private final String type;

    private CommitsObject(Builder builder) {
        this.ids = new ArrayList<>(builder.ids);
        this.count = builder.count;
        this.lastUpdated = builder.lastUpdated;
        this.type = builder.type;
    }

    public static class Builder {
        private final List<String> ids;
        private int count;
        private Date lastUpdated;
        private String type;

        public Builder(Collection<String> ids) {
            this.ids = new ArrayList<>(ids);
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder lastUpdated(Date lastUpdated) {
            this.lastUpdated = lastUpdated;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public CommitsObject build() {
            return new CommitsObject(this);
        }
    }
}
