/*
 * Builds and posts reminder notifications on two high-importance channels: a silent one for voice
 * reminders and one that keeps the default sound, chosen per request by soundType. show creates
 * any missing channel, then attaches a tap target and up to three action buttons. Each button is a
 * PendingIntent carrying the whole request as extras via putRequestExtras. Start-timer and
 * decision intents open MainActivity, while snooze and cancel go back to
 * UserActivityReminderReceiver. Request codes are alarmRequestCode, either as is or XORed with a
 * constant for each purpose, so one reminder's intents don't replace each other.
 */
package com.seltetor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

object UserActivityReminderNotification {
    /**
     * Off/on durations in milliseconds: no initial delay, buzz 250, pause 120, buzz 250.
     */
    private val ATTENTION_VIBRATION_PATTERN = longArrayOf(0L, 250L, 120L, 250L)

    /**
     * Can run repeatedly: each helper returns early when its channel id already exists, so show
     * calls this before every post.
     */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createVoiceChannel(manager)
        createSystemChannel(manager)
    }

    private fun createVoiceChannel(notificationManager: NotificationManager) {
        val channelId = UserActivityReminderContract.VOICE_NOTIFICATION_CHANNEL_ID
        // Once a channel exists the system keeps its settings, so edits below reach only a newly
        // created channel.
        if (notificationManager.getNotificationChannel(channelId) != null) return
        val channel = NotificationChannel(
            channelId,
            "\u7ec3\u4e60\u63d0\u9192\u00b7\u4eba\u58f0",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // Voice reminders get their audio from the receiver's voice playback, so this channel
            // makes no sound of its own.
            setSound(null, null)
            enableVibration(true)
            vibrationPattern = ATTENTION_VIBRATION_PATTERN
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun createSystemChannel(notificationManager: NotificationManager) {
        val channelId = UserActivityReminderContract.SYSTEM_NOTIFICATION_CHANNEL_ID
        if (notificationManager.getNotificationChannel(channelId) != null) return
        val channel = NotificationChannel(
            channelId,
            "\u7ec3\u4e60\u63d0\u9192\u00b7\u7cfb\u7edf\u63d0\u793a\u97f3",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
            vibrationPattern = ATTENTION_VIBRATION_PATTERN
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(channel)
    }

    fun show(context: Context, request: UserActivityReminderRequest) {
        // Posting to a channel that doesn't exist is dropped on Android 8 and later.
        createChannels(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // getIdentifier returns 0 when no such mipmap exists; takeIf turns that into null, so the
        // built-in info icon is used.
        val iconResId = context.resources.getIdentifier("notification_icon", "mipmap", context.packageName)
            .takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
        // Priority and setVibrate matter only below Android 8; newer devices use the channel's
        // settings.
        val builder = NotificationCompat.Builder(context, channelIdFor(request))
            .setSmallIcon(iconResId)
            .setContentTitle(request.title)
            .setContentText("\u7ec3\u4e60\u63d0\u9192")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVibrate(ATTENTION_VIBRATION_PATTERN)
            .setContentIntent(contentIntent(context, request))
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        if (request.actionMode == "notifyAndStartTimer") {
            builder.addAction(iconResId, "\u5f00\u59cb\u8ba1\u65f6", startTimerIntent(context, request))
        }
        // Offered only when no '|'-separated segment of occurrenceKey is exactly "snooze":
        // "a|snooze" hides it, "a|snoozed" does not.
        if (request.canSnooze()) {
            // With alarmRequestCode 7, snooze uses 0x50000007 and cancel 0x60000007, apart from
            // the tap intent's 7, so FLAG_UPDATE_CURRENT on one can't overwrite another's extras.
            builder.addAction(iconResId, "\u5ef6\u540e10\u5206\u949f", receiverIntent(
                context,
                request,
                UserActivityReminderContract.ACTION_SNOOZE,
                request.alarmRequestCode xor 0x50000000
            ))
        }
        builder.addAction(iconResId, "\u53d6\u6d88\u672c\u6b21", receiverIntent(
            context,
            request,
            UserActivityReminderContract.ACTION_CANCEL_OCCURRENCE,
            request.alarmRequestCode xor 0x60000000
        ))
        // Reusing an id replaces the notification already shown; cancel relies on the same id.
        manager.notify(request.notificationId, builder.build())
    }

    private fun UserActivityReminderRequest.canSnooze(): Boolean =
        !occurrenceKey.split('|').contains("snooze")

    private fun channelIdFor(request: UserActivityReminderRequest): String =
        if (request.soundType == "voice") {
            UserActivityReminderContract.VOICE_NOTIFICATION_CHANNEL_ID
        } else {
            UserActivityReminderContract.SYSTEM_NOTIFICATION_CHANNEL_ID
        }

    private fun contentIntent(context: Context, request: UserActivityReminderRequest): PendingIntent {
        // In timer mode, tapping the body opens the decision screen rather than just launching the
        // app.
        if (request.actionMode == "notifyAndStartTimer") return decisionIntent(context, request)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        return PendingIntent.getActivity(
            context,
            request.alarmRequestCode,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun decisionIntent(context: Context, request: UserActivityReminderRequest): PendingIntent {
        val intent = baseActivityIntent(context, request).apply {
            action = UserActivityReminderContract.ACTION_OPEN_DECISION
            putExtra(UserActivityReminderContract.ARG_INTERACTION, "decision")
        }
        return PendingIntent.getActivity(
            context,
            request.alarmRequestCode xor 0x30000000,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun startTimerIntent(context: Context, request: UserActivityReminderRequest): PendingIntent {
        val intent = baseActivityIntent(context, request).apply {
            action = UserActivityReminderContract.ACTION_START_TIMER
            putExtra(UserActivityReminderContract.ARG_INTERACTION, "start")
        }
        return PendingIntent.getActivity(
            context,
            request.alarmRequestCode xor 0x40000000,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun receiverIntent(
        context: Context,
        request: UserActivityReminderRequest,
        action: String,
        requestCode: Int
    ): PendingIntent {
        // The explicit component means only the reminder receiver gets this; the action picks its
        // snooze or cancel branch.
        val intent = Intent(context, UserActivityReminderReceiver::class.java).apply {
            this.action = action
            putRequestExtras(request)
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun baseActivityIntent(context: Context, request: UserActivityReminderRequest): Intent =
        Intent(context, MainActivity::class.java).apply {
            putRequestExtras(request)
            // CLEAR_TOP with SINGLE_TOP hands the intent to a running MainActivity instead of
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

    fun cancel(context: Context, notificationId: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(notificationId)
    }

}

/**
 * Readers must use these same key strings. localDate and weekday are written only when non-null,
 * so a missing key means null.
 */
fun Intent.putRequestExtras(request: UserActivityReminderRequest) {
    putExtra("notificationId", request.notificationId)
    putExtra("alarmRequestCode", request.alarmRequestCode)
    putExtra("itemId", request.itemId)
    putExtra("itemType", request.itemType)
    putExtra("reminderId", request.reminderId)
    putExtra("occurrenceKey", request.occurrenceKey)
    putExtra("repeatType", request.repeatType)
    putExtra("hour", request.hour)
    putExtra("minute", request.minute)
    putExtra("title", request.title)
    request.localDate?.let { putExtra("localDate", it) }
    request.weekday?.let { putExtra("weekday", it) }
    putExtra("actionMode", request.actionMode)
    putExtra("soundType", request.soundType)
}
