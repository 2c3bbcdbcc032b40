// Stand-in for the host's engine of a running repository.
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.cache.RevisionCache;

public class RepositoryEngine {
    private final RevisionCache revisionCache;

    public RepositoryEngine(RevisionCache revisionCache) {
        this.revisionCache = revisionCache;
    }

    public RevisionCache getRevisionCache() {
        return revisionCache;
    }

    public String getName() {
        return revisionCache.getRepositoryName();
    }
}
