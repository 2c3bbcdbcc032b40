// Stand-in for the host's branch list detail schema object.
package com.atlassian.fusion.schema.detail.branch;

import java.util.ArrayList;
import java.util.List;

public class Branches {
    private final List<Branch> branches;

    private Branches(Builder builder) {
        this.branches = new ArrayList<>(builder.branches);
    }

    public static class Builder {
        private final List<Branch> branches = new ArrayList<>();

        public Builder addBranches(Iterable<? extends Branch> branches) {
            branches.forEach(this.branches::add);
            return this;
        }

        public Branches build() {
            return new Branches(this);
        }
    }
}
