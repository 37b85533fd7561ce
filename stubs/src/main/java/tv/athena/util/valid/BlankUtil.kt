// Stand-in for the framework's tv.athena.util.valid.BlankUtil.
package tv.athena.util.valid

object BlankUtil {
    fun isBlank(s: String?) = s == null || s.isBlank()
}
