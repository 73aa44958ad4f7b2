/*
 * Runs a daily reminder that the fixed practice is not yet done. A Flutter method call stores the
 * target state in SharedPreferences, and sync, fire, dismissed and restore read that state back to
 * decide whether to post or clear one ongoing notification and which exact alarms to arm. The
 * daily alarm and a 30-minute follow-up alarm are both alarm-clock broadcasts to
 * PracticeTargetReceiver with ACTION_FIRE, told apart only by request code, so either can be
 * cancelled alone. A day counts as done when the stored dateKey equals today's local yyyy-MM-dd
 * and met is true. Removing the notification sends ACTION_DISMISSED, which can arm the follow-up
 * for later that evening.
 */
package com.seltetor

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.core.app.NotificationCompat

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 每日固定练习未完成提醒。通过 AlarmClock 闹钟触发 BroadcastReceiver。
 */
object PracticeTargetReminder {
    /**
     * Method-channel name; the Flutter side must open a channel with the same string for sync
     * calls to arrive.
     */
    const val CHANNEL = "seltetor/practice_target"
    /**
     * Action carried by both the daily and the follow-up alarm broadcasts.
     */
    const val ACTION_FIRE = "com.seltetor.PRACTICE_TARGET_FIRE"
    /**
     * Action on the notification's delete intent, sent when the notification is removed.
     */
    const val ACTION_DISMISSED = "com.seltetor.PRACTICE_TARGET_DISMISSED"

    private const val PREFS = "practice_target_reminder"
    private const val NOTIFICATION_CHANNEL_ID = "practice_target_v1"
    /**
     * The notification ID is fixed, so each show replaces the previous reminder instead of
     * stacking a new one.
     */
    private const val NOTIFICATION_ID = 7301
    /**
     * Separate request codes keep the daily and follow-up broadcasts as distinct PendingIntents
     * even though their intents are otherwise equal.
     */
    private const val DAILY_REQUEST_CODE = 7302
    private const val AGAIN_REQUEST_CODE = 7303
    private const val DISMISS_REQUEST_CODE = 7304
    private const val OPEN_REQUEST_CODE = 7305
    /**
     * 30 × 60 × 1000 = 1,800,000 ms between a dismissal and the follow-up reminder.
     */
    private const val AGAIN_DELAY_MILLIS = 30L * 60L * 1000L
    /**
     * A follow-up is armed only if it would fire at or before 23:30 local time.
     */
    private const val LAST_HOUR = 23
    private const val LAST_MINUTE = 30

    fun register(context: Context, messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method != "sync") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            try {
                val prefs = prefs(context)
                // Any missing argument falls back to a default (inactive, 21:00, not met, empty
                // strings). apply updates the in-memory prefs at once, so the sync below already
                // sees these values.
                prefs.edit()
                    .putBoolean("active", call.argument<Boolean>("active") ?: false)
                    .putInt("hour", call.argument<Int>("hour") ?: 21)
                    .putInt("minute", call.argument<Int>("minute") ?: 0)
                    .putString("dateKey", call.argument<String>("dateKey") ?: "")
                    .putBoolean("met", call.argument<Boolean>("met") ?: false)
                    .putString("title", call.argument<String>("title") ?: "")
                    .putString("text", call.argument<String>("text") ?: "")
                    .putString("untouchedTitle", call.argument<String>("untouchedTitle") ?: "")
                    .putString("untouchedText", call.argument<String>("untouchedText") ?: "")
                    .apply()
                // practiceRunning is passed straight through and is never persisted, unlike the
                // other arguments.
                sync(context, call.argument<Boolean>("practiceRunning") ?: false)
                result.success(true)
            } catch (error: Exception) {
                // Any exception from storing or rescheduling is sent back to Flutter as a
                // practice_target_failed error.
                result.error("practice_target_failed", error.message, null)
            }
        }
    }

    fun sync(context: Context, practiceRunning: Boolean) {
        val prefs = prefs(context)
        // Any pending follow-up from an earlier dismissal is dropped on every sync, whatever the
        // new state is.
        cancelAlarm(context, AGAIN_REQUEST_CODE)
        // When the target is turned off, both alarm and notification are cleared and nothing is
        // rescheduled.
        if (!prefs.getBoolean("active", false)) {
            cancelAlarm(context, DAILY_REQUEST_CODE)
            cancelNotification(context)
            return
        }

        val todayAt = reminderTime(prefs, 0)
        // Example: reminder at 21:00, now 21:10, not met, no practice running, so the notification
        // is shown. If met is true for today, any notification is cleared instead.
        if (prefs.getString("dateKey", "") == todayKey() && prefs.getBoolean("met", false)) {
            cancelNotification(context)
        } else if (System.currentTimeMillis() >= todayAt && !practiceRunning) {
            show(context)
        }
        // Re-arming runs on every active path, so the next trigger always follows the latest
        // stored hour and minute.
        scheduleDaily(context)
    }

    fun fire(context: Context) {
        val prefs = prefs(context)
        if (!prefs.getBoolean("active", false)) {
            return
        }
        // Rescheduling comes before the early returns so the daily chain continues even on days
        // the notification is skipped.
        scheduleDaily(context)
        if (prefs.getString("dateKey", "") == todayKey() && prefs.getBoolean("met", false)) {
            return
        }
        // 练习模式进行中不显示提醒通知
        if (UserActivityReminderPracticeMode.isActive(context)) {
            return
        }
        show(context)
    }

    fun dismissed(context: Context) {
        val prefs = prefs(context)
        if (!prefs.getBoolean("active", false)) {
            return
        }
        if (prefs.getString("dateKey", "") == todayKey() && prefs.getBoolean("met", false)) {
            return
        }
        // Example: dismissed at 22:45 gives 23:15, which is before 23:30, so the alarm is set;
        // dismissed at 23:10 gives 23:40, so no follow-up is set that day.
        val next = System.currentTimeMillis() + AGAIN_DELAY_MILLIS
        if (next <= lastTimeToday()) {
            setAlarm(context, AGAIN_REQUEST_CODE, next)
        }
    }

    /**
     * Re-arms only the daily alarm and posts nothing, for cases where alarms must be set up again.
     */
    fun restore(context: Context) {
        if (!prefs(context).getBoolean("active", false)) {
            return
        }
        scheduleDaily(context)
    }

    private fun show(context: Context) {
        val prefs = prefs(context)
        // Today's title and text are used only when the stored data is for today; otherwise the
        // untouched variants are shown.
        val useToday = prefs.getString("dateKey", "") == todayKey()
        val title = prefs.getString(if (useToday) "title" else "untouchedTitle", "") ?: ""
        val text = prefs.getString(if (useToday) "text" else "untouchedText", "") ?: ""
        // An empty title means nothing is posted.
        if (title.isEmpty()) {
            return
        }
        createChannel(context)
        val iconId = context.resources.getIdentifier("notification_icon", "mipmap", context.packageName)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)

        // Ongoing and not auto-cancelled, so a tap does not remove it. onlyAlertOnce keeps
        // repeated shows under the same ID from sounding again.
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(if (iconId != 0) iconId else android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(PendingIntent.getActivity(context, OPEN_REQUEST_CODE, launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setDeleteIntent(receiverIntent(context, ACTION_DISMISSED, DISMISS_REQUEST_CODE))
            .build()

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, notification)
    }

    private fun cancelNotification(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(NOTIFICATION_ID)
    }

    private fun createChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Once the channel exists this returns early, so changes to the settings below only reach
        // devices where the channel has not been created yet.
        if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) {
            return
        }
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "固定练习目标",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            enableVibration(true)
            // Vibration pattern in ms: wait 0, vibrate 250, pause 120, vibrate 250.
            vibrationPattern = longArrayOf(0, 250, 120, 250)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)
    }

    private fun scheduleDaily(context: Context) {
        val prefs = prefs(context)
        val todayAt = reminderTime(prefs, 0)
        // Example: reminder at 21:00; at 20:59 the alarm is set for today. At exactly 21:00 or
        // later it is set for 21:00 tomorrow. An equal PendingIntent replaces any earlier alarm.
        val trigger = if (todayAt > System.currentTimeMillis()) todayAt else reminderTime(prefs, 1)
        setAlarm(context, DAILY_REQUEST_CODE, trigger)
    }

    private fun setAlarm(context: Context, requestCode: Int, atMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The show intent opens the app from the system's alarm-clock UI. It is null when there is
        // no launch intent, and its request code matches the broadcast's but it is an activity
        // PendingIntent, so the two do not collide.
        val showIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(
                context,
                requestCode,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(atMillis, showIntent),
            receiverIntent(context, ACTION_FIRE, requestCode),
        )
    }

    private fun cancelAlarm(context: Context, requestCode: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancels by rebuilding an equal PendingIntent (same receiver, action and request code).
        alarmManager.cancel(receiverIntent(context, ACTION_FIRE, requestCode))
    }

    private fun receiverIntent(context: Context, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, PracticeTargetReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun reminderTime(prefs: SharedPreferences, addDays: Int): Long {
        // Days are added before the time of day is set, so Calendar handles month and year
        // rollover; the default time zone applies.
        return Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, addDays)
            set(Calendar.HOUR_OF_DAY, prefs.getInt("hour", 21))
            set(Calendar.MINUTE, prefs.getInt("minute", 0))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    private fun lastTimeToday(): Long {
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, LAST_HOUR)
            set(Calendar.MINUTE, LAST_MINUTE)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    private fun todayKey(): String {
        // Locale.US keeps ASCII digits so the key can be compared as a string with the dateKey
        // sent from Flutter.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
