// Stand-in for the host's search helpers.
package com.atlassian.fecru.search.common;

import com.atlassian.fisheye.dvcs.DvcsUtils;
import com.evbevex.fisheye.ScmType;

public class SearchUtils {
    /** The id shown for a changeset: shortened for DVCS repositories. */
    public static String getDisplayId(ScmType type, String csId) {
        return type.isDvcs() ? DvcsUtils.truncateHash(csId) : csId;
    }
}
