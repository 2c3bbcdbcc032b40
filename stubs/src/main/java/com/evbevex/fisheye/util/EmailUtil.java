// Stand-in for the host's helpers for email addresses in author strings.
package com.evbevex.fisheye.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailUtil {
    private static final Pattern WRAPPED = Pattern.compile("<([^<>@\\s]+@[^<>\\s]+)>");

    /** The address of an author of the form "Name <email>", or null when there is none. */
    public static String extractEmail(String author) {
        Matcher m = author == null ? null : WRAPPED.matcher(author);
        return m != null && m.find() ? m.group(1) : null;
    }

    public static String wrapEmail(String email) {
        return "<" + email + ">";
    }
}
