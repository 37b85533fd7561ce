/*
 * Lets the processes of one app cooperate on flushing logs through broadcasts limited to the app's
 * package. A process asked to start flushing replies with a response broadcast, flushes its log
 * service in the background, and then broadcasts an end notice. The process whose
 * currentLogFlushTask in FeedbackImpl matches the task id is told of each response and end. Every
 * message carries the sender's process name, the requester's origin process name and the task id,
 * and the receiver uses these to filter and match messages.
 */
package tv.athena.feedback.hide.logflush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tv.athena.core.axis.Axis
import tv.athena.feedback.hide.FeedbackImpl
import tv.athena.klog.api.ILogService
import tv.athena.klog.api.KLog
import tv.athena.util.ProcessorUtils
import tv.athena.util.taskexecutor.CoroutinesTask

internal class FeedbackEventBroadcastreceiver : BroadcastReceiver() {

    val TAG = "FeedbackEventBroadcastreceiver"

    override fun onReceive(context: Context, intent: Intent) {
        KLog.d(TAG, "onReceive action ${intent.action}")
        KLog.d(
            TAG,
            "getMyProcessName ${ProcessorUtils.myProcessName} EXTRA_SEND_PROCESS ${intent.getStringExtra(
                EXTRA_SEND_PROCESS
            )}"
        )
        //发送的log上传广播和接收的log上传广播是同一个是忽略，和优先由发送方处理
        if (ProcessorUtils.myProcessName == intent.getStringExtra(EXTRA_SEND_PROCESS)
            || intent.getStringExtra(EXTRA_ORIGIN_PROCESS)!!.split(":").get(0) !=
            ProcessorUtils.myProcessName!!.split(":").get(0)
        ) {
            return
        }
        when (intent.action) {
            FEEDBACK_START_FLUSH_LOG_ACTION -> {
                onReceiveStartFlush(context, intent)
            }
            FEEDBACK_RESPONSE_START_FLUSH_LOG_ACTION -> {
                onReceiveResponseStartFlush(context, intent)
            }
            FEEDBACK_END_FLUSH_LOG_ACTION -> {
                onReceiveEndFlush(context, intent)
            }
        }

    }

    private fun onReceiveStartFlush(context: Context, receiveIntent: Intent) {
        sendResponseStartFlush(context, receiveIntent)
        // The end broadcast is sent on the UI thread whether the bounded flush returns or fails,
        // so the requester gets an end notice in both cases.
        CoroutinesTask {
            Axis.getService(ILogService::class.java)?.flushBlocking(1000)
        }.responseOn(CoroutinesTask.UI)
            .errorOn(CoroutinesTask.UI)
            .onError {
                sendEndFlush(context, receiveIntent)
            }
            .onResponse {
                sendEndFlush(context, receiveIntent)
            }.run()
    }

    private fun sendResponseStartFlush(context: Context, receiveIntent: Intent) {
        KLog.d(TAG, "sendResponseStartFlush")
        val intent = Intent(FEEDBACK_RESPONSE_START_FLUSH_LOG_ACTION)
        intent.setPackage(context.packageName)
        intent.putExtra(EXTRA_SEND_PROCESS, ProcessorUtils.myProcessName)
        // The requester becomes the origin, so the reply passes the origin check in the
        // requester's process. The task id is echoed back and defaults to 0 when absent.
        intent.putExtra(EXTRA_ORIGIN_PROCESS, receiveIntent.getStringExtra(EXTRA_SEND_PROCESS))
        intent.putExtra(EXTRA_FLUSH_TASK_ID, receiveIntent.getIntExtra(EXTRA_FLUSH_TASK_ID, 0))
        context.sendBroadcast(intent)
    }

    private fun sendEndFlush(context: Context, receiveIntent: Intent) {
        KLog.d(TAG, "sendEndFlush")
        val intent = Intent(FEEDBACK_END_FLUSH_LOG_ACTION)
        intent.setPackage(context.packageName)
        intent.putExtra(EXTRA_SEND_PROCESS, ProcessorUtils.myProcessName)
        intent.putExtra(EXTRA_ORIGIN_PROCESS, receiveIntent.getStringExtra(EXTRA_SEND_PROCESS))
        intent.putExtra(EXTRA_FLUSH_TASK_ID, receiveIntent.getIntExtra(EXTRA_FLUSH_TASK_ID, 0))
        context.sendBroadcast(intent)
    }

    private fun onReceiveEndFlush(context: Context, receiveIntent: Intent) {
        KLog.d(TAG, "onReceiveEndFlush")
        FeedbackImpl.currentLogFlushTask?.let {
            // Only an id equal to the current task's id counts; end notices meant for a replaced
            // task are dropped.
            if (it.id == receiveIntent.getIntExtra(EXTRA_FLUSH_TASK_ID, 0)) {
                it.onProcessEndFlush(receiveIntent.getStringExtra(EXTRA_SEND_PROCESS))
            }
        }
    }

    private fun onReceiveResponseStartFlush(context: Context, receiveIntent: Intent) {
        KLog.d(TAG, "onReceiveResponseStartFlush")
        FeedbackImpl.currentLogFlushTask?.let {
            if (it.id == receiveIntent.getIntExtra(EXTRA_FLUSH_TASK_ID, 0)) {
                // The response must carry EXTRA_SEND_PROCESS, since it is passed to the task as
                // non-null.
                it.onProcessStartFlush(receiveIntent.getStringExtra(EXTRA_SEND_PROCESS)!!)
            }
        }
    }

    /**
     * The three actions are exactly those FeedbackImpl registers this receiver for, and the three
     * extras are the routing fields that every message shares.
     */
    companion object {
        // 开始刷新上传相关日志
        val FEEDBACK_START_FLUSH_LOG_ACTION = "FEEDBACK_START_FLUSH_LOG_ACTION"
        val FEEDBACK_RESPONSE_START_FLUSH_LOG_ACTION =
            "FEEDBACK_RESPONSE_START_FLUSH_LOG_ACTION"
        val FEEDBACK_END_FLUSH_LOG_ACTION = "FEEDBACK_END_FLUSH_LOG_ACTION"
        val EXTRA_FLUSH_TASK_ID = "EXTRA_FLUSH_TASK_ID"
        val EXTRA_SEND_PROCESS = "EXTRA_SEND_PROCESS"
        val EXTRA_ORIGIN_PROCESS = "EXTRA_ORIGIN_PROCESS"
    }
}
