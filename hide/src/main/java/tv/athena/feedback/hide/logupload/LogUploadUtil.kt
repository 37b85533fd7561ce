/*
 * Gathers app log files into one upload archive, and offers helpers that save a screenshot and
 * read a log's time from its file name. collectLogBySize asks fillAppLogs to pick files within a
 * size budget of LogUploadTask.COMPRESS_SIZE megabytes and checks free external storage. It then
 * unpacks already-compressed logs into tempDir, merges them with plain logs by file name, and
 * compresses the lot into logPath through LogZipCompress. After tempDir has been read, it is
 * deleted on every remaining path. saveImg and parseLogCreateTime stand alone.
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
import java.util.regex.Pattern
import tv.athena.feedback.hide.logupload.logcompress.LogZipCompress
import tv.athena.klog.api.KLog
import tv.athena.util.FP
import tv.athena.util.TimeUtils
import tv.athena.util.file.YYFileUtils
import tv.athena.util.valid.BlankUtil

internal object LogUploadUtil {

    val TAG = "feedback_LogUploadUtil"
    /**
     * Equals 3 * 1024 * 1024 = 3,145,728 bytes.
     */
    val IMG_SIZE_ZOOM_LIMIT = 1024 * 1024 * 3
    /**
     * png图片后缀
     */
    val PNG_SUFFIX = ".png"

    /**
     * jpg图片后缀
     */
    val JPG_SUFFIX = ".jpg"

    /**
     * webp图片后缀
     */
    val WEBP_SUFFIX = ".webp"

    /**
     * Estimated zipped size as a fraction of a raw log; fillAppLogs charges a plain 10 MB log 1.5
     * MB against the budget.
     */
    private const val AVERAGE_LOG_ZIP_COMPRESSION_RATIO = 0.15f

    /**
     * Each pattern pairs with the date format below it: a four-digit year, then two-digit month,
     * day and hour, joined by underscores, and optionally two-digit minutes.
     */
    private const val PATTERN_STR = "[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}"
    private const val PATTERN_WITH_MINUTE_STR = "[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}"
    private const val LOG_DATE_FORMAT_STR = "yyyy_MM_dd_HH"
    private const val LOG_DATE_WITH_MINUTE_FORMAT_STR = "yyyy_MM_dd_HH_mm"

    private val PATTERN = Pattern.compile(PATTERN_STR)
    private val PATTERN_WITH_MINUTE = Pattern.compile(PATTERN_WITH_MINUTE_STR)
    private val PATTERN_FOR_LOG_NAME = ".*[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}.*"
    /**
     * Used with matches, so the whole name must fit: "Android_", anything, then a dash-separated
     * stamp of a four-digit group and five two-digit groups. Compressed files named this way are
     * deleted instead of unpacked.
     */
    private val REGEX_FOR_UPLOAD_ZIP_NAME = Regex("Android_.*[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}.*")

    /**
     * Free bytes on external storage, computed as available blocks times block size. Any failure,
     * including a null storage path, yields 0, which makes collectLogBySize give up.
     */
    private val sdFreeSize: Long
        get() {
            val path = Environment.getExternalStorageDirectory()
            return try {
                val sf = StatFs(path!!.path)
                val blockSize = sf.blockSize.toLong()
                val freeBlocks = sf.availableBlocks.toLong()
                freeBlocks * blockSize
            } catch (th: Throwable){
                KLog.e(TAG, "sdFreeSize error ", th)
                0
            }
        }


    /**
     * 删除文件夹和文件夹里面的文件
     *
     * @param dir
     */
    fun deleteDir(dir: File): Boolean {
        // Deletes depth-first, because File.delete cannot remove a directory that still has
        // entries. It stops at the first child that fails, leaving the rest in place. A null
        // listing returns false.
        if (dir.isDirectory) {
            val children = dir.list() ?: return false
            for (child in children) {
                if (!deleteDir(File(dir, child))) {
                    return false
                }
            }
        }
        return dir.delete()
    }

    /**
     * 保存图片
     *
     * @param bitmap     要保存的bitmap
     * @param parentPath 保存这张图片的父路径
     * @param format     要保存的图片格式
     * @return 返回的是图片保存在本地的路径
     */
    @WorkerThread
    fun saveImg(bitmap: Bitmap?, name: String, parentPath: String, format: Bitmap.CompressFormat?): String {
        var imgPath = ""
        var newImgName = name
        var mFormat = format
        // A null format falls back to JPEG, which also decides the suffix below.
        if (mFormat == null) {
            mFormat = Bitmap.CompressFormat.JPEG
        }
        // Appends the format's suffix unless the name already ends in it, so "shot.png" saved as
        // JPEG becomes "shot.png.jpg". An empty name gets no suffix.
        if (!TextUtils.isEmpty(newImgName)) {
            var str = ""
            if (newImgName.lastIndexOf(".") != -1) {
                str = newImgName.substring(newImgName.lastIndexOf("."), newImgName.length)
            }
            when (mFormat) {
                Bitmap.CompressFormat.JPEG -> if (JPG_SUFFIX != str) {
                    newImgName += JPG_SUFFIX
                }
                Bitmap.CompressFormat.PNG -> if (PNG_SUFFIX != str) {
                    newImgName += PNG_SUFFIX
                }
                Bitmap.CompressFormat.WEBP -> if (WEBP_SUFFIX != str) {
                    newImgName += WEBP_SUFFIX
                }
                else -> {
                }
            }
        }
        // A null or recycled bitmap, or an empty parent path, skips saving and returns "".
        if (bitmap != null && !bitmap.isRecycled && !FP.empty(parentPath)) {
            try {
                val appDir = File(parentPath)
                if (!appDir.exists()) {
                    appDir.mkdir()
                }
                val file = File(appDir, newImgName)
                // Any existing file of the same name is removed first, so the new image replaces
                // it.
                if (file.exists()) {
                    file.delete()
                }
                // Writes at quality 80; use closes the stream even when compress or flush throws.
                FileOutputStream(file).use { fos ->
                    bitmap.compress(mFormat, 80, fos)
                    fos.flush()
                }
                // The path is set only after writing finished without an exception; any exception
                // leaves the result "".
                imgPath = file.absolutePath
                KLog.d(TAG, "[saveImg] path: %s", imgPath)
            } catch (e: Exception) {
                KLog.e(TAG, "save error", e)
            }

        } else {
            KLog.e(TAG, "[saveImg] wrong params, parentPath: $parentPath")
        }
        return imgPath
    }


    /**
     * Returns the absolute path of the new archive, or null when nothing was compressed or any
     * step failed.
     */
    fun collectLogBySize(tempDir: String, logList: Array<File>?, logPath: String): String? {
        KLog.i(TAG, "collectLogBySize")
        val srcLogFiles = ArrayList<File>()
        // fillAppLogs fails only for a null or empty logList.
        if (!fillAppLogs(srcLogFiles, logList)) {
            KLog.e(TAG, "collectLogBySize !fillAppLogs(appLogFiles, logUploadTask)")
            return null
        }

        val freeSize = sdFreeSize
        // Needs free space above ten times the budget in bytes; with COMPRESS_SIZE of 5 that is
        // more than 50 MiB.
        if (freeSize <= LogUploadTask.COMPRESS_SIZE * 1024 * 1024 * 10) {
            KLog.e(TAG, "collectLogBySize getSDFreeSize = " + freeSize + " <= " + LogUploadTask.COMPRESS_SIZE * 1024 * 1024 * 10)
            return null
        }
        var compressFilePath: String? = null
        val waitCompressFiles = ArrayList<File>()
        if (srcLogFiles.isNotEmpty()) {

            for (logFile in srcLogFiles) {
                // Compressed inputs under 200 bytes are deleted from disk, earlier upload archives
                // are removed, and the rest are unpacked into tempDir. Errors are logged and that
                // file is skipped.
                if (checkCompressed(logFile.name)) {
                    try {
                        if (logFile.length() < 200) {
                            logFile.delete()
                            continue
                        }
                        if (logFile.name.matches(REGEX_FOR_UPLOAD_ZIP_NAME)) {
                            YYFileUtils.removeFile(logFile.absolutePath)
                            KLog.e(TAG, "collectLogBySize delete uploaded file " + logFile.absolutePath)
                            continue
                        }
                        LogZipCompress.getInstance().decompress(logFile, tempDir)
                    } catch (e: Exception) {
                        KLog.e(TAG, "collectLogBySize ", e)
                    }

                } else {
                    // Plain logs are queued by name; the first file with a given name wins.
                    if (!isDuplicationFile(waitCompressFiles, logFile)) {
                        waitCompressFiles.add(logFile)
                    }
                }
            }
        }
        // Unpacked entries join the queue. One whose name clashes gets "from_zip" appended to its
        // full path, so "a.log" becomes "a.logfrom_zip". If that name is taken too, or the rename
        // fails, the entry is left out.
        val tempDirFile = File(tempDir)
        val tempFiles = tempDirFile.listFiles()
        if (tempFiles != null) {
            for (tempFile in tempFiles) {
                if (!isDuplicationFile(waitCompressFiles, tempFile)) {
                    waitCompressFiles.add(tempFile)
                } else {
                    val newFile = File(tempFile.canonicalPath + "from_zip")
                    if (newFile.exists() || isDuplicationFile(waitCompressFiles, newFile)) {
                        KLog.e(TAG, "collectLogBySize renameFail " + newFile.canonicalPath + " exists")
                    } else {
                        if (tempFile.renameTo(newFile)) {
                            waitCompressFiles.add(newFile)
                        }
                    }
                }
            }
        }
        // With an empty queue no archive is made, and the method returns null after clearing
        // tempDir.
        if (waitCompressFiles.size > 0) {
            insurePathExist(logPath)
            val pair = LogZipCompress.getInstance().compressFiles(waitCompressFiles, 0, logPath)
            // Success means error code 0 and a non-blank archive path.
            if (pair.first == 0 && !BlankUtil.isBlank(pair.second)) {
                compressFilePath = pair.second
                KLog.i(TAG, "collectLogBySize compressFiles success = " + pair.second)
            } else {
                KLog.e(TAG, "collectLogBySize compressFiles errorId = " + pair.first)
                deleteDir(tempDirFile)
                return null
            }
        }

        deleteDir(tempDirFile)
        return compressFilePath
    }

    private fun insurePathExist(path: String) {
        val logParentFile = File(path)
        if (!logParentFile.exists()) {
            logParentFile.mkdirs()
        }
    }

    private fun isDuplicationFile(fileList: ArrayList<File>, file: File): Boolean {
        // Compares names only, so same-named files in different directories count as duplicates.
        val fileName = file.name
        for (itemFile in fileList) {
            if (itemFile.name == fileName) {
                KLog.i(TAG, "isDuplicationFile " + file.canonicalPath + "  " + itemFile.canonicalPath)
                return true
            }
        }
        return false
    }

    private fun fillAppLogs(srcLogFiles: MutableList<File>, logArray: Array<File>?): Boolean {
        if (logArray == null || logArray.isEmpty()) {
            KLog.e(TAG, "logArray == null || logArray.size == 0")
            return false
        } else {
            // Budget in bytes as a float. Compressed files cost their full length, plain logs 15%
            // of it. Files that do not fit are skipped, but later, smaller ones may still fit, so
            // array order matters: with 10 MiB, an 8 MiB zip leaves 2 MiB, and a 20 MiB log
            // costing 3 MiB is dropped.
            var residualSize = (LogUploadTask.COMPRESS_SIZE * 1024 * 1024).toFloat()
            for (logFile in logArray) {
                // Missing files and directories are ignored without using budget.
                if (logFile.exists() && !logFile.isDirectory) {
                    if (checkCompressed(logFile.name)) {
                        if (residualSize - logFile.length() >= 0) {
                            residualSize -= logFile.length().toFloat()
                            srcLogFiles.add(logFile)
                        }
                    } else {
                        if (residualSize - AVERAGE_LOG_ZIP_COMPRESSION_RATIO * logFile.length() >= 0) {
                            residualSize -= AVERAGE_LOG_ZIP_COMPRESSION_RATIO * logFile.length()
                            srcLogFiles.add(logFile)
                        } else {
                            KLog.e(TAG, "fillAppLogs discard file : " + logFile.name)
                        }
                    }
                }
            }

            // Returns true even if no file fit the budget.
            return true
        }
    }

    fun parseLogCreateTime(logFile: File): Long {
        // lastModified is the fallback whenever the name has no dot, no stamp, or an unparsable
        // stamp.
        var createTime = logFile.lastModified()
        if (!logFile.name.contains(".")) {
            return createTime
        }

        // Only the text before the first dot is searched, so a stamp after it is ignored.
        val logName = logFile.name.substring(0, logFile.name.indexOf("."))
        val minuteMatcher = PATTERN_WITH_MINUTE.matcher(logName)
        // The minute pattern is tried first because the hour pattern also matches the start of a
        // minute stamp and would drop the minutes. find lets the stamp sit anywhere in the name.
        if (minuteMatcher.find()) {
            val str = logName.substring(minuteMatcher.start(), minuteMatcher.end())
            try {
                val logDate = TimeUtils.getSimpleDateFormat(LOG_DATE_WITH_MINUTE_FORMAT_STR).parse(str)
                createTime = logDate.time
            } catch (e: ParseException) {
                Log.e("LogManager", "printStackTrace", e)
            }

        } else {
            val hourMatcher = PATTERN.matcher(logName)
            if (hourMatcher.find()) {
                val str = logName.substring(hourMatcher.start(), hourMatcher.end())
                try {
                    val logDate = TimeUtils.getSimpleDateFormat(LOG_DATE_FORMAT_STR).parse(str)
                    createTime = logDate.time
                } catch (e: ParseException) {
                    Log.e("LogManager", "printStackTrace", e)
                }
            }
        }
        return createTime
    }

    /**
     * The suffix check is case-sensitive, so ".ZIP" counts as a plain log.
     */
    private fun checkCompressed(fileName: String): Boolean {
        return fileName.endsWith(".zip") || fileName.endsWith(".7z")
    }
}
