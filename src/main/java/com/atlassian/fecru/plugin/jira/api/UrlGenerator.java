/*
 * Declares one link builder per kind of host page, each returning an Option so that a caller can
 * leave a link out when it cannot be built.
 */
package com.atlassian.fecru.plugin.jira.api;

import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fugue.Option;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.FileRevision;
import com.google.common.base.Function;

import java.net.URI;

/**
 * Builds absolute links to the host's pages. Each method returns none when no link can be built.
 */
public interface UrlGenerator {
    /**
     * Adapts a URI to its text as a Guava Function, for mapping an Option<URI> or a collection of
     * URIs to strings.
     */
    Function<URI, String> TO_STRING = URI::toString;

    Option<URI> repository(String repositoryName);

    /**
     * branch and commit take the repository second, while committer and the create-review methods
     * take it first. Because both arguments are Strings, swapping them still compiles.
     */
    Option<URI> branch(String branchName, String repositoryName);

    Option<URI> commit(String csId, String repositoryName);

    Option<URI> committer(String repositoryName, String authorName);

    Option<URI> userProfile(String username);

    Option<URI> userAvatar(String username);

    /**
     * Returns none for a null user, such as an unmapped committer.
     */
    Option<URI> userAvatar(FecruUser user);

    Option<URI> review(String permaId);

    Option<URI> createReviewForChangeset(String repositoryName, String csId);

    Option<URI> createReviewForBranch(String repositoryName, String branchName);

    Option<URI> fileSource(String repositoryName, Path path, String revision);

    Option<URI> fileHistory(String repositoryName, FileRevision revision);

    Option<URI> diff(String repositoryName, FileRevision revision);
}
