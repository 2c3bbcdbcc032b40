// Stand-in for the host's application properties.
package com.atlassian.sal.api;

/**
 * Only the base URL here; SAL's ApplicationProperties also gives the display name and version.
 */
public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);
}
