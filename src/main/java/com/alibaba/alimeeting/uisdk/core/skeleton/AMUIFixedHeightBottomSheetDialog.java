/*
 * Bottom sheet dialog whose peek height and window height are pinned to a given pixel value. The
 * height passed at construction is applied in onCreate through updateDialogHeight. That method
 * fetches the sheet's BottomSheetBehavior via getBottomSheetBehavior, which looks it up once and
 * caches it. Callers can call updateDialogHeight again later to change the height; non-positive
 * heights are ignored.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * 固定高度的底部弹出框
 * BottomSheetDialog是底部展开的dialog，点击背景消失。
 */

public class AMUIFixedHeightBottomSheetDialog extends BottomSheetDialog {

    /**
     * In pixels; -1 and any other value of zero or less mean no fixed height is applied.
     */
    private int mPickHeight = -1;
    private BottomSheetBehavior<View> mBottomSheetBehavior;

    public AMUIFixedHeightBottomSheetDialog(@NonNull Context context, @StyleRes int theme, int pickHeight) {
        super(context, theme);
        this.mPickHeight = pickHeight;
    }

    protected AMUIFixedHeightBottomSheetDialog(@NonNull Context context, int pickHeight, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mPickHeight = pickHeight;
    }

    public AMUIFixedHeightBottomSheetDialog(@NonNull Context context) {
        // Passes theme 0 and MATCH_PARENT, which is -1 and so fails the height > 0 check; this
        // dialog keeps the default sheet sizing.
        this(context, 0, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied after super.onCreate because the bottom sheet view must exist before its
        // behavior can be found.
        updateDialogHeight(mPickHeight);
    }

    public void updateDialogHeight(int height) {
        //设置弹出高度
        BottomSheetBehavior behavior = getBottomSheetBehavior();
        if (null != behavior && height > 0) {
            // Uses the field, which the getBottomSheetBehavior call just above has filled when
            // behavior is non-null.
            mBottomSheetBehavior.setPeekHeight(height);
            Window window = getWindow();
            // Without a window, the peek height stays set but the window size and gravity are left
            // unchanged.
            if (window == null) {
                return;
            }
            // Full width, with the height fixed to the given value and the window anchored to the
            // bottom of the screen.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    public BottomSheetBehavior getBottomSheetBehavior() {
        if (mBottomSheetBehavior != null) {
            return mBottomSheetBehavior;
        }
        // design_bottom_sheet is the Material sheet container id; before the content exists, this
        // returns null and nothing is cached, so a later call tries again.
        View bottomSheetView = getWindow().findViewById(R.id.design_bottom_sheet);

        if (bottomSheetView == null) {
            return null;
        }

        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        return mBottomSheetBehavior;
    }

}
