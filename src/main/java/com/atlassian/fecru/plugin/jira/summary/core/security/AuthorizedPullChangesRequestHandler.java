/*
 * Lets a pull-changes request through only if it carries a verified OAuth signature with no remote
 * user, or if the remote user is an admin; otherwise it throws UnAuthorizedRequest. A request that
 * passes is forwarded to the delegate handler inside the impersonation service's privileged
 * action. The authorization check must run before the delegate so that a rejected caller never
 * reaches it.
 */
package com.atlassian.fecru.plugin.jira.summary.core.security;

import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.fecru.plugin.jira.summary.core.PullChangesRequestHandler;
import com.atlassian.fusion.schema.pull.PullChangesResponse;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.OAuthRequestVerifierFactory;
import com.atlassian.sal.api.user.UserManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("authorizedPullChangesRequestHandler")
public class AuthorizedPullChangesRequestHandler implements PullChangesRequestHandler {
    private final UserManager userManager;
    private final OAuthRequestVerifierFactory requestVerifierFactory;
    private final ImpersonationService impersonationService;
    /**
     * Handler that does the real lookup; this class only adds the authorization gate and the
     * privileged wrapper around it.
     */
    private final PullChangesRequestHandler delegate;

    @Autowired
    public AuthorizedPullChangesRequestHandler(@ComponentImport UserManager userManager,
                                               @ComponentImport OAuthRequestVerifierFactory requestVerifierFactory,
                                               @ComponentImport ImpersonationService impersonationService,
                                               PullChangesRequestHandler delegate) {
        this.userManager = userManager;
        this.requestVerifierFactory = requestVerifierFactory;
        this.impersonationService = impersonationService;
        this.delegate = delegate;
    }

    @Override
    public PullChangesResponse findIssueKeys(String sequenceNo, int maxResults) {
        if (!isAuthorized()) {
            throw new UnAuthorizedRequest();
        }
        // The delegate runs inside doPrivilegedAction with a null first argument. Its result is
        // returned unchanged, and the lambda captures both request parameters as they were passed
        // in.
        return impersonationService.doPrivilegedAction(null, () -> delegate.findIssueKeys(sequenceNo, maxResults));
    }

    private boolean isAuthorized() {
        // OAuth is tried first; if it fails, the current remote user key is checked for admin
        // rights.
        return isOAuth() || userManager.isAdmin(userManager.getRemoteUserKey());
    }

    private boolean isOAuth() {
        // OAuth counts only when the request is verified and no remote user key is resolved, so a
        // signed request made on behalf of a user falls through to the admin check instead.
        return requestVerifierFactory.getInstance(null).isVerified() && userManager.getRemoteUserKey() == null;
    }
}
