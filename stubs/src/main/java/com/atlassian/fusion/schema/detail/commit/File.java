// Stand-in for the host's changed-file detail schema object.
package com.atlassian.fusion.schema.detail.commit;

public class File {
    public enum ChangeType {
        ADDED, MODIFIED, COPIED, MOVED, DELETED, UNKNOWN
    }

    private final String path;
    private final String url;
    private final ChangeType changeType;
    private final int linesAdded;
    private final int linesRemoved;

    private File(Builder builder) {
        this.path = builder.path;
        this.url = builder.url;
        this.changeType = builder.changeType;
        this.linesAdded = builder.linesAdded;
        this.linesRemoved = builder.linesRemoved;
    }

    public static class Builder {
        private final String path;
        private final String url;
        private final ChangeType changeType;
        private int linesAdded;
        private int linesRemoved;

        public Builder(String path, String url, ChangeType changeType) {
            this.path = path;
            this.url = url;
            this.changeType = changeType;
        }

        public Builder linesAdded(int linesAdded) {
            this.linesAdded = linesAdded;
            return this;
        }

        public Builder linesRemoved(int linesRemoved) {
            this.linesRemoved = linesRemoved;
            return this;
        }

        public File build() {
            return new File(this);
        }
    }
}
