package com.beefe.picker.util;

import android.os.Build;

/** Stand-in for react-native-picker's MIUI check (npm only, pre-AndroidX): true on Xiaomi devices. */
public class MIUIUtils {

    public static boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
