// Stand-in for the host's issue key scanning.
package com.atlassian.fisheye.jira;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraIssueUtil {
    /** One whole issue key: a project key of capitals, digits and underscores, a dash and a number. */
    public static final Pattern JIRA_ISSUE_PATTERN = Pattern.compile("[A-Z][A-Z0-9_]+-[1-9][0-9]*");

    /** A key standing on its own in text: no letter or digit right before or after it. */
    private static final Pattern STRICT = Pattern.compile("(?<![A-Za-z0-9])" + JIRA_ISSUE_PATTERN + "(?![A-Za-z0-9])");

    /** A key in any case, which may be glued to underscores or other text after its number. */
    private static final Pattern LIBERAL = Pattern.compile("(?<![A-Za-z0-9])[A-Za-z][A-Za-z0-9]+-[1-9][0-9]*(?![0-9])");

    /** The distinct keys in the text, in order of appearance; none for null text. */
    public static List<String> getJiraKeysFromString(String text) {
        return find(STRICT, text);
    }

    /** Like getJiraKeysFromString, but also finds lower-case keys (returned in capitals) and keys glued to other text. */
    public static List<String> getJiraKeysFromStringLiberally(String text) {
        return find(LIBERAL, text);
    }

    private static List<String> find(Pattern pattern, String text) {
        if (text == null)
            return Collections.emptyList();
        Set<String> keys = new LinkedHashSet<>();
        for (Matcher m = pattern.matcher(text); m.find(); )
            keys.add(m.group().toUpperCase(Locale.US));
        return new ArrayList<>(keys);
    }
}
