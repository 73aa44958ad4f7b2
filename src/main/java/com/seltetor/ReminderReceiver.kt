/*
 * Handles two broadcasts: the interval reminder alarm and device boot. On a reminder, it shows the
 * notification unless ReminderCollisionStore reports a fixed practice conflict at the fire time.
 * After a reminder, whether or not it was shown, and after boot, it calls rescheduleFromPrefs.
 * That method reads the "reminder_config" preferences, asks ReminderScheduleCalculator for the
 * next time, and hands it to ReminderAlarm, so each alarm sets up the one after it.
 */
package com.seltetor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            ACTION_REMIND -> {
                // A missing sound extra falls back to the same default key used in
                // rescheduleFromPrefs.
                val soundKey = intent.getStringExtra(EXTRA_SOUND) ?: "morning_zhong"
                // Without the extra, the conflict check runs against the moment of delivery.
                val fireTimeMs = intent.getLongExtra(EXTRA_FIRE_TIME_MS, System.currentTimeMillis())
                // A conflicting reminder is dropped silently, but it still schedules the next one
                // so the interval chain does not stop.
                if (ReminderCollisionStore.hasFixedPracticeConflict(ctx, fireTimeMs)) {
                    rescheduleFromPrefs(ctx)
                    return
                }
                // The finally block schedules the next alarm even if showing the notification
                // throws.
                try {
                    ReminderNotification.showReminder(ctx, soundKey)
                } finally {
                    rescheduleFromPrefs(ctx)
                }
            }
            // Alarms do not survive a reboot, so boot recreates the channels and schedules again
            // from the saved config.
            Intent.ACTION_BOOT_COMPLETED -> {
                try {
                    ReminderNotification.createChannels(ctx)
                } finally {
                    rescheduleFromPrefs(ctx)
                }
            }
        }
    }

    /**
     * 根据 SharedPreferences 中的最新配置，重新计算并排下一次提醒。
     */
    fun rescheduleFromPrefs(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // When reminders are disabled, it returns before calling ReminderAlarm, so no further
        // alarm is set here.
        if (!prefs.getBoolean("enabled", false)) return

        // The defaults are a 30-minute interval inside a 06:00–22:00 window, stored as minutes of
        // the day (360 and 1320).
        val intervalMinutes = prefs.getInt("interval", 30)
        val soundKey = prefs.getString("sound", "morning_zhong") ?: "morning_zhong"
        val startMin = prefs.getInt("startMin", 6 * 60)
        val endMin = prefs.getInt("endMin", 22 * 60)

        val nextAt = ReminderScheduleCalculator.nextFireTimeMillis(
            nowMs = System.currentTimeMillis(),
            intervalMinutes = intervalMinutes,
            startMin = startMin,
            endMin = endMin
        )
        ReminderAlarm.schedule(ctx, nextAt, soundKey)
    }

    companion object {
        const val ACTION_REMIND = "com.seltetor.REMIND"
        const val EXTRA_SOUND = "sound"
        const val EXTRA_FIRE_TIME_MS = "fireTimeMs"
        const val PREFS = "reminder_config"
    }
}
