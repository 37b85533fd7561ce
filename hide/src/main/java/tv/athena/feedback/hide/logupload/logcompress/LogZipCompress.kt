/*
 * Unpacks log archives and packs the files to upload into one timestamped zip, all through the
 * single instance that getInstance returns. decompress picks 7z by the name ending and opens every
 * other file as a zip, writing each non-directory entry flat into destDir. compressFiles writes
 * its files as flat entries and reports the outcome as a code and a path.
 */
package tv.athena.feedback.hide.logupload.logcompress

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import tv.athena.klog.api.KLog
import tv.athena.util.TimeUtils

/**
 * 日志压缩：解开日志目录里的 zip / 7z，把待上传的文件打成一个 zip
 */
class LogZipCompress private constructor() {

    /**
     * Unpacks a .zip or .7z archive into destDir, each entry under its own file name.
     */
    fun decompress(file: File, destDir: String) {
        // Only the name ending picks 7z; any other file is opened with ZipFile.
        if (file.name.endsWith(".7z")) {
            SevenZFile.builder().setFile(file).get().use { archive ->
                for (entry in archive.entries) {
                    if (!entry.isDirectory) {
                        archive.getInputStream(entry).use { save(it, destDir, entry.name) }
                    }
                }
            }
        } else {
            ZipFile(file).use { zip ->
                for (entry in zip.entries()) {
                    if (!entry.isDirectory) {
                        zip.getInputStream(entry).use { save(it, destDir, entry.name) }
                    }
                }
            }
        }
    }

    private fun save(input: InputStream, destDir: String, entryName: String) {
        // Only the last path element is kept: a/b/x.log becomes destDir/x.log, and it replaces an
        // earlier file of that name.
        File(destDir, File(entryName).name).outputStream().use { input.copyTo(it) }
    }

    /**
     * Packs the files, each under its name, into outDir/Android_<yyyy-MM-dd-HH-mm-ss>.zip.
     *
     * @param level the deflate level, 0 for the default one
     * @return 0 and the zip's path, or [ERROR_IO] and null
     */
    fun compressFiles(files: List<File>, level: Int, outDir: String): Pair<Int, String?> {
        // The name is only precise to the second, so two calls within one second write the same
        // zip path.
        val time = TimeUtils.getSimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date())
        val zipFile = File(outDir, "Android_$time.zip")
        return try {
            ZipOutputStream(zipFile.outputStream()).use { zip ->
                zip.setLevel(if (level == 0) Deflater.DEFAULT_COMPRESSION else level)
                for (file in files) {
                    // Two files with the same name make putNextEntry throw a ZipException, which
                    // is an IOException, so the whole call returns ERROR_IO.
                    zip.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            Pair(0, zipFile.path)
        } catch (e: IOException) {
            KLog.e(TAG, "compressFiles", e)
            // Removes the partly written zip so that a failure leaves no file behind.
            zipFile.delete()
            Pair(ERROR_IO, null)
        }
    }

    companion object {
        private const val TAG = "feedback_LogZipCompress"
        const val ERROR_IO = 1
        private val instance = LogZipCompress()

        fun getInstance() = instance
    }
}
