/*
 * Unchecked exception thrown when findIssueKeys receives a null cursor.
 */
package com.atlassian.fecru.plugin.jira.summary.core.handler;

public class UnSpecifiedSequenceNumber extends RuntimeException {
}
