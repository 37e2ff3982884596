/*
 * Immutable holder of four pixel insets, the least distance a floating window keeps from each
 * screen edge; values are stored as given, with no range check.
 */
package com.alibaba.alimeeting.uisdk.api;

/**
 * 悬浮窗距屏幕四边的最小距离，像素
 */
public class AMUIEdgeInsets {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public AMUIEdgeInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
