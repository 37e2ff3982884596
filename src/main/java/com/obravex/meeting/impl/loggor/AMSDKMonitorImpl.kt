/*
 * Collects meeting identity, session and network details and merges them into each event, action,
 * error and debug record sent to AMSDKLogger, so callers pass only event-specific params.
 * initBeforeJoinMeeting, preUpdateMeetingInfo and updateMeetingInfo fill the meeting fields, and
 * appendExtCommonParams keeps extra keys attached to later records. recordProcess pairs two calls
 * that share a progress name into one timed stage. checkAndPrintJoinProcess sends the closed
 * stages, plus open ones, as a single meetingStage event and resets the timer. While enableRecord
 * is false, stages and counts are not recorded.
 */
package com.obravex.meeting.impl.loggor

import android.os.Build
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import com.obravex.meeting.impl.utils.AMSDKSystemUtils
import com.obravex.meeting.impl.utils.json
import java.text.SimpleDateFormat
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone

internal class AMSDKMonitorImpl {
    /**
     * Extra keys copied first into every record, so per-call params replace them and the
     * always-written keys such as time override both.
     */
    private val pendingParams = HashMap<String, String?>()
    private var enableRecord = true
    /**
     * Closed stages in completion order, created on the first closed stage.
     */
    private var progressRecords: LinkedList<ProgressRecord>? = null
    /**
     * Open stages: progress name mapped to the time of the call that opened it.
     */
    private var progressMap: HashMap<String, Long>? = null
    private var countsMap: HashMap<String, Int>? = null
    /**
     * Clock time of the first stage since the last flush; 0 means none yet.
     */
    private var startRecordTimeStamp: Long = 0

    private var meetingCode: String? = null
    private var meetingUuid: String? = null
    private var memberUUid: String? = null
    private var roomId: String? = null
    private var meetingType : String? = null   // mcumeeting // saturnmeeting
    private var userName: String? = null
    private var userId: String? = null
    private var srflxIpA: String? = null
    private var isInternalVersion: Boolean = false
    private var sessionId: String?= null
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)

    /**
     * Clears room, member and meeting type before a new meeting, so records carry no values from
     * the previous one until updateMeetingInfo runs.
     */
    internal fun preUpdateMeetingInfo(
        meetingUuid: String?,
        meetingCode: String?) {
        this.roomId = null
        this.meetingUuid = meetingUuid
        this.meetingCode = meetingCode
        this.memberUUid = null
        this.meetingType = null
    }

    internal fun updateMeetingCode(meetingCode: String?) {
        this.meetingCode = meetingCode
    }

    internal fun updateBestIce(srflxIpA: String?) {
        this.srflxIpA = srflxIpA
    }

    internal fun setIsInternalVersion(isInternal: Boolean) {
        this.isInternalVersion = isInternal
    }

    /**
     * A key given again takes its newest value; entries are kept until replaced.
     */
    fun appendExtCommonParams(params: Map<String, String?>?) {
        params?.forEach {entry ->
            if (pendingParams.containsKey(entry.key)) {
                pendingParams.remove(entry.key)
            }
            pendingParams[entry.key] = entry.value
        }
    }
    internal fun updateSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    /**
     * needTopic false leaves out the topic key; action, error and debug always add one, with debug
     * labelling its records as Event.
     */
    fun event(
        module: String,
        event: String,
        params: Map<String, String?>?,
        agent: String = "AliMeetingSDK_Android",
        needTopic: Boolean = true) {
        AMSDKLogger.event(module, event, agent, appendCommonInfo("Event", params, needTopic))
    }

    fun action(
        module: String,
        event: String,
        params: Map<String, String?>?,
        agent: String = "AliMeetingSDK_Android") {
        AMSDKLogger.event(module, event, agent, appendCommonInfo("Action", params))
    }

    fun error(
        module: String,
        event: String,
        params: Map<String, String?>?,
        agent: String = "AliMeetingSDK_Android") {
        AMSDKLogger.event(module, event, agent, appendCommonInfo("Error", params))
    }

    fun debug(
        module: String,
        event: String,
        params: Map<String, String?>?,
        agent: String = "AliMeetingSDK_Android") {
        AMSDKLogger.event(module, event, agent, appendCommonInfo(topic = "Event", params = params))
    }

    /**
     * Drops stage data from an earlier meeting and turns recording back on before storing
     * identities; appId, slsInfo and the printer reach AMSDKLogger only when non-null.
     */
    fun initBeforeJoinMeeting(meetingCode: String,
                              meetingUuid: String?,
                              memberUuid: String?,
                              appId: String?,
                              userId: String?,
                              userName: String?,
                              slsInfo: String?,
                              loggerPrinter: AMSDKLoggerPrinter? = null) {
        this.progressRecords?.clear()
        this.progressMap?.clear()
        AMSDKMonitor.enableRecord(true)
        this.meetingCode = meetingCode
        this.meetingUuid = meetingUuid
        this.memberUUid  = memberUuid
        this.userId = userId
        this.userName = userName
        appId?.let { AMSDKLogger.updateClientAppId(it) }
        slsInfo?.let { AMSDKLogger.updateSlsInfo(it) }
        if (loggerPrinter != null) {
            AMSDKLogger.init(loggerPrinter)
        }
    }

    /**
     * isMcu picks the value of the meeting key: mcumeeting when true, saturnmeeting otherwise.
     */
    internal fun updateMeetingInfo(roomId: String?, meetingUuid: String?, memberUuid: String?, isMcu: Boolean) {
        this.roomId = roomId
        this.meetingUuid = meetingUuid
        this.memberUUid = memberUuid
        this.meetingType = if (isMcu) "mcumeeting" else "saturnmeeting"
    }


    /**
     * Builds a fresh insertion-ordered map: pending params, then call params, then topic and time.
     * Identity keys come from stored fields only where the caller left them null, while device,
     * address and version keys are always overwritten.
     */
    private fun appendCommonInfo(topic: String, params: Map<String, String?>?, needTopic: Boolean = true):Map<String, String?> {
        val map = linkedMapOf<String, String?>()
        pendingParams.forEach {map[it.key] = it.value}
        params?.let { map.putAll(it) }
        if (needTopic) {
            map["topic"] = topic
        }
        map["time"] = dateFormat.format(System.currentTimeMillis())
        if (map["roomId"] == null) {
            map["roomId"] = this.roomId
        }
        if (map["meeting"] == null) {
            map["meeting"] = this.meetingType
        }
        if (map["meetingId"] == null) {
            map["meetingId"] = this.meetingUuid
        }
        if (map["meetingCode"] == null) {
            map["meetingCode"] = this.meetingCode
        }
        if (map["memberUUid"] == null) {
            map["memberUUid"] = this.memberUUid
        }

        if (map["sessionId"] == null) {
            map["sessionId"] = this.sessionId
        }
        // Takes name and id from the current publisher client when no user name is stored. This
        // also replaces a userId set earlier, and with no meeting manager both stay null and the
        // lookup repeats on the next record.
        if (this.userName == null) {
            val publisherClient = AMSDKInstanceHolder.meetingManager?.publisherClient
            this.userName = publisherClient?.name
            this.userId = publisherClient?.userId
        }
        if (map["reporter"] == null) {
            map["reporter"] = AMSDKInstanceHolder.meetingManager?.memberManager?.getMyId()
        }

        // Internal builds send the name and put the id under employeeId; other builds send only
        // userId.
        if (this.isInternalVersion) {
            if (map["userName"] == null) {
                map["userName"] = this.userName
            }
            if (map["employeeId"] == null) {
                map["employeeId"] = this.userId
            }
        }else {
            if (map["userId"] == null) {
                map["userId"] = this.userId
            }
        }
        map["srflxIpA"] = srflxIpA
        map["meetingSdkVersion"] = "1.0.1.12"
        map["ip"] = AMSDKSystemUtils.getCachedIpAddress()
        map["deviceModel"] = "os:${Build.VERSION.SDK_INT},brand:${Build.BRAND},model:${Build.MODEL}"
        map["os"] = "${Build.VERSION.SDK_INT}"
        if (map["networkType"] == null) {
            map["networkType"] = AMSDKSystemUtils.getNetworkStatus( AMSDKInstanceHolder.meetingManager?.meetingConfigs?.appContext)
        }
        val tz: TimeZone = TimeZone.getDefault()
        // displayName is the long zone name in the default locale, not an offset.
        map["timeZone"] = tz.displayName
        return map
    }


    internal fun enableRecord(enable: Boolean) {
        this.enableRecord = enable
    }

    /**
     * The first call for a name opens a stage at timeInMills, and the next call with that name
     * closes it with duration = timeInMills minus the opening time. For example, opening at 1000
     * and closing at 1350 gives 350. The closing call's result and extra are kept, and AMSDKLogger
     * gets every call, flagged true when opening.
     */
    fun recordProcess(progress: String, timeInMills: Long = System.currentTimeMillis(), result: Boolean = true, extra: String? = null){
        if (!enableRecord) {
            return
        }
        // Uses the current clock, not timeInMills, so the total in checkAndPrintJoinProcess runs
        // from the first call.
        if (startRecordTimeStamp == 0L) {
            startRecordTimeStamp = System.currentTimeMillis()
        }
        if (progressMap == null) {
            progressMap = HashMap()
        }
        if (progressMap!!.containsKey(progress)) {
            if (progressRecords == null) {
                progressRecords = LinkedList()
            }
            val startTime = progressMap!!.remove(progress) ?: System.currentTimeMillis()
            val record =
                ProgressRecord(progress, startTime, timeInMills - startTime, result, extra)
            progressRecords?.add(record)
            AMSDKLogger.onMeetingKeyEvent(progress, false, timeInMills, result, extra)
        } else {
            AMSDKLogger.onMeetingKeyEvent(progress, true, timeInMills, result, extra)
            progressMap?.put(progress, timeInMills)
        }
    }

    /**
     * Counts calls per name starting at 1; three calls with one name leave 3.
     */
    internal fun count(progress: String) {
        if (!enableRecord) {
            return
        }
        if (countsMap == null) {
            countsMap = HashMap()
        }
        countsMap?.let { countMap ->
            if (countMap.containsKey(progress)) {
                countMap.put(progress, (countMap.remove(progress) ?: 0) + 1)
            } else {
                countMap[progress] = 1
            }
        }
    }

    /**
     * Returns early until at least one stage has closed. Stages still open are appended with only
     * name and start, and the list is sent as JSON with the time since startRecordTimeStamp. Open
     * stages remain in progressMap, so a later flush lists them again.
     */
    internal fun checkAndPrintJoinProcess(phase: String) {
        progressRecords?.let { progressRecords ->
            if (progressRecords.isEmpty()) {
                return
            }
            progressMap?.forEach { progressRecords.add(ProgressRecord(it.key, it.value)) }
            val maps = mapOf<String, String?>(
                "stages" to json {
                    to("duration", System.currentTimeMillis() - startRecordTimeStamp)
                    to("stages", progressRecords)
                }.toJSONString(),
                "event" to phase)
            AMSDKMonitor.event("conference", "meetingStage", maps)
            progressRecords.clear()
            startRecordTimeStamp = 0L
        }
    }

    /**
     * One stage in the JSON; open stages leave duration, result and reason null.
     */
    private class ProgressRecord constructor(
        val name: String,
        val start: Long,
        val duration: Long? = null,
        val result: Boolean? = null,
        val reason: String? = null
    ): AMSDKProguardKeep
}
