package com.obravex.permission;

/**
 * The outcome of one runtime permission check.
 */
public class PermissonResult {
    private final String permissionName;

    public PermissonResult(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return permissionName;
    }
}
