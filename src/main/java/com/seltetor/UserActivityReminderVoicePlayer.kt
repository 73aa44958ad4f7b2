/*
 * Plays a one-shot voice clip chosen by item type: "life" selects the life clip and any other
 * value selects the practice clip. The player releases itself when playback completes or fails,
 * and exceptions are logged rather than thrown.
 */
package com.seltetor

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

object UserActivityReminderVoicePlayer {
    private const val TAG = "UserActivityVoice"

    fun playOnce(context: Context, itemType: String) {
        try {
            val resId = rawResourceFor(itemType)
            val player = MediaPlayer.create(context.applicationContext, resId) ?: return
            player.setOnCompletionListener { mediaPlayer -> mediaPlayer.release() }
            player.setOnErrorListener { mediaPlayer, _, _ ->
                mediaPlayer.release()
                // Returning true marks the error as handled, so the completion listener does not
                // also run and release it a second time.
                true
            }
            player.start()
        } catch (error: Exception) {
            Log.w(TAG, "Failed to play user activity reminder voice", error)
        }
    }

    private fun rawResourceFor(itemType: String): Int {
        return if (itemType == "life") {
            R.raw.life_reminder_voice
        } else {
            R.raw.practice_reminder_voice
        }
    }
}
