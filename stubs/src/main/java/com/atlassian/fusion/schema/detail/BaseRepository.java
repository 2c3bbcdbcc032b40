// Stand-in for the host's base repository detail schema object.
package com.atlassian.fusion.schema.detail;

public class BaseRepository {
    private final String name;
    private final String url;

    private BaseRepository(Builder builder) {
        this.name = builder.name;
        this.url = builder.url;
    }

    public static class Builder {
        private final String name;
        private String url;

        public Builder(String name) {
            this.name = name;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public BaseRepository build() {
            return new BaseRepository(this);
        }
    }
}
