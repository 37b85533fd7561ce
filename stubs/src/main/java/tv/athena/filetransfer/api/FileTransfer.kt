// Stand-in for the framework's uploader tv.athena.filetransfer.api: a plain multipart/form-data
// POST over HttpURLConnection.
package tv.athena.filetransfer.api

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread

/** A file sent as the form part [partName]. */
class Multipart(val path: String, val fileName: String, val contentType: String, val partName: String)

/** [params] go as plain form fields, [headers] as request headers. */
class UploadInfo(
    val url: String,
    val parts: List<Multipart>,
    val params: Map<String, String>,
    val headers: Map<String, String>?
)

interface IFileTransferCallback {
    fun onProgressChange(progress: Int)
    fun onComplete(response: String)
    fun onFailure(error: String)
    fun onCanceled()
    fun onPaused()
}

interface IFileTransferService {
    fun uploadFile(uploadInfo: UploadInfo, callback: IFileTransferCallback)
}

class FileTransferService : IFileTransferService {

    /** Posts on a thread of its own: progress in percent as the bytes go out, the body on 2xx. */
    override fun uploadFile(uploadInfo: UploadInfo, callback: IFileTransferCallback) {
        thread(name = "FileTransferService") {
            try {
                val boundary = UUID.randomUUID().toString()
                val body = ByteArrayOutputStream()
                fun text(s: String) = body.write(s.toByteArray())
                for ((name, value) in uploadInfo.params) {
                    text("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
                }
                for (part in uploadInfo.parts) {
                    text("--$boundary\r\nContent-Disposition: form-data; name=\"${part.partName}\"; " +
                        "filename=\"${part.fileName}\"\r\nContent-Type: ${part.contentType}\r\n\r\n")
                    body.write(File(part.path).readBytes())
                    text("\r\n")
                }
                text("--$boundary--\r\n")
                val bytes = body.toByteArray()

                val connection = URL(uploadInfo.url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                uploadInfo.headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { out ->
                    for (offset in bytes.indices step CHUNK) {
                        val end = minOf(offset + CHUNK, bytes.size)
                        out.write(bytes, offset, end - offset)
                        callback.onProgressChange((end * 100L / bytes.size).toInt())
                    }
                }
                val code = connection.responseCode
                if (code in 200..299) {
                    callback.onComplete(connection.inputStream.bufferedReader().use { it.readText() })
                } else {
                    callback.onFailure("HTTP $code")
                }
                connection.disconnect()
            } catch (e: Exception) {
                callback.onFailure(e.toString())
            }
        }
    }

    private companion object {
        const val CHUNK = 8192
    }
}
