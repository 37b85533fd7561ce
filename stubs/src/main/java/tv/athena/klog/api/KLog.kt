// Stand-in for the framework's logger tv.athena.klog.api: KLog lines go to android.util.Log and
// into a buffer that the log service writes to <app cache dir>/logs on a flush.
package tv.athena.klog.api

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.Date
import tv.athena.util.RuntimeInfo
import tv.athena.util.StorageUtils
import tv.athena.util.TimeUtils

object KLog {
    internal val buffer = StringBuilder()
    private val timeFormat = TimeUtils.getSimpleDateFormat("MM-dd HH:mm:ss.SSS")

    @JvmStatic
    fun d(tag: String, format: String, vararg args: Any?) = log(Log.DEBUG, tag, format, args, null)

    @JvmStatic
    fun i(tag: String, format: String, vararg args: Any?) = log(Log.INFO, tag, format, args, null)

    @JvmStatic
    fun w(tag: String, format: String, vararg args: Any?) = log(Log.WARN, tag, format, args, null)

    @JvmStatic
    fun e(tag: String, format: String, vararg args: Any?) = log(Log.ERROR, tag, format, args, null)

    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable?) = log(Log.ERROR, tag, message, emptyArray(), throwable)

    private fun log(priority: Int, tag: String, format: String, args: Array<out Any?>, throwable: Throwable?) {
        var message = if (args.isEmpty()) format else String.format(format, *args)
        if (throwable != null) {
            message += "\n" + Log.getStackTraceString(throwable)
        }
        Log.println(priority, tag, message)
        synchronized(buffer) {
            buffer.append(timeFormat.format(Date()))
                .append(' ').append("DIWE"[priority - Log.DEBUG]).append('/').append(tag)
                .append(": ").append(message).append('\n')
        }
    }
}

interface ILogService {
    /** Writes the buffered lines to the current log file. */
    fun flush()

    /** Like [flush], returning once the lines are written. */
    fun flushBlocking(timeoutMs: Long)

    /** The files in the log folder. */
    fun fileLogList(): Array<File>?
}

class LogService : ILogService {

    override fun flush() {
        val text = synchronized(KLog.buffer) { KLog.buffer.toString().also { KLog.buffer.setLength(0) } }
        if (text.isEmpty()) {
            return
        }
        val dir = logDir()
        dir.mkdirs()
        val name = "klog_" + TimeUtils.getSimpleDateFormat("yyyy_MM_dd_HH_mm").format(Date()) + ".txt"
        try {
            File(dir, name).appendText(text)
        } catch (e: IOException) {
            Log.e("LogService", "flush failed", e)
        }
    }

    override fun flushBlocking(timeoutMs: Long) = flush()

    override fun fileLogList(): Array<File>? = logDir().listFiles()

    private fun logDir() = File(StorageUtils.getCacheDir(RuntimeInfo.getSAppContext()), "logs")
}
