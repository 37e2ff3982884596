/*
 * Builds the notifications shown while a meeting or a screen share is running, all on one channel.
 * On Android O and later, init must run before anything is posted, because it creates the channel
 * that both builders name. Both builders read the current join config from AMUISessionManager to
 * get the app name and an optional custom small icon. Both also set a content intent that opens
 * AMUINotificationActivity. cancelMeetingNotification removes the meeting notification by its
 * fixed ID.
 */
package com.alibaba.alimeeting.uisdk.keepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.utils.getUnifyAppName

/**
 * For show notifications
 */
internal object AMUIMeetingNotificationUtils {
    const val MEETING_CHANNEL_ID = "cloud_meeting_channel"
    /**
     * The service passes this ID to startForeground, so a notification rebuilt with it replaces
     * the one on screen rather than adding another.
     */
    const val MEETING_NOTIFICATION_ID = 65537
    const val MEETING_SCREEN_SHARE_NOTIFY_ID = 65538

    @JvmStatic
    fun init(context: Context) {
        val appContext = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = appContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val name = appContext.getString(R.string.cloud_meeting_notification_channel_name)
            val notificationChannel =
                NotificationChannel(MEETING_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    @JvmStatic
    fun showMeetingNotification(context: Context, meetingName: String?): Notification {
        val builder = NotificationCompat.Builder(
            context, MEETING_CHANNEL_ID
        )
        val config = AMUISessionManager.curJoinConfig
        val appName: String = context.getUnifyAppName(config)
        val contentText =
            context.getString(R.string.cloud_meeting_notification_title_name, appName, meetingName ?: "")
        val defaultIcon = R.drawable.ic_cloud_meeting_notification
        val resource =
            if (config != null && config.appNotifyIconRes != 0) config.appNotifyIconRes else defaultIcon

        builder.setContentTitle(context.getString(R.string.cloud_meeting_video_ongoing))
            .setContentText(contentText)
            .setContentIntent(getDefaultIntent(context, 0))
            .setTicker(appName)
            .setWhen(System.currentTimeMillis())
            .setPriority(Notification.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOngoing(true)
            .setSmallIcon(resource)
        return builder.build()
    }

    fun cancelMeetingNotification(context: Context) {
        val appContext = context.applicationContext
        val notificationManager =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        notificationManager.cancel(MEETING_NOTIFICATION_ID)
    }

    private fun getDefaultIntent(context: Context, flags: Int): PendingIntent {
        val intent = Intent()
        intent.setClass(context.applicationContext, AMUINotificationActivity::class.java)
        // Request code 1 and FLAG_IMMUTABLE are combined with the caller's flags. Every caller
        // passes 0, so both notifications get an immutable PendingIntent for the same request code
        // and intent.
        return PendingIntent.getActivity(context, 1, intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    fun showScreenSharingNotify(context: Context): Notification {
        val builder = NotificationCompat.Builder(
            context, MEETING_CHANNEL_ID
        )
        val config = AMUISessionManager.curJoinConfig
        val appName: String = context.getUnifyAppName(config)
        val defaultIcon = R.drawable.ic_cloud_meeting_notification
        val resource =
            if (config != null && config.appNotifyIconRes != 0) config.appNotifyIconRes else defaultIcon

        builder.setContentTitle(context.getString(R.string.cloud_meeting_screen_sharing_notification_tips))
            .setContentIntent(getDefaultIntent(context, 0))
            .setTicker(appName)
            .setWhen(System.currentTimeMillis())
            .setPriority(Notification.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOngoing(true)
            .setSmallIcon(resource)
        return builder.build()
    }
}
