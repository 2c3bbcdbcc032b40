// Stand-in for the host's names of its cross-repository indexes.
package com.evbevex.fisheye.lucene;

public enum CrossRepLuceneIndexes {
    /** One document per changeset and one per branch, of every repository. */
    METADATA
}
