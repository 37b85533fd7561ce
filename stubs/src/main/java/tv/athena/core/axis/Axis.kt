// Stand-in for the framework's service registry tv.athena.core.axis.
package tv.athena.core.axis

import java.util.concurrent.ConcurrentHashMap

/** Builds the service behind an interface; implemented by the class `<interface name>$$AxisBinder`. */
interface AxisProvider<T> {
    fun buildAxisPoint(targetPoint: Class<T>): T
}

object Axis {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    /** The one service for [targetPoint], built by its binder on first use; null without a binder. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> getService(targetPoint: Class<T>): T? = services.getOrPut(targetPoint) {
        val binder = try {
            Class.forName(targetPoint.name + "\$\$AxisBinder", true, targetPoint.classLoader)
        } catch (e: ClassNotFoundException) {
            return null
        }
        (binder.getDeclaredConstructor().newInstance() as AxisProvider<T>).buildAxisPoint(targetPoint) as Any
    } as T
}
