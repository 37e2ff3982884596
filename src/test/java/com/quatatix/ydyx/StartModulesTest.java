/*
 * Checks that MainApplication is the application Robolectric starts, then calls the NetworkUtil
 * and NavigationBarModule modules through JsHost as the JS side does. Network availability follows
 * the shadow ConnectivityManager's active network. The navigation-bar calls change the activity's
 * decor view flags, which are read only after the main looper has run.
 */
package com.quatatix.ydyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quatatix.ydyx.example.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The start and the two plain modules, called as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class StartModulesTest {

    private JsHost host;
    private AppCompatActivity activity;

    @Before
    public void start() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        host = new JsHost(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.resume(activity);
    }

    @Test
    public void checkNetworkAvailableFollowsTheActiveNetwork() throws Exception {
        // Robolectric's default active network is connected, so the first answer is true.
        assertEquals(true, host.call("NetworkUtil", "checkNetworkAvailable").get(0).values[0]);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network answers false, and so does having no active network at all.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertEquals(false, host.call("NetworkUtil", "checkNetworkAvailable").get(0).values[0]);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(false, host.call("NetworkUtil", "checkNetworkAvailable").get(0).values[0]);
    }

    @Test
    public void navigationBarHeightAndImmersiveFlags() throws Exception {
        Object height = host.call("NavigationBarModule", "getNavigationBarHeight").get(0).values[0];
        assertTrue(height instanceof Integer && (Integer) height >= 0);

        host.call("NavigationBarModule", "hideBottomUIMenu", true);
        // Runs whatever the call posted to the main looper before the flags are read.
        ShadowLooper.idleMainLooper();
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the three hiding flags are compared; any other flag the module sets is ignored.
        assertEquals(hidden, flags & hidden);

        host.call("NavigationBarModule", "hideBottomUIMenu", false);
        ShadowLooper.idleMainLooper();
        // Passing false clears all three flags.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }
}
