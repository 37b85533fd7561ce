// Stand-ins for the framework's small helpers in tv.athena.util.
package tv.athena.util

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

object VersionUtil {
    fun getLocalVer(context: Context) =
        Ver(context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "")

    class Ver(private val versionName: String) {
        fun feedbackVersionName(context: Context) = versionName
    }
}

object NetworkUtils {
    /** The active network's type name, "" when offline. */
    fun getNetworkName(context: Context): String =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.typeName ?: ""

    /** The mobile operator's name, "" without one. */
    fun getOperator(context: Context): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName ?: ""
}

object JsonParser {
    fun toJSONString(obj: Any?): String? = Gson().toJson(obj)
}

object StorageUtils {
    fun getCacheDir(context: Context): File = context.cacheDir
}

object FP {
    fun empty(s: CharSequence?) = s == null || s.isEmpty()
}

object TimeUtils {
    fun getSimpleDateFormat(pattern: String) = SimpleDateFormat(pattern, Locale.US)
}
