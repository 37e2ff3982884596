/*
 * Keeps one OkHttp WebSocket to the signaling server and turns it into a request/reply and push
 * channel for observers. connect() opens the socket through startConnect(). Its listener marks the
 * channel connected on open and retries after a failure or after a close code in 1..3999. Any
 * other close code is reported as a disconnect. Sends that carry a callback are parked by
 * requestId in msgCallBackPool, and onMessage hands the matching reply to that callback; every
 * other message goes to all observers. A keepalive loop runs alongside until disconnect(), which
 * disables connecting, drops pending callbacks and closes the socket.
 */
package com.obravex.meeting.impl.status

import android.os.Build
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils
import com.obravex.meeting.impl.utils.json
import java.util.Collections
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 *  Websocket 连接管理
 */
internal class AMSDKWebSocketMessageChannel(
  private val okHttpClient: OkHttpClient?,
  private val serverUrl: String?,
  private val selfMemberUuid: String,
  private val meetingToken: String? = null
) : AMSDKInternalMessageChannel {
  /**
   * The socket that writes go to. It is replaced on each connect attempt and again in onOpen, and
   * cleared when that same socket fails or when disconnect() runs.
   */
  private var curWebSocket: WebSocket? = null

  /**
   * True from onOpen until a failure, a close or disconnect(). It gates the keepalive and is what
   * isConnected() reports.
   */
  private var isWebSocketConnect: Boolean = false

  /**
   * Updated only when a keepalive is actually sent, so ticks that skip sending do not push the
   * next one back.
   */
  private var lastHeartBeatTime = 0L

  /**
   * Incremented on each retry from onFailure or onClosed, and reset to 0 by connect() and onOpen.
   */
  private var reconnectTimes: Int = 0

  // 用于标记是否需要通知disconnect，关闭时赋值
  private var notifyDisConnect = false

  /**
   * The set stops an observer from being added twice. It is wrapped with
   * Collections.synchronizedCollection because OkHttp calls the listener on its own threads.
   */
  private var messageObservers = Collections.synchronizedCollection(mutableSetOf<AMSDKChannelObserver>())

  /**
   * Cleared only by disconnect() and restored by connect(). While false, a failed socket is not
   * retried and the heartbeat loop ends at its next tick.
   */
  private var enableConnect = true

  /**
   * Pending callbacks keyed by requestId. An entry leaves when its reply arrives, or when
   * disconnect() clears the map; in that case the callback is never called.
   */
  private var msgCallBackPool = Collections.synchronizedMap(hashMapOf<String, AMSDKMessageCallBack>())

  /**
   * Remembers that startHeatBeat() was called, so connect() can restart a loop that disconnect()
   * ended.
   */
  private var heartBeatRequested = false

  /**
   * True while a heartbeat loop is scheduled; it keeps a second loop from starting in parallel.
   */
  private var heartBeatLooping = false

  init {
    AMSDKLogger.debug(LOG_TAG, "create AMSDKWebSocketMessageChannel")
    notifyDisConnect = true
  }

  override fun addChannelObserver(msgObserver: AMSDKChannelObserver?) {
    if (msgObserver != null && !messageObservers.contains(msgObserver)) {
      AMSDKLogger.debug(LOG_TAG, "addChannelObserver ${msgObserver.hashCode()}")
      messageObservers.add(msgObserver)
    }
  }

  override fun removeChannelObserver(msgObserver: AMSDKChannelObserver?) {
    AMSDKLogger.debug(LOG_TAG, "removeChannelObserver ${msgObserver?.hashCode() ?: 0}")
    if (msgObserver != null) {
      messageObservers.remove(msgObserver)
    }
  }

  private fun getHttpUrlRequest(): Request? {
    // Request.Builder.url throws on a malformed URL, and that case is reported to observers as a
    // disconnect. A null serverUrl just yields null, with no notice.
    return try {
      serverUrl?.let {
        Request.Builder().url(it).build()
      }
    } catch (e: Exception) {
      messageObservers.forEach {
        it.onDisconnect("server url is wrong $serverUrl")
      }
      null
    }
  }

  override fun connect() {
    AMSDKMonitor.recordStart("meeting.meetingSignaling")
    // Re-enables connecting after a prior disconnect() and restarts the retry count.
    enableConnect = true
    reconnectTimes = 0
    startConnect()
    // The loop is restarted only if a heartbeat was requested before and the loop has since
    // stopped.
    if (heartBeatRequested && !heartBeatLooping) {
      startHeatBeat()
    }
  }

  override fun startReconnect() {
    startConnect()
  }

  private fun startConnect() {
    AMSDKLogger.debug(LOG_TAG, "start connect $serverUrl")
    // Observers hear about the missing client, but the method carries on, and the ?. call below
    // then leaves curWebSocket null.
    if (okHttpClient == null) {
      messageObservers.forEach {
        it.onDisconnect("okhttp client not set")
      }
    }
    val request = getHttpUrlRequest() ?: return
    curWebSocket = okHttpClient?.newWebSocket(request, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        AMSDKLogger.debug(LOG_TAG, "onOpen")
        // The socket can open before newWebSocket's result is stored, so it is stored here too.
        if (enableConnect) curWebSocket = webSocket // not after disconnect
        AMSDKMonitor.recordSuccess("meeting.meetingSignaling")
        reconnectTimes = 0
        notifyChannelConnect()
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        AMSDKLogger.error(LOG_TAG, "on Failure", t)
        // 上报失败事件
        var failCause = t.message
        val params = HashMap<String, String>()
        params["mtype"] = "main"
        params["errMsg"] = "wss failed, $failCause"
        params["errCode"] = "314"
        params["level"] = "warn"
        AMSDKMonitor.error("conference", "signalError", params)
        isWebSocketConnect = false
        // Only the failed socket is dropped; a newer one stored by a later attempt stays.
        if (curWebSocket === webSocket) curWebSocket = null
        // With no observers, no retry is scheduled. Otherwise, 3000 ms later on the main thread, a
        // still-enabled channel retries, and one disconnected meanwhile records the failure and
        // runs disconnect(true).
        if (messageObservers.isNotEmpty()) {
          AMSDKSchedulerUtils.scheduleMain({
            if (enableConnect) {
              reconnectTimes += 1
              startReconnect()
            } else {
              AMSDKMonitor.recordFailed("meeting.meetingSignaling", errMsg = "connect failed: $failCause")
              disconnect(true)
            }
          }, 3000)
        }
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        AMSDKLogger.debug(LOG_TAG, "onMessage $text")
        if (TextUtils.isEmpty(text)) {
          return
        }
        // 当无法正常解析消息时，直接跳过
        val message  = try {
          // Text that fails to parse is sent to the monitor as raw text, and the message is
          // dropped.
          JSON.parseObject(text, AMSDKWSMessageResponse::class.java)
        } catch (e: Exception) {
          AMSDKMonitor.event("conference", "messageWarn", hashMapOf(
            "message" to text))
          return
        }

        // remove rather than get, so a repeated requestId reaches its callback only once; later
        // copies fall through to the observers.
        val callBackCache = msgCallBackPool.remove(message.requestId)
        if (callBackCache != null) {
          reportMessageCallbackToMonitor(message)
          if (message.responseCode == 200) {
            // Success passes data, falling back to body. For example, responseCode 404 calls
            // onFailed("404", responseMsg or "").
            callBackCache.onSuccess(message.data ?: message.body)
          } else {
            callBackCache.onFailed(message.responseCode.toString(), message.responseMsg ?: "")
          }
          return
        }

        try {
          // An observer that throws stops the rest of the loop, and the error is only logged.
          messageObservers.forEach {
            it.onReceived("", message, "websocket")
          }
        } catch (ex: Exception) {
          AMSDKLogger.error(LOG_TAG, "on message error $text", ex)
        }
      }

      // OkHttp reports onClosed only once this side answers the server's close.
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, reason)
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        AMSDKLogger.debug(LOG_TAG, "server closed, code: $code, reason: $reason $notifyDisConnect")
        // 关闭码在 1..3999 内时重连，否则通知断开
        if (1 > code || 3999 < code) {
          // Codes below 1 or above 3999, such as the 4999 used by disconnect(), take this path;
          // disconnect(false) silences it through notifyDisConnect.
          if (notifyDisConnect) {
            messageObservers.forEach {
              it.onDisconnect(reason)
            }
          }
        } else {
          // Unlike onFailure, this retries at once, with no delay and no enableConnect check.
          reconnectTimes += 1
          startReconnect()
        }
        isWebSocketConnect = false
      }
    })
  }

  // 上报SDK消息内容到监控
  private fun reportMessageCallbackToMonitor(content: AMSDKWSMessageResponse) {
    val params = HashMap<String, String>()
    // Prefers body over data, the reverse of the order used for the success callback.
    params["msgContent"] = content.body ?: content.data ?: ""
    params["level"] = "info"
    AMSDKMonitor.event("conference", "receiveMeetingCallback", params)
  }

  private fun notifyChannelConnect() {
    isWebSocketConnect = true
    messageObservers.forEach {
      it.onConnected()
    }
  }

  override fun startHeatBeat() {
    heartBeatRequested = true
    if (heartBeatLooping) return
    heartBeatLooping = true
    startLoopForHeartBeat()
  }

  override fun sendMessage(body: AMSDKChannelMsgBody, callBack: AMSDKMessageCallBack?) {
    // A caller-supplied requestId is kept so the reply can be matched; otherwise a fresh UUID is
    // used.
    val requestId = body.requestId ?: UUID.randomUUID().toString()
    // With no socket, the message is dropped without a log, and the callback is neither stored nor
    // called.
    val socket = curWebSocket ?: return
    val msg = json {
      // Replies sent from this side carry response true and responseCode 200.
      if (body.isResponse) {
        to("response", true)
        to("responseCode", 200)
      }
      to("messageType", body.msgType)
      to("messageId", UUID.randomUUID().toString())
      to("requestId", requestId)
      to("topic", body.topic)
      to("from", json {
        to("sessionId", selfMemberUuid)
        to("sdkType", "android_mobile")
        to("version", "1.0.1.12")
        to("deviceModel", MSG_DEVICE_MODEL)
      })
      to("to", json {
        to("sessionId", "system")
      })
      to("body", body.content)
    }.toJSONString()
    AMSDKMonitor.event("conference", "sendMessage", hashMapOf(
      "msgContent" to msg, "level" to "info"))
    if (callBack != null) {
      // Stored before send(), so a fast reply arriving on OkHttp's thread finds its callback.
      msgCallBackPool[requestId] = callBack
      AMSDKLogger.debug(LOG_TAG, "sendMsg for callback:$msg")
    } else {
      AMSDKLogger.debug(LOG_TAG, "sendMsg no callback:$msg")
    }
    socket.send(msg)
  }

  override fun sendMessage(content: String) {
    AMSDKLogger.debug(LOG_TAG, "sendMsg:$content")
    curWebSocket?.send(content)
  }

  /**
   * This reschedules itself every HEART_BEAT_INTERVAL until disconnect(), whether or not the
   * socket is connected; connect() starts it again if it was started before. The elapsed-time
   * check keeps it to at most one keepalive per 30000 ms. With lastHeartBeatTime at 0, the first
   * connected check sends at once.
   */
  private fun startLoopForHeartBeat() {
    if (!enableConnect) {
      heartBeatLooping = false
      return
    }
    val curTime = System.currentTimeMillis()
    // For example, after a send at t=0, a tick at t=29990 fails the >= 30000 test, so the next
    // send waits for the tick near 59990.
    if ((curTime - lastHeartBeatTime) >= HEART_BEAT_INTERVAL && isWebSocketConnect) {
      lastHeartBeatTime = curTime
      val requestId = UUID.randomUUID().toString()
      val heartBeatMsg = json {
        to("body", json {
          to("type", "keepalive")
          to("token", meetingToken)
          to("version", "1.0.1.12")
        })
        to("bornTime", System.currentTimeMillis())
        to("from", json {
          to("clientType", "mediaSDK")
          to("sessionId", selfMemberUuid)
          to("version", "1.0.1.12")
        })
        to("messageId", UUID.randomUUID().toString())
        to("messageType", "info")
        to("requestId", requestId)
        to("to", json {
          to("sessionId", "system")
        })
        to("topic", "media")
        to("traceId", requestId)
        to("version", "1.0.1.12")
      }.toJSONString()
      // 心跳消息含会议 token，不记录消息内容
      AMSDKLogger.debug(LOG_TAG, "sendMsg: keepalive $requestId")
      curWebSocket?.send(heartBeatMsg)
    }
    // Rescheduled even when nothing was sent, so a socket that opens later gets a keepalive within
    // one interval.
    AMSDKSchedulerUtils.scheduleIo({
      startLoopForHeartBeat()
    }, HEART_BEAT_INTERVAL)
  }

  override fun disconnect(notifyDisConnect: Boolean) {
    // Kept for onClosed, which decides from it whether observers hear of the close.
    this.notifyDisConnect = notifyDisConnect
    isWebSocketConnect = false
    enableConnect = false
    msgCallBackPool.clear()
    // 4999 is above 3999, so if onClosed sees this code it notifies observers instead of
    // reconnecting.
    curWebSocket?.close(4999, "stop websocket")
    // Cleared at once, so later sends find no socket and return without sending.
    curWebSocket = null
  }

  override fun isConnected(): Boolean = isWebSocketConnect

  companion object {
    const val LOG_TAG = "AMSDKWSMessageChannel"

    private const val HEART_BEAT_INTERVAL = 30000L

    /**
     * Read once per process as brand/model for the from block of sent messages.
     */
    private val MSG_DEVICE_MODEL = "${Build.BRAND}/${Build.MODEL}"
  }
}
