/*
 * Schedules, snoozes and cancels user activity reminders as alarm-clock alarms. Each alarm
 * delivers a broadcast to UserActivityReminderReceiver that carries every request field as an
 * extra. The PendingIntent is keyed by the request's alarmRequestCode, so cancel rebuilds the same
 * intent to find the alarm set by schedule. Practice items are also recorded in
 * ReminderCollisionStore on schedule and snooze and cleared on cancel. Repeating or dated requests
 * are kept in UserActivityReminderStore.
 */
package com.seltetor

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

object UserActivityReminderAlarm {
    fun schedule(context: Context, request: UserActivityReminderRequest): Boolean {
        // A null time means the date is malformed or already past. The request is removed from the
        // store and the caller gets false.
        val triggerAt = nextTriggerMillis(request) ?: run {
            UserActivityReminderStore.remove(context, request)
            return false
        }
        if (request.itemType == "practice") {
            ReminderCollisionStore.markFixedPracticeScheduled(context, request, triggerAt)
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val operation = reminderPendingIntent(
            context,
            request,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // This opens the app's launch activity when the user taps the alarm-clock indicator. It is
        // null when the package has no launch intent.
        val showIntent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                PendingIntent.getActivity(
                    context,
                    request.alarmRequestCode,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        // setAlarmClock fires at the exact time. FLAG_UPDATE_CURRENT replaces any alarm that has
        // the same request code.
        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(triggerAt, showIntent),
            operation
        )
        // A "once" request with no localDate is not persisted. It fires only at its next
        // hour:minute.
        if (request.repeatType != "once" || request.localDate != null) {
            UserActivityReminderStore.save(context, request)
        }
        return true
    }

    fun snooze(
        context: Context,
        request: UserActivityReminderRequest,
        delayMinutes: Int = 10
    ): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The XOR flips bit 29, so the snooze gets its own PendingIntent and leaves the main alarm
        // alone. Example: 5 becomes 0x20000005.
        val snoozeRequestCode = request.alarmRequestCode xor 0x20000000
        // The snooze is a one-shot copy. Clearing localDate and weekday keeps the receiver from
        // treating it as dated or weekly, and the suffixed occurrenceKey tells it apart.
        val snoozeRequest = request.copy(
            alarmRequestCode = snoozeRequestCode,
            occurrenceKey = "${request.occurrenceKey}|snooze",
            repeatType = "once",
            localDate = null,
            weekday = null
        )
        val operation = reminderPendingIntent(
            context,
            snoozeRequest,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Delays below 1 minute are raised to 1. The default 10 fires ten minutes from now.
        val triggerAt = System.currentTimeMillis() + delayMinutes.coerceAtLeast(1) * 60_000L
        if (snoozeRequest.itemType == "practice") {
            ReminderCollisionStore.markFixedPracticeScheduled(context, snoozeRequest, triggerAt)
        }
        val showIntent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                PendingIntent.getActivity(
                    context,
                    snoozeRequest.alarmRequestCode,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(triggerAt, showIntent),
            operation
        )
        // The notification is dismissed by the original request's id, which the snooze copy keeps
        // unchanged.
        UserActivityReminderNotification.cancel(context, request.notificationId)
        return true
    }

    fun cancel(context: Context, request: UserActivityReminderRequest) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The lookup uses the request's own alarmRequestCode, which is the code schedule used.
        alarmManager.cancel(
            reminderPendingIntent(context, request, PendingIntent.FLAG_UPDATE_CURRENT)
        )
        UserActivityReminderStore.remove(context, request)
        if (request.itemType == "practice") {
            ReminderCollisionStore.clearFixedPracticeScheduled(context, request)
        }
        UserActivityReminderNotification.cancel(context, request.notificationId)
    }

    // ── Private ───────────────────────────────────────────

    private fun reminderPendingIntent(
        context: Context,
        request: UserActivityReminderRequest,
        extraFlag: Int
    ): PendingIntent {
        // PendingIntents are always immutable. The extras are fixed at creation and refreshed by
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(
            context,
            request.alarmRequestCode,
            reminderIntent(context, request),
            extraFlag or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun reminderIntent(
        context: Context,
        request: UserActivityReminderRequest
    ): Intent {
        return Intent(context, UserActivityReminderReceiver::class.java).apply {
            action = UserActivityReminderContract.ACTION_REMIND
            putExtra(UserActivityReminderContract.ARG_NOTIFICATION_ID, request.notificationId)
            putExtra(UserActivityReminderContract.ARG_ALARM_REQUEST_CODE, request.alarmRequestCode)
            putExtra(UserActivityReminderContract.ARG_ITEM_ID, request.itemId)
            putExtra(UserActivityReminderContract.ARG_ITEM_TYPE, request.itemType)
            putExtra(UserActivityReminderContract.ARG_REMINDER_ID, request.reminderId)
            putExtra(UserActivityReminderContract.ARG_OCCURRENCE_KEY, request.occurrenceKey)
            putExtra(UserActivityReminderContract.ARG_REPEAT_TYPE, request.repeatType)
            putExtra(UserActivityReminderContract.ARG_HOUR, request.hour)
            putExtra(UserActivityReminderContract.ARG_MINUTE, request.minute)
            putExtra(UserActivityReminderContract.ARG_TITLE, request.title)
            // The date and weekday extras are added only when present, so a receiver reading them
            // has to handle their absence.
            request.localDate?.let { putExtra(UserActivityReminderContract.ARG_LOCAL_DATE, it) }
            request.weekday?.let { putExtra(UserActivityReminderContract.ARG_WEEKDAY, it) }
            putExtra(UserActivityReminderContract.ARG_ACTION_MODE, request.actionMode)
            putExtra(UserActivityReminderContract.ARG_SOUND_TYPE, request.soundType)
        }
    }

    private fun nextTriggerMillis(
        request: UserActivityReminderRequest
    ): Long? {
        // Both calendars use the default zone and locale. The target starts as today at the
        // request's hour:minute with zero seconds.
        val now = Calendar.getInstance()
        val next = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, request.hour)
            set(Calendar.MINUTE, request.minute)
        }
        // localDate is parsed as year-month-day. Any part that is not three numbers yields null.
        request.localDate?.let { localDate ->
            val parts = localDate.split("-")
            if (parts.size != 3) return null
            val year = parts[0].toIntOrNull() ?: return null
            val month = parts[1].toIntOrNull() ?: return null
            val day = parts[2].toIntOrNull() ?: return null
            next.apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month - 1)
                set(Calendar.DAY_OF_MONTH, day)
            }
            // A dated reminder never rolls forward. A time already past yields null.
            return if (next.timeInMillis > now.timeInMillis) next.timeInMillis else null
        }

        val weekday = request.weekday
        // weekday uses 1 = Monday through 7 = Sunday. Values outside 1..7 fall through to the
        // daily rule.
        if (weekday != null && weekday in 1..7) {
            // This sets the day within the calendar's current week. If that moment is not after
            // now, it moves one week on.
            next.set(Calendar.DAY_OF_WEEK, calendarWeekday(weekday))
            if (next.timeInMillis <= now.timeInMillis) {
                next.add(Calendar.WEEK_OF_YEAR, 1)
            }
            return next.timeInMillis
        }
        // Daily rule: if today's time has passed, use tomorrow. Example: at 09:00, a 08:30 request
        // fires tomorrow at 08:30.
        if (next.timeInMillis <= now.timeInMillis) {
            next.add(Calendar.DAY_OF_YEAR, 1)
        }
        return next.timeInMillis
    }

    private fun calendarWeekday(isoWeekday: Int): Int {
        return when (isoWeekday) {
            1 -> Calendar.MONDAY
            2 -> Calendar.TUESDAY
            3 -> Calendar.WEDNESDAY
            4 -> Calendar.THURSDAY
            5 -> Calendar.FRIDAY
            6 -> Calendar.SATURDAY
            else -> Calendar.SUNDAY
        }
    }
}
