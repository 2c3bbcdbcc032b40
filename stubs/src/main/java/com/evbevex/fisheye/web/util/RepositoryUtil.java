// Stand-in for the host's repository name formatting for logs.
package com.evbevex.fisheye.web.util;

import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;

public class RepositoryUtil {
    public static String formatRepository(String name, String displayName) {
        return displayName == null || displayName.equals(name) ? name : displayName + " (" + name + ")";
    }

    public static String formatRepository(String name, RepositoryManager repositoryManager) {
        RepositoryHandle handle = repositoryManager.getRepository(name);
        return formatRepository(name, handle == null ? null : handle.getDisplayName());
    }
}
