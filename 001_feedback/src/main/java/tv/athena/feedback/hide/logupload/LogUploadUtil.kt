/*
 * Gathers local log files into one archive for upload, and saves screenshots to disk.
 * collectLogBySize first checks free external storage. It then deletes tiny or already-uploaded
 * archives and unpacks the other archives into tempDir. Plain logs and unpacked files are
 * compressed together into logPath, and tempDir is removed afterwards. fillAppLogs orders log
 * files by their parsed time and picks them against a compressed-size budget. parseLogCreateTime
 * supplies the time used for that ordering.
 */
package tv.athena.feedback.hide.logupload

import android.graphics.Bitmap
import android.os.Environment
import android.os.StatFs
import android.support.annotation.WorkerThread
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.ParseException
import java.util.Collections
import java.util.Date
import java.util.regex.Pattern
import tv.athena.feedback.hide.LogFile
import tv.athena.feedback.hide.logupload.logcompress.LogZipCompress
import tv.athena.klog.api.KLog
import tv.athena.util.FP
import tv.athena.util.TimeUtils
import tv.athena.util.file.YYFileUtils
import tv.athena.util.valid.BlankUtil

/**
 * 日志工具类
 */
object LogUploadUtil {
    val TAG = "LogUploadUtil"
    /**
     * Estimated zipped-to-raw size ratio, so a 2,000,000-byte plain log is charged 300,000 bytes
     * against the budget in fillAppLogs.
     */
    private const val AVERAGE_LOG_ZIP_COMPRESSION_RATIO = 0.15f// 估算的 logZip 压缩后体积与压缩前的比例

    /************************************** 过滤用到的正则表达式 */
    private const val PATTERN_STR = "[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}"
    /**
     * The minute-level form must be tried before the hour-level one, because the hour pattern also
     * matches the first part of a minute timestamp.
     */
    private const val PATTERN_WITH_MINUTE_STR = "[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}"
    private const val LOG_DATE_FORMAT_STR = "yyyy_MM_dd_HH"
    private const val LOG_DATE_WITH_MINUTE_FORMAT_STR = "yyyy_MM_dd_HH_mm"

    private val PATTERN = Pattern.compile(PATTERN_STR)
    private val PATTERN_WITH_MINUTE = Pattern.compile(PATTERN_WITH_MINUTE_STR)

    /**
     * @param tempDir 要收集日志的目录
     * @param logList 原始所有日志
     * @param logPath 缓存日志build目录
     */
    fun collectLogBySize(tempDir: String, logList: Array<File>?, logPath: String): String? {
        // Requires free space above ten times the compress budget in bytes; otherwise nothing is
        // collected and null is returned.
        val sdFreeSize = sdFreeSize
        if (sdFreeSize <= LogUploadTask.COMPRESS_SIZE * 1024 * 1024 * 10) {
            KLog.e(TAG, "collectLogBySize getSDFreeSize = $sdFreeSize <= ${LogUploadTask.COMPRESS_SIZE * 1024 * 1024 * 10}")
            return null
        }

        // 等待压缩文件
        val waitCompressFiles = ArrayList<File>()
        if (logList != null && logList.isNotEmpty()) {
            for (file in logList) {
                val name = file.name
                // 已压缩的文件：删除或解压到临时目录
                if (checkCompressed(name)) {
                    try {
                        if (file.length() < 200) {
                            file.delete()
                            continue
                        }
                        if ((file.name).matches(REGEX_FOR_UPLOAD_ZIP_NAME)) {
                            YYFileUtils.removeFile(file.absolutePath)
                            KLog.e(TAG, "collectLogBySize delete uploaded file " + file.absolutePath)
                        } else {
                            LogZipCompress.getInstance().decompress(file, tempDir)
                        }
                    } catch (e: Exception) {
                        KLog.e(TAG, "collectLogBySize ", e)
                    }
                } else
                    waitCompressFiles.add(file)
            }
        }

        // Files unpacked into tempDir join the plain logs; the contains check keeps a file from
        // being listed twice.
        val tempDirFile = File(tempDir)
        val tempFiles = tempDirFile.listFiles()
        if (tempFiles != null) {
            for (file in tempFiles) {
                if (!waitCompressFiles.contains(file))
                    waitCompressFiles.add(file)
            }
        }

        // 需要写到缓存目录的文件路径
        var compressFilePath: String? = null
        if (waitCompressFiles.size > 0) {
            // compressFiles returns a pair of error code and output path; only code 0 with a
            // non-blank path counts as success.
            val pack = LogZipCompress.getInstance().compressFiles(waitCompressFiles, 0, logPath)
            val errorId = pack.first
            // 执行log压缩
            if (errorId != null && errorId == 0 && !BlankUtil.isBlank(pack.second)) {
                compressFilePath = pack.second
                KLog.i(TAG, "collectLogBySize compressFiles success = ${pack.second}")
            } else {

                KLog.e(TAG, "collectLogBySize compressFiles errorId = ${errorId!!}")
                // The temp directory is cleared on failure too, so unpacked copies do not pile up
                // between runs.
                deleteDir(tempDirFile)
                return null
            }
        }

        // 删掉decompress的临时文件夹
        deleteDir(tempDirFile)
        return compressFilePath
    }

    /**
     * SD卡剩余空间
     */
    private val sdFreeSize: Long
        get() {
            // Free bytes are available blocks times block size, for example 1000 blocks of 4096
            // bytes gives 4,096,000 bytes.
            val path = Environment.getExternalStorageDirectory()
            val sf = StatFs(path.path)
            val blockSize = sf.blockSize.toLong()
            val freeBlocks = sf.availableBlocks.toLong()
            return freeBlocks * blockSize
        }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     *
     * @param dir 将要删除的文件目录
     * @return boolean Returns "true" if all deletions were successful.
     * If a deletion fails, the method stops attempting to
     * delete and returns "false".
     */
    fun deleteDir(dir: File): Boolean {
        // Depth-first: children are removed before their parent, because a directory can only be
        // deleted once it is empty. The first failed child stops the walk and returns false.
        if (dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
        }
        // 目录此时为空，可以删除
        return dir.delete()
    }


    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes.
     */
    val IMG_SIZE_ZOOM_LIMIT = 3 * 1024 * 1024
    val PNG_SUFFIX = ".png"
    val JPG_SUFFIX = ".jpg"
    val WEBP_SUFFIX = ".webp"

    /**
     * 把图片保存到本地
     *
     */
    @WorkerThread
    fun saveImg(bitmap: Bitmap?, name: String, parentPath: String, format: Bitmap.CompressFormat?): String {
        var path = ""
        var f2: Bitmap.CompressFormat? = format
        // A null format falls back to JPEG, which also picks the ".jpg" suffix below.
        if (format == null) {
            f2 = Bitmap.CompressFormat.JPEG
        }
        var nameFinal = name

        val compressFormat = f2
        if (!TextUtils.isEmpty(nameFinal)) {
            var suffix = ""
            // The suffix is taken from the last dot and compared case-sensitively. For example,
            // "shot.png" saved as JPEG becomes "shot.png.jpg", and a name without a dot simply
            // gets the suffix appended.
            if (nameFinal.lastIndexOf(".") != -1)
                suffix = nameFinal.substring(nameFinal.lastIndexOf("."), nameFinal.length)

            when (compressFormat) {
                Bitmap.CompressFormat.JPEG -> {
                    if (JPG_SUFFIX != suffix)
                        nameFinal += JPG_SUFFIX
                }
                Bitmap.CompressFormat.PNG -> {
                    if (PNG_SUFFIX != suffix)
                        nameFinal += PNG_SUFFIX
                }
                Bitmap.CompressFormat.WEBP -> {
                    if (WEBP_SUFFIX != suffix)
                        nameFinal += WEBP_SUFFIX
                }
            }
        }

        // A null or recycled bitmap or an empty parent path writes nothing, and the method returns
        // an empty string.
        if (bitmap == null || bitmap.isRecycled || FP.empty(parentPath)) {
            KLog.e(TAG, "[saveImg] wrong params, parentPath: $parentPath")
        } else {
            var file: File? = null
            try {
                val tempDir = File(parentPath)
                if (!tempDir.exists())
                    tempDir.mkdir()

                file = File(tempDir, nameFinal)

                // An existing file of the same name is replaced rather than appended to.
                if (file.exists())
                    file.delete()

                // Quality 80 applies to lossy formats; use closes the stream even if compress
                // throws.
                FileOutputStream(file).use { fos ->
                    bitmap.compress(compressFormat, 80, fos)

                    fos.flush()
                }
                path = file.absolutePath
                KLog.d(TAG, "[saveImg] path: %s", path)
            } catch (e: Exception) {
                KLog.e(TAG, "save error", e)
            }
        }
        // This is the absolute path on success, or "" when the params were bad or writing failed.
        return path
    }

    /**
     * 按时间排序日志文件，在压缩大小限制内挑选要上传的日志
     *
     * @param logPath 日志存放目录
     */
    private fun fillAppLogs(srcLogFiles: MutableList<File>, logPath: String): Boolean {
        // Appends the chosen files to the caller's list and returns false only when the directory
        // is missing or cannot be listed.
        val dirFile = File(logPath)

        if (!dirFile.exists()) {
            KLog.e(TAG, "fillAppLogs !dirFile.exists() : $logPath")
            return false
        }

        // Only names that contain a minute-level timestamp are considered.
        val files = dirFile.listFiles({ _, name -> name.matches(PATTERN_FOR_LOG_NAME.toRegex()) })

        if (files == null) {
            KLog.e(TAG, "fillAppLogs files == null : $logPath")
            return false
        }

        val logFiles = ArrayList<LogFile>(files.size)

        for (file in files) {
            logFiles.add(LogFile(file, parseLogCreateTime(file)))
        }

        // The order comes from LogFile's natural ordering over the parsed times, so budget is
        // spent on files in that order.
        Collections.sort(logFiles)

        // The budget is held in bytes as a float so that fractional estimated sizes can be
        // subtracted.
        var residualSize = (LogUploadTask.COMPRESS_SIZE * 1024 * 1024).toFloat()

        for (logFile in logFiles) {
            if (logFile.file.exists() && !logFile.file.isDirectory) {
                val name = logFile.file.name
                if (checkCompressed(name)) {
                    // Archives are charged their full size and plain logs 15% of theirs. A file
                    // that does not fit is skipped, but the loop continues, so a smaller later
                    // file can still be taken.
                    if (residualSize - logFile.file.length() >= 0) {
                        residualSize -= logFile.file.length().toFloat()
                        srcLogFiles.add(logFile.file)
                    }
                } else {
                    if (residualSize - logFile.file.length() * AVERAGE_LOG_ZIP_COMPRESSION_RATIO >= 0) {
                        residualSize -= (logFile.file.length() * AVERAGE_LOG_ZIP_COMPRESSION_RATIO)
                        srcLogFiles.add(logFile.file)
                    } else {
                        KLog.e(TAG, "fillAppLogs discard file : " + logFile.file.name)
                    }
                }
            }
        }

        return true
    }

    /**
     * 带分钟时间的日志文件名匹配规则
     */
    private val PATTERN_FOR_LOG_NAME = ".*[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}.*"


    /**
     * 尝试去解析 log 日志中的时间
     *
     */
    fun parseLogCreateTime(logFile: File): Long {
        // Falls back to the file's last-modified time when the name has no dot, no timestamp
        // match, or an unparseable timestamp.
        var time = logFile.lastModified()
        if (logFile.name.contains(".")) {
            // Only the part before the first dot is searched, so dotted suffixes cannot produce
            // false matches.
            val logName = logFile.name.substring(0, logFile.name.indexOf("."))
            val matcherMinute = PATTERN_WITH_MINUTE.matcher(logName)
            if (matcherMinute.find()) {
                val dateStr = logName.substring(matcherMinute.start(), matcherMinute.end())
                try {
                    val date: Date = TimeUtils.getSimpleDateFormat(LOG_DATE_WITH_MINUTE_FORMAT_STR).parse(dateStr)
                    time = date.time
                } catch (e: ParseException) {
                    // On a parse error, time keeps its last-modified value.
                    Log.e("LogManager", "printStackTrace", e)
                }

            } else {
                val matcher = PATTERN.matcher(logName)
                if (matcher.find()) {
                    val dateStr = logName.substring(matcher.start(), matcher.end())
                    try {
                        val date: Date = TimeUtils.getSimpleDateFormat(LOG_DATE_FORMAT_STR).parse(dateStr)
                        time = date.time
                    } catch (e: ParseException) {
                        // On a parse error here as well, time keeps its last-modified value.
                        Log.e("LogManager", "printStackTrace", e)
                    }

                }
            }
        }

        return time
    }

    /**
     * Names of archives already produced for upload are matched by the "Android_" prefix and a
     * dash-separated six-field timestamp; such files are deleted instead of unpacked.
     */
    private val REGEX_FOR_UPLOAD_ZIP_NAME = Regex("Android_.*[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}.*")

    private fun checkCompressed(fileName: String): Boolean {
        // Detection relies on the extension only and is case-sensitive; `or` evaluates both
        // checks.
        return fileName.endsWith(".zip") or fileName.endsWith(".7z")
    }
}
