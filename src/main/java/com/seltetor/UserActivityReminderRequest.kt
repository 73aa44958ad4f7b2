/*
 * Builds reminder requests from three sources: Flutter method-channel calls for scheduling,
 * Flutter calls for cancelling or interaction, and Android intents. Scheduling calls must supply
 * every core field, including the time, title and repeat type. Interaction and cancel calls need
 * only the identifiers and fill defaults for the rest. Intent parsing returns null instead of
 * throwing when something is missing, and every path clamps hour to 0–23 and minute to 0–59.
 */
package com.seltetor

import android.content.Intent
import io.flutter.plugin.common.MethodCall

/**
 * One reminder occurrence with its notification and alarm identifiers; equality as a data class
 * covers every field, while the store matches entries only by itemId, reminderId and
 * occurrenceKey.
 */
data class UserActivityReminderRequest(
    val notificationId: Int,
    val alarmRequestCode: Int,
    val itemId: String,
    val itemType: String,
    val reminderId: String,
    val occurrenceKey: String,
    val repeatType: String,
    val hour: Int,
    val minute: Int,
    val title: String,
    val localDate: String?,
    val weekday: Int?,
    val actionMode: String,
    val soundType: String,
) {
    companion object {
        /**
         * Strict variant where a missing identifier, repeatType, hour, minute or title throws
         * IllegalArgumentException; out-of-range times are clamped, e.g. hour 25 becomes 23 and
         * minute -5 becomes 0, and itemType, actionMode and soundType fall back to practice,
         * notifyOnly and voice.
         */
        fun fromScheduleCall(call: MethodCall): UserActivityReminderRequest {
            return UserActivityReminderRequest(
                notificationId = call.requiredInt("notificationId"),
                alarmRequestCode = call.requiredInt("alarmRequestCode"),
                itemId = call.requiredString("itemId"),
                itemType = call.argument<String>("itemType") ?: "practice",
                reminderId = call.requiredString("reminderId"),
                occurrenceKey = call.requiredString("occurrenceKey"),
                repeatType = call.requiredString("repeatType"),
                hour = call.requiredInt("hour").coerceIn(0, 23),
                minute = call.requiredInt("minute").coerceIn(0, 59),
                title = call.requiredString("title"),
                localDate = call.argument("localDate"),
                weekday = call.argument("weekday"),
                actionMode = call.argument<String>("actionMode") ?: "notifyOnly",
                soundType = call.argument<String>("soundType") ?: "voice",
            )
        }

        /**
         * Cancel reuses the lenient interaction parsing, so a cancel call needs only the
         * identifiers, not the time or title.
         */
        fun fromCancelCall(call: MethodCall): UserActivityReminderRequest {
            return fromInteractionCall(call)
        }

        /**
         * Only notificationId, alarmRequestCode, itemId, reminderId and occurrenceKey are
         * required; repeatType defaults to once, a missing hour or minute to 0, and a missing
         * title to an empty string.
         */
        fun fromInteractionCall(call: MethodCall): UserActivityReminderRequest {
            return UserActivityReminderRequest(
                notificationId = call.requiredInt("notificationId"),
                alarmRequestCode = call.requiredInt("alarmRequestCode"),
                itemId = call.requiredString("itemId"),
                itemType = call.argument<String>("itemType") ?: "practice",
                reminderId = call.requiredString("reminderId"),
                occurrenceKey = call.requiredString("occurrenceKey"),
                repeatType = call.argument<String>("repeatType") ?: "once",
                hour = call.argument<Int>("hour")?.coerceIn(0, 23) ?: 0,
                minute = call.argument<Int>("minute")?.coerceIn(0, 59) ?: 0,
                title = call.argument<String>("title") ?: "",
                localDate = call.argument("localDate"),
                weekday = call.argument("weekday"),
                actionMode = call.argument<String>("actionMode") ?: "notifyOnly",
                soundType = call.argument<String>("soundType") ?: "voice",
            )
        }

        fun fromIntent(intent: Intent): UserActivityReminderRequest? {
            // Only reminder, snooze and cancel-occurrence broadcasts are parsed; any other action,
            // including a null one, yields null.
            if (
                intent.action !in setOf(
                    UserActivityReminderContract.ACTION_REMIND,
                    UserActivityReminderContract.ACTION_SNOOZE,
                    UserActivityReminderContract.ACTION_CANCEL_OCCURRENCE,
                )
            ) {
                return null
            }
            // -1 marks an absent ID; the negative check further down rejects it along with any
            // other negative value.
            val notificationId = intent.getIntExtra("notificationId", -1)
            val alarmRequestCode = intent.getIntExtra("alarmRequestCode", -1)
            // Unlike fromInteractionCall, a missing repeatType or title here returns null instead
            // of taking a default, though empty strings still pass.
            val itemId = intent.getStringExtra("itemId") ?: return null
            val itemType = intent.getStringExtra("itemType") ?: "practice"
            val reminderId = intent.getStringExtra("reminderId") ?: return null
            val occurrenceKey = intent.getStringExtra("occurrenceKey") ?: return null
            val repeatType = intent.getStringExtra("repeatType") ?: return null
            val title = intent.getStringExtra("title") ?: return null
            val actionMode = intent.getStringExtra("actionMode") ?: "notifyOnly"
            val soundType = intent.getStringExtra("soundType") ?: "voice"
            if (notificationId < 0 || alarmRequestCode < 0) return null

            return UserActivityReminderRequest(
                notificationId = notificationId,
                alarmRequestCode = alarmRequestCode,
                itemId = itemId,
                itemType = itemType,
                reminderId = reminderId,
                occurrenceKey = occurrenceKey,
                repeatType = repeatType,
                hour = intent.getIntExtra("hour", 0).coerceIn(0, 23),
                minute = intent.getIntExtra("minute", 0).coerceIn(0, 59),
                title = title,
                localDate = intent.getStringExtra("localDate"),
                weekday = if (intent.hasExtra("weekday")) {
                    // hasExtra separates an absent weekday, which stays null, from one stored as
                    // 0, because getIntExtra alone returns the default in both cases.
                    intent.getIntExtra("weekday", 0)
                } else {
                    null
                },
                actionMode = actionMode,
                soundType = soundType,
            )
        }
    }
}

/**
 * Blank strings count as missing, so an argument of only spaces throws the same as an absent key.
 */
internal fun MethodCall.requiredString(key: String): String {
    return argument<String>(key)?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Missing or invalid argument: $key")
}

/**
 * No range check happens here; callers such as fromScheduleCall clamp hour and minute themselves.
 */
internal fun MethodCall.requiredInt(key: String): Int {
    return argument<Int>(key)
        ?: throw IllegalArgumentException("Missing or invalid argument: $key")
}
