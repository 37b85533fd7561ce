/*
 * Builds the JSON body for a user feedback report: an appId, a sign and a data object describing
 * the device, app and user. createFeedbackNyyValue fills a Data from FeedbackData and serializes
 * it with JsonParser. toString then wraps that serialized text into the outer object by string
 * concatenation. The Data constructors read the device model, OS release, network name and
 * operator when they run.
 */
package tv.athena.feedback.hide.logupload

import android.os.Build

import tv.athena.annotation.ProguardKeepClass
import tv.athena.feedback.api.FeedbackData
import tv.athena.klog.api.KLog
import tv.athena.util.JsonParser
import tv.athena.util.NetworkUtils
import tv.athena.util.RuntimeInfo
import tv.athena.util.VersionUtil

@ProguardKeepClass
class FeedbackNyyValue(appId: String, data: String) {
    internal var appId = ""
    /**
     * sign is never assigned in this class, so it serializes as an empty string unless set
     * elsewhere in the module.
     */
    internal var sign = ""
    internal var data = ""

    init {
        this.appId = appId
        this.data = data
    }

    override fun toString(): String {
        // Example: appId "a", sign "" and data {"x":1} produce
        // {"appId":"a","sign":"","data":{"x":1}}. appId and sign are placed inside quotes without
        // escaping.
        val sb = StringBuilder("{")
        sb.append("\"appId\":\"")
        sb.append(appId)
        sb.append("\",\"sign\":\"")
        sb.append(sign)
        sb.append("\",\"data\":")
        // data is appended without quotes, so it must already be JSON text, as
        // createFeedbackNyyValue supplies.
        sb.append(data)
        sb.append("}")
        // Every call logs the whole payload at debug level.
        KLog.d(TAG, "FeedbackNyyValue:$sb")
        return sb.toString()
    }

    @ProguardKeepClass
    class Data {
        var reportType = "UFB"
        var productVer: String
        var uid: String
        var vendor: String? = null
        var phoneType: String? = null
        var osVer: String? = null
        var guid: String
        var networkState: String
        var marketChannel: String
        var serviceProvider: String
        var yyId: String
        var feedback: String
        var contactInfo: String

        /**
         * With this constructor, uid and yyId stay "0" and guid and marketChannel stay empty. A
         * null feedback or contactInfo becomes an empty string.
         */
        constructor(feedback: String?, contactInfo: String?) {
            // The !! throws NullPointerException if the application context is not yet set in
            // RuntimeInfo; the network and operator lookups below do the same.
            productVer = VersionUtil.getLocalVer(RuntimeInfo.getSAppContext()!!).feedbackVersionName(RuntimeInfo.getSAppContext()!!)
            uid = "0"
            vendor = Build.MANUFACTURER
            phoneType = Build.MODEL
            osVer = Build.VERSION.RELEASE
            guid = ""
            networkState = NetworkUtils.getNetworkName(RuntimeInfo.getSAppContext()!!)
            marketChannel = ""
            serviceProvider = NetworkUtils.getOperator(RuntimeInfo.getSAppContext()!!)
            yyId = "0"
            this.feedback = ""
            this.contactInfo = ""
            if (feedback != null) {
                this.feedback = feedback
            }
            if (contactInfo != null) {
                this.contactInfo = contactInfo
            }
        }

        /**
         * Same defaults as the two-argument constructor; each non-null argument then overrides its
         * default, so null yyId gives "0" and null guid gives "".
         */
        constructor(feedback: String?, contactInfo: String?, yyId: String?, uid: String?, guid: String?, marketChannel: String?) {
            productVer = VersionUtil.getLocalVer(RuntimeInfo.getSAppContext()!!).feedbackVersionName(RuntimeInfo.getSAppContext()!!)
            this.uid = "0"
            vendor = Build.MANUFACTURER
            phoneType = Build.MODEL
            osVer = Build.VERSION.RELEASE
            this.guid = ""
            networkState = NetworkUtils.getNetworkName(RuntimeInfo.getSAppContext()!!)
            this.marketChannel = ""
            serviceProvider = NetworkUtils.getOperator(RuntimeInfo.getSAppContext()!!)
            this.yyId = "0"
            this.feedback = ""
            this.contactInfo = ""
            if (feedback != null) {
                this.feedback = feedback
            }
            if (contactInfo != null) {
                this.contactInfo = contactInfo
            }
            if (yyId != null) {
                this.yyId = yyId
            }
            if (uid != null) {
                this.uid = uid
            }
            if (guid != null) {
                this.guid = guid
            }
            if (marketChannel != null) {
                this.marketChannel = marketChannel
            }
        }
    }

    companion object {
        internal val TAG = "feedback_FeedbackNyyValue"

        fun createFeedbackNyyValue(feedbackData: FeedbackData): FeedbackNyyValue {
            // Null fields in FeedbackData fall back to the defaults of the six-argument
            // constructor.
            val data = Data(feedbackData.feedbackMsg, feedbackData.contactInfo, feedbackData.yyId, feedbackData.uid, feedbackData.guid, feedbackData.marketChannel)
            // The !! throws if JsonParser returns null for the Data object.
            return FeedbackNyyValue(feedbackData.appId, JsonParser.toJSONString(data)!!)
        }
    }
}
