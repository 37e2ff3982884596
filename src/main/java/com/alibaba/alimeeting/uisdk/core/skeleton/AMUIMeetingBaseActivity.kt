/*
 * Base activity for meeting screens. onCreate reads the theme's close animations, which finish
 * later plays, and sets the status bar colour. It asks for microphone permission, plus camera when
 * wanted, and reports the denied ones through onPermissionCheckResult. Page start and end are
 * reported on resume and pause unless hasFragment returns true. Orientation changes are written to
 * AMUISessionManager, which the bottom sheets read for their layout. It also manages a single
 * reused loading dialog with a 100 ms throttle, and has helpers that replace or remove a fragment
 * in a container.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onActivityPageEnd
import com.alibaba.alimeeting.uisdk.core.onActivityPageStart
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.getStatusBarHeight
import com.alibaba.alimeeting.uisdk.utils.setStatusColor
import com.obravex.permission.PermissionUtil
import com.obravex.permission.PermissonResult
import com.obravex.permission.listener.DefaultListener

open class AMUIMeetingBaseActivity : AppCompatActivity(), IAMUINamedPage {

    /**
     * Time in milliseconds of the last call that showProgressDialog accepted.
     */
    var lastProgressShowTime: Long = 0
    protected var mCloseEnterAnimation: Int = 0
    protected var mCloseExitAnimation: Int = 0
    private var mStatusBarHeight: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActivityAnim()
        initActivity()
    }

    fun checkMeetingPermission(checkVideo: Boolean) {
        // Microphone permission is always requested; camera is added only when checkVideo is true.
        val permissions = if (!checkVideo) {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        }
        PermissionUtil.checkPermission(object : DefaultListener() {
            override fun onPermissionChecked(
                grantedPermission: MutableList<PermissonResult>,
                deniedPermission: List<PermissonResult>
            ) {
                if (deniedPermission.isEmpty()) {
                    // Both flags are false when nothing was denied; otherwise each flag reflects
                    // whether its permission appears among the denied results.
                    onPermissionCheckResult(false, false)
                } else {
                    val isAudioDeny = isPermissionInList(Manifest.permission.RECORD_AUDIO, deniedPermission)
                    val isVideoDeny = isPermissionInList(Manifest.permission.CAMERA, deniedPermission)
                    onPermissionCheckResult(isAudioDeny, isVideoDeny)
                }
            }
        }, *permissions)
    }

    fun enterSystemPermissionSetting() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.parse("package:$packageName")
        intent.data = uri
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // Opens this app's system details page as a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    open fun onPermissionCheckResult(isAudioDeny: Boolean, isVideoDeny: Boolean) {}

    private fun isPermissionInList(permission: String?, results: List<PermissonResult>?): Boolean {
        // A null or empty permission, or a null or empty result list, gives false; names are
        // compared without regard to case.
        if (!TextUtils.isEmpty(permission) && results != null && !results.isEmpty()) {
            for (result in results) {
                if (permission.equals(result.getPermissionName(), ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    fun initActivityAnim() {
        // Two lookups: first the theme's windowAnimationStyle resource, then the close enter and
        // close exit animations inside that style; each falls back to 0.
        val typedArray = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowAnimationStyle))
        val windowAnimationStyleResId = typedArray.getResourceId(0, 0)
        typedArray.recycle()
        val windowAnimationStyleTypedArray = theme.obtainStyledAttributes(
            windowAnimationStyleResId, intArrayOf(
                android.R.attr.activityCloseEnterAnimation,
                android.R.attr.activityCloseExitAnimation)
        )
        mCloseEnterAnimation = windowAnimationStyleTypedArray.getResourceId(0, 0)
        mCloseExitAnimation = windowAnimationStyleTypedArray.getResourceId(1, 0)
        windowAnimationStyleTypedArray.recycle()
    }

    protected fun initActivity() {
        // The status bar height is read once here; the colour comes from getStatusBarColor.
        mStatusBarHeight = getStatusBarHeight()
        setStatusBarColor(getStatusBarColor())
    }

    /**
     * 获取状态栏颜色
     */
    @ColorRes
    protected fun getStatusBarColor() = R.color.cloud_meeting_common_status_bar

    protected fun setStatusBarColor(@ColorRes color: Int) {
        setStatusColor(ContextCompat.getColor(this, color))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Stores the landscape flag in the session manager, which checkContentView in the bottom
        // sheets reads when choosing margins.
        AMUISessionManager.setScreenLand(newConfig != null && newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onPause() {
        super.onPause()
        // Subclasses that return true from hasFragment skip the activity-level page report here
        // and in onResume.
        if (!hasFragment()) {
            onActivityPageEnd(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!hasFragment()) {
            onActivityPageStart(this)
        }
    }

    open protected fun hasFragment(): Boolean {
        return false
    }

    override fun getPageName(): String {
        // Uses the runtime class, so each subclass reports its own name.
        return this::class.java.simpleName
    }

    override fun finish() {
        super.finish()
        // Applies the close animations read in initActivityAnim; with 0 for both, no animation is
        // played.
        overridePendingTransition(mCloseEnterAnimation, mCloseExitAnimation)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        try {
            // Any Throwable during restore is caught and dropped, so the activity goes on without
            // the restored state.
            super.onRestoreInstanceState(savedInstanceState)
        } catch (th: Throwable) {
        }
    }

    private var progressDialog: AMUILoadingDialogFragment? = null

    open fun showProgressDialog(): Unit = showProgressDialog(getString(R.string.cloud_meeting_common_loading), true)

    open fun showProgressDialog(@StringRes tipResId: Int, cancelAble: Boolean) {
        showProgressDialog(getString(tipResId), cancelAble)
    }

    open fun showProgressDialog(tip: String?, cancelAble: Boolean = true) {
        // Calls less than 100 ms after the last accepted one are ignored: with an accepted call at
        // 1000, a call at 1050 is dropped and a call at 1100 goes through.
        if (System.currentTimeMillis() - lastProgressShowTime >= 100) {
            lastProgressShowTime = System.currentTimeMillis()
            // One loading fragment is reused until it is dismissed.
            var dialog = progressDialog ?: AMUILoadingDialogFragment().also { fragment ->
                progressDialog = fragment
            }
            // A visible loading dialog is replaced by a new instance, and the new tip and
            // cancelable setting are applied to that instance.
            if (dialog.isVisible) {
                dialog.dismissAllowingStateLoss()
                dialog = AMUILoadingDialogFragment().also { fragment -> progressDialog = fragment }
            }
            val loading = tip ?: getString(R.string.cloud_meeting_common_loading)
            dialog.setCancelable(cancelAble)
            dialog.setInfo(loading)
            // A fragment that is already added only has its text and cancelable setting updated;
            // commitAllowingStateLoss lets the add happen even after state has been saved.
            if (!dialog.isAdded) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.add(dialog, "progress_dialog")
                transaction.commitAllowingStateLoss()
            }
        }
    }

    open fun dismissProgressDialog() {
        progressDialog?.dismissAllowingStateLoss()
        // Cleared so that the next showProgressDialog creates a new fragment.
        progressDialog = null
    }

    fun replaceFragment(@IdRes layoutContainerId: Int, fragment: Fragment) {
        AMUISDKLogger.d(this, "AMUIMeetingBaseActivity", "replaceFragment ${fragment::class.java.simpleName}")
        // Uses commit(), so it must be called before the activity's state is saved.
        supportFragmentManager.beginTransaction().replace(layoutContainerId, fragment).commit()
    }

    fun removeFragmentIn(@IdRes layoutContainerId: Int) {
        // Finds whatever fragment is in the container at the moment; if there is none, it only
        // logs.
        val f = supportFragmentManager.findFragmentById(layoutContainerId)
        if (f == null) {
            AMUISDKLogger.d(this, "AMUIMeetingBaseActivity", "removeFragment but findFragmentById == null")
            return
        }
        AMUISDKLogger.d(this, "AMUIMeetingBaseActivity", "removeFragment ${f::class.java.simpleName}")
        supportFragmentManager.beginTransaction().remove(f).commit()
    }

    companion object {
        const val TAG = "AMUIMeetingBaseActivity"
    }
}
