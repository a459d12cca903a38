/*
 * Dismiss callback that clears VersionChecker.updateCancelled so later checks can show a dialog
 * again.
 */
package app.update

val ResetDialogShowingAction: (theDialog: VersionDialog) -> Unit = { theDialog ->
    VersionChecker.updateCancelled = false
}
