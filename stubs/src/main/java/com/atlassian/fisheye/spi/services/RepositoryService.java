// Stand-in for the host's repository service.
package com.atlassian.fisheye.spi.services;

public interface RepositoryService {
    /** True when the repository is running and the current user may access it. */
    boolean isRepositoryAccessible(String repositoryName);
}
