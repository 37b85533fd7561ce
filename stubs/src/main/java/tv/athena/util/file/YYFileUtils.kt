// Stand-in for the framework's tv.athena.util.file.YYFileUtils.
package tv.athena.util.file

import java.io.File
import java.io.IOException

object YYFileUtils {
    fun removeFile(path: String) = File(path).delete()

    /** Copies [src] over [dst]; false when it can't. */
    fun copyFile(src: String, dst: String) = try {
        File(src).copyTo(File(dst), true)
        true
    } catch (e: IOException) {
        false
    }
}
