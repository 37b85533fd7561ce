/*
 * Collects logs from one or more processes before a feedback upload, then hands the upload to
 * LogUploadTask exactly once. In multi-process mode, excute schedules a forced upload after
 * DELAY_FORCE_TIME and broadcasts a start-flush request that carries this task's id. It then
 * flushes the local log service in a coroutine. Other processes report through onProcessStartFlush
 * and onProcessEndFlush, which add and remove names in processNameList. When that list empties, a
 * delayed upload is posted on mainHandler. startUpload runs only while
 * FeedbackImpl.currentLogFlushTask still has this id.
 */
package tv.athena.feedback.hide.logflush

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.LinkedList
import tv.athena.core.axis.Axis
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.hide.FeedbackImpl
import tv.athena.feedback.hide.logupload.LogUploadTask
import tv.athena.klog.api.ILogService
import tv.athena.klog.api.KLog
import tv.athena.util.ProcessorUtils
import tv.athena.util.RuntimeInfo
import tv.athena.util.taskexecutor.CoroutinesTask

class LogFlushTask(feedbackData: FeedbackData) {
    internal var feedbackData: FeedbackData = feedbackData
    val TAG = "LogFlushTask"
    /**
     * The id is sent in the broadcast and compared in startUpload against
     * FeedbackImpl.currentLogFlushTask.
     */
    val id = this.hashCode()
    var hasForceUpload = false
    /**
     * Names of processes that have reported starting a flush but not yet finishing it; the upload
     * waits until this list is empty.
     */
    val processNameList = LinkedList<String>()

    val mainHandler = Handler(Looper.getMainLooper())

    val myProcessName = ProcessorUtils.getMyProcessName()

    val DELAY_TIME = 500L
    val DELAY_FORCE_TIME = 3000L

    val tryStartUploadRunnable = object : Runnable {
        override fun run() {
            // The hasForceUpload check stops this delayed run from uploading again once the forced
            // runnable has already fired.
            if (processNameList.size == 0 && !hasForceUpload) {
                startUpload()
            }
        }
    }

    val forceStartUploadRunnable = object : Runnable {
        override fun run() {
            KLog.w(TAG, "forceStartUploadRunnable")
            hasForceUpload = true
            startUpload()
        }
    }

    fun excute() {
        if (FeedbackImpl.supportMultiProcessLog) {
            //做个超时强制上传的机制，防止有的进程异常挂掉，导致没有走onProcessEndFlush
            mainHandler.postDelayed(forceStartUploadRunnable, DELAY_FORCE_TIME)
            sendStartFlushAction(RuntimeInfo.getSAppContext())
        }

        // The blocking flush runs inside the coroutine task, and its completion is delivered via
        // CoroutinesTask.UI before an upload is chosen.
        CoroutinesTask<Unit>({
            KLog.w(TAG, "反馈前的最后一条日志")
            Axis.getService(ILogService::class.java)?.flushBlocking(1000)
            KLog.w(TAG, "flushBlocking 完成")
        }).responseOn(CoroutinesTask.UI)
                .onResponse {
                    KLog.w(TAG, "supportMultiProcessLog ${FeedbackImpl.supportMultiProcessLog}")
                    if (!FeedbackImpl.supportMultiProcessLog) {//单进程上传直接处理
                        startUpload()
                    } else {
                        // The current process's name is never added to the list, so removing it
                        // changes nothing, but it still calls tryStartUpload, which schedules the
                        // upload if no other process is pending.
                        onProcessEndFlush(myProcessName)//需要把对应的当前进程移除掉
                    }
                }
                .run()
    }

    private fun sendStartFlushAction(context: Context) {
        val intent = Intent(FeedbackEventBroadcastreceiver.FEEDBACK_START_FLUSH_LOG_ACTION)
        intent.putExtra(FeedbackEventBroadcastreceiver.EXTRA_SEND_PROCESS, myProcessName)
        intent.putExtra(FeedbackEventBroadcastreceiver.EXTRA_ORIGIN_PROCESS, myProcessName)
        intent.putExtra(FeedbackEventBroadcastreceiver.EXTRA_FLUSH_TASK_ID, id)
        context.sendBroadcast(intent)
    }

    fun onProcessStartFlush(processName: String) {
        processNameList.add(processName)
    }

    fun onProcessEndFlush(processName: String?) {
        processNameList.remove(processName)
        tryStartUpload()
    }

    /**
     * Example: two processes start, so the size is 2. The first end leaves 1 and nothing is
     * posted. The second end leaves 0, which cancels the forced run and posts the upload 500 ms
     * later. If another process starts within those 500 ms, the runnable sees size 1 and skips.
     */
    private fun tryStartUpload() {
        if (processNameList.size == 0) {
            mainHandler.removeCallbacks(tryStartUploadRunnable)
            mainHandler.removeCallbacks(forceStartUploadRunnable)
            mainHandler.postDelayed(tryStartUploadRunnable, DELAY_TIME)
        }
    }

    private fun startUpload() {
        FeedbackImpl.currentLogFlushTask?.let {
            KLog.i(TAG, "准备执行打包上传逻辑 this.id: $id it.id: ${it.id}")
            //此处需要判重，否则在有些情况下，比如做个超时强制上传的机制，防止有的进程异常挂掉，导致没有走onProcessEndFlush，会导致重复执行上传
            if (id == it.id) {
                KLog.i(TAG, "开始执行打包上传逻辑")
                LogUploadTask(feedbackData).excute()
                FeedbackImpl.currentLogFlushTask = null
            }
        }
    }

}
