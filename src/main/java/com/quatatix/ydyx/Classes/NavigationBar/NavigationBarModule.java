/*
 * Bridge module that reports the navigation bar's size and toggles full-screen mode.
 * getNavigationBarHeight compares the app's usable display size with the real physical size from
 * the two static helpers. It sends the difference along whichever axis is short. hideBottomUIMenu
 * changes system UI flags on the activity's decor view and posts that work to the UI thread,
 * because views may only be changed there.
 */
package com.quatatix.ydyx.Classes.NavigationBar;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;

public class NavigationBarModule extends ReactContextBaseJavaModule {

    private Context context;

    public NavigationBarModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "NavigationBarModule";
    }

    @ReactMethod
    public void getNavigationBarHeight(Callback callback){
       Point appUsableScreenSize = getAppUsableScreenSize(context);
       Point realScreenSize = getRealScreenSize(context);
       // Width shortfall means a side bar; point.y here is the usable height, so real 1920x1080
       // with usable 1794x1080 sends 1080.
       if (appUsableScreenSize.x < realScreenSize.x) {
           Point point = new Point(realScreenSize.x - appUsableScreenSize.x, appUsableScreenSize.y);
          int y = point.y;
           callback.invoke(y);
       } else if (appUsableScreenSize.y < realScreenSize.y) {
           Point point = new Point(appUsableScreenSize.x, realScreenSize.y - appUsableScreenSize.y);
           int y = point.y;
           callback.invoke(y);
       } else {
           // No shortfall on either axis: a new Point is 0,0, so 0 is sent.
           Point point = new Point();
           int y = point.y;
           callback.invoke(y);
       }
    }

    //屏幕时可用高度
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getSize reports only the area available to the app, excluding system decorations such as
        // the navigation bar.
        display.getSize(size);
        return size;
    }

    //屏幕真实高度
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // API 17+ uses getRealSize; API 14 to 16 uses reflection, where failures are swallowed and
        // leave 0; below API 14 the size stays 0,0, which makes the usable size look larger.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                size.x = ((Integer)Display.class.getMethod("getRawWidth").invoke(display)).intValue();
                size.y = ((Integer)Display.class.getMethod("getRawHeight").invoke(display)).intValue();
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
        return size;
    }

    /**
     * hide true hides the navigation and status bars, false shows them again.
     */
    @ReactMethod
    public void hideBottomUIMenu(final boolean hide){

        getCurrentActivity().runOnUiThread(new Runnable(){
            @Override
            public void run(){
                //隐藏虚拟按键，并且全屏
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
                View v = getCurrentActivity().getWindow().getDecorView();
                if(hide){
                    v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }else {
                    v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //for new api versions.
                View decorView = getCurrentActivity().getWindow().getDecorView();
                int uiOptions;
                if(hide){
                    uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    decorView.setSystemUiVisibility(uiOptions);
                }else{
                    // SYSTEM_UI_FLAG_VISIBLE is 0, clearing every hide flag set earlier.
                    uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        }
        });
    }

}
