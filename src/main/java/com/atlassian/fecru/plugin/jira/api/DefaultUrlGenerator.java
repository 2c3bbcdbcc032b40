/*
 * Turns repository, branch, commit, user, review and file identifiers into absolute links by
 * appending fixed path pieces and encoded values to the base URL that ApplicationProperties gives
 * in absolute mode. Every public builder hands url an alternating list of constant pieces and
 * values, and url returns none as soon as any piece is null. The one exception is
 * createReviewForBranch, which passes the whole job to BranchReviewPluginAccessor. The base URL is
 * read again on every call, so a change to it shows up in the next link built.
 */
package com.atlassian.fecru.plugin.jira.api;

import com.atlassian.fecru.plugin.jira.branchreview.BranchReviewPluginAccessor;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds each link as the host's absolute base URL followed by one path, with every name
 * URL-encoded. A file path keeps its slashes.
 */
@Component
public class DefaultUrlGenerator implements UrlGenerator {
    private final ApplicationProperties applicationProperties;
    private final BranchReviewPluginAccessor branchReviewPluginAccessor;

    /**
     * Spring injects both collaborators; ApplicationProperties is imported from the host through
     * ComponentImport.
     */
    @Autowired
    public DefaultUrlGenerator(@ComponentImport ApplicationProperties applicationProperties,
                               BranchReviewPluginAccessor branchReviewPluginAccessor) {
        this.applicationProperties = applicationProperties;
        this.branchReviewPluginAccessor = branchReviewPluginAccessor;
    }

    @Override
    public Option<URI> repository(String repositoryName) {
        return url("/repositories/", repositoryName);
    }

    @Override
    public Option<URI> branch(String branchName, String repositoryName) {
        // The arguments come branch first and repository second, but the path puts the repository
        // first. A branch name is a String, not a Path, so feature/ABC-1-x becomes
        // feature%2FABC-1-x and stays one path segment.
        return url("/repositories/", repositoryName, "/branches/", branchName);
    }

    @Override
    public Option<URI> commit(String csId, String repositoryName) {
        return url("/repositories/", repositoryName, "/commits/", csId);
    }

    @Override
    public Option<URI> committer(String repositoryName, String authorName) {
        // The author name is encoded whole, so text with spaces, angle brackets and an at sign
        // becomes a single segment of %20, %3C, %3E and %40 escapes.
        return url("/repositories/", repositoryName, "/committers/", authorName);
    }

    @Override
    public Option<URI> userProfile(String username) {
        return url("/users/", username);
    }

    @Override
    public Option<URI> userAvatar(String username) {
        return url("/users/", username, "/avatar");
    }

    @Override
    public Option<URI> userAvatar(FecruUser user) {
        // A null user gives none rather than a NullPointerException; a user whose getUsername
        // returns null also ends as none, through the null check in url.
        return user == null ? Option.none() : userAvatar(user.getUsername());
    }

    @Override
    public Option<URI> review(String permaId) {
        return url("/reviews/", permaId);
    }

    @Override
    public Option<URI> createReviewForChangeset(String repositoryName, String csId) {
        return url("/repositories/", repositoryName, "/commits/", csId, "/create-review");
    }

    @Override
    public Option<URI> createReviewForBranch(String repositoryName, String branchName) {
        // This link does not go through url, so it is not built from the base URL here, and its
        // result, including any none, comes entirely from the accessor.
        return branchReviewPluginAccessor.getCreateBranchReviewURI(UrlMode.ABSOLUTE, repositoryName, branchName);
    }

    @Override
    public Option<URI> fileSource(String repositoryName, Path path, String revision) {
        // The parts are "/repositories/"(0), repositoryName(1), "/source/"(2), revision(3), "/"(4)
        // and path(5). The lone slash is at an even position, so it is written as it is. The Path
        // keeps its slashes, so a/Added.java stays a/Added.java, while any slash in revision
        // becomes %2F.
        return url("/repositories/", repositoryName, "/source/", revision, "/", path);
    }

    @Override
    public Option<URI> fileHistory(String repositoryName, FileRevision revision) {
        // revision itself must not be null, because getPath is called before url runs; only the
        // value that getPath returns is checked for null.
        return url("/repositories/", repositoryName, "/history/", revision.getPath());
    }

    @Override
    public Option<URI> diff(String repositoryName, FileRevision revision) {
        // This has the same layout as fileSource, with the revision and path both taken from the
        // FileRevision.
        return url("/repositories/", repositoryName, "/diff/", revision.getRevision(), "/", revision.getPath());
    }

    /**
     * Joins the parts: strings are written as they are, every other part is a value to encode.
     * Returns none when a value is null.
     */
    private Option<URI> url(Object... parts) {
        // Each call starts a new builder from the base URL, so calls never share a buffer.
        final StringBuilder url = new StringBuilder(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        // The loop depends on callers alternating constants and values. One extra or missing part
        // shifts every later part to the other parity, so a value would be written raw or a
        // constant would be encoded.
        for (int i = 0; i < parts.length; i++) {
            // A null at any position, constant or value, stops the build and gives none, rather
            // than a link containing the text null.
            if (parts[i] == null) {
                return Option.none();
            }
            // Constant path pieces sit at even positions, values at odd ones.
            url.append(i % 2 == 0 ? parts[i] : encode(parts[i].toString(), parts[i] instanceof Path));
        }
        // URI.create throws IllegalArgumentException if the joined text is not a valid URI.
        // Encoded values hold only letters, digits, the characters . - * _, percent escapes and,
        // for a Path, slashes.
        return Option.some(URI.create(url.toString()));
    }

    private static String encode(String value, boolean keepSlashes) {
        try {
            // URLEncoder produces form encoding, in which a space becomes +; replacing + with %20
            // turns it into path encoding. A literal plus in the input was already written as %2B,
            // so the swap cannot touch it. For example, "a b+c" becomes a%20b%2Bc.
            final String encoded = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
            // Only a Path value gets %2F turned back into a slash, so a file path keeps its
            // directory segments while a branch or user name that contains a slash stays one
            // segment.
            return keepSlashes ? encoded.replace("%2F", "/") : encoded;
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is not expected to run;
            // wrapping the checked exception keeps it out of every builder's signature.
            throw new IllegalStateException(e);
        }
    }
}
