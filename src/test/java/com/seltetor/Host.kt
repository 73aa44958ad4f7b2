/*
 * Shared Robolectric helpers. launchDart builds MainActivity so its channels are registered and
 * returns the DartExecutor the tests call through. localTimeIs pins the time of day through the
 * default time zone; localAt and localDate read the calendar in that zone, so call them after it.
 * alarms and notification read what the shadow managers hold, and send, fire and broadcast deliver
 * intents and then drain the main looper so receivers have finished before the test checks.
 */
package com.seltetor

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Test helpers: the app as its host runs it, and what Android holds for it. */
val app: Application get() = RuntimeEnvironment.getApplication()

/** Launches MainActivity as the host does and returns the Dart side of its channels. */
fun launchDart(): DartExecutor =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor

/**
 * Fixes the local time of day at [hour]:[minute] (seconds as they come) by choosing the default
 * time zone; the local date stays today's UTC date, so repeated calls in one test keep the date.
 */
fun localTimeIs(hour: Int, minute: Int) {
    // Minutes since UTC midnight, in 0..1439.
    val utcMinute = (System.currentTimeMillis() / 60_000L % 1440L).toInt()
    // For example, asking for 12:00 at 10:15 UTC gives an offset of (720 − 615) = +105 minutes.
    // The offset spans almost ±24 hours, so the local date stays the UTC date.
    TimeZone.setDefault(SimpleTimeZone((hour * 60 + minute - utcMinute) * 60_000, "test"))
}

/** The local time [days] from today at [hour]:[minute]:00. */
fun localAt(days: Int, hour: Int, minute: Int): Long = Calendar.getInstance().apply {
    // The day moves first and the time of day is set afterwards, both in the zone chosen by
    // localTimeIs.
    add(Calendar.DAY_OF_YEAR, days)
    set(Calendar.HOUR_OF_DAY, hour)
    set(Calendar.MINUTE, minute)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** The local date [days] from today as "yyyy-MM-dd", the form the Dart side sends. */
fun localDate(days: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.time)

val alarmManager: AlarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager

val notificationManager: NotificationManager
    get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun alarms(action: String): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(alarmManager).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == action }

fun notification(id: Int): Notification? = shadowOf(notificationManager).getNotification(id)

val Notification.title: String? get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

/** Sends a PendingIntent as Android would (an alarm firing, a tap) and lets it run. */
fun send(intent: PendingIntent) {
    intent.send()
    // Idling the main looper runs the broadcast or activity start that the send queued, so its
    // effects are visible on return.
    shadowOf(Looper.getMainLooper()).idle()
}

fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) = send(alarm.operation!!)

fun broadcast(intent: Intent) {
    app.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
}
