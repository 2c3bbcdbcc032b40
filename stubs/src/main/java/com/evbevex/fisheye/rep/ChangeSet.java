// Stand-in for the host's changeset (filled from the host's data, then placed in its repository).
package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.dvcs.DvcsUtils;
import com.evbevex.fisheye.ScmType;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ChangeSet {
    private String id;
    private String author;
    private String comment;
    private Date date;
    private List<String> parents = Collections.emptyList();
    private Set<String> branches = Collections.emptySet();
    private List<String> fixes;
    private Set<Integer> reviewIds = Collections.emptySet();
    private List<FileRevision> files = Collections.emptyList();
    private String repName;
    private String displayId;

    /** Sets the repository and the display id, which DVCS repositories shorten. */
    public ChangeSet inRepository(String repositoryName, ScmType type) {
        this.repName = repositoryName;
        this.displayId = type.isDvcs() ? DvcsUtils.truncateHash(id) : id;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getDisplayId() {
        return displayId;
    }

    public String getRepName() {
        return repName;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public Date getDateValue() {
        return date;
    }

    public List<String> getParents() {
        return parents;
    }

    public Set<String> getBranches() {
        return branches;
    }

    /** Perforce job fixes, or null. */
    public Collection<String> getFixes() {
        return fixes;
    }

    public Set<Integer> getReviewIds() {
        return reviewIds;
    }

    public int getRevisionInfosCount() {
        return files.size();
    }

    public Iterable<FileRevision> getRevisionsIterable() {
        return files;
    }
}
