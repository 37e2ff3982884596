/*
 * Process-wide logging and telemetry facade. initPrinter sets the threshold, hands the host
 * printer to the internal printer and pushes common params into AMSDKMonitor. The level methods
 * check checkLoggable before building the message, so a message object is only stringified when it
 * will print. event, action and error forward to AMSDKMonitor, while recordProcess sends to the
 * printer's key-event hook once a meeting is joined. Until initPrinter runs, the level stays NONE
 * and nothing prints.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.content.pm.PackageManager
import android.text.TextUtils
import com.alibaba.alimeeting.uisdk.api.AMUILoggerLevel
import com.alibaba.alimeeting.uisdk.api.AMUILoggerPrinter
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.obravex.meeting.impl.loggor.AMSDKMonitor

object AMUISDKLogger {

  internal val internalPrinter = AMUILoggerPrinterImpl()
  private const val TYPE_SDK = "conference"

  /**
   * Threshold set by initPrinter; NONE turns off every level, ERROR included.
   */
  private var loggerLevel = AMUILoggerLevel.NONE

  private var appPackage = ""
  private var appVersion = ""

  fun initPrinter(loggerLevel: AMUILoggerLevel, printer: AMUILoggerPrinter?, version: String?, identifier: String?) {
    this.loggerLevel = loggerLevel
    internalPrinter.initPrinter(printer)
    AMSDKMonitor.appendExtCommonParams(generateCommonParams(version, identifier))
  }

  /**
   * Null arguments fall back to values read from the app's PackageInfo, which is loaded lazily on
   * first use and then cached in the two fields above.
   */
  fun generateCommonParams(version: String?, identifier: String?): MutableMap<String, String> {
    val commonParams: MutableMap<String, String> = HashMap()
    commonParams["version"] = version ?: getAppVersion()
    commonParams["appName"] = identifier ?: getAppPackage()
    commonParams["uiVersion"] = "1.1.0.5"
    return commonParams
  }

  private fun getAppPackage(): String {
    if (TextUtils.isEmpty(appPackage)) {
      initAppInfo()
    }
    return appPackage
  }

  private fun getAppVersion(): String {
    if (TextUtils.isEmpty(appVersion)) {
      initAppInfo()
    }
    return appVersion
  }

  /**
   * If no app context is set yet, this returns without filling the cache, so a later call tries
   * again. A lookup failure leaves both values empty and logs through d, which prints only at
   * DEBUG or VERBOSE.
   */
  private fun initAppInfo() {
    try {
      val appContext = AliMeetingUIManager.getAppContext() ?: return
      val packInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
      appVersion = packInfo.versionName
      appPackage = packInfo.packageName
    } catch (e: PackageManager.NameNotFoundException) {
      d(this, "Init", "Failed to init package info")
    }
  }

  /**
   * Levels run from most to least verbose: VERBOSE, DEBUG, INFO, WARNING, ERROR. A message passes
   * when the threshold is at or below its level. With threshold INFO, VERBOSE and DEBUG are
   * dropped while INFO, WARNING and ERROR pass. With threshold ERROR, only ERROR passes.
   */
  @JvmStatic
  fun checkLoggable(level: AMUILoggerLevel): Boolean {
    if (AMUILoggerLevel.NONE == loggerLevel) {
      return false
    }
    return when (level) {
      AMUILoggerLevel.VERBOSE -> loggerLevel == AMUILoggerLevel.VERBOSE
      AMUILoggerLevel.INFO -> loggerLevel == AMUILoggerLevel.INFO || loggerLevel == AMUILoggerLevel.DEBUG || loggerLevel == AMUILoggerLevel.VERBOSE
      AMUILoggerLevel.DEBUG -> loggerLevel == AMUILoggerLevel.DEBUG || loggerLevel == AMUILoggerLevel.VERBOSE
      AMUILoggerLevel.WARNING -> loggerLevel == AMUILoggerLevel.WARNING || loggerLevel == AMUILoggerLevel.INFO || loggerLevel == AMUILoggerLevel.DEBUG || loggerLevel == AMUILoggerLevel.VERBOSE
      AMUILoggerLevel.ERROR -> loggerLevel != AMUILoggerLevel.NONE
      AMUILoggerLevel.NONE -> false
    }
  }

  /**
   * The parent's hashCode tags lines from the same caller instance. A null parent or null object
   * prints as null.
   */
  private fun toMessage(parent: Any?, obj: Any?) = "[AMUISDK=] [${parent?.hashCode()}] ${obj?.toString()}"

  /**
   * Verbose output goes through printInfo, the same sink that i uses.
   */
  @JvmStatic
  fun v(parent: Any?, tag: String, obj: Any?) {
    if (checkLoggable(AMUILoggerLevel.VERBOSE)) {
      internalPrinter.printInfo(tag, toMessage(parent, obj))
    }
  }

  @JvmStatic
  fun i(parent: Any?, tag: String, obj: Any?) {
    if (checkLoggable(AMUILoggerLevel.INFO)) {
      internalPrinter.printInfo(tag, toMessage(parent, obj))
    }
  }

  @JvmStatic
  fun d(parent: Any?, tag: String, obj: Any?) {
    if (checkLoggable(AMUILoggerLevel.DEBUG)) {
      internalPrinter.printDebug(tag, toMessage(parent, obj))
    }
  }

  @JvmStatic
  fun w(parent: Any?, tag: String, obj: Any?) {
    if (checkLoggable(AMUILoggerLevel.WARNING)) {
      internalPrinter.printWarn(tag, toMessage(parent, obj))
    }
  }

  @JvmStatic
  fun e(parent: Any?, tag: String, obj: Any?, e: Throwable? = null) {
    if (checkLoggable(AMUILoggerLevel.ERROR)) {
      internalPrinter.printError(tag, toMessage(parent, obj), e)
    }
  }

  @JvmStatic
  fun event(event: String, params: Map<String, String>? = null) {
    AMSDKMonitor.event(TYPE_SDK, event, params, "AliMeetingUISDK_Android")
  }

  @JvmStatic
  fun action(event: String, params: Map<String, String>? = null) {
    AMSDKMonitor.action(TYPE_SDK, event, params, "AliMeetingUISDK_Android")
  }

  @JvmStatic
  fun error(event: String, params: Map<String, String>? = null) {
    AMSDKMonitor.event(TYPE_SDK, event, params, "AliMeetingUISDK_Android")
  }

  /**
   * While the current detail presenter reports a joined meeting, the step goes to the printer's
   * key-event hook marked as a start. Otherwise a true result records a start and a false one
   * records a failure with the reason.
   */
  @JvmStatic
  fun recordProcess(progress: String, happenTime: Long = System.currentTimeMillis(), result: Boolean = true, reason: String? = null) {
    val detail = AMUISessionManager.getCurDetailPresenter()
    if (detail != null && detail.isMeetingJoined()) {
      internalPrinter.onMeetingKeyEvent(progress, true, happenTime, result, reason)
    } else {
      if (result) {
        AMSDKMonitor.recordStart(progress, happenTime)
      } else {
        AMSDKMonitor.recordFailed(progress, happenTime, reason)
      }
    }
  }

  @JvmStatic
  fun onMeetingKeyEvent(progress: String, isStart: Boolean, happenTime: Long, result: Boolean, extra: String?) {
    internalPrinter.onMeetingKeyEvent(progress, isStart, happenTime, result, extra)
  }
}
