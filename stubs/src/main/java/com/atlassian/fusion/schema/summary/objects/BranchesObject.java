// Stand-in for the host's dev-summary branches object.
package com.atlassian.fusion.schema.summary.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class BranchesObject {
    public static final String ID = "branches";

    private final List<String> names;
    private final int count;
    private final Date lastUpdated;

    private BranchesObject(Builder builder) {
        this.names = new ArrayList<>(builder.names);
        this.count = builder.count;
        this.lastUpdated = builder.lastUpdated;
    }

    public static class Builder {
        private final List<String> names;
        private int count;
        private Date lastUpdated;

        public Builder(Collection<String> names) {
            this.names = new ArrayList<>(names);
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder lastUpdated(Date lastUpdated) {
            this.lastUpdated = lastUpdated;
            return this;
        }

        public BranchesObject build() {
            return new BranchesObject(this);
        }
    }
}
