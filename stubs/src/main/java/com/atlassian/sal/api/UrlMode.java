// Stand-in for the host's URL mode.
package com.atlassian.sal.api;

public enum UrlMode {
    /**
     * SAL's UrlMode also has RELATIVE, CANONICAL and AUTO modes.
     */
    ABSOLUTE
}
