/*
 * Describes one feedback submission: text fields default to empty strings, while content type,
 * file lists, upload URL and listener default to null. Callers fill an instance through Builder,
 * whose setters change one private instance and return the builder for chaining, and then pass the
 * result of create to the service's send call. The nested listener reports progress, the end of
 * packing, and a failure tagged with the stage that failed.
 */
package tv.athena.feedback.api

import android.text.TextUtils

import java.io.File

/**
 * <p> 反馈的参数，定义了反馈的基本数据结构，调用方需要创建此结构体塞到反馈接口中 </p>
 */
class FeedbackData {

    //通用反馈参数
    var feedbackMsg: String = ""
    var appId: String = ""//项目id
    var contactInfo: String = ""//联系方式 可以为邮箱 电话号码等

    var marketChannel: String = ""//统计渠道号
    var guid: String = ""
    var yyId: String = "" //可不填
    var uid: String = ""

    var contentType: String? = null //反馈内容类型
    var imagePathlist: List<String>? = null // 反馈的图片列表
    var externPathlist: List<File>? = null // 反馈外部日志文件列表
    var customPathlist: List<File>? = null // 反馈自定义文件列表
    var uploadUrl: String? = null

    var statusListener: FeedbackStatusListener? = null

    /**
     * <p> 反馈状态监听 </p>
     */
    interface FeedbackStatusListener {
        enum class FailReason {
            CollectLogFail, //打包日志阶段出错
            UploadFail   //打包完成上传阶段出错
        }

        /**
         * 反馈进度
         */
        fun onProgressChange(progress: Int)

        /**
         * 打包完成，准备上传
         */
        fun onComplete()

        /**
         * 反馈失败
         */
        fun onFailure(failReason: FailReason)
    }

    class Builder(appId: String, uid: Long, feedbackMsg: String) {
        private val feedbackData: FeedbackData = FeedbackData()

        /**
         * appId and feedbackMsg keep their empty default when passed empty, and uid is always
         * stored as its decimal string, so 42L becomes "42".
         */
        init {
            if (!TextUtils.isEmpty(appId)) {
                feedbackData.appId = appId
            }

            feedbackData.uid = uid.toString()

            if (!TextUtils.isEmpty(feedbackMsg)) {
                feedbackData.feedbackMsg = feedbackMsg
            }
        }

        /**
         * TextUtils.isEmpty is true for both null and "", so either one leaves the earlier value
         * in place and the !! only runs on a non-null string.
         */
        fun setMarketChannel(marketChannel: String?): Builder {
            if (!TextUtils.isEmpty(marketChannel)) {
                feedbackData.marketChannel = marketChannel!!
            }
            return this
        }

        fun setContactInfo(contactInfo: String?): Builder {
            if (!TextUtils.isEmpty(contactInfo)) {
                feedbackData.contactInfo = contactInfo!!
            }
            return this
        }

        /**
         * The list reference is stored as given, with no empty check, and it replaces any earlier
         * list.
         */
        fun setCustomPathlist(customPathlist: List<File>): Builder {
            feedbackData.customPathlist = customPathlist
            return this
        }

        fun setExternPathlist(externPathlist: List<File>): Builder {
            feedbackData.externPathlist = externPathlist
            return this
        }

        fun setImagePathlist(imagePathlist: List<String>): Builder {
            feedbackData.imagePathlist = imagePathlist
            return this
        }

        fun setGuid(guid: String?): Builder {
            if (!TextUtils.isEmpty(guid)) {
                feedbackData.guid = guid!!
            }
            return this
        }

        fun setYYId(yyId: String?): Builder {
            if (!TextUtils.isEmpty(yyId)) {
                feedbackData.yyId = yyId!!
            }
            return this
        }

        fun setContentType(contentType: String?): Builder {
            if (!TextUtils.isEmpty(contentType)) {
                feedbackData.contentType = contentType
            }
            return this
        }

        fun setUploadUrl(uploadUrl: String?): Builder {
            if (!TextUtils.isEmpty(uploadUrl)) {
                feedbackData.uploadUrl = uploadUrl
            }
            return this
        }

        /**
         * Passing null clears a listener that was set earlier.
         */
        fun setFeedbackStatusListener(feedbackStatusListener: FeedbackStatusListener?): Builder {
            feedbackData.statusListener = feedbackStatusListener
            return this
        }

        /**
         * Returns the builder's own instance rather than a copy, so setter calls after create
         * still change the returned object, and repeated calls return the same object.
         */
        fun create(): FeedbackData {
            return feedbackData
        }
    }
}
