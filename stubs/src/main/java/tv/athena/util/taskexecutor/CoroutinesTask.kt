// Stand-in for the framework's tv.athena.util.taskexecutor.CoroutinesTask, on kotlinx-coroutines.
package tv.athena.util.taskexecutor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Runs [body] off the main thread, then hands its result to onResponse, or what it threw to
 * onError, on the executor given by responseOn or errorOn: by default the body's own thread.
 */
class CoroutinesTask<T>(private val body: suspend (CoroutineScope) -> T) {
    private var responseExecutor = SAME_THREAD
    private var errorExecutor = SAME_THREAD
    private var response: ((T) -> Unit)? = null
    private var error: ((Throwable) -> Unit)? = null

    fun responseOn(executor: Executor) = apply { responseExecutor = executor }

    fun errorOn(executor: Executor) = apply { errorExecutor = executor }

    fun onResponse(callback: (T) -> Unit) = apply { response = callback }

    fun onError(callback: (Throwable) -> Unit) = apply { error = callback }

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun run() = GlobalScope.launch(Dispatchers.IO) {
        val result = try {
            body(this)
        } catch (e: Throwable) {
            errorExecutor.execute { error?.invoke(e) }
            return@launch
        }
        responseExecutor.execute { response?.invoke(result) }
    }

    companion object {
        /** The main thread. */
        val UI = Executor { Handler(Looper.getMainLooper()).post(it) }
        private val SAME_THREAD = Executor { it.run() }
    }
}
