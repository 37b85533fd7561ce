/*
 * Tests the feedback service, obtained from Axis under Robolectric, against a MockWebServer that
 * setUp starts and tearDown closes. The listener records each callback as a string, and the tests
 * compare those strings after waitUntil has driven the main looper. Helpers split a recorded
 * multipart request into named parts and a zip part into its entries. The tests then check what
 * reached the server, which zips stay in the log folder and which broadcasts were sent to
 * coordinate log flushing between processes.
 */
package tv.athena.feedback.hide

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.os.Looper.getMainLooper
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MultipartReader
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import tv.athena.core.axis.Axis
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.api.FeedbackData.FeedbackStatusListener.FailReason
import tv.athena.feedback.api.IFeedbackService
import tv.athena.feedback.hide.logflush.FeedbackEventBroadcastreceiver.Companion.EXTRA_FLUSH_TASK_ID
import tv.athena.feedback.hide.logflush.FeedbackEventBroadcastreceiver.Companion.EXTRA_ORIGIN_PROCESS
import tv.athena.feedback.hide.logflush.FeedbackEventBroadcastreceiver.Companion.EXTRA_SEND_PROCESS
import tv.athena.feedback.hide.logflush.FeedbackEventBroadcastreceiver.Companion.FEEDBACK_END_FLUSH_LOG_ACTION
import tv.athena.feedback.hide.logflush.FeedbackEventBroadcastreceiver.Companion.FEEDBACK_RESPONSE_START_FLUSH_LOG_ACTION
import tv.athena.feedback.hide.logflush.FeedbackEventBroadcastreceiver.Companion.FEEDBACK_START_FLUSH_LOG_ACTION
import tv.athena.klog.api.KLog
import tv.athena.util.RuntimeInfo

@RunWith(RobolectricTestRunner::class)
class FeedbackServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the folder that the stub LogService writes to and lists, so the tests can see the
     * collected zips and can block the folder.
     */
    private val logs = File(app.cacheDir, "logs")
    private val server = MockWebServer()
    /**
     * A CopyOnWriteArrayList lets callbacks add entries from any thread while the test thread
     * reads the list.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : FeedbackData.FeedbackStatusListener {
        override fun onProgressChange(progress: Int) { events += "progress $progress" }
        override fun onComplete() { events += "complete" }
        override fun onFailure(failReason: FailReason) { events += "failure $failReason" }
    }
    private lateinit var service: IFeedbackService

    @Before
    fun setUp() {
        // Robolectric gives each test a new application, so the context that the log service uses
        // is reset to it here.
        RuntimeInfo.sAppContext = app
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000)
        // Each test has a new application, while the singletons stay.
        FeedbackImpl.supportMultiProcessLog = false
        FeedbackImpl.currentLogFlushTask = null
        server.start()
        // Axis keeps the one instance it built, so every test shares the same service, as
        // axisGivesTheFeedbackService checks.
        service = Axis.getService(IFeedbackService::class.java)!!
    }

    @After
    fun tearDown() = server.close()

    /**
     * Fails the test after 10 seconds of real time; each round moves the main looper 100 ms ahead
     * to run posted work, then sleeps 10 ms for other threads.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * Returns the builder rather than the data, so each test can add its own lists before create.
     */
    private fun feedback() = FeedbackData.Builder("app-1", 42L, "it froze")
        .setContactInfo("me@example.com")
        .setUploadUrl(server.url("/feedback").toString())
        .setFeedbackStatusListener(listener)

    /**
     * listFiles gives null when logs is missing or is a plain file, and orEmpty turns that into an
     * empty list.
     */
    private fun zips() = logs.listFiles().orEmpty().filter { it.name.endsWith(".zip") }

    private fun parts(request: RecordedRequest): Map<String, ByteArray> {
        val boundary = request.headers["Content-Type"]!!.substringAfter("boundary=")
        val reader = MultipartReader(Buffer().write(request.body!!), boundary)
        val parts = HashMap<String, ByteArray>()
        while (true) {
            val part = reader.nextPart() ?: return parts
            // The name is the text between name=" and the next quote, so form-data; name="file";
            // filename=... gives file; if a name repeats, the later body wins.
            val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')
            parts[name] = part.body.readByteArray()
        }
    }

    /**
     * Maps each entry's name to its bytes; if a name repeats, the later entry wins.
     */
    private fun entries(zip: ByteArray) = ZipInputStream(zip.inputStream()).use { input ->
        generateSequence { input.nextEntry }.associate { it.name to input.readBytes() }
    }

    @Test
    fun axisGivesTheFeedbackService() {
        val service = Axis.getService(IFeedbackService::class.java)
        assertTrue(service is FeedbackService)
        assertSame(service, Axis.getService(IFeedbackService::class.java))
    }

    @Test
    fun feedbackReachesTheServer() {
        server.enqueue(MockResponse(body = "ok"))
        KLog.i("App", "before the feedback")
        // These three bytes are not a real PNG, yet they arrive byte for byte as upload_img0.jpg,
        // so a small screenshot is copied, not decoded.
        val shot = File(app.filesDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A screenshot of 3 MB or more is shrunk to half its width and height.
        val noise = Random(1).let { random -> IntArray(1200 * 1000) { random.nextInt() or Color.BLACK } }
        val large = File(app.filesDir, "large.png")
        large.outputStream().use { Bitmap.createBitmap(noise, 1200, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // 3 shl 20 is 3,145,728 bytes, so this image is over the size at which shrinking starts.
        assertTrue(large.length() >= 3 shl 20)
        val extra = File(app.filesDir, "extra.log").apply { writeText("extra line") }
        val custom = File(app.filesDir, "custom.txt").apply { writeText("custom file") }

        service.sendNewLogUploadFeedback(
            feedback().setImagePathlist(listOf(shot.path, large.path)).setExternPathlist(listOf(extra))
                .setCustomPathlist(listOf(custom)).create()
        )
        waitUntil { server.requestCount == 1 }

        val request = server.takeRequest()
        assertEquals("/feedback", request.url.encodedPath)
        val parts = parts(request)
        val nyy = JsonParser.parseString(String(parts["nyy"]!!)).asJsonObject
        assertEquals("app-1", nyy["appId"].asString)
        assertEquals("it froze", nyy["data"].asJsonObject["feedback"].asString)
        assertEquals("me@example.com", nyy["data"].asJsonObject["contactInfo"].asString)
        val entries = entries(parts["file"]!!)
        assertArrayEquals(byteArrayOf(1, 2, 3), entries["upload_img0.jpg"])
        // upload_img1 is the second path in the list; half of its 1200-pixel width is the 600
        // asserted here.
        assertEquals(600, entries["upload_img1.jpg"]!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }.width)
        assertEquals("extra line", String(entries["extra.log"]!!))
        assertEquals("custom file", String(entries["custom.txt"]!!))
        // The KLog line waits in the stub's buffer until the service's flush writes a klog_ file,
        // and that file is collected into the zip.
        assertTrue(entries.filterKeys { it.startsWith("klog_") }.values.any { "before the feedback" in String(it) })
        // The collected zip is deleted after the upload, so this wait also covers that cleanup.
        waitUntil { zips().isEmpty() }
        assertEquals("complete", events.first())
        // complete is the first event and progress 100 the last, so the final progress report
        // comes after onComplete.
        assertEquals("progress 100", events.last())
    }

    @Test
    fun collectAndUploadFailuresReachTheListener() {
        // A file where the log folder would be: the log service can write and list nothing.
        logs.writeText("")
        // With logs a plain file, collection fails: the listener gets CollectLogFail and no
        // request is made.
        service.sendNewLogUploadFeedback(feedback().create())
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("failure CollectLogFail"), events)
        assertEquals(0, server.requestCount)

        logs.delete()
        events.clear()
        // Once the file is gone, collection works again, and a 500 response then makes the upload
        // fail.
        server.enqueue(MockResponse(code = 500))
        service.sendNewLogUploadFeedback(feedback().create())
        waitUntil { "failure UploadFail" in events }
        assertEquals(1, server.requestCount)
        // The collected zip is removed after a failed upload as well.
        assertEquals(listOf<File>(), zips())
    }

    /**
     * Sends an intent restricted to this package, carrying the sending process, the process it is
     * meant for and the flush task id as the receiver's extras.
     */
    private fun broadcast(action: String, send: String, origin: String, taskId: Int) = app.sendBroadcast(
        Intent(action).setPackage(app.packageName).putExtra(EXTRA_SEND_PROCESS, send)
            .putExtra(EXTRA_ORIGIN_PROCESS, origin).putExtra(EXTRA_FLUSH_TASK_ID, taskId)
    )

    /**
     * shadowOf(app) records every sendBroadcast, the test's own and the service's, so the origin
     * is what tells them apart here.
     */
    private fun sent(action: String, origin: String) = shadowOf(app).broadcastIntents
        .any { it.action == action && it.getStringExtra(EXTRA_ORIGIN_PROCESS) == origin }

    @Test
    fun otherProcessesAreAnsweredAndWaitedFor() {
        val me = app.packageName
        val remote = "$me:remote"
        service.init(app)
        service.init(app)
        // Calling init twice still leaves one receiver whose filter has three actions.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.countActions() == 3 })

        broadcast(FEEDBACK_START_FLUSH_LOG_ACTION, remote, remote, 7)
        // The test sent only a start with origin remote, so the end and response found with that
        // origin came from the service, answering for its own flush.
        waitUntil { sent(FEEDBACK_END_FLUSH_LOG_ACTION, remote) }
        assertTrue(sent(FEEDBACK_RESPONSE_START_FLUSH_LOG_ACTION, remote))

        server.enqueue(MockResponse(body = "ok"))
        service.sendNewLogUploadFeedback(feedback().create())
        // The send keeps its flush task in FeedbackImpl.currentLogFlushTask, and the remote
        // replies must carry that task's id.
        val task = FeedbackImpl.currentLogFlushTask!!
        broadcast(FEEDBACK_RESPONSE_START_FLUSH_LOG_ACTION, remote, me, task.id)
        shadowOf(getMainLooper()).idle()
        Thread.sleep(1000)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertSame(task, FeedbackImpl.currentLogFlushTask)
        // Once remote has answered the start, the upload waits: after 1 second of real time and 2
        // seconds of looper time, no request has gone out and the same task is still current.
        assertEquals(0, server.requestCount)

        broadcast(FEEDBACK_END_FLUSH_LOG_ACTION, remote, me, task.id)
        waitUntil { server.requestCount == 1 }
        // The end from remote lets the upload go ahead and clears the current task.
        assertNull(FeedbackImpl.currentLogFlushTask)
    }

    @Test
    fun builderKeepsValuesOverEmptyStrings() {
        val data = FeedbackData.Builder("", 0L, "").setContactInfo("qq 123").setContactInfo("")
            .setGuid("g-1").setGuid(null).setContentType("").create()
        // An empty setContactInfo keeps the earlier contact and setGuid(null) keeps g-1; an empty
        // content type becomes null, while an empty appId stays empty and uid 0 becomes "0".
        assertEquals("", data.appId)
        assertEquals("0", data.uid)
        assertEquals("qq 123", data.contactInfo)
        assertEquals("g-1", data.guid)
        assertNull(data.contentType)
    }
}
