/*
 * Holds the three-part pull cursor: timestamps for branches, reviews and commits, in that order.
 * It converts the cursor to and from a string joined with '-'.
 */
package com.atlassian.fecru.plugin.jira.summary.core.handler;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SequenceNumbers {
    public static final char SEPARATOR = '-';
    private long[] parts;

    /**
     * Starts all three parts at the current time in milliseconds.
     */
    public SequenceNumbers() {
        this.parts = new long[3];
        this.parts[0] = this.parts[1] = this.parts[2] = new Date().getTime();
    }

    public SequenceNumbers(long branches, long reviews, long commits) {
        this.parts = new long[3];
        this.parts[0] = branches;
        this.parts[1] = reviews;
        this.parts[2] = commits;
    }

    /**
     * Parses "100-200-300" into branches 100, reviews 200 and commits 300. Fewer than three parts
     * throws ArrayIndexOutOfBoundsException, a non-number throws NumberFormatException, and parts
     * after the third are ignored.
     */
    public SequenceNumbers(String sequenceNo) {
        this.parts = new long[3];
        String[] stringParts = sequenceNo.split("-");
        for (int i = 0; i < parts.length; i++) {
            this.parts[i] = Long.parseLong(stringParts[i]);
        }
    }

    public String asString() {
        return StringUtils.join(parts, SEPARATOR);
    }

    public long getBranches() {
        return parts[0];
    }

    public long getReviews() {
        return parts[1];
    }

    public long getCommits() {
        return parts[2];
    }
}
