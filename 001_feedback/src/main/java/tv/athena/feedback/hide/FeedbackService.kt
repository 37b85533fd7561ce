/*
 * Registers through ServiceRegister as the IFeedbackService implementation. Each call goes
 * straight to FeedbackImpl, which starts the upload task.
 */
package tv.athena.feedback.hide

import tv.athena.annotation.ServiceRegister
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.api.IFeedbackService

@ServiceRegister(serviceInterface = IFeedbackService::class)
class FeedbackService : IFeedbackService {
    override fun sendNewLogUploadFeedback(feedbackData: FeedbackData) {
        FeedbackImpl.sendNewLogUploadFeedback(feedbackData)
    }
}
