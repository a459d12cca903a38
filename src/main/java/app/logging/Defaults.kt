/*
 * Holds one JVM field, EMPTY, which is a nullable Defaults that is always null.
 */
package app.logging

object Defaults {
    @JvmField
    val EMPTY: Defaults? = null
}
