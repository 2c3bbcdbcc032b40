// Stand-in for the host's issue key scanner.
package com.atlassian.integration.jira;

public interface JiraKeyScanner {
    Iterable<String> findAll(String text);
}
