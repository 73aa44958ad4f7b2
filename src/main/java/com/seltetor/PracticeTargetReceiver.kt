/*
 * Routes the practice target's broadcasts by action to PracticeTargetReminder; any other action is
 * ignored.
 */
package com.seltetor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the practice target's daily and snooze alarms, its notification's dismissal and the
 * boot broadcast.
 */
class PracticeTargetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            PracticeTargetReminder.ACTION_FIRE -> PracticeTargetReminder.fire(context)
            PracticeTargetReminder.ACTION_DISMISSED -> PracticeTargetReminder.dismissed(context)
            // A reboot clears alarms; restore re-arms the daily one without showing the
            // notification, as bootRearmsTheDailyAlarmOnly checks.
            Intent.ACTION_BOOT_COMPLETED -> PracticeTargetReminder.restore(context)
        }
    }
}
