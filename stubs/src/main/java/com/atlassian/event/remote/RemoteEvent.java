// Stand-in for the host's remote event marker type.
package com.atlassian.event.remote;

public interface RemoteEvent {}
