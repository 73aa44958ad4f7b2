/*
 * Handles reminder broadcasts: re-arming after boot, the snooze and cancel buttons, and the firing
 * alarm itself. A fired alarm plays voice if requested and posts the notification, unless practice
 * mode is on. Either way, repeating reminders are re-armed and one-shot ones removed from the
 * store.
 */
package com.seltetor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UserActivityReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Alarms do not survive a reboot, so the stored reminders are armed again.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            UserActivityReminderStore.loadAll(context)
                .forEach { UserActivityReminderAlarm.schedule(context, it) }
            return
        }
        // Broadcasts whose extras don't yield a request are dropped.
        val request = UserActivityReminderRequest.fromIntent(intent) ?: return
        when (intent.action) {
            UserActivityReminderContract.ACTION_SNOOZE -> {
                UserActivityReminderAlarm.snooze(context, request)
            }
            UserActivityReminderContract.ACTION_CANCEL_OCCURRENCE -> {
                // 只取消本次通知，不写死后续重复。
                UserActivityReminderNotification.cancel(context, request.notificationId)
            }
            else -> {
                // Practice mode silences the reminder but keeps the bookkeeping, so repeats
                // continue and one-shot entries don't linger.
                if (UserActivityReminderPracticeMode.isActive(context)) {
                    if (request.repeatType == "daily" || request.repeatType == "weekly") {
                        UserActivityReminderAlarm.schedule(context, request)
                    } else {
                        UserActivityReminderStore.remove(context, request)
                    }
                    return
                }
                if (request.itemType == "practice") {
                    ReminderCollisionStore.markFixedPracticeFired(context, request)
                }
                // Voice playback happens here because the voice channel itself is silent.
                if (request.soundType == "voice") {
                    UserActivityReminderVoicePlayer.playOnce(context, request.itemType)
                }
                UserActivityReminderNotification.show(context, request)
                // Only "daily" and "weekly" are re-armed; any other repeatType, unknown values
                // included, counts as one-shot.
                if (request.repeatType == "daily" || request.repeatType == "weekly") {
                    UserActivityReminderAlarm.schedule(context, request)
                } else {
                    UserActivityReminderStore.remove(context, request)
                }
            }
        }
    }
}
