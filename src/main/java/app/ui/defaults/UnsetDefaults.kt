/*
 * Holds three mutable JVM-visible fields, each initialised to -1.
 */
package app.ui.defaults

object UnsetDefaults {
    @JvmField
    var unsetFloat: Float = -1.0f
    @JvmField
    var unsetIntFirst: Int = -1
    @JvmField
    var unsetIntSecond: Int = -1
}
