// Stand-in for the host's user record.
package com.atlassian.fecru.user;

public class FecruUser {
    private String name;
    private String displayName;
    private String email;

    public String getUsername() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
