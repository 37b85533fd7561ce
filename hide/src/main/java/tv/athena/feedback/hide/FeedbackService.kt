/*
 * Registers an IFeedbackService implementation through the ServiceRegister annotation and passes
 * both init and upload requests straight to FeedbackImpl, which holds all the state.
 */
package tv.athena.feedback.hide

import android.app.Application
import tv.athena.annotation.ServiceRegister
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.api.IFeedbackService
import tv.athena.klog.api.KLog

@ServiceRegister(serviceInterface = IFeedbackService::class)
class FeedbackService : IFeedbackService {

    override fun init(application: Application) {
        FeedbackImpl.init(application)
    }

    override fun sendNewLogUploadFeedback(feedbackData: FeedbackData) {
        KLog.i("FeedbackService", "version: 1.2.27")
        FeedbackImpl.sendNewLogUploadFeedback(feedbackData)
    }

}
