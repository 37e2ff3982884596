/*
 * Context and activity helpers for the meeting UI: dp-to-pixel conversion, bottom-sheet sizing,
 * status and navigation bar measurement, centered toasts, system bar styling, clipboard writes and
 * the standard confirm and alert dialogs. Several helpers accept a null context and fall back to
 * the application context held by AliMeetingUIManager or to the top activity's application.
 * getBottomSheetHeight combines toPx with the private getWindowDisplayOrientation to decide
 * whether a sheet must be capped. showConfirmDialog and showAlertDialog resolve their text through
 * getSafeString before showing. The function-form overloads that take the context first have their
 * own JVM names, so they do not clash with the extension versions.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Display
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingJoinConfig
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.IAMUIDismissListener

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Converts dp to pixels by multiplying by the display density and rounding. If no context can be
 * resolved, the density defaults to 1.5, so 10f becomes 15, while on a density-2 screen it becomes
 * 20.
 */
internal fun Float.toPx(context: Context?): Int {
    // Fall back to the application of the top activity when no context is given
    val con = context ?: AMUIAppStateManager.instance.topActivity?.application
    return (con?.resources?.displayMetrics?.density ?: 1.5f).let { density ->
        (this * density).roundToInt()
    }
}

/**
 * Same conversion for whole dp values; for example 48 at density 3.0 yields 144.
 */
internal fun Int.toPx(context: Context?): Int {
    // Fall back to the application of the top activity when no context is given
    val con = context ?: AMUIAppStateManager.instance.topActivity?.application
    return (con?.resources?.displayMetrics?.density ?: 1.5f).let { density ->
        (this * density).roundToInt()
    }
}

internal fun getBottomSheetHeight(context: Context, expectDpHeight: Int): BottomSheetParam {
    return context.getBottomSheetHeight(expectDpHeight, AMUISessionManager.virtualBarHeight)
}

/**
 * 基于预期的高度，底部弹出一个布局。
 * 对于小屏幕的机器来说需要 应用并处理滚动。
 */
internal fun Context.getBottomSheetHeight(expectDpHeight: Int, navigationBarHeight: Int): BottomSheetParam {
    // Target height in pixels includes the navigation bar, e.g. 400dp at density 2 plus a 100px
    // bar gives 900.
    val expectHeight = expectDpHeight.toPx(this) + navigationBarHeight
    // Only the natural rotation keeps the full expected height uncapped; that rotation is also
    // what is reported when the real rotation can't be read.
    return when (getWindowDisplayOrientation()) {
        WINDOW_ORIENTATION_0, 360 -> BottomSheetParam(
                expectHeight,
                false
        )
        else -> {
            // Other rotations cap the sheet at four fifths of the screen height plus the bar. With
            // heightPixels 720, 576 + 100 = 676 is below 900, so 676 is used and the flag is true.
            // With 1080, 964 exceeds 900, so the flag stays false.
            val height = min((resources.displayMetrics.heightPixels * 4f / 5f + navigationBarHeight).toInt(), expectHeight)
            BottomSheetParam(
                    height,
                    height != expectHeight
            )
        }
    }
}

internal fun Context.getStatusBarHeight(): Int {
    var result = 0
    // Reads the platform's own status bar dimension by name; a non-positive id means it is absent.
    val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId <= 0) {
        // Without that resource, 48dp converted to pixels is used instead.
        return 48.toPx(this)
    }
    result = resources.getDimensionPixelSize(resourceId)
    return result
}

internal fun Context.checkVirtualBarHeight(): Int {
    var virtualBarHeight = 0
    val display: Display? = (this.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    val dm = DisplayMetrics()
    try {
        // getRealMetrics is reached through reflection. The real screen height minus the usable
        // display height is taken as the virtual bar height, e.g. 2340 real minus 2214 usable
        // gives 126.
        val c = Class.forName("android.view.Display")
        val method = c.getMethod("getRealMetrics", DisplayMetrics::class.java)
        method.isAccessible = true
        method.invoke(display, dm)
        virtualBarHeight = dm.heightPixels - display!!.height
    } catch (e: Throwable) {
        // Any failure, including a missing display, prints the stack trace and leaves the result
        // at 0.
        e.printStackTrace()
    }
    return virtualBarHeight
}

internal fun showMeetingToast(resId: Int) {
    // Does nothing when no application context has been set.
    AliMeetingUIManager.appContext?.showMeetingToast(resId)
}

internal fun Context.showMeetingToast(resId: Int) {
    val tips = getString(resId)
    showMeetingToast(tips)
}

internal fun Context.showMeetingToast(throwable: Throwable) {
    // Shows the no-network message whatever throwable is passed.
    val tips = getString(R.string.cloud_meeting_error_no_network)
    showMeetingToast(tips)
}

// Also called in function form with the context first.
@JvmName("showMeetingToastOf")
internal fun showMeetingToast(context: Context?, resId: Int) = context?.showMeetingToast(resId)

/**
 * The explicit JVM name keeps this from sharing a JVM signature with the Context.showMeetingToast
 * extension that takes the same types.
 */
@JvmName("showMeetingToastOf")
internal fun showMeetingToast(context: Context?, tips: String) = context?.showMeetingToast(tips)

internal fun Context.showMeetingToast(tips: String) {
    // Toasts are built and shown on the main thread; from other threads the same work is handed to
    // scheduleMain. Both paths center the toast.
    if (isInMainThread()) {
        Toast.makeText(this, tips, Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
    } else {
        scheduleMain {
            Toast.makeText(this, tips, Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.CENTER, 0, 0)
                show()
            }
        }
    }
}

internal fun Activity.setFullScreen() {
    //修改两个地方：statusBar透明，navigationBar透明
    val window = window ?: return
    // On Lollipop and later the app draws behind a transparent status bar with a stable layout.
    // KitKat only gets a translucent status bar, and older versions are left unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val decorView = window.decorView
        val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        decorView.systemUiVisibility = option
        //导航栏
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
}

/**
 * 设置状态栏颜色
 */
@JvmOverloads
internal fun Activity.setStatusColor(color: Int, statusBarAlpha: Int = 112) {
    // Below Lollipop the call has no effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.let { window ->
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // The chosen color is darkened by statusBarAlpha before it is applied.
            window.statusBarColor = calculateStatusColor(color, statusBarAlpha)
        }
    }
}

/**
 * setting Android L statusbar color
 */
@ColorInt
private fun calculateStatusColor(@ColorInt color: Int, alpha: Int): Int {
    // Zero alpha leaves the color, including its own alpha byte, untouched.
    if (alpha == 0) {
        return color
    }
    // Each channel is scaled by 1 - alpha/255 and rounded. With the default 112 and gray 0x808080,
    // 128 × 0.5608 + 0.5 gives 72, so the result is 0xFF484848; the output is always fully opaque.
    val a = 1 - alpha / 255f
    var red = color shr 16 and 0xff
    var green = color shr 8 and 0xff
    var blue = color and 0xff
    red = (red * a + 0.5).toInt()
    green = (green * a + 0.5).toInt()
    blue = (blue * a + 0.5).toInt()
    return 0xff shl 24 or (red shl 16) or (green shl 8) or blue
}


internal fun Context?.setClipboardText(content: CharSequence?) {
    // The extension always labels the clip "text".
    setClipboardText(this, "text", content)
}

/**
 * The explicit JVM name avoids a signature clash with the extension above, which also compiles to
 * a (Context, CharSequence) method.
 */
@JvmName("setClipboardTextOf")
internal fun setClipboardText(context: Context?, content: CharSequence?) = context.setClipboardText(content)

private fun setClipboardText(context: Context?, label: String?, content: CharSequence?) {
    // A null context silently skips the copy; an empty or null label falls back to "text".
    context ?: return
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboardManager.setPrimaryClip(ClipData.newPlainText(if (TextUtils.isEmpty(label)) "text" else label, content))
}


private fun getWindowDisplayOrientation(): Int {
    // Any missing piece, such as an unset application context, ends in the natural orientation.
    val wm = AliMeetingUIManager.appContext?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    val display: Display? = wm?.defaultDisplay
    val rotation = display?.rotation
    // Maps Surface rotation constants to degrees; an unknown or null rotation is treated as 0.
    return when (rotation) {
        Surface.ROTATION_0 -> WINDOW_ORIENTATION_0
        Surface.ROTATION_90 -> WINDOW_ORIENTATION_90
        Surface.ROTATION_180 -> WINDOW_ORIENTATION_180
        Surface.ROTATION_270 -> WINDOW_ORIENTATION_270
        else -> WINDOW_ORIENTATION_0
    }
}

internal fun Context.getUnifyAppName(config: AMUIMeetingJoinConfig?): String {
    // A missing config or a zero resource id selects the default app name string.
    return when (val appNameRes = config?.appNameRes) {
        null, 0 -> getString(R.string.cloud_meeting_default_app_name)
        else -> getString(appNameRes)
    }
}

/**
 * 显示会议UI默认的提醒弹窗
 *
 * @param cancelAction 取消事件
 * @param confirmAction 确认事件
 * @param showTag show方法携带的tag
 */
internal fun FragmentActivity.showConfirmDialog(
        @StringRes titleId: Int,
        @StringRes tipId: Int,
        @StringRes cancelId: Int,
        @StringRes confirmId: Int,
        // 点击 取消 或者 空白区域 才会回调此事件
        cancelAction: (() -> Unit)?,
        // 点击 确定 才会回调此事件
        confirmAction: () -> Unit,
        showTag: String = "confirm_dialog"
): AMUIConfirmDialogFragment {
    // Each id goes through getSafeString, so passing -1 hands null to the matching setter.
    return AMUIConfirmDialogFragment()
            .setTitle(getSafeString(titleId))
            .setMessage(getSafeString(tipId))
            .setLeftBtnText(getSafeString(cancelId))
            .setRightBtnText(getSafeString(confirmId))
            .setOnCancelListener {
                cancelAction?.invoke()
            }
            .setLeftClickListener {
                cancelAction?.invoke()
            }
            .setRightClickListener {
                confirmAction.invoke()
            }
            .safeShow(this, showTag)
}

/**
 * 显示会议UI默认的警告弹窗
 *
 * @param action 点击事件
 * @param dismissAction 弹窗消失事件
 * @param showTag show方法携带的tag
 */
internal fun FragmentActivity.showAlertDialog(
        @StringRes titleId: Int,
        tips: String,
        @StringRes confirmId: Int,
        action: (() -> Unit)?,
        dismissAction: (() -> Unit)?,
        showTag: String = "alert_dialog"
): AMUIAlertDialogFragment {
    // Unlike the other texts, the message is passed as a ready string rather than a resource id.
    // The dismiss callback is wrapped in an IAMUIDismissListener and is separate from the button
    // click.
    return AMUIAlertDialogFragment()
            .setTitle(getSafeString(titleId))
            .setInfo(tips)
            .setButtonText(getSafeString(confirmId))
            .setOnClickListener {
                action?.invoke()
            }
            .setOnDismissListener(object : IAMUIDismissListener {
                override fun onDismiss() {
                    dismissAction?.invoke()
                }
            })
            .safeShow(this, showTag)
}

/**
 * 通过资源Id获取字符串，当资源Id为-1时返回null，否则调用系统获取字符串方法。
 */
internal fun Context.getSafeString(@StringRes id: Int): String? = if (id == -1) null else getString(id)

/**
 * Natural, unrotated orientation; getWindowDisplayOrientation also returns it when the rotation
 * can't be read.
 */
private const val WINDOW_ORIENTATION_0 = 0

/** Landscape orientation (device is landscape with home button on the bottom).  */
private const val WINDOW_ORIENTATION_90 = 90

/** Portrait upside-down.  */
private const val WINDOW_ORIENTATION_180 = 180

/** Landscape orientation (device is landscape with home button on the top).  */
private const val WINDOW_ORIENTATION_270 = 270
