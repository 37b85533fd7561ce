/*
 * Keeps a single log-flush task for feedback uploads and sets up the broadcast receiver that lets
 * the app's processes coordinate log flushing. init registers the receiver once. Each
 * sendNewLogUploadFeedback replaces currentLogFlushTask and starts it. The receiver reads
 * currentLogFlushTask to route replies, so only the newest task hears them.
 */
package tv.athena.feedback.hide

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.hide.logflush.FeedbackEventBroadcastreceiver
import tv.athena.feedback.hide.logflush.LogFlushTask
import tv.athena.klog.api.KLog

internal object FeedbackImpl {

    val TAG = "FeedbackImpl"

    var currentLogFlushTask: LogFlushTask? = null
    var supportMultiProcessLog = false

    fun sendNewLogUploadFeedback(feedbackData: FeedbackData) {
        // An existing task is only logged before the field is overwritten; replies carrying its id
        // then stop matching in the receiver.
        currentLogFlushTask?.run {
            KLog.d(TAG, "currentLogFlushTask id ${currentLogFlushTask?.id} is abandoned")
        }
        currentLogFlushTask = LogFlushTask(feedbackData)
        currentLogFlushTask?.excute()
    }


    fun init(application: Application) {
        // The flag also acts as a once-only guard, so repeated init calls register just one
        // receiver.
        if (!supportMultiProcessLog) {
            supportMultiProcessLog = true
            registerReceiver(application)
        }
    }

    private fun registerReceiver(application: Application) {
        val filter = IntentFilter()
        filter.addAction(FeedbackEventBroadcastreceiver.FEEDBACK_START_FLUSH_LOG_ACTION)
        filter.addAction(FeedbackEventBroadcastreceiver.FEEDBACK_RESPONSE_START_FLUSH_LOG_ACTION)
        filter.addAction(FeedbackEventBroadcastreceiver.FEEDBACK_END_FLUSH_LOG_ACTION)
        // On API 33 and above the receiver is registered as not exported, so only broadcasts from
        // inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(
                FeedbackEventBroadcastreceiver(),
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            application.registerReceiver(FeedbackEventBroadcastreceiver(), filter)
        }
    }
}
