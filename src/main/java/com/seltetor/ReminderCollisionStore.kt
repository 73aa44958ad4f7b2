/*
 * Records, per fixed-practice request, when its reminder was scheduled and when it fired, so an
 * awareness reminder can tell whether one lands within a minute of it. The mark and clear calls
 * write timestamps under prefixed keys, and hasFixedPracticeConflict scans them, deleting any
 * older than a minute before now.
 */
package com.seltetor

import android.content.Context

import kotlin.math.abs

object ReminderCollisionStore {
    private const val PREFS = "reminder_collision_priority"
    private const val SCHEDULED_PREFIX = "fixed_practice_scheduled_"
    private const val FIRED_PREFIX = "fixed_practice_fired_"
    /**
     * One minute (60,000 ms), used both as the pruning age and as the match distance.
     */
    private const val CONFLICT_WINDOW_MS = 60_000L

    fun markFixedPracticeScheduled(
        context: Context,
        request: UserActivityReminderRequest,
        fireTimeMs: Long,
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(SCHEDULED_PREFIX + requestKey(request), fireTimeMs)
            .apply()
    }

    fun clearFixedPracticeScheduled(
        context: Context,
        request: UserActivityReminderRequest,
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(SCHEDULED_PREFIX + requestKey(request))
            .apply()
    }

    fun markFixedPracticeFired(
        context: Context,
        request: UserActivityReminderRequest,
        fireTimeMs: Long = System.currentTimeMillis(),
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(FIRED_PREFIX + requestKey(request), fireTimeMs)
            .apply()
    }

    fun hasFixedPracticeConflict(
        context: Context,
        awarenessFireTimeMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Example: now 10:00:00 gives a cutoff of 09:59:00. An entry at 09:58:30 is removed. With
        // awareness at 10:00:30, an entry at 10:01:10 is 40 s away and counts as a conflict.
        val cutoff = nowMs - CONFLICT_WINDOW_MS
        val editor = prefs.edit()
        var hasConflict = false
        var changedOrRemoved = false
        prefs.all.forEach { (key, value) ->
            val isFixedPracticeKey = key.startsWith(SCHEDULED_PREFIX) || key.startsWith(FIRED_PREFIX)
            if (!isFixedPracticeKey) return@forEach
            // Values that are not Long are skipped and kept.
            val fixedPracticeAt = value as? Long
            if (fixedPracticeAt == null) {
                return@forEach
            }
            if (fixedPracticeAt < cutoff) {
                editor.remove(key)
                changedOrRemoved = true
                return@forEach
            }
            if (abs(fixedPracticeAt - awarenessFireTimeMs) <= CONFLICT_WINDOW_MS) {
                hasConflict = true
            }
        }
        // Writes only when at least one stale entry was removed.
        if (changedOrRemoved) {
            editor.apply()
        }
        return hasConflict
    }

    private fun requestKey(request: UserActivityReminderRequest): String {
        // Requests with the same three fields share a key, so a later mark overwrites the earlier
        // time.
        return "${request.itemId}|${request.reminderId}|${request.occurrenceKey}"
    }
}
