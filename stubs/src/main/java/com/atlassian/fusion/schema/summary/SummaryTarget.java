// Stand-in for the host's dev-summary target schema object.
package com.atlassian.fusion.schema.summary;

import java.util.ArrayList;
import java.util.List;

public class SummaryTarget {
    private final String id;
    private final List<Object> objects;

    private SummaryTarget(Builder builder) {
        this.id = builder.id;
        this.objects = new ArrayList<>(builder.objects);
    }

    public static class Builder {
        private final String id;
        private final List<Object> objects = new ArrayList<>();

        public Builder(String id) {
            this.id = id;
        }

        public Builder addAll(Iterable<?> objects) {
            objects.forEach(this.objects::add);
            return this;
        }

        public SummaryTarget build() {
            return new SummaryTarget(this);
        }
    }
}
