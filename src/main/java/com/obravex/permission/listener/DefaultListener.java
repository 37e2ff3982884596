package com.obravex.permission.listener;

import com.obravex.permission.PermissonResult;

import java.util.List;

/**
 * Receives the result of PermissionUtil.checkPermission; does nothing unless overridden.
 */
public class DefaultListener {

    public void onPermissionChecked(List<PermissonResult> grantedPermission, List<PermissonResult> deniedPermission) {
    }
}
