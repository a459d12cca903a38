/*
 * Selects the endpoint and request body shape VersionChecker uses.
 */
package app.update

enum class UpdateChannel {
    MELONS,
    GRAPE,
}
