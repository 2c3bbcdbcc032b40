// Stand-in for the host's access to its application configuration.
package com.atlassian.fecru.sal.pluginsettings.appconfig;

import com.evbevex.fisheye.license.LicenseInfo;

public interface FisheyeAccessor {
    /** The installed licence, or null when there is none. */
    LicenseInfo getLicenseInfo();
}
