// Stand-in for the host's check of the current request's OAuth signature.
package com.atlassian.sal.api.auth;

public interface OAuthRequestVerifier {
    boolean isVerified();
}
