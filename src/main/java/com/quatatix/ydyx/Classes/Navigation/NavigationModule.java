/*
 * Bridge module that gives JavaScript the straight-line distance from the device to a target
 * point, lists which of two map apps are installed, and hands a destination to one of them.
 * getDistance stores the target in fields and starts a one-shot, battery-saving AMap location
 * request with this module as listener. The fix arrives later in onLocationChanged, which reads
 * those fields and emits the distance as an updateDistance device event instead of using a
 * callback. A second getDistance call before the first fix arrives overwrites the target and
 * destroys the earlier client. The navigation methods build intents and start them on the current
 * activity.
 */
package com.quatatix.ydyx.Classes.Navigation;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class NavigationModule extends ReactContextBaseJavaModule implements AMapLocationListener{

    private final String ClassModuleName = "NavigationModule";
    private ReactApplicationContext reactContext;

    public NavigationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
       return ClassModuleName;
    }

    /**
     * Target point from the latest getDistance call, read later by the asynchronous
     * onLocationChanged.
     */
    private double latitude;
    private double longitude;
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;

    @ReactMethod
    public void getDistance(double latitude,double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
        // Releases the client from an earlier call before the field is overwritten and its
        // reference lost.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        mLocationClient = new AMapLocationClient(getCurrentActivity());
        mLocationClient.setLocationListener(this);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        // Requests a single fix per call rather than continuous updates, with a 20000 ms HTTP
        // timeout.
        mLocationOption.setOnceLocation(true);
        mLocationOption.setHttpTimeOut(20000);
        mLocationClient.setLocationOption(mLocationOption);
        // Returns at once; the result comes back only through onLocationChanged.
        mLocationClient.startLocation();
    }

    @ReactMethod
    public void getNavigationMaps(Callback successCallback){
        // Labels are added Baidu first, then AMap; with neither installed JS receives the string
        // [].
        List<String> mapsArray = new ArrayList<String>();
        if(isAppInstalled("com.baidu.BaiduMap")){
            mapsArray.add("百度地图导航");
        }
        if(isAppInstalled("com.autonavi.minimap")){
            mapsArray.add("高德地图导航");
        }
        String mapsListString = JSON.toJSONString(mapsArray);
        successCallback.invoke(mapsListString);
    }

    @ReactMethod
    public void navigationByaMap(String longitudeAndLatitude){
        // setData below replaces this URI, so the intent actually opens an AMap POI keyword search
        // for longitudeAndLatitude.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("androidamap://navi?sourceApplication="+"应用名称"+"&lat="+"&dev="+0));
        // 坐标支持高德和百度以及GPS原生坐标,此处需要和地图规定的坐标系一致
        // dev=0加密坐标,dev=1GPS坐标,dev不设置默认为0,建议使用加密坐标

        intent.setPackage("com.autonavi.minimap");
        intent.setData(Uri.parse("androidamap://poi?sourceApplication=softname&keywords="+longitudeAndLatitude));
        getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void navigationByBaiduMap(String longitudeAndLatitude){
        Intent i1;
        try {
            // longitudeAndLatitude is inserted unescaped as the destination; the #Intent fragment
            // sets the bdapp scheme and the Baidu package the intent targets.
            i1 = Intent.getIntent("intent://map/direction?"  +
                    "origin=latlng:"+"0,0|name:我的位置" +   //起点  此处不传值默认选择当前位置
                    "&destination="+longitudeAndLatitude+"&mode=driving&region="+
                    "城市"+"&referer="+"Autohome"+"|"+"GasStation"+
                    "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            i1 = null;
        }
        getCurrentActivity().startActivity(i1);	//启动调用
    }

    /**
     * Asks the package manager (the manifest's <queries> make the map apps visible); another app's
     * data directory can't be seen from Android 11 on.
     */
    private boolean isAppInstalled(String packageName){
        try {
            // Flag 0 asks for no extra details, because only existence matters; an absent or
            // invisible package throws and maps to false.
            reactContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Failed or null fixes are dropped silently, so JS gets no updateDistance event for them.
        if (amapLocation == null || amapLocation.getErrorCode() != 0) {
            return;
        }

        LatLng p1 = new LatLng(this.latitude, this.longitude);
        LatLng p2 = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());

        // The result is in metres; dividing by 1000 gives kilometres, so 2534.0 m is sent as
        // 2.534.
        float distance = AMapUtils.calculateLineDistance(p1, p2);
        Distance dis = new Distance();
        dis.distance = (double) distance / 1000;
        Log.e("TAG" , "两点之间的距离"+distance);
        // Sent as a JSON string such as {"distance":2.534}, which JS listeners must parse.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("updateDistance", JSON.toJSONString(dis));
    }
}
