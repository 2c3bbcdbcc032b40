// Stand-in for the host's factory of OAuth request verifiers.
package com.atlassian.sal.api.auth;

public interface OAuthRequestVerifierFactory {
    OAuthRequestVerifier getInstance(Object request);
}
