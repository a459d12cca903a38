/*
 * These are the severity tags for stored entries; the constant's name is what appears inside the
 * brackets of a rendered entry.
 */
package app.logging

enum class LogLevel {
    D,
    I,
    W,
    E
}
