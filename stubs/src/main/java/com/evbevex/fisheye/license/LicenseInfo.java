// Stand-in for the host's licence details.
package com.evbevex.fisheye.license;

public interface LicenseInfo {
    boolean isFishEye();

    boolean isCrucible();
}
