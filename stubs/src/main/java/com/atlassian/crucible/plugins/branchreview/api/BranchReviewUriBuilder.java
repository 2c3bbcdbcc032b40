// Stand-in for the branch review plug-in's builder of create-review links (an OSGi service).
package com.atlassian.crucible.plugins.branchreview.api;

import com.atlassian.sal.api.UrlMode;

import java.net.URI;

public interface BranchReviewUriBuilder {
    URI createReviewForBranchUrl(UrlMode urlMode, String repositoryName, String branchName);
}
