/*
 * Stand-in for AMap's location SDK (com.amap.api:location): the real client needs AMap's servers and a device's
 * radios. This one reports the newest last known location Android's LocationManager has from the providers the
 * option's mode allows, once, on the main looper, as the real client calls back. With no location known, or once the
 * client is destroyed, it reports nothing.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

    private final Context context;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : providers(option.getLocationMode())) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
        }
        if (best == null || listener == null) return;
        final AMapLocation fix = new AMapLocation(best);
        final AMapLocationListener to = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == to) to.onLocationChanged(fix);
        });
    }

    public void onDestroy() {
        listener = null;
    }

    private static String[] providers(AMapLocationClientOption.AMapLocationMode mode) {
        switch (mode) {
            case Battery_Saving:
                return new String[]{LocationManager.NETWORK_PROVIDER};
            case Device_Sensors:
                return new String[]{LocationManager.GPS_PROVIDER};
            default:
                return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
    }
}
