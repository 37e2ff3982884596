/* Stand-in for AMap's location SDK (com.amap.api:location): the options the client reads (the mode). */
package com.amap.api.location;

public class AMapLocationClientOption {

    /** Which of Android's providers a fix may come from: network only, GPS only, or both. */
    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
        return this;
    }

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    /** The client reports one fix a start either way (the project asks for one). */
    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        return this;
    }

    /** No request leaves this machine, so there is no timeout to keep. */
    public AMapLocationClientOption setHttpTimeOut(long httpTimeOut) {
        return this;
    }
}
