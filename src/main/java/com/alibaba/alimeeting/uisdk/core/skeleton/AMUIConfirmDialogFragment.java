/*
 * Two-button confirmation dialog fragment built like the alert fragment. Chained setters store
 * text and listeners in fields, safeShow adds it through AMUIBaseDialogFragment.safeShowFragment,
 * onCreate captures the activity and theme, and onCreateDialog turns the fields into an
 * AlertDialog. Each element appears only when its text is non-empty, so the dialog can have zero,
 * one or two buttons. Left maps to the negative button and right to the positive one. Cancelling
 * by back press or outside tap goes to a separate cancel listener instead.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.alimeeting.uisdk.R;

public class AMUIConfirmDialogFragment extends AppCompatDialogFragment {
    private CharSequence mTitle;
    private CharSequence mMessage;
    private CharSequence mLeftBtnText;
    private CharSequence mRightBtnText;
    private Activity mActivity;
    private boolean mCancelable = false;
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;
    private View.OnClickListener mOnCancelListener;

    public AMUIConfirmDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured for onCreateDialog, which always runs after onCreate and uses it as the builder
        // context.
        mActivity = getActivity();

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AliMeetingUI_Dialog_Theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AliMeetingUI_Dialog_Theme_Light_Alert);

        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        // Unlike in the alert fragment, an empty message is skipped, so a title-only dialog is
        // possible.
        if (!TextUtils.isEmpty(mMessage)) {
            builder.setMessage(mMessage);
        }
        // A button with no text is not added at all, even if it has a listener; for example,
        // setLeftClickListener without setLeftBtnText yields no negative button.
        if (!TextUtils.isEmpty(mLeftBtnText)) {
            builder.setNegativeButton(mLeftBtnText, (dialog, which) -> {
                if (mLeftClickListener != null) {
                    // The cast holds because onCreateDialog returns an AlertDialog; the listener
                    // receives the negative Button view.
                    Button button = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
                    mLeftClickListener.onClick(button);
                }
            });
        }
        if (!TextUtils.isEmpty(mRightBtnText)) {
            builder.setPositiveButton(mRightBtnText, (dialog, which) -> {
                if (mRightClickListener != null) {
                    // Same pattern as the left button, but passing the positive Button view.
                    Button button = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
                    mRightClickListener.onClick(button);
                }
            });
        }
        AlertDialog dialog = builder.create();
        // Only outside-touch cancelling is set here; back-press cancelling comes from
        // DialogFragment's own flag, which setCancelable updates.
        dialog.setCanceledOnTouchOutside(mCancelable);
        return dialog;
    }

    public AMUIConfirmDialogFragment setTitle(CharSequence title) {
        this.mTitle = title;
        return this;
    }

    public AMUIConfirmDialogFragment setMessage(CharSequence message) {
        this.mMessage = message;
        return this;
    }

    public AMUIConfirmDialogFragment setLeftBtnText(CharSequence leftBtnText) {
        this.mLeftBtnText = leftBtnText;
        return this;
    }

    public AMUIConfirmDialogFragment setRightBtnText(CharSequence rightBtnText) {
        this.mRightBtnText = rightBtnText;
        return this;
    }

    public AMUIConfirmDialogFragment setLeftClickListener(View.OnClickListener listener) {
        this.mLeftClickListener = listener;
        return this;
    }

    public AMUIConfirmDialogFragment setRightClickListener(View.OnClickListener listener) {
        this.mRightClickListener = listener;
        return this;
    }

    public AMUIConfirmDialogFragment setOnCancelListener(View.OnClickListener listener) {
        this.mOnCancelListener = listener;
        return this;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Reached only through a cancel (back press or outside tap), not through the buttons; the
        // listener gets null because no button view is involved.
        if (mOnCancelListener != null) {
            mOnCancelListener.onClick(null);
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // mCancelable starts false, so outside taps do nothing unless setCancelable(true) is
        // called before the dialog is created.
        super.setCancelable(cancelable);
        this.mCancelable = cancelable;
    }

    public AMUIConfirmDialogFragment safeShow(FragmentActivity activity, String tag) {
        // Returns this so the show call can end a chain of setters.
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag);
        return this;
    }
}
