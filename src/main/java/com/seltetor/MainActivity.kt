/*
 * Hosts the Flutter UI, connects its three method channels to the Kotlin reminder code, and holds
 * the one start request a reminder notification opened the activity with. onCreate takes the
 * request from the launching intent and onNewIntent replaces it. The consume callback given to
 * UserActivityReminderMethodChannel hands it to Dart and clears it, so each request reaches Dart
 * once.
 */
package com.seltetor

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * The request a notification's start-timer action or decision tap opened this activity with,
     * kept until Dart takes it through consumeStartRequest.
     */
    private var startRequest: Map<String, Any>? = null

    /**
     * The request is read before super.onCreate, which builds the engine and calls
     * configureFlutterEngine, so it is already pending when the channels are registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        startRequest = startRequestOf(intent)
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        PracticeTargetReminder.register(applicationContext, messenger)
        UserActivityReminderMethodChannel.register(applicationContext, messenger) {
            // also yields the old value before the field is cleared, so a second consume gives
            // null.
            startRequest.also { startRequest = null }
        }
        ReminderMethodChannel.register(applicationContext, messenger)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Any other intent returns here before assigning, so an unconsumed request stays in place
        // and nothing is sent.
        startRequest = startRequestOf(intent) ?: return
        // Dart is already running, so it is told to come and consume the request.
        val messenger = flutterEngine?.dartExecutor?.binaryMessenger ?: return
        MethodChannel(messenger, UserActivityReminderContract.CHANNEL)
            .invokeMethod(UserActivityReminderContract.METHOD_START_REQUEST_AVAILABLE, null)
    }

    /**
     * The request's extras (see putRequestExtras) plus "interaction", for the two actions that
     * UserActivityReminderNotification opens this activity with; null for any other intent.
     */
    @Suppress("DEPRECATION")
    private fun startRequestOf(intent: Intent?): Map<String, Any>? {
        val action = intent?.action
        if (action != UserActivityReminderContract.ACTION_START_TIMER &&
            action != UserActivityReminderContract.ACTION_OPEN_DECISION
        ) {
            return null
        }
        val extras = intent.extras ?: return null
        // Copies every extra that has a non-null value under its own key; the tests see exactly
        // the scheduled arguments plus "interaction".
        return extras.keySet().mapNotNull { key -> extras.get(key)?.let { key to it } }.toMap()
    }
}
