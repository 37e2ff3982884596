/* Stand-in for react-native-camera's BarCodeScannerAsyncTaskDelegate (npm only, pre-AndroidX). */
package org.reactnative.camera.tasks;

import com.google.zxing.Result;

public interface BarCodeScannerAsyncTaskDelegate {
    void onBarCodeRead(Result barCode);

    void onBarCodeScanningTaskCompleted();
}
