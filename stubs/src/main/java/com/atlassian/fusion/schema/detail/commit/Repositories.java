// Stand-in for the host's repository list detail schema object.
package com.atlassian.fusion.schema.detail.commit;

import java.util.ArrayList;
import java.util.List;

public class Repositories {
    private final List<Repository> repositories;

    private Repositories(Builder builder) {
        this.repositories = new ArrayList<>(builder.repositories);
    }

    public static class Builder {
        private final List<Repository> repositories = new ArrayList<>();

        public Builder addAll(Iterable<? extends Repository> repositories) {
            repositories.forEach(this.repositories::add);
            return this;
        }

        public Repositories build() {
            return new Repositories(this);
        }
    }
}
