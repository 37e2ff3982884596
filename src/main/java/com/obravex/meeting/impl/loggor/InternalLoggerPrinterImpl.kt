/*
 * Passes log calls to an optional delegate printer, and can also send analytics events itself as
 * HTTP GET requests to a URL built from SLS token info. updateSlsInfo parses a JSON string and
 * requires logServiceEndpoint, logstore and project to be non-empty. Only then does it store the
 * info and build that URL, so events sent earlier are dropped. A delegate set later still receives
 * the last accepted raw string. The class is its own OkHttp callback: it logs failures and closes
 * response bodies.
 */
package com.obravex.meeting.impl.loggor

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import com.obravex.meeting.impl.utils.AMSDKSystemUtils
import java.io.IOException
import java.io.Serializable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * With enableSlsDelegate false, event() sends requests directly even when a delegate is present.
 */
class InternalLoggerPrinterImpl(
    private val isDebuggable: Boolean,
    delegate: AMSDKLoggerPrinter?,
    private val enableSlsDelegate: Boolean = true
) : AMSDKLoggerPrinter,
    Callback {

    /**
     * Filled by fastjson from matching JSON keys; updateSlsInfo accepts the info only when all
     * three properties are non-empty.
     */
    class AMSDKSLSTokenInfo : AMSDKProguardKeep, Serializable {
        var logServiceEndpoint: String? = null
        var logstore: String? = null
        var project: String? = null
    }

    private var slsClientInfo: AMSDKSLSTokenInfo? = null
    private var newSlsInfo: String? = null
    private var clientAppId: String? = null;
    // No endpoint until a register reply's slsInfo names one (the default was a placeholder).
    private var slsUrl: HttpUrl? = null

    // A newly set delegate receives the last accepted sls info.
    var delegatePrinter: AMSDKLoggerPrinter? = delegate
        set(value) {
            // The new delegate is updated before it becomes current, so it starts with the same
            // info this printer uses.
            val newSlsInfo = this.newSlsInfo
            if (newSlsInfo != null && value != null) {
                value.updateSlsInfo(newSlsInfo)
            }
            field = value
        }

    private var okHttpClient: OkHttpClient? = null

    /**
     * Uses the constructor's isDebuggable flag, while checkNotNull asks AMSDKSystemUtils about the
     * app context.
     */
    private fun checkSlsInfo(slsInfo: AMSDKSLSTokenInfo?, originalData: String): Boolean {
        if (slsInfo == null) {
            if (isDebuggable) {
                IllegalArgumentException("check sls info failed, as data parsed is empty, original data:" + originalData).printStackTrace()
            }
            return false
        }
        return true
    }

    fun updateClientAppId(clientAppId: String) {
        this.clientAppId = clientAppId
    }

    override fun updateSlsInfo(slsInfo: String): Boolean {
        // The delegate gets the raw string even when this printer goes on to reject it.
        delegatePrinter?.updateSlsInfo(slsInfo)
        // Text that is not JSON (NativeController passes "test") is rejected like empty data.
        val info: AMSDKSLSTokenInfo? = try { JSON.parseObject(slsInfo, AMSDKSLSTokenInfo::class.java) } catch (e: JSONException) { null }
        val meetingManager: AMSDKMeetingManagerImpl? = AMSDKInstanceHolder.meetingManager
        val context = meetingManager?.meetingConfigs?.appContext
        // && stops at the first failing check, so at most one missing field is reported per call.
        var accepted = checkSlsInfo(info, slsInfo)
                && checkNotNull(context, "logServiceEndpoint", info?.logServiceEndpoint)
                && checkNotNull(context, "logstore", info?.logstore)
                && checkNotNull(context, "project", info?.project)
        // On rejection the previous slsClientInfo, newSlsInfo and slsUrl all stay in place.
        if (accepted) {
            slsClientInfo = info
            newSlsInfo = slsInfo
            slsClientInfo?.apply {
                this@InternalLoggerPrinterImpl.slsUrl =
                    AMSDKUrlUtils.getUrl(
                        "https://" + project + "." + logServiceEndpoint + "/logstores/${logstore}" + "/track?APIVersion=0.6.0"
                    )
            }
        }
        return accepted;
    }

    private fun checkNotNull(context: Context?, key: String, value: String?): Boolean {
        if (TextUtils.isEmpty(value)) {
            if (context != null && AMSDKSystemUtils.isDebuggable(context)) {
                IllegalArgumentException("check sls info failed, as $key is empty").printStackTrace()
            }
            return false
        }
        return true
    }

    override fun printInfo(tag: String, msg: String) {
        delegatePrinter?.printInfo(tag, msg)
    }

    override fun printDebug(tag: String, msg: String) {
        delegatePrinter?.printDebug(tag, msg)
    }

    override fun printWarn(tag: String, msg: String) {
        delegatePrinter?.printWarn(tag, msg)
    }

    override fun printError(tag: String, msg: String, throwable: Throwable?) {
        delegatePrinter?.printError(tag, msg, throwable)
    }

    override fun event(module: String, event: String, agent: String, params: Map<String, String?>?) {
        if (delegatePrinter == null || !enableSlsDelegate) {
            // The client is fetched lazily and reused; if the holder returns null, the next event
            // tries again.
            if (okHttpClient == null) {
                okHttpClient = AMSDKInstanceHolder.getSlsClient();
            }
            // With no slsUrl, the elvis return drops the event without sending a request.
            okHttpClient?.newCall(
                Request.Builder()
                    .url(slsUrl?.newBuilder()?.apply {
                        prepareParams(this, module, event, "ecology", agent, params);
                    }?.build() ?: return)
                    .get()
                    .build()
            )
                ?.enqueue(this);
        } else {
            delegatePrinter?.event(module, event, agent, params)
        }
    }

    private fun prepareParams(
        builder: HttpUrl.Builder?, module: String?,
        event: String?, project: String?, agent: String?, params: Map<String, String?>?
    ) {
        // Caller params are added first and the fixed keys after them, so a caller param named
        // "module" produces a duplicate query key. Entries with null values are skipped.
        if (params != null) {
            for (item in params) {
                if (item.value == null) continue
                builder?.addQueryParameter(item.key, item.value)
            }
        }
        builder?.addQueryParameter("module", module)
        builder?.addQueryParameter("value", event)
        // The project parameter is the literal "ecology", not the SLS project that is used in the
        // host name.
        builder?.addQueryParameter("project", project)
        builder?.addQueryParameter("agent", agent)
        // Until updateClientAppId is called, the value is null and OkHttp adds the name with no
        // value.
        builder?.addQueryParameter("clientAppId", clientAppId);
    }


    override fun onMeetingKeyEvent(
        progress: String,
        isStart: Boolean, time: Long, result: Boolean, extra: String?
    ) {
        delegatePrinter?.onMeetingKeyEvent(progress, isStart, time, result, extra);
    }

    /**
     * A failed request is only logged; the event is not retried.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.d("InternalLoggerPrinter", "onFailure", e)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is closed without being read, which releases the connection.
        response.body?.close()
    }

}
