/*
 * Fragment for pager pages that tracks whether a page view is open. startPage and endPage record
 * the state and report to AMUIPageTraceKt, and onDestroyView closes a page that was started but
 * never ended. It also returns true from ignorePageTrace, which the base class defines.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.alibaba.alimeeting.uisdk.core.AMUIPageTraceKt;

public class AMUIBaseViewPagerFragment extends AMUIBaseFragment {
    private int pageStatus = STATUS_NONE;
    private static final int STATUS_NONE = 0;
    private static final int STATUS_START = 1;
    private static final int STATUS_STOP = 2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AMUIPageTraceKt.onFragmentCreated(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AMUIPageTraceKt.onFragmentStarted(this);
    }

    @Override
    protected boolean ignorePageTrace() {
        return true;
    }
    public void startPage() {
        pageStatus = STATUS_START;
        AMUIPageTraceKt.onFragmentPageStart(this);
    }

    public void endPage() {
        pageStatus = STATUS_STOP;
        AMUIPageTraceKt.onFragmentPageEnd(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a page still in STATUS_START is ended here, so a page that was never started, or
        // already ended, is not reported again.
        if (pageStatus == STATUS_START) {
            endPage();
        }
    }
}
