// Stand-in for the host's visitor; visit returns false to stop the walk.
package com.atlassian.fisheye;

public interface StoppableVisitor<T> {
    boolean visit(T item);
}
