// Stand-in for the host's branch of a repository (filled from the host's data).
package com.evbevex.fisheye.rep;

import java.util.Date;

public class Branch {
    private String name;
    private String head;
    private Date lastModified;

    public String getName() {
        return name;
    }

    /** The id of the newest changeset on the branch, or null. */
    public String getLatestChangeSetId() {
        return head;
    }

    public Date getLastModified() {
        return lastModified;
    }
}
