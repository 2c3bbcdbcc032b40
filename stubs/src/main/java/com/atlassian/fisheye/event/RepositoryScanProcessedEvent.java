// Stand-in for the host's event published after a repository scan found new changesets and branch changes.
package com.atlassian.fisheye.event;

import com.evbevex.fisheye.rep.BranchChange;

import java.util.Collection;
import java.util.List;

public class RepositoryScanProcessedEvent {
    private final String repository;
    private final List<String> changesetIds;
    private final List<BranchChange> branchChanges;

    public RepositoryScanProcessedEvent(String repository, List<String> changesetIds, List<BranchChange> branchChanges) {
        this.repository = repository;
        this.changesetIds = changesetIds;
        this.branchChanges = branchChanges;
    }

    public String getRepository() {
        return repository;
    }

    public Iterable<String> getChangesetIds() {
        return changesetIds;
    }

    public Collection<BranchChange> getBranchChanges() {
        return branchChanges;
    }

    @Override
    public String toString() {
        return "RepositoryScanProcessedEvent[" + repository + ", " + changesetIds.size() + " changesets, " + branchChanges.size() + " branch changes]";
    }
}
