// Stand-in for the host's registry of repositories.
package com.evbevex.fisheye.config;

import com.atlassian.fisheye.StoppableVisitor;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.Map;

public interface RepositoryManager {
    /** The repository, or null when there is none of that name. */
    RepositoryHandle getRepository(String name);

    /** Visits the repositories the current user may access, until the visitor returns false. */
    void visitAccessibleRepositories(StoppableVisitor<RepositoryHandle> visitor);

    /** Every repository, by name. */
    Map<String, RepositoryHandle> getHandleMap();
}
