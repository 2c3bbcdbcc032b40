// Stand-in for the host's mapping of committers to users.
package com.evbevex.fisheye.model.manager;

import com.atlassian.fecru.user.FecruUser;

public interface CommitterUserMappingManager {
    /** The user the committer is mapped to in that repository, or null. */
    FecruUser getUserForCommitter(String repositoryName, String committer);
}
