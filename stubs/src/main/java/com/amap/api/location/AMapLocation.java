/* Stand-in for AMap's location SDK (com.amap.api:location): a fix, as Android's Location it was taken from (error code 0:
 * the stand-in client reports only fixes it has). */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return 0;
    }
}
