/*
 * Builds the "nyy" form value sent with a feedback upload. createFeedbackNyyValue copies the
 * fields of a FeedbackData into a Data, which also reads version, device, network and operator
 * details through the application context. It turns that Data into a JSON string with JsonParser
 * and pairs it with the appId. toString then assembles the outer JSON object by hand. RuntimeInfo
 * must already hold the application context before any Data is built, because each constructor
 * non-null-asserts it.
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

/**
 * 反馈 - 用户上传业务数据信息 json value
 *
 */
@ProguardKeepClass
class FeedbackNyyValue(appId: String, data: String) {

    internal var appId: String = ""
    internal var sign: String = ""
    internal var data: String = ""

    init {
        this.appId = appId
        this.data = data
    }

    /**
     * The data field is appended without quotes, so it must already hold a JSON value. appId and
     * sign go inside quotes as given, with no escaping. For example, appId "a", sign "s" and data
     * {"x":1} give {"appId":"a","sign":"s","data":{"x":1}}.
     */
    override fun toString(): String {
        val sb = StringBuilder("{")
        sb.append("\"appId\":\"").append(appId).append("\"").append(",\"sign\":\"")
            .append(sign).append("\"").append(",\"data\":").append(data).append("}")
        KLog.d(TAG, "FeedbackNyyValue:$sb")
        return sb.toString()
    }

    /**
     * 用户上报数据结构
     */
    @ProguardKeepClass
    class Data {
        /**
         * Neither constructor changes this value, so every Data carries the same report type.
         */
        var reportType: String = "UFB"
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
         * Every identity field keeps its default here: uid and yyId become "0", and guid and
         * marketChannel stay empty. A null feedback or contactInfo becomes an empty string.
         */
        constructor(
            feedback: String?,
            contactInfo: String?
        ) {
            productVer = VersionUtil.getLocalVer(RuntimeInfo.getSAppContext()!!)
                .feedbackVersionName(RuntimeInfo.getSAppContext()!!)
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
         * Starts from the same defaults as the two-argument constructor, then replaces each field
         * whose argument is non-null. For example, uid null and yyId "42" leave uid at "0" and set
         * yyId to "42".
         */
        constructor(
            feedback: String?,
            contactInfo: String?,
            yyId: String?,
            uid: String?,
            guid: String?,
            marketChannel: String?
        ) {
            productVer = VersionUtil.getLocalVer(RuntimeInfo.getSAppContext()!!)
                .feedbackVersionName(RuntimeInfo.getSAppContext()!!)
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

        internal val TAG = "FeedbackNyyValue"

        /**
         * Always uses the six-argument Data constructor. The non-null assertion on the JSON result
         * throws if JsonParser returns null.
         */
        fun createFeedbackNyyValue(feedbackData: FeedbackData): FeedbackNyyValue {
            val data =
                Data(
                    feedbackData.feedbackMsg,
                    feedbackData.contactInfo,
                    feedbackData.yyId,
                    feedbackData.uid,
                    feedbackData.guid,
                    feedbackData.marketChannel
                )
            val nyy =
                FeedbackNyyValue(
                    feedbackData.appId,
                    JsonParser.toJSONString(data)!!
                )
            return nyy
        }
    }

}
