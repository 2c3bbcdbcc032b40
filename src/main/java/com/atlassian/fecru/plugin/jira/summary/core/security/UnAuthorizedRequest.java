/*
 * Unchecked exception for a rejected pull-changes request; DevStatusPullChangesResource turns it
 * into HTTP 401.
 */
package com.atlassian.fecru.plugin.jira.summary.core.security;

public class UnAuthorizedRequest extends RuntimeException {
}
