/*
 * Exercises the ImageCompress and NavigationModule modules through a JsHost, called as the
 * JavaScript side calls them, on Robolectric's emulated device. Compression runs on real PNG and
 * JPEG files written by the JDK, and the output size is read back through BitmapFactory bounds.
 * Distance uses a last-known network location and reads the updateDistance event, while the map
 * tests check installed packages and the view intents started. Each test gets a fresh host with a
 * set-up activity resumed into it.
 */
package com.quatatix.ydyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.quatatix.ydyx.example.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** The ImageCompress and NavigationModule modules, called as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class NavigationImageModulesTest {

    private JsHost host;
    private AppCompatActivity activity;
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        host = new JsHost(app);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.resume(activity);
    }

    @Test
    public void imageCompressScalesToTheWidthOrFails() throws Exception {
        // Each case is name:width:height, one landscape and one portrait, so both orientations are
        // scaled.
        for (String name : new String[]{"photo.png:1200:900", "scan.jpg:800:1600"}) {
            String[] p = name.split(":");
            File in = image(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            // On success the callback value is the output path. Width becomes 300 and height keeps
            // the ratio with integer division: 1200x900 gives 300x225, and 800x1600 gives 300x600.
            String out = (String) host.call("ImageCompress", "imageCompress", in.getPath(), 300).get(0).values[0];
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(out, o);
            assertEquals(300, o.outWidth);
            assertEquals(300 * Integer.parseInt(p[2]) / Integer.parseInt(p[1]), o.outHeight);
            assertTrue(new File(out).length() < in.length());
        }
        // A missing input returns the failure text as the callback value in place of a path.
        assertEquals("图片压缩失败", host.call("ImageCompress", "imageCompress", "/no/such.jpg", 300).get(0).values[0]);
    }

    @Test
    public void getDistanceEmitsKilometresFromTheDeviceLocation() throws Exception {
        // Both location permissions are granted, and a network fix stamped with the current time
        // is set as the last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.9042);
        here.setLongitude(116.4074);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        host.call("NavigationModule", "getDistance", 31.2304, 121.4737);
        ShadowLooper.idleMainLooper();

        List<Object> events = host.events("updateDistance");
        assertEquals(1, events.size());
        double km = JSON.parseObject((String) events.get(0)).getDoubleValue("distance");
        float[] metres = new float[1];
        Location.distanceBetween(39.9042, 116.4074, 31.2304, 121.4737, metres);
        // The kilometres must match Android's own distanceBetween within 0.5 percent, and land
        // within 10 km of 1067.
        assertEquals(metres[0] / 1000, km, metres[0] / 1000 * 0.005);
        assertEquals(1067, km, 10);
    }

    @Test
    public void getNavigationMapsListsInstalledMapApps() throws Exception {
        // With no map app installed the result is an empty JSON array; installing the listed
        // package adds its display name.
        assertEquals("[]", host.call("NavigationModule", "getNavigationMaps").get(0).values[0]);
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(app.getPackageManager()).installPackage(amap);
        assertEquals("[\"高德地图导航\"]", host.call("NavigationModule", "getNavigationMaps").get(0).values[0]);
    }

    @Test
    public void navigationStartsTheMapAppsWithTheirUris() throws Exception {
        // Each navigation call starts ACTION_VIEW pinned to the map app's package, with the
        // argument placed unencoded in that app's URI.
        host.call("NavigationModule", "navigationByaMap", "天安门");
        Intent amap = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, amap.getAction());
        assertEquals("com.autonavi.minimap", amap.getPackage());
        assertEquals("androidamap://poi?sourceApplication=softname&keywords=天安门", amap.getDataString());

        host.call("NavigationModule", "navigationByBaiduMap", "latlng:31.2304,121.4737|name:人民广场");
        Intent baidu = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        assertEquals("bdapp://map/direction?origin=latlng:0,0|name:我的位置&destination=latlng:31.2304,121.4737|name:人民广场"
                + "&mode=driving&region=城市&referer=Autohome|GasStation", baidu.getDataString());
    }

    /** A real image file: a colour gradient, written by the JDK's encoder. */
    private File image(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red follows x, green follows y and blue wraps (x + y) mod 256, so every file has
                // varied content and a real encoded size to compare against.
                image.setRGB(x, y, new Color(x * 255 / width, y * 255 / height, (x + y) % 256).getRGB());
            }
        }
        File file = new File(app.getCacheDir(), name);
        // The format name is the text after the first dot, png or jpg, which ImageIO accepts as
        // encoder names.
        ImageIO.write(image, name.substring(name.indexOf('.') + 1), file);
        return file;
    }
}
