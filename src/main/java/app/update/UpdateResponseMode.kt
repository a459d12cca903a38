/*
 * Passed to UpgradeCheckCallback to choose how check results are delivered.
 */
package app.update

enum class UpdateResponseMode {
    DIALOG,
    BROADCAST,
}
