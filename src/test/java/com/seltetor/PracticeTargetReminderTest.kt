/*
 * Robolectric tests of PracticeTargetReminder through its channel. sync decides whether
 * notification 7301 shows now and arms the ACTION_FIRE alarm at the target hour. Firing shows the
 * notification and re-arms it unless practice mode is on, dismissing it snoozes, and a boot
 * re-arms only the alarm. Expected times come from localAt after localTimeIs, so they share the
 * test's time zone.
 */
package com.seltetor

import android.app.Notification
import android.content.Intent
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PracticeTargetReminderTest {
    private val dart = launchDart()

    /**
     * The defaults are an active target, not met, due at hour:00 on today's dateKey; later pairs
     * replace keys.
     */
    private fun sync(hour: Int, vararg args: Pair<String, Any>): DartExecutor.Reply =
        dart.callFromDart(
            PracticeTargetReminder.CHANNEL,
            "sync",
            mapOf("active" to true, "hour" to hour, "minute" to 0, "dateKey" to localDate(0), "met" to false,
                "title" to "练习", "text" to "还没练", "untouchedTitle" to "今天", "untouchedText" to "未开始") + args,
        )

    private fun shown(): Notification? = notification(7301)

    private fun daily() = alarms(PracticeTargetReminder.ACTION_FIRE).single()

    @Test
    fun syncShowsTheDueReminderAndArmsTheDailyAlarm() {
        localTimeIs(12, 0)
        assertEquals(DartExecutor.Reply(value = true), sync(11))
        val notification = shown()!!
        assertEquals("练习", notification.title)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // 11:00 has passed at 12:00, so the reminder shows now and the daily alarm goes to
        // tomorrow's 11:00.
        assertEquals(localAt(1, 11, 0), daily().triggerAtTime)
    }

    @Test
    fun syncRules() {
        localTimeIs(12, 0)
        sync(11, "met" to true)
        assertNull("met today", shown())
        sync(11, "practiceRunning" to true)
        assertNull("practice running", shown())
        sync(13)
        assertNull("not due yet", shown())
        // 13:00 is still ahead at 12:00, so the alarm is today's.
        assertEquals(localAt(0, 13, 0), daily().triggerAtTime)
        sync(11, "dateKey" to "2000-01-01", "met" to true)
        // A dateKey other than today makes met count for nothing; the shown title is
        // untouchedTitle.
        assertEquals("a met flag from another day counts for nothing", "今天", shown()!!.title)
        sync(11, "active" to false)
        assertNull(shown())
        // Turning the target off removes the daily alarm as well as the notification.
        assertTrue(alarms(PracticeTargetReminder.ACTION_FIRE).isEmpty())
        sync(11, "title" to "", "text" to "")
        assertNull("empty title", shown())
        assertTrue(dart.callFromDart(PracticeTargetReminder.CHANNEL, "other").notImplemented)
        // A string hour fails its cast and comes back as practice_target_failed.
        assertEquals("practice_target_failed", sync(11, "hour" to "nine").errorCode)
    }

    @Test
    fun dailyAlarmShowsAndArmsTheNextDayUnlessPracticeModeIsOn() {
        localTimeIs(12, 0)
        sync(14)
        // The clock moves to 14:01, just past the alarm's 14:00, before the alarm is fired.
        localTimeIs(14, 1)
        fire(daily())
        assertEquals("练习", shown()!!.title)
        assertEquals(localAt(1, 14, 0), daily().triggerAtTime)

        // Practice mode is set on the user-activity channel, yet it also silences this reminder
        // while the alarm is still re-armed.
        dart.callFromDart(UserActivityReminderContract.CHANNEL, "setPracticeModeActive", mapOf("active" to true))
        // Clearing first means a null afterwards shows that this firing displayed nothing.
        notificationManager.cancelAll()
        fire(daily())
        assertNull(shown())
        assertEquals(localAt(1, 14, 0), daily().triggerAtTime)
    }

    @Test
    fun dismissalSnoozesForHalfAnHourUntil2330() {
        localTimeIs(22, 0)
        sync(21)
        val start = System.currentTimeMillis()
        send(shown()!!.deleteIntent)
        // The daily alarm is tomorrow at 21:00, so only a snooze can fall before tomorrow's
        // midnight.
        val again = alarms(PracticeTargetReminder.ACTION_FIRE).map { it.triggerAtTime }.filter { it < localAt(1, 0, 0) }
        assertEquals(1, again.size)
        // 22:00 plus 30 minutes gives 22:30; the extra minute covers the time the call takes.
        assertTrue(again[0] - start in 30 * 60_000L..31 * 60_000L)

        // At 23:10 a snooze would end at 23:40, past 23:30, so none is set and only tomorrow's
        // 21:00 alarm remains.
        localTimeIs(23, 10)
        sync(21)
        send(shown()!!.deleteIntent)
        assertEquals(listOf(localAt(1, 21, 0)), alarms(PracticeTargetReminder.ACTION_FIRE).map { it.triggerAtTime })
    }

    @Test
    fun bootRearmsTheDailyAlarmOnly() {
        localTimeIs(12, 0)
        sync(11)
        alarmManager.cancel(daily().operation!!)
        notificationManager.cancelAll()
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(localAt(1, 11, 0), daily().triggerAtTime)
        // Restore arms the alarm but shows nothing, even though 11:00 has passed.
        assertNull(shown())
    }
}
