/*
 * Shows a tappable bar that holds an on/off flag and reports each change to a single listener.
 * Construction inflates the layout, applies padding and a background, and makes the bar its own
 * click handler. Each tap flips the flag through setSwitchState, the same method outside code uses
 * to set the state directly. The flag starts false.
 */
package com.alibaba.alimeeting.uisdk.detail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.alimeeting.uisdk.R;
import com.alibaba.alimeeting.uisdk.utils.AMUIContextExKt;

public class AMUIBeautifySwitcher extends LinearLayout implements View.OnClickListener {
    TextView switchTxt;
    /**
     * Changed only through setSwitchState, so every change also reaches the listener.
     */
    boolean isSwitchOn;
    IAMUISwitchStateChangeListener stateChangeListener;

    public AMUIBeautifySwitcher(Context context) {
        super(context);
        initView();
    }

    public AMUIBeautifySwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AMUIBeautifySwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_cloud_meeting_beauty_switch, this, true);
        switchTxt = findViewById(R.id.switchTxt);
        // The horizontal and vertical padding of 4 and 5 are converted by toPx for this context
        // before being applied.
        int horizontalPadding = AMUIContextExKt.toPx(4, getContext());
        int verticalPadding = AMUIContextExKt.toPx(5, getContext());
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        setBackground(getContext().getResources().getDrawable(R.drawable.bg_cloud_meeting_beautify_switch));
        // Because the bar handles its own clicks, a tap anywhere on it, not only on the text,
        // toggles the state.
        setOnClickListener(this);
    }

    public void setSwitchStateChangeListener(IAMUISwitchStateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * The listener is called even when isOn equals the current state; with no listener set, only
     * the flag changes.
     */
    public void setSwitchState(boolean isOn) {
        isSwitchOn = isOn;
        if (stateChangeListener != null) {
            stateChangeListener.onSwitchStateChange(isSwitchOn);
        }
    }

    @Override
    public void onClick(View view) {
        setSwitchState(!isSwitchOn);
    }

    public interface IAMUISwitchStateChangeListener {

        /**
         * 开关状态改变
         *
         * @param isOn true表示开，false表示关
         */
        void onSwitchStateChange(boolean isOn);
    }
}
