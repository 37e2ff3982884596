/*
 * Bridge module that tells JavaScript whether the device has a usable network connection. The
 * callback receives true only when the connectivity service exists and reports an active network
 * that is available; otherwise it receives false.
 */
package com.quatatix.ydyx.Classes.NetWorkChecking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NetworkUtil extends ReactContextBaseJavaModule {

    private final String ClassModuleName = "NetworkUtil";

    private ReactApplicationContext reactContext;
    public NetworkUtil(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return ClassModuleName;
    }

    @ReactMethod
    public void checkNetworkAvailable(Callback successCallback){

        ConnectivityManager connectivityManager = (ConnectivityManager) reactContext.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A missing service is reported as false rather than an error, and each path invokes the
        // callback exactly once.
        if (connectivityManager == null) {
            successCallback.invoke(false);
        } else {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network means no default connection; isAvailable does not prove
            // internet access.
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                successCallback.invoke(true);
            } else {
                successCallback.invoke(false);
            }
        }

    }
}
