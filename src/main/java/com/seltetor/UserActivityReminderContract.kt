/*
 * Holds the string names shared by the native side and the Flutter side. These are the broadcast
 * actions, the method channel name and method names, notification channel ids, and argument keys.
 * The same ARG keys serve as MethodChannel argument names and as intent extra keys, so changing
 * one changes both the channel protocol and the alarm payloads.
 */
package com.seltetor

object UserActivityReminderContract {
    /**
     * Intent matching for PendingIntents includes the action. Changing it stops cancel from
     * finding alarms that were already scheduled.
     */
    const val ACTION_REMIND = "com.seltetor.USER_ACTIVITY_REMINDER"
    const val ACTION_SNOOZE = "com.seltetor.USER_ACTIVITY_REMINDER_SNOOZE"
    const val ACTION_OPEN_DECISION = "com.seltetor.USER_ACTIVITY_REMINDER_OPEN_DECISION"
    const val ACTION_START_TIMER = "com.seltetor.USER_ACTIVITY_REMINDER_START_TIMER"
    const val ACTION_CANCEL_OCCURRENCE =
        "com.seltetor.USER_ACTIVITY_REMINDER_CANCEL_OCCURRENCE"
    /**
     * A MethodChannel only connects when the Dart side uses the identical name.
     */
    const val CHANNEL = "seltetor/user_activity_reminders"
    const val VOICE_NOTIFICATION_CHANNEL_ID = "user_activity_reminders_voice_v4"
    const val SYSTEM_NOTIFICATION_CHANNEL_ID = "user_activity_reminders_system_v4"

    const val METHOD_SCHEDULE = "schedule"
    const val METHOD_SNOOZE = "snooze"
    const val METHOD_CANCEL = "cancel"
    const val METHOD_CANCEL_OCCURRENCE = "cancelOccurrence"
    const val METHOD_SET_PRACTICE_MODE_ACTIVE = "setPracticeModeActive"
    const val METHOD_START_REQUEST_AVAILABLE = "startRequestAvailable"
    const val METHOD_CONSUME_START = "consumeStartRequest"

    /**
     * UserActivityReminderAlarm writes these as extras, so the receiver must read them with the
     * same keys.
     */
    const val ARG_NOTIFICATION_ID = "notificationId"
    const val ARG_ALARM_REQUEST_CODE = "alarmRequestCode"
    const val ARG_ITEM_ID = "itemId"
    const val ARG_ITEM_TYPE = "itemType"
    const val ARG_REMINDER_ID = "reminderId"
    const val ARG_OCCURRENCE_KEY = "occurrenceKey"
    const val ARG_REPEAT_TYPE = "repeatType"
    const val ARG_LOCAL_DATE = "localDate"
    const val ARG_WEEKDAY = "weekday"
    const val ARG_HOUR = "hour"
    const val ARG_MINUTE = "minute"
    const val ARG_TITLE = "title"
    const val ARG_ACTION_MODE = "actionMode"
    const val ARG_SOUND_TYPE = "soundType"
    const val ARG_INTERACTION = "interaction"
    /**
     * setPracticeModeActive reads this key.
     */
    const val ARG_ACTIVE = "active"
}
