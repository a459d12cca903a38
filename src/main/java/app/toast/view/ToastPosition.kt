/*
 * Placement choices read by ToastPopup.show: top, center, or lower.
 */
package app.toast.view

enum class ToastPosition {

    TOP,

    CENTER,

    BOTTOM
}
