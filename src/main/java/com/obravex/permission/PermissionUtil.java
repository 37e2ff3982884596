/*
 * Checks runtime permissions against the activity in front, or against the application when none
 * is tracked, and asks for the missing ones through a headless fragment added to that activity.
 * initialize must run first, because it registers the lifecycle callbacks that keep a weak
 * reference to the latest created or resumed activity. checkPermission either answers the listener
 * at once or hands the granted list, the missing names and the listener to a RequestFragment. That
 * fragment adds the system's answer to the same granted list and reports once.
 */
package com.obravex.permission;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obravex.permission.listener.DefaultListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions and asks the user for the missing ones through the current activity.
 */
public final class PermissionUtil {
    private static final String FRAGMENT_TAG = "obravex_permission_request";
    private static Application sApplication;
    private static WeakReference<Activity> sCurrentActivity;

    private PermissionUtil() {
    }

    /**
     * Keeps the application and follows the activity in front, which later requests are made from.
     */
    public static void initialize(Application application) {
        // Only the first call registers callbacks. Later calls, even with another application,
        // return here, so the callbacks are never registered twice.
        if (sApplication != null) {
            return;
        }
        sApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                sCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                sCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // The reference is cleared only when the destroyed activity is the tracked one, so
                // a newer activity resumed in between keeps its reference.
                if (sCurrentActivity != null && sCurrentActivity.get() == activity) {
                    sCurrentActivity = null;
                }
            }
        });
    }

    /**
     * Reports granted and denied permissions. Missing ones are requested from the current activity
     * first; without a FragmentActivity to ask from they are reported as denied.
     */
    public static void checkPermission(DefaultListener listener, String... permissions) {
        Activity activity = sCurrentActivity == null ? null : sCurrentActivity.get();
        // Without a tracked activity the check uses the application context. If initialize never
        // ran, context is null and every permission counts as missing.
        Context context = activity != null ? activity : sApplication;
        List<PermissonResult> granted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(new PermissonResult(permission));
            } else {
                missing.add(permission);
            }
        }
        // A request needs a FragmentActivity that is not finishing. Otherwise, or when nothing is
        // missing, the listener is answered synchronously below with the missing names as denied.
        // For example, CAMERA and RECORD_AUDIO with only CAMERA granted and no FragmentActivity
        // gives one granted and one denied.
        if (!missing.isEmpty() && activity instanceof FragmentActivity && !activity.isFinishing()) {
            RequestFragment fragment = new RequestFragment();
            fragment.listener = listener;
            fragment.granted = granted;
            fragment.permissions = missing.toArray(new String[0]);
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            // In this branch the listener is called later from the fragment's result, not here.
            return;
        }
        List<PermissonResult> denied = new ArrayList<>();
        for (String permission : missing) {
            denied.add(new PermissonResult(permission));
        }
        if (listener != null) {
            listener.onPermissionChecked(granted, denied);
        }
    }

    /**
     * Headless fragment that makes one request and removes itself once answered.
     */
    public static class RequestFragment extends Fragment {
        private static final int REQUEST_CODE = 0x50;
        DefaultListener listener;
        List<PermissonResult> granted;
        String[] permissions;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fields are plain references set by checkPermission and are not saved. After
            // recreation permissions is null, so nothing is asked and the listener is never
            // called.
            if (permissions == null) {
                // Recreated by the system without a pending request.
                requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            List<PermissonResult> denied = new ArrayList<>();
            // When the system returns empty arrays, the originally asked names are used instead;
            // with no results each of them is reported as denied.
            String[] asked = names.length == 0 && permissions != null ? permissions : names;
            for (int i = 0; i < asked.length; i++) {
                // An index without a result counts as denied, which also keeps the loop inside the
                // results array.
                if (i < results.length && results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(new PermissonResult(asked[i]));
                } else {
                    denied.add(new PermissonResult(asked[i]));
                }
            }
            // The fragment removes itself before reporting, so each fragment answers a single
            // request.
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (listener != null) {
                listener.onPermissionChecked(granted, denied);
            }
        }
    }
}
