/*
 * Declares a marker annotation that may be placed only on functions.
 */
package app.annotation

@Target(AnnotationTarget.FUNCTION)
annotation class MethodTag
