// Stand-in for the host's repository (with commits) detail schema object.
package com.atlassian.fusion.schema.detail.commit;

import java.util.ArrayList;
import java.util.List;

public class Repository {
    private final String name;
    private final String url;
    private final List<Commit> commits;

    private Repository(Builder builder) {
        this.name = builder.name;
        this.url = builder.url;
        this.commits = new ArrayList<>(builder.commits);
    }

    public static class Builder {
        private final String name;
        private String url;
        private final List<Commit> commits = new ArrayList<>();

        public Builder(String name) {
            this.name = name;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder addCommits(Iterable<? extends Commit> commits) {
            commits.forEach(this.commits::add);
            return this;
        }

        public Repository build() {
            return new Repository(this);
        }
    }
}
