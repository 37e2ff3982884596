/*
 * Caps a text view's width once, from the screen width, and then sizes its layout width to fit the
 * text. The width is set to either that cap or the measured text width plus padding. It is
 * recomputed after every layout pass, and once more when the message queue goes idle after each
 * non-null setText. Short text therefore gets a narrow view, and long text gets the capped width
 * and wraps.
 */
package com.alibaba.alimeeting.uisdk.detail.widget;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.alimeeting.uisdk.utils.AMUIContextExKt;

/**
 * 主要解决给TextView设置的宽度过大，超过屏幕宽度时自动适应屏幕宽度并换行的问题
 * 当TextView内容较短的时候，TextView的宽度不受屏幕宽度的影响
 **/
public class AMUIMeetingEntryTextView extends AppCompatTextView {
    private static final String TAG = "AutoLayoutTextView";

    /**
     * Fixed after init; setMaxWidth always applies this value instead of its argument.
     */
    private int mMaxLayoutWidth = 0;

    public AMUIMeetingEntryTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AMUIMeetingEntryTextView(Context context) {
        this(context, null);
    }

    public AMUIMeetingEntryTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context) {
        // Example: on a 1080 px screen where toPx gives 48, 24 and 108, the cap is min(1080 - 96 -
        // 24 - 108 = 852, 648) = 648.
        final int screenWidthPx = getContext().getResources().getDisplayMetrics().widthPixels;
        final int ivMeetingIconPx = AMUIContextExKt.toPx(36, context);
        final int containerSpacingPx = AMUIContextExKt.toPx(16, context);
        final int meetingNumberSpacingPx = AMUIContextExKt.toPx(8, context);

        //计算TextView的最大宽度
        mMaxLayoutWidth = Math.min(screenWidthPx - 2 * containerSpacingPx - meetingNumberSpacingPx - ivMeetingIconPx,
                (int) (screenWidthPx * 0.6f));
        //设置TextView的最大宽度为初始化时计算得来的最大宽度
        setMaxWidth(mMaxLayoutWidth);
    }

    /**
     * A call from the superclass constructor, such as one from XML attributes, passes 0 because
     * init has not run yet; init later applies the real cap.
     */
    @Override
    public void setMaxWidth(int maxWidth) {
        //考虑到内容较少时TextView的宽度不会达到预先设定的最大宽度，所以有必要在进行layout时重新测量一下TextView的实际宽度
        //这里暂且忽略用户通过XML布局或者外部直接调用setMaxWidth设置宽度的情况，直接将初始化时设置的最大宽度设置进去
        super.setMaxWidth(mMaxLayoutWidth);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        checkLayoutSize();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        if (text != null) {
        /*
        * 在加入到消息队列的IdleHandler会在对应的Looper正常轮询过程中执行
        * 而layout的操作也是通过Handler发送消息到消息队列实现的
        * 因此，保证checkLayoutSize的执行能在layout之后，实现对TextView宽度的重新测量
        */
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    checkLayoutSize();
                    // Returning false removes the handler after one run, so each setText queues
                    // exactly one check.
                    return false;
                }
            });
        }
    }

    /**
     * 用于检测并调整TextView内容被显示完全所需要的宽度
     */
    private void checkLayoutSize() {
        //通过TextView的paint获取文字的长度
        final float contentWidth = getPaint().measureText(getText().toString());
        // Example: with a cap of 648, text measuring 700 px gets width 648 and wraps. Text
        // measuring 300 px with 10 px padding on each side gets width 320.
        if (contentWidth >= mMaxLayoutWidth) {
            // The cap covers the whole view, padding included, while the shorter branch adds
            // padding to the text width.
            getLayoutParams().width = mMaxLayoutWidth;
        } else {
            //获取TextView内所有文字展开所需的宽度，以便于修改TextView宽度为合理值
            final int lineWidth = (int) (contentWidth + getPaddingStart() + getPaddingEnd());
            getLayoutParams().width = lineWidth;
        }
    }
}
