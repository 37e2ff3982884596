package com.quatatix.ydyx.example;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The app's start, with React Native's JS side played by JsHost: Robolectric starts MainApplication from the manifest,
 * an activity hosts the modules, and one module method is called the way JS calls it:
 * -Dexample.module=NetworkUtil -Dexample.method=checkNetworkAvailable -Dexample.args='[]' (a JSON array).
 * What JS would receive (callback values, emitted events) is printed. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started " + app.getClass().getName());
        JsHost host = new JsHost(app);
        host.print = true;
        host.resume(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        System.out.println("modules " + host.modules.keySet());
        String module = System.getProperty("example.module", "NetworkUtil");
        String method = System.getProperty("example.method", "checkNetworkAvailable");
        List<Object> args = JSON.parseArray(System.getProperty("example.args", "[]"));
        System.out.println("JS -> " + module + "." + method + JSON.toJSONString(args));
        host.call(module, method, args.toArray());
        ShadowLooper.idleMainLooper();
    }
}
