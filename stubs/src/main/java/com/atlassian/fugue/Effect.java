// Stand-in for the host library's side effect on a value.
package com.atlassian.fugue;

public interface Effect<A> {
    void apply(A a);
}
