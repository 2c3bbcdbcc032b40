// Stand-in for the host's event published after a repository is deleted.
package com.atlassian.fisheye.event;

public class RepositoryDeletedEvent {
    private final String repositoryName;

    public RepositoryDeletedEvent(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getRepositoryName() {
        return repositoryName;
    }
}
