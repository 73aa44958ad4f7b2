/*
 * Robolectric tests of the awareness reminder. Each test gets MainActivity's Dart side, syncs
 * settings through ReminderMethodChannel, and checks the ACTION_REMIND alarm, the notification it
 * shows, and the chain rebuilt after a boot. localTimeIs pins the time to noon, so with the
 * 06:00–22:00 window and a 30-minute interval the next slot is known. calculatorRules checks
 * ReminderScheduleCalculator directly in UTC.
 */
package com.seltetor

import android.content.Intent
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.SimpleTimeZone

@RunWith(RobolectricTestRunner::class)
class AwarenessReminderTest {
    private val dart = launchDart()

    /**
     * Later pairs replace these defaults, because Map plus keeps the right-hand value for a
     * duplicate key.
     */
    private fun sync(enabled: Boolean, vararg extra: Pair<String, Any>): DartExecutor.Reply = dart.callFromDart(
        ReminderMethodChannel.CHANNEL,
        "sync",
        mapOf("enabled" to enabled, "interval" to 30, "sound" to "longbo_zhong", "startMin" to 360, "endMin" to 1320) + extra,
    )

    private fun next() = alarms(ReminderReceiver.ACTION_REMIND).single()

    /** The alarm fires: Android drops it and delivers its intent. */
    private fun fireNext() {
        val alarm = next()
        // Cancelling first leaves only the alarm re-armed by firing, so a later next() finds it;
        // single() fails on none or two.
        alarmManager.cancel(alarm.operation!!)
        fire(alarm)
    }

    @Test
    fun syncArmsTheNextSlotWithItsSoundAndDisablingCancelsIt() {
        localTimeIs(12, 0)
        val before = System.currentTimeMillis()
        assertEquals(DartExecutor.Reply(value = true), sync(true))
        val alarm = next()
        // At 12:00, inside the window, the next slot is 30 minutes on; the 5-second margin covers
        // the time the call takes.
        assertTrue(alarm.triggerAtTime - before in 30 * 60_000L..30 * 60_000L + 5_000L)
        assertEquals("longbo_zhong", shadowOf(alarm.operation).savedIntent.getStringExtra("sound"))
        assertEquals(DartExecutor.Reply(value = true), sync(false))
        assertTrue(alarms(ReminderReceiver.ACTION_REMIND).isEmpty())
        assertTrue(dart.callFromDart(ReminderMethodChannel.CHANNEL, "other").notImplemented)
        // A string interval fails the Int cast in the handler and comes back as an error, not a
        // crash.
        assertEquals("awareness_reminder_failed", sync(true, "interval" to "often").errorCode)
    }

    @Test
    fun alarmShowsTheReminderOnItsSoundsChannelAndArmsTheNextSlot() {
        localTimeIs(12, 0)
        sync(true)
        fireNext()
        val notification = notification(98765)!!
        // The channel id carries the sound name, and that channel plays the matching raw resource.
        assertEquals("awareness_v3_longbo_zhong", notification.channelId)
        assertEquals(
            "android.resource://com.seltetor/raw/longbo_zhong",
            notificationManager.getNotificationChannel(notification.channelId).sound.toString(),
        )
        // single() fails unless firing armed exactly one next alarm.
        next()
    }

    @Test
    fun fixedPracticeWithinAMinuteHidesTheReminderButTheChainGoesOn() {
        localTimeIs(12, 0)
        sync(true)
        // A daily user reminder at 12:30 falls on the same minute as the awareness slot that sync
        // armed at 12:00.
        dart.callFromDart(UserActivityReminderContract.CHANNEL, "schedule", mapOf(
            "notificationId" to 1, "alarmRequestCode" to 1, "itemId" to "i", "reminderId" to "r",
            "occurrenceKey" to "o", "repeatType" to "daily", "hour" to 12, "minute" to 30, "title" to "t",
        ))
        fireNext()
        assertNull(notification(98765))
        next()
    }

    @Test
    fun bootRebuildsChannelsAndTheAlarm() {
        localTimeIs(12, 0)
        sync(true)
        // The alarm is cancelled so that only the boot broadcast can re-arm it.
        alarmManager.cancel(next().operation!!)
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        next()
        // Boot creates twelve awareness_v3_ channels, not just the one for the synced sound.
        assertEquals(12, notificationManager.notificationChannels.count { it.id.startsWith("awareness_v3_") })
    }

    @Test
    fun calculatorRules() {
        val utc = SimpleTimeZone(0, "UTC")
        // For example, at(6, 0) = (6*60+0)*60*1000 = 21,600,000 ms.
        fun at(hour: Int, minute: Int, second: Int = 0) = ((hour * 60L + minute) * 60 + second) * 1000
        fun next(now: Long) = ReminderScheduleCalculator.nextFireTimeMillis(now, 30, 360, 1320, utc)
        // 05:10 is before startMin 360, so the result is 06:00 rather than 05:40.
        assertEquals("before the window: its start", at(6, 0), next(at(5, 10)))
        // 21:00:15 plus 30 minutes is 21:30:15, still before 22:00, so the seconds are kept and no
        // slot rounding happens.
        assertEquals("inside it: the interval on", at(21, 30, 15), next(at(21, 0, 15)))
        // 21:40 plus 30 minutes is 22:10, past endMin 1320, so the result is 06:00 the next day,
        // at(30, 0).
        assertEquals("past its end: tomorrow's start", at(24 + 6, 0), next(at(21, 40)))
    }
}
