// Stand-in for the framework's tv.athena.annotation: the annotations that the feedback code uses.
package tv.athena.annotation

import kotlin.reflect.KClass

/** Marks the implementation of a service interface; Axis finds it through `<interface>$$AxisBinder`. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class ServiceRegister(val serviceInterface: KClass<*>)

/** Marks a class that a shrinker keeps as it is (its fields are serialized by name). */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class ProguardKeepClass
