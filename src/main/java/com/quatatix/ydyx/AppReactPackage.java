/*
 * Registers the app's native modules with React Native. createNativeModules builds a fresh
 * instance of each of the six modules for every React application context it receives, and no
 * custom views are exposed.
 */
package com.quatatix.ydyx;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.quatatix.ydyx.Classes.ImageCompress.ImageCompressModule;
import com.quatatix.ydyx.Classes.NativeController.NativeController;
import com.quatatix.ydyx.Classes.Navigation.NavigationModule;
import com.quatatix.ydyx.Classes.NavigationBar.NavigationBarModule;
import com.quatatix.ydyx.Classes.NetWorkChecking.NetworkUtil;
import com.quatatix.ydyx.Classes.NimPlugin.NimPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands the app's native modules to React Native.
 */
public class AppReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every module gets the same context. The list order is only the order they are handed
        // over; JavaScript reaches each module by the name it reports.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new NetworkUtil(reactContext));
        modules.add(new NavigationBarModule(reactContext));
        modules.add(new NavigationModule(reactContext));
        modules.add(new ImageCompressModule(reactContext));
        modules.add(new NimPlugin(reactContext));
        modules.add(new NativeController(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // React Native expects a list here, so an empty one is returned rather than null.
        return Collections.emptyList();
    }
}
