// Stand-in for the host's committer detail schema object.
package com.atlassian.fusion.schema.detail.commit;

public class Committer {
    private final String name;
    private final String avatar;

    private Committer(Builder builder) {
        this.name = builder.name;
        this.avatar = builder.avatar;
    }

    public static class Builder {
        private final String name;
        private String avatar;

        public Builder(String name) {
            this.name = name;
        }

        public Builder avatar(String avatar) {
            this.avatar = avatar;
            return this;
        }

        public Committer build() {
            return new Committer(this);
        }
    }
}
