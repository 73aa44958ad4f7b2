/*
 * Connects the Flutter reminder channel to native code. The handler dispatches each method name to
 * UserActivityReminderAlarm, UserActivityReminderNotification or UserActivityReminderPracticeMode.
 * Requests are built by UserActivityReminderRequest factories: scheduling uses the schedule form,
 * cancel uses the cancel form, and snooze and occurrence cancel use the interaction form. In those
 * four branches, an IllegalArgumentException replies "bad_args" and any other Exception replies a
 * method-specific code. Each branch replies exactly once.
 */
package com.seltetor

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

object UserActivityReminderMethodChannel {
    /**
     * consumeStartRequest is supplied by the caller. Its map, or null, is returned to Dart
     * unchanged.
     */
    fun register(
        context: Context,
        messenger: BinaryMessenger,
        consumeStartRequest: () -> Map<String, Any>?
    ) {
        // The handler keeps the given context for every later call, so it should live as long as
        // the channel.
        MethodChannel(
            messenger,
            UserActivityReminderContract.CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                UserActivityReminderContract.METHOD_SCHEDULE -> {
                    try {
                        val request = UserActivityReminderRequest.fromScheduleCall(call)
                        // false means no future trigger time existed, so nothing was scheduled.
                        result.success(UserActivityReminderAlarm.schedule(context, request))
                    } catch (error: IllegalArgumentException) {
                        result.error("bad_args", error.message, null)
                    } catch (error: Exception) {
                        result.error("schedule_failed", error.message, null)
                    }
                }

                UserActivityReminderContract.METHOD_SNOOZE -> {
                    try {
                        val request = UserActivityReminderRequest.fromInteractionCall(call)
                        // snooze always returns true once the request parses.
                        result.success(UserActivityReminderAlarm.snooze(context, request))
                    } catch (error: IllegalArgumentException) {
                        result.error("bad_args", error.message, null)
                    } catch (error: Exception) {
                        result.error("snooze_failed", error.message, null)
                    }
                }

                UserActivityReminderContract.METHOD_CANCEL -> {
                    try {
                        val request = UserActivityReminderRequest.fromCancelCall(call)
                        UserActivityReminderAlarm.cancel(context, request)
                        result.success(true)
                    } catch (error: IllegalArgumentException) {
                        result.error("bad_args", error.message, null)
                    } catch (error: Exception) {
                        result.error("cancel_failed", error.message, null)
                    }
                }

                // This only dismisses the shown notification. The alarm and the stored request
                // stay in place.
                UserActivityReminderContract.METHOD_CANCEL_OCCURRENCE -> {
                    try {
                        val request = UserActivityReminderRequest.fromInteractionCall(call)
                        UserActivityReminderNotification.cancel(
                            context,
                            request.notificationId
                        )
                        result.success(true)
                    } catch (error: IllegalArgumentException) {
                        result.error("bad_args", error.message, null)
                    } catch (error: Exception) {
                        result.error("cancel_occurrence_failed", error.message, null)
                    }
                }

                // This branch has no try/catch, so an exception here is not turned into a channel
                // error reply.
                UserActivityReminderContract.METHOD_SET_PRACTICE_MODE_ACTIVE -> {
                    // A missing argument counts as false.
                    val active = call.argument<Boolean>(
                        UserActivityReminderContract.ARG_ACTIVE
                    ) == true
                    UserActivityReminderPracticeMode.setActive(context, active)
                    result.success(true)
                }

                UserActivityReminderContract.METHOD_CONSUME_START -> {
                    result.success(consumeStartRequest())
                }

                else -> result.notImplemented()
            }
        }
    }
}
