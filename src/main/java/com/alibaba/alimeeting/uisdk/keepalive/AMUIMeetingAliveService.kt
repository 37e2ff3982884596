/*
 * Foreground service that keeps a meeting notification shown while a meeting runs. The companion's
 * startService and stopService send START or STOP actions to it. They also save or remove the
 * meeting subject in the "cloud_meeting" shared preferences, so a START intent without the extra
 * can fall back to the stored name. onCreate puts the service in the foreground at once with a
 * notification from AMUIMeetingNotificationUtils. Each START rebuilds that notification under the
 * same ID, which updates its text, and STOP leaves the foreground state and stops the service.
 */
package com.alibaba.alimeeting.uisdk.keepalive

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder

/**
 * @Description 会议保活service
 */
internal class AMUIMeetingAliveService : Service() {

    companion object {
        private const val EXTRA_MEETING_NAME = "extraMeetingName"
        private const val START_ACTION = "ConferenceAliveService.ACTION.START"
        private const val STOP_ACTION = "ConferenceAliveService.ACTION.STOP"
        fun startService(context: Context, meetingSubject: String?) {
            val intent =
                Intent(context, AMUIMeetingAliveService::class.java)
            intent.putExtra(EXTRA_MEETING_NAME, meetingSubject)
            val sp: SharedPreferences? = context.getSharedPreferences("cloud_meeting", Context.MODE_PRIVATE)
            sp?.edit()?.putString(EXTRA_MEETING_NAME, meetingSubject)?.apply()
            intent.action = START_ACTION
            // From Android O, a background start must use startForegroundService, and the service
            // must then call startForeground promptly, which onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stopService(context: Context) {
            val intent =
                Intent(context, AMUIMeetingAliveService::class.java)
            intent.action = STOP_ACTION
            val sp: SharedPreferences? = context.getSharedPreferences("cloud_meeting", Context.MODE_PRIVATE)
            sp?.edit()?.remove(EXTRA_MEETING_NAME)?.apply()
            // Stopping is sent through startService with the STOP action, so onStartCommand is the
            // code that handles it.
            context.startService(intent)
        }
    }

    private var meetingName: String? = null
    override fun onCreate() {
        super.onCreate()
        // meetingName is still null at this point, so the first notification shows no subject
        // until a START command replaces it.
        startForeground(
            AMUIMeetingNotificationUtils.MEETING_NOTIFICATION_ID,
            AMUIMeetingNotificationUtils.showMeetingNotification(applicationContext, meetingName)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            when (intent?.action) {
                STOP_ACTION -> {
                    stopForeground(true)
                    stopSelf()
                }
                START_ACTION -> {
                    meetingName = intent.getStringExtra(EXTRA_MEETING_NAME)
                    // A missing extra falls back to the subject that startService saved.
                    if (meetingName == null) {
                        meetingName = applicationContext
                            ?.getSharedPreferences("cloud_meeting", Context.MODE_PRIVATE)
                            ?.getString(
                                EXTRA_MEETING_NAME, null
                            )
                    }
                    startForeground(
                        AMUIMeetingNotificationUtils.MEETING_NOTIFICATION_ID,
                        AMUIMeetingNotificationUtils.showMeetingNotification(
                            applicationContext,
                            meetingName
                        )
                    )
                }
            }
        } catch (exception: Exception) {
        }
        return super.onStartCommand(intent, flags, startId)

    }

    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
