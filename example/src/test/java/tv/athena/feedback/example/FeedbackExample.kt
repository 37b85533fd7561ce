/*
 * Runs an app's whole feedback flow under Robolectric, from logging and screenshots to a server
 * that reads the upload. The test sets the app context and fakes free storage, then starts a
 * MockWebServer whose dispatcher splits the multipart request and prints each part. It then gets
 * the feedback service from Axis, logs two lines, writes two PNG screenshots and sends a feedback
 * that points at that server. The AtomicBoolean done links the server thread and the listener back
 * to the test thread, which drives the main looper until done is set or 30 seconds pass, then
 * closes the server.
 */
package tv.athena.feedback.example

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper.getMainLooper
import java.io.File
import java.time.Duration
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MultipartReader
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import tv.athena.core.axis.Axis
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.api.IFeedbackService
import tv.athena.klog.api.KLog
import tv.athena.util.RuntimeInfo

/**
 * An app sending feedback, run under Robolectric: `mvn -B verify -pl example -am -Dexample.skip=false`.
 */
@RunWith(RobolectricTestRunner::class)
class FeedbackExample {

    @Test
    fun sendFeedback() {
        // The host's part: the app context, the device's free space and a feedback server here.
        val application = RuntimeEnvironment.getApplication()
        // The stub log service finds its log folder through this context, so it must be set before
        // anything is logged or sent.
        RuntimeInfo.sAppContext = application
        // Registers 100,000 blocks in total, free and available for external storage so the
        // library's space check passes; LogUploadUtilTest shows that with 100 blocks collection
        // gives null.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000)
        // Written from the server thread on a request and from the listener on failure, and read
        // by the wait loop on the test thread; an AtomicBoolean makes the write visible across
        // those threads.
        val done = AtomicBoolean()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The boundary is whatever follows boundary= in the Content-Type header;
                // MultipartReader needs it to find where each part ends.
                val boundary = request.headers["Content-Type"]!!.substringAfter("boundary=")
                val reader = MultipartReader(Buffer().write(request.body!!), boundary)
                while (true) {
                    // nextPart gives null after the closing boundary, and that ends the loop.
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"]!!
                    // The part named nyy is printed as text; every other part is read as a zip,
                    // and the name and size of each of its entries is printed.
                    if ("name=\"nyy\"" in disposition) {
                        println("server: nyy = " + part.body.readUtf8())
                    } else {
                        println("server: $disposition")
                        ZipInputStream(part.body.inputStream()).use { zip ->
                            generateSequence { zip.nextEntry }.forEach {
                                // generateSequence stops at the first null from nextEntry, and
                                // readBytes reads only up to the end of the current entry.
                                println("server:   ${it.name} ${zip.readBytes().size} bytes")
                            }
                        }
                    }
                }
                // Set only after the whole body has been read, so the wait loop ends once every
                // part has reached the server.
                done.set(true)
                return MockResponse(body = "ok")
            }
        }
        server.start()

        // The app's part.
        val feedback = Axis.getService(IFeedbackService::class.java)!!
        feedback.init(application)
        KLog.i("ExampleApp", "main screen shown")
        // The %s is filled by String.format, giving "image banner.png failed to load"; both lines
        // wait in KLog's buffer until a flush writes them to a klog_ file.
        KLog.w("ExampleApp", "image %s failed to load", "banner.png")

        val small = screenshot("small.png", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        // Random(1) gives the same pixels on every run, and or Color.BLACK sets the alpha byte so
        // each pixel is opaque; random pixels barely compress, so this PNG is several MB.
        val noise = Random(1).let { random -> IntArray(1200 * 1000) { random.nextInt() or Color.BLACK } }
        // FeedbackServiceTest asserts that this same 1200 x 1000 noise is at least 3 MB as a PNG,
        // so the library sends it at 600 pixels wide.
        val large = screenshot("large.png", Bitmap.createBitmap(noise, 1200, 1000, Bitmap.Config.ARGB_8888))
        println("app: screenshots ${small.length()} and ${large.length()} bytes")

        // The call returns before the upload ends; the outcome comes back through the listener and
        // the dispatcher.
        feedback.sendNewLogUploadFeedback(
            FeedbackData.Builder("example-app", 10001L, "The banner never loads")
                .setContactInfo("user@example.com")
                .setImagePathlist(listOf(small.path, large.path))
                .setUploadUrl(server.url("/userFeedback").toString())
                .setFeedbackStatusListener(object : FeedbackData.FeedbackStatusListener {
                    override fun onProgressChange(progress: Int) = println("listener: onProgressChange($progress)")
                    // onComplete only prints: on success, the wait ends through the dispatcher's
                    // flag.
                    override fun onComplete() = println("listener: onComplete()")
                    override fun onFailure(failReason: FeedbackData.FeedbackStatusListener.FailReason) {
                        println("listener: onFailure($failReason)")
                        // Failure also sets done, so a failed collection or upload ends the wait
                        // at once instead of after 30 seconds.
                        done.set(true)
                    }
                })
                .create()
        )

        // The main thread runs what is posted to it until the server has the feedback or it failed.
        val end = System.currentTimeMillis() + 30_000
        while (!done.get() && System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock 100 ms ahead and runs whatever is due by then; the
            // real sleep gives the server and uploader threads time to work.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // done is set inside dispatch, before the response goes back, so the uploader's callbacks
        // come later; this half second gives them time to print.
        Thread.sleep(500)
        server.close()
    }

    /**
     * Writes the bitmap as a PNG into the app's files folder and returns that File; PNG is
     * lossless, so the quality of 100 has no effect.
     */
    private fun screenshot(name: String, bitmap: Bitmap) = File(RuntimeEnvironment.getApplication().filesDir, name).also { file ->
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
