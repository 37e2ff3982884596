package com.heytap.mcssdk;

import android.content.Context;
import android.content.pm.PackageManager;

/** Stand-in for OPPO's push SDK (not served): push is supported where OPPO's push service app is installed. */
public class PushManager {

    public static boolean isSupportPush(Context context) {
        for (String pkg : new String[]{"com.coloros.mcs", "com.heytap.mcs"}) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }
}
