/*
 * Starts a LogUploadTask for each call, which gathers logs and attachments and then uploads them
 * with the feedback.
 */
package tv.athena.feedback.hide

import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.hide.logupload.LogUploadTask

object FeedbackImpl {

    //新反馈，即发送详细内容，也发送log
    fun sendNewLogUploadFeedback(feedbackData: FeedbackData) {
        LogUploadTask(feedbackData).excute()
    }
}
