// Stand-in for the host's commit branches detail schema object.
package com.atlassian.fusion.schema.detail.commit;

import com.atlassian.fusion.schema.detail.branch.BaseBranch;

import java.util.ArrayList;
import java.util.List;

public class CommitBranches {
    private final int total;
    private final List<BaseBranch> branches;

    private CommitBranches(Builder builder) {
        this.total = builder.total;
        this.branches = new ArrayList<>(builder.branches);
    }

    public static class Builder {
        private final int total;
        private final List<BaseBranch> branches = new ArrayList<>();

        public Builder(int total) {
            this.total = total;
        }

        public Builder addBranches(Iterable<? extends BaseBranch> branches) {
            branches.forEach(this.branches::add);
            return this;
        }

        public CommitBranches build() {
            return new CommitBranches(this);
        }
    }
}
