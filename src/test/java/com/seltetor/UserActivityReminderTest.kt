/*
 * Robolectric tests of the user-activity reminders on UserActivityReminderContract.CHANNEL.
 * Scheduling arms one alarm per request code and stores the request. Firing shows notification 11
 * with its actions and sound and arms the next occurrence. The snooze, cancel and start actions
 * are exercised by sending the notification's own PendingIntents. The start action is followed
 * into a fresh MainActivity to check that Dart receives the request exactly once.
 */
package com.seltetor

import android.app.Notification
import android.content.Intent
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class UserActivityReminderTest {
    private val dart = launchDart()

    /**
     * These are the defaults for a daily 09:30 practice reminder; later pairs override keys.
     */
    private fun args(vararg extra: Pair<String, Any>): Map<String, Any> = mapOf(
        "notificationId" to 11, "alarmRequestCode" to 5, "itemId" to "item", "itemType" to "practice",
        "reminderId" to "r1", "occurrenceKey" to "occ", "repeatType" to "daily", "hour" to 9, "minute" to 30,
        "title" to "冥想", "actionMode" to "notifyAndStartTimer", "soundType" to "voice",
    ) + extra

    private fun call(method: String, vararg extra: Pair<String, Any>): DartExecutor.Reply =
        dart.callFromDart(UserActivityReminderContract.CHANNEL, method, args(*extra))

    /**
     * Matches on the PendingIntent request code, which is the scheduled alarmRequestCode; gives
     * null when no alarm or a cancelled one has that code.
     */
    private fun alarm(code: Int) = alarms(UserActivityReminderContract.ACTION_REMIND)
        .singleOrNull { shadowOf(it.operation).requestCode == code }

    private fun shown(): Notification? = notification(11)

    /**
     * Action buttons are found by their labels, so changing a label breaks these lookups.
     */
    private fun action(title: String) = shown()!!.actions.single { it.title == title }.actionIntent

    @Test
    fun scheduleArmsTheAlarmClockAndStoresTheRequest() {
        localTimeIs(12, 0)
        assertEquals(DartExecutor.Reply(value = true), call("schedule"))
        // 09:30 has passed at 12:00, so the daily reminder goes to tomorrow.
        assertEquals(localAt(1, 9, 30), alarm(5)!!.triggerAtTime)
        // Calendar numbers Sunday 1 to Saturday 7, and (d+5)%7+1 turns this into ISO Monday 1 to
        // Sunday 7: Sunday gives (1+5)%7+1 = 7, Monday gives (2+5)%7+1 = 1.
        val todayIso = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        call("schedule", "alarmRequestCode" to 6, "occurrenceKey" to "w", "repeatType" to "weekly", "weekday" to todayIso)
        // A weekly reminder for today's weekday whose time has passed moves to the same weekday
        // next week.
        assertEquals(localAt(7, 9, 30), alarm(6)!!.triggerAtTime)
        call("schedule", "alarmRequestCode" to 7, "occurrenceKey" to "o", "repeatType" to "once", "localDate" to localDate(2))
        assertEquals(localAt(2, 9, 30), alarm(7)!!.triggerAtTime)
        // loadAll returns the three requests in the order they were scheduled.
        assertEquals(listOf("occ", "w", "o"), UserActivityReminderStore.loadAll(app).map { it.occurrenceKey })
    }

    @Test
    fun scheduleRefusesPastDatesAndMissingArguments() {
        localTimeIs(12, 0)
        call("schedule", "repeatType" to "once", "localDate" to localDate(1))
        // A once reminder dated yesterday answers false rather than an error.
        assertEquals(DartExecutor.Reply(value = false), call("schedule", "repeatType" to "once", "localDate" to localDate(-1)))
        // The refused request also leaves nothing stored, though the same request code and
        // occurrence had been stored for tomorrow just before.
        assertTrue(UserActivityReminderStore.loadAll(app).isEmpty())
        // Map minus a key drops itemId; a missing required argument and a blank title both answer
        // bad_args.
        assertEquals("bad_args", dart.callFromDart(UserActivityReminderContract.CHANNEL, "schedule", args() - "itemId").errorCode)
        assertEquals("bad_args", call("schedule", "title" to " ").errorCode)
        assertTrue(call("other").notImplemented)
    }

    @Test
    fun alarmShowsTheReminderPlaysTheVoiceAndArmsTheNextOne() {
        localTimeIs(12, 0)
        // Every data source gets default media info so the voice can be prepared; the create
        // listener collects each player made.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val played = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> played.add(shadow) }
        call("schedule")
        fire(alarm(5)!!)
        val notification = shown()!!
        assertEquals("冥想", notification.title)
        assertEquals(UserActivityReminderContract.VOICE_NOTIFICATION_CHANNEL_ID, notification.channelId)
        assertEquals(listOf("开始计时", "延后10分钟", "取消本次"), notification.actions.map { it.title })
        // Exactly one player was created, and it is playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, played.single().state)
        assertEquals(localAt(1, 9, 30), alarm(5)!!.triggerAtTime)
        // Firing records the practice, so AwarenessReminderTest's conflict check sees it at this
        // time.
        assertTrue("fired practice is marked", ReminderCollisionStore.hasFixedPracticeConflict(app, System.currentTimeMillis()))
    }

    @Test
    fun oneOffSystemSoundReminderIsDroppedOnceShown() {
        localTimeIs(12, 0)
        call("schedule", "repeatType" to "once", "localDate" to localDate(1), "soundType" to "system", "actionMode" to "notifyOnly")
        fire(alarm(5)!!)
        assertEquals(UserActivityReminderContract.SYSTEM_NOTIFICATION_CHANNEL_ID, shown()!!.channelId)
        // notifyOnly leaves out the start action.
        assertEquals(listOf("延后10分钟", "取消本次"), shown()!!.actions.map { it.title })
        // A once reminder is removed from the store as soon as it is shown.
        assertTrue(UserActivityReminderStore.loadAll(app).isEmpty())
    }

    @Test
    fun practiceModeHidesTheReminderButKeepsTheSchedule() {
        localTimeIs(12, 0)
        call("schedule")
        call("setPracticeModeActive", "active" to true)
        fire(alarm(5)!!)
        assertNull(shown())
        // The reminder is hidden, but the next occurrence is armed as usual.
        assertEquals(localAt(1, 9, 30), alarm(5)!!.triggerAtTime)
    }

    @Test
    fun snoozeArmsTenMinutesLaterAndASnoozeOffersNoSnooze() {
        call("schedule")
        fire(alarm(5)!!)
        val start = System.currentTimeMillis()
        send(action("延后10分钟"))
        assertNull(shown())
        // The snooze uses request code alarmRequestCode xor 0x20000000, so 5 becomes 0x20000005
        // and does not replace the main alarm's PendingIntent.
        val snooze = alarm(5 xor 0x20000000)!!
        // Ten minutes is 600,000 ms; the 10-second margin covers the time the calls take.
        assertTrue(snooze.triggerAtTime - start in 600_000L..610_000L)
        assertTrue("the main alarm stays", alarm(5) != null)
        fire(snooze)
        // A notification raised by a snooze offers no further snooze.
        assertEquals(listOf("开始计时", "取消本次"), shown()!!.actions.map { it.title })

        // Dart's snooze works for a code that was never scheduled and clears notification 11.
        assertEquals(DartExecutor.Reply(value = true), call("snooze", "alarmRequestCode" to 8))
        assertNull(shown())
        assertTrue(alarm(8 xor 0x20000000)!!.triggerAtTime - start in 600_000L..610_000L)
    }

    @Test
    fun cancelRemovesEverythingAndCancelOccurrenceOnlyTheNotification() {
        call("schedule")
        fire(alarm(5)!!)
        // The cancel action only hides this occurrence; the alarm stays armed.
        send(action("取消本次"))
        assertNull(shown())
        assertTrue(alarm(5) != null)
        fire(alarm(5)!!)
        assertEquals(DartExecutor.Reply(value = true), call("cancelOccurrence"))
        assertNull(shown())
        assertTrue(alarm(5) != null)

        fire(alarm(5)!!)
        // This is the next occurrence's time; after cancel, no practice conflict may remain
        // recorded for it.
        val next = alarm(5)!!.triggerAtTime
        assertEquals(DartExecutor.Reply(value = true), call("cancel"))
        assertNull(alarm(5))
        assertNull(shown())
        assertTrue(UserActivityReminderStore.loadAll(app).isEmpty())
        assertFalse(ReminderCollisionStore.hasFixedPracticeConflict(app, next))
    }

    @Test
    fun startActionOpensMainActivityWhichHandsTheRequestToDartOnce() {
        call("schedule")
        fire(alarm(5)!!)
        send(action("开始计时"))
        val opened = shadowOf(app).nextStartedActivity
        // The intent the action started is passed to a new MainActivity, whose onCreate captures
        // the request.
        val started = Robolectric.buildActivity(MainActivity::class.java, opened).setup()
        val startDart = started.get().flutterEngine!!.dartExecutor
        val request = startDart.callFromDart(UserActivityReminderContract.CHANNEL, "consumeStartRequest").value as Map<*, *>
        // Every scheduled argument comes back through the intent extras, plus interaction=start.
        assertEquals(args("interaction" to "start"), request)
        assertNull(startDart.callFromDart(UserActivityReminderContract.CHANNEL, "consumeStartRequest").value)

        // Tapping the notification body gives the decision request, delivered to the running
        // activity through newIntent.
        send(shown()!!.contentIntent)
        started.newIntent(shadowOf(app).nextStartedActivity)
        // Only onNewIntent sends to Dart, and it sends one startRequestAvailable, after which Dart
        // consumes.
        assertEquals(listOf("startRequestAvailable"), startDart.sentToDart.map { it.second.method })
        val decision = startDart.callFromDart(UserActivityReminderContract.CHANNEL, "consumeStartRequest").value as Map<*, *>
        assertEquals("decision", decision["interaction"])
    }

    @Test
    fun bootArmsTheStoredRemindersAgain() {
        localTimeIs(12, 0)
        call("schedule")
        call("schedule", "alarmRequestCode" to 7, "occurrenceKey" to "o", "repeatType" to "once", "localDate" to localDate(2))
        // Every reminder alarm is cancelled, so only boot can re-arm them.
        alarms(UserActivityReminderContract.ACTION_REMIND).forEach { alarmManager.cancel(it.operation!!) }
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(localAt(1, 9, 30), alarm(5)!!.triggerAtTime)
        // The once reminder two days out is re-armed too, not only the daily one.
        assertEquals(localAt(2, 9, 30), alarm(7)!!.triggerAtTime)
    }
}
