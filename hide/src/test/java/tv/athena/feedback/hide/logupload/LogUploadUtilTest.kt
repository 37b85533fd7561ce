/*
 * Tests LogUploadUtil.collectLogBySize on a log folder laid out by hand: a plain log, a 21 MB log,
 * a tiny zip, a zip named like an earlier upload, a zip of two logs and a 7z stored without
 * compression. It checks that too little free storage gives null. Otherwise the result is one
 * Android_ timestamp zip with the chosen logs, and the test checks which inputs were deleted, kept
 * or unpacked.
 */
package tv.athena.feedback.hide.logupload

import android.os.Environment
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class LogUploadUtilTest {

    private val logs = File(RuntimeEnvironment.getApplication().cacheDir, "logs").apply { mkdirs() }
    /**
     * tempDir sits inside logs, and collection removes it once it is done.
     */
    private val tempDir = File(logs, "tempDir").apply { mkdirs() }

    private fun zip(name: String, vararg entries: Pair<String, String>) = File(logs, name).also { file ->
        ZipOutputStream(file.outputStream()).use { out ->
            for ((entry, text) in entries) {
                out.putNextEntry(ZipEntry(entry))
                out.write(text.toByteArray())
            }
        }
    }

    /**
     * The log folder is also the output folder, so the result zip lands in logs.
     */
    private fun collect(vararg files: File) = LogUploadUtil.collectLogBySize(tempDir.path, arrayOf(*files), logs.path)

    @Test
    fun collectLogBySizeRules() {
        val a = File(logs, "a.log").apply { writeText("listed a") }
        // 21 MB of plain log costs 3.15 MB of the 3 MB budget: it is left out, a.log after it is not.
        val big = File(logs, "big.log").apply { RandomAccessFile(this, "rw").use { it.setLength(21L shl 20) } }
        val tiny = zip("tiny.zip", "t.log" to "t")
        // A zip named like compressFiles' output is deleted, and its old.log is left out.
        val uploaded = zip("Android_2026-01-01-00-00-00.zip", "old.log" to "x".repeat(300))
        // Its a.log has the same name as the listed a.log, so the unpacked copy is named
        // a.logfrom_zip; the archive itself is kept.
        val archive = zip("archive.zip", "a.log" to "zipped a ".repeat(30), "b.log" to "zipped b ".repeat(30))
        val sevenZ = File(logs, "more.7z")
        SevenZOutputFile(sevenZ).use { out ->
            out.setContentCompression(SevenZMethod.COPY)
            out.putArchiveEntry(SevenZArchiveEntry().apply { name = "c.log" })
            out.write("seven c ".repeat(30).toByteArray())
            out.closeArchiveEntry()
        }

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100)
        // With only 100 blocks free, collection gives null before it packs anything.
        assertNull(collect(a))

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000)
        val path = collect(big, a, tiny, uploaded, archive, sevenZ)!!

        assertTrue(File(path).name.matches(Regex("Android_[0-9]{4}(-[0-9]{2}){5}\\.zip")))
        val packed = ZipFile(path).use { zip -> zip.entries().toList().associate { it.name to zip.getInputStream(it).reader().readText() } }
        assertEquals(
            mapOf(
                "a.log" to "listed a",
                "a.logfrom_zip" to "zipped a ".repeat(30),
                "b.log" to "zipped b ".repeat(30),
                "c.log" to "seven c ".repeat(30)
            ),
            packed
        )
        assertFalse(tiny.exists())
        assertFalse(uploaded.exists())
        assertTrue(archive.exists())
        // tiny.zip and the earlier upload are gone, archive.zip stays, and the temp folder has
        // been removed.
        assertFalse(tempDir.exists())
    }
}
