// Stand-in for the host's user of a review action.
package com.atlassian.crucible.spi.data;

public class UserData {
    private final String userName;
    private final String displayName;

    public UserData(String userName, String displayName) {
        this.userName = userName;
        this.displayName = displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
