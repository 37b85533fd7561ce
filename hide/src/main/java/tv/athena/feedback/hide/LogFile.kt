/*
 * Pairs a log file with its creation time, so that sorting a list puts the newest file first.
 */
package tv.athena.feedback.hide

import java.io.File

class LogFile(
    var file: File,
    /** 该文件的日志创建时间  */
    internal var logCreateTime: Long
) : Comparable<LogFile> {

    /** 比较创建时间，创建时间晚的排序较前  */
    override fun compareTo(logFile: LogFile): Int {
        return if (logFile.logCreateTime > logCreateTime) 1 else if (logFile.logCreateTime < logCreateTime) -1 else 0
    }
}
