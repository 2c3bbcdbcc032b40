// Stand-in for the host's user detail schema object.
package com.atlassian.fusion.schema.detail;

public class User {
    private final String name;
    private final String avatar;

    private User(Builder builder) {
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

        public User build() {
            return new User(this);
        }
    }
}
