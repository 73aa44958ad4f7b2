/*
 * Checks that launching MainActivity registers all three channels, each answering with its
 * defaults, and that the ExternalSyntheticApiModelOutline0 helpers return what the Android classes
 * they wrap return.
 */
package com.seltetor

import android.app.NotificationChannel
import android.content.Intent
import android.content.res.Configuration
import androidx.activity.ComponentDialog
import androidx.core.graphics.ExternalSyntheticApiModelOutline0
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersEveryChannel() {
        val dart = launchDart()
        // Both syncs succeed with no arguments at all; the awareness one saves enabled=false and
        // cancels its chain.
        assertEquals(DartExecutor.Reply(value = true), dart.callFromDart(PracticeTargetReminder.CHANNEL, "sync"))
        assertEquals(DartExecutor.Reply(value = true), dart.callFromDart(ReminderMethodChannel.CHANNEL, "sync"))
        // With nothing pending, consumeStartRequest answers success with null, not an error.
        assertEquals(
            DartExecutor.Reply(value = null),
            dart.callFromDart(UserActivityReminderContract.CHANNEL, UserActivityReminderContract.METHOD_CONSUME_START),
        )
    }

    @Test
    fun platformOutlinesForwardToThePlatform() {
        val channel: NotificationChannel = ExternalSyntheticApiModelOutline0.createNotificationChannel("id", "name", 3)
        assertEquals("id", channel.id)
        assertEquals(3, channel.importance)
        assertEquals("p", ExternalSyntheticApiModelOutline0.createShortcutInfoBuilder(app, "p").setShortLabel("l").build().id)
        // A newly created media session reports inactive.
        assertFalse(ExternalSyntheticApiModelOutline0.createMediaSession(app, "tag", null).isActive)
        val intent = Intent("job")
        assertSame(intent, ExternalSyntheticApiModelOutline0.createJobWorkItem(intent).intent)
        // Null passes the cast as null, while an object that is not a callback throws
        // ClassCastException, as a plain cast does.
        assertNull(ExternalSyntheticApiModelOutline0.castToOnBackInvokedCallback(null))
        assertThrows(ClassCastException::class.java) { ExternalSyntheticApiModelOutline0.castToOnBackInvokedCallback("no") }
        val dialog = ComponentDialog(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The helper must return the dialog's own dispatcher instance, not an equal one.
        assertSame(dialog.onBackInvokedDispatcher, ExternalSyntheticApiModelOutline0.getOnBackInvokedDispatcher(dialog))
        val configuration = Configuration()
        ExternalSyntheticApiModelOutline0.setColorMode(configuration, Configuration.COLOR_MODE_HDR_YES)
        // The color mode set through the helper reads back from the configuration unchanged.
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode)
    }
}
