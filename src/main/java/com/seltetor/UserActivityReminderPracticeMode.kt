/*
 * Keeps one on/off flag in a private SharedPreferences file; isActive reads false until a value is
 * stored.
 */
package com.seltetor

import android.content.Context

object UserActivityReminderPracticeMode {
    private const val PREFS = "user_activity_reminder_practice_mode"
    private const val KEY_ACTIVE = "active"

    fun setActive(context: Context, active: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACTIVE, active)
            .apply()
    }

    fun isActive(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACTIVE, false)
}
