// Stand-in for the framework's tv.athena.util.image.YYImageUtils.
package tv.athena.util.image

import android.graphics.Bitmap

object YYImageUtils {
    /** [bitmap] scaled by [scale] in both directions; null for null. */
    fun resize(bitmap: Bitmap?, scale: Float): Bitmap? = bitmap?.let {
        Bitmap.createScaledBitmap(it, (it.width * scale).toInt(), (it.height * scale).toInt(), true)
    }
}
