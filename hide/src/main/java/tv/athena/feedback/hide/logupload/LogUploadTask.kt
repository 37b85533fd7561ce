/*
 * Runs one feedback submission in two stages. A CoroutinesTask body resets a temporary folder
 * under the cache logs directory and copies the feedback images (scaled down when large) and the
 * custom files into it. It then hands that folder, together with the log and extra files, to
 * LogUploadUtil.collectLogBySize. A String result is taken as an archive path, which upload sends
 * through IFileTransferService as a multipart request carrying the FeedbackNyyValue JSON. Progress
 * and failures from both stages go to the statusListener of the FeedbackData.
 */
package tv.athena.feedback.hide.logupload

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import java.io.File
import tv.athena.core.axis.Axis
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.api.FeedbackData.FeedbackStatusListener.FailReason
import tv.athena.filetransfer.api.IFileTransferCallback
import tv.athena.filetransfer.api.IFileTransferService
import tv.athena.filetransfer.api.Multipart
import tv.athena.filetransfer.api.UploadInfo
import tv.athena.klog.api.ILogService
import tv.athena.klog.api.KLog
import tv.athena.util.RuntimeInfo
import tv.athena.util.StorageUtils
import tv.athena.util.file.YYFileUtils
import tv.athena.util.image.YYImageUtils
import tv.athena.util.taskexecutor.CoroutinesTask

class LogUploadTask {

    /**
     * The cache directory plus "logs", ending in a separator; it is also passed to
     * collectLogBySize as that call's third argument.
     */
    internal var defaultLogPath: String
    internal var tempDir: String
    internal var feedbackData: FeedbackData

    /**
     * The non-null assertion requires RuntimeInfo to hold the application context before a task is
     * created.
     */
    constructor(feedbackData: FeedbackData) {
        defaultLogPath = StringBuilder().append(StorageUtils.getCacheDir(RuntimeInfo.getSAppContext()!!)).append(File.separator)
            .append("logs").append(File.separator).toString()
        tempDir = defaultLogPath + File.separator + "tempDir" + File.separator
        this.feedbackData = feedbackData
    }

    fun excute() {
        // The body's result decides the upload. Only a String result is uploaded; anything else
        // is reported to the status listener as CollectLogFail.
        CoroutinesTask { _ ->
            Axis.getService(ILogService::class.java)?.flush()

            //创建临时目录
            createTempDir()
            //拷贝图片到临时目录
            copyFeedBackImages(feedbackData.imagePathlist)
            // Custom files keep their own names in the temporary folder, while images are renamed
            // by index.
            feedbackData.customPathlist?.forEach { YYFileUtils.copyFile(it.path, tempDir + it.name) }
            //收集日志到临时目录
            val fileList =
                (Axis.getService(ILogService::class.java)?.fileLogList() ?: emptyArray()) + feedbackData.externPathlist.orEmpty()
            // With no ILogService registered, only the externPathlist entries are collected. The
            // value this call returns is the body's result.
            LogUploadUtil.collectLogBySize(tempDir, fileList, defaultLogPath)
        }.onResponse { obj ->
            if (obj is String) {
                // onComplete here reports that collection succeeded. When the upload itself
                // completes, the archive is only deleted and the listener is not called again.
                feedbackData.statusListener?.onComplete()
                upload(obj)
            } else {
                feedbackData.statusListener?.onFailure(FailReason.CollectLogFail)
            }
        }.onError {
            // An exception thrown in the body is reported the same way as a non-String result.
            feedbackData.statusListener?.onFailure(FailReason.CollectLogFail)
        }.run()
    }

    private fun upload(compressFilePath: String) {
        KLog.i(TAG, "CoroutinesTask uploadFile")
        // If no IFileTransferService is registered, nothing is uploaded and the listener receives
        // nothing further.
        val uploadService = Axis.getService(IFileTransferService::class.java)
        uploadService?.uploadFile(createUploadInfo(compressFilePath), object : IFileTransferCallback{
            override fun onCanceled() {
                KLog.i(TAG, "onCanceled")
                YYFileUtils.removeFile(compressFilePath)
            }

            // Unlike cancel, failure and completion, a pause leaves the archive on disk.
            override fun onPaused() {
                KLog.i(TAG, "onPaused")
            }

            override fun onProgressChange(progress: Int) {
                KLog.i(TAG, "onProgressChange : " + progress)
                feedbackData.statusListener?.onProgressChange(progress)
            }

            override fun onFailure(error: String) {
                KLog.i(TAG, "onFailure :$error")
                YYFileUtils.removeFile(compressFilePath)
                feedbackData.statusListener?.onFailure(FailReason.UploadFail)
            }

            override fun onComplete(response: String) {
                KLog.i(TAG, "onComplete : $response")
                YYFileUtils.removeFile(compressFilePath)
            }

        })
    }

    private fun createUploadInfo(compressFilePath: String): UploadInfo {
        val multipartList = ArrayList<Multipart>()
        // The name is the last path segment, so /data/cache/logs/fb.zip gives fb.zip.
        val fileName : String = compressFilePath.split(File.separator).lastOrNull() ?: "abc.zip"
        val contentType: String = feedbackData.contentType ?: "application/octet-stream"
        multipartList.add(Multipart(compressFilePath, fileName, contentType, "file"))
        val paramMap = HashMap<String, String>()
        // The nyy part is rebuilt from feedbackData at upload time, so its network details reflect
        // that moment.
        paramMap["nyy"] = FeedbackNyyValue.createFeedbackNyyValue(feedbackData).toString()
        // A per-feedback uploadUrl takes precedence over the shared FEEDBACK_POST_NEW_URL.
        return UploadInfo(feedbackData.uploadUrl ?: FEEDBACK_POST_NEW_URL, multipartList, paramMap, null)
    }

    /**
     * 创建日志文件的临时目录
     */
    private fun createTempDir() {
        val dir = File(tempDir)
        // Deleting an existing folder first keeps files from an earlier submission out of this
        // archive. mkdir creates only the last level, so the logs directory above it must already
        // exist.
        if (dir.exists() && dir.isDirectory) {
            LogUploadUtil.deleteDir(dir)
        }
        dir.mkdir()
    }

    /**
     * 拷贝二进制图片到日志临时文件夹
     */
    private fun copyFeedBackImages(pathList: List<String>?): ArrayList<String>? {
        // Returns null for a null or empty list. Otherwise it returns the paths written, which can
        // be fewer than the inputs when a copy or save fails.
        if (pathList != null && pathList.size > 0) {
            val newPathList = ArrayList<String>(pathList.size)
            for (i in 0 until pathList.size) {
                val imgFile = File(pathList.get(i))
                // Names follow list position, so the third image becomes upload_img2.jpg.
                val imageName = "upload_img$i.jpg"
                //超过限制大小的图片做压缩
                if (imgFile.exists() && imgFile.length() >= LogUploadUtil.IMG_SIZE_ZOOM_LIMIT) {
                    KLog.i(TAG, "feedback image is larger then 3M, need scale to 0.5")
                    // Images at or above IMG_SIZE_ZOOM_LIMIT are decoded, resized with a factor of
                    // 0.5 and re-saved as JPEG. Smaller or missing files take the plain copy
                    // branch, where a failed copy is skipped.
                    var bitmap = BitmapFactory.decodeFile(pathList.get(i))
                    //压缩变成1/2
                    bitmap = YYImageUtils.resize(bitmap, 0.5f)
                    var saveImgPath = ""
                    try {
                        saveImgPath = LogUploadUtil.saveImg(
                            bitmap,
                            imageName,
                            tempDir,
                            Bitmap.CompressFormat.JPEG
                        )
                        if (!TextUtils.isEmpty(saveImgPath)) {
                            newPathList.add(saveImgPath)
                        }
                    } catch (e: Exception) {
                        // A save failure is logged and that image is left out, while the remaining
                        // images are still processed.
                        KLog.e(TAG, "copyFeedBackImagePath", e)
                    }
                } else {
                    val imagePath = tempDir + File.separator + imageName
                    if (YYFileUtils.copyFile(pathList[i], imagePath)) {
                        newPathList.add(imagePath)
                    }
                }

            }
            return newPathList
        }
        return null
    }

    companion object {

        internal val TAG = "LogUploadTask"

        val COMPRESS_SIZE = 3
        /**
         * Used when FeedbackData.uploadUrl is not set. Mutable, so it can be reassigned before
         * excute to send to another endpoint.
         */
        var FEEDBACK_POST_NEW_URL = "https://upload.example/userFeedback"
    }

}
