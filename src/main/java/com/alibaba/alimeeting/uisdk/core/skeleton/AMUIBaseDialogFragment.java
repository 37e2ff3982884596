/*
 * Base dialog fragment that reports its create, start, resume, pause and visibility-hint events to
 * AMUIPageTraceKt, and forwards dismissals to an optional listener. Its static safeShowFragment is
 * also the show path used by the alert and confirm fragments. That method picks a default tag,
 * moves the work to the UI thread when called from another thread, and adds the fragment with a
 * commit that tolerates state loss.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.alimeeting.uisdk.core.AMUIPageTraceKt;

public class AMUIBaseDialogFragment extends AppCompatDialogFragment {
    private DialogInterface.OnDismissListener mDismissListener = null;

    public AMUIBaseDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AMUIPageTraceKt.onFragmentCreated(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AMUIPageTraceKt.onFragmentStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        AMUIPageTraceKt.onFragmentResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AMUIPageTraceKt.onFragmentPaused(this);
    }

    /**
     * 设置关闭监听事件
     *
     * @param dismissListener
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        // Only one listener is held; a later call replaces the earlier one, and null clears it.
        mDismissListener = dismissListener;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        AMUIPageTraceKt.onFragmentVisibleChange(this, isVisibleToUser);
    }

    public void safeShow(FragmentActivity activity, String tag) {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called after the superclass has handled the dismissal, and is passed the same
        // DialogInterface.
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Uses the runtime class, so each subclass reports its own simple name unless it overrides
     * this.
     */
    protected String getFragmentName() {
        return getClass().getSimpleName();
    }

    protected boolean isIgnore() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public static void safeShowFragment(FragmentActivity activity, Fragment fragment, String tag) {
        // A null activity or fragment makes the call a silent no-op.
        if (activity != null && fragment != null) {
            if (TextUtils.isEmpty(tag)) {
                // For example, an AMUIAlertDialogFragment shown with a null tag gets
                // "fragment_AMUIAlertDialogFragment", so two instances of one class get the same
                // default tag.
                tag = "fragment_" + fragment.getClass().getSimpleName();
            }

            // Fragment transactions belong on the main thread, so off-thread callers have the add
            // posted to it; the finishing and added checks then run at that later time.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // An effectively final copy is needed for the lambda because tag may have been
                // reassigned above.
                final String realTag = tag;
                activity.runOnUiThread(() -> {
                    // Skips activities that are closing and fragments already added, so calling
                    // show twice on one instance does not add it twice.
                    if (!activity.isFinishing() && !fragment.isAdded()) {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.add(fragment, realTag);
                        // Unlike commit, this does not throw after the activity has saved its
                        // state; in that case the shown dialog may be lost when the activity is
                        // restored.
                        transaction.commitAllowingStateLoss();
                    }

                });
            } else if (!activity.isFinishing() && !fragment.isAdded()) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.add(fragment, tag);
                transaction.commitAllowingStateLoss();
            }
        }
    }

}
