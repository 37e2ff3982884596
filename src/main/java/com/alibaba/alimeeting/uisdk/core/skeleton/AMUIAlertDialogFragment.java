/*
 * A single-button alert shown as a dialog fragment. Callers chain the setters to store the title,
 * message, button text and listeners in fields, then call safeShow, which passes the fragment to
 * AMUIBaseDialogFragment.safeShowFragment. Once the fragment is added, onCreate captures the host
 * activity and applies the dialog theme, and onCreateDialog builds the AlertDialog from the stored
 * fields. The setters only write fields, so they take effect only if they run before the dialog is
 * created; the values live only in fields, not in the saved-state Bundle.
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

public class AMUIAlertDialogFragment extends AppCompatDialogFragment {
    private CharSequence mInfoText;
    private CharSequence mBtnText;
    private CharSequence mTitleText;
    private Activity mActivity;
    private boolean mCancelable = false;
    private View.OnClickListener mOnClickListener;
    private IAMUIDismissListener mDismissListener;

    public AMUIAlertDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here because onCreateDialog uses it as the builder's context, and onCreate
        // always runs before onCreateDialog.
        mActivity = getActivity();

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AliMeetingUI_Dialog_Theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AliMeetingUI_Dialog_Theme_Light_Alert);

        // A null or empty title leaves the alert without a title, rather than showing an empty
        // one.
        if (!TextUtils.isEmpty(mTitleText)) {
            builder.setTitle(mTitleText);
        }
        builder
                .setMessage(mInfoText)
                .setPositiveButton(TextUtils.isEmpty(mBtnText) ? getString(R.string.cloud_meeting_common_confirm) : mBtnText, (dialog, which) -> {
                    if (mOnClickListener != null) {
                        // The cast holds because onCreateDialog returns an AlertDialog, so the
                        // listener receives the real positive Button view.
                        Button button = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
                        mOnClickListener.onClick(button);
                    }
                })
                .setCancelable(mCancelable);
        AlertDialog dialog = builder.create();

        // Outside taps follow the same flag as back-press cancelling; with the default false, only
        // the button can close the alert.
        dialog.setCanceledOnTouchOutside(mCancelable);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after every dismissal, whether from the button, a cancel, or the fragment being
        // dismissed.
        if (mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    public AMUIAlertDialogFragment setInfo(CharSequence infoText) {
        this.mInfoText = infoText;
        return this;
    }

    public AMUIAlertDialogFragment setButtonText(CharSequence btnText) {
        this.mBtnText = btnText;
        return this;
    }

    public AMUIAlertDialogFragment setTitle(CharSequence title) {
        this.mTitleText = title;
        return this;
    }

    public AMUIAlertDialogFragment setOnClickListener(View.OnClickListener listener) {
        this.mOnClickListener = listener;
        return this;
    }

    public AMUIAlertDialogFragment setOnDismissListener(IAMUIDismissListener dismissListener) {
        this.mDismissListener = dismissListener;
        return this;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        this.mCancelable = cancelable;
    }

    public AMUIAlertDialogFragment safeShow(FragmentActivity activity, String tag) {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag);
        return this;
    }
}
