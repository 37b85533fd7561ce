package tv.athena.feedback.api

import android.app.Application

/**
 * Functionality fast-feedback service.
 */
interface IFeedbackService {

    /**
     * 初始化feedback服务
     */
    fun init(application: Application)

    /**
     * Send local log upload feedback.
     * 日志打包并反馈
     */
    fun sendNewLogUploadFeedback(feedbackData: FeedbackData)
}
