/*
 * Names the permission kinds the app distinguishes, one constant for each kind.
 */
package app.permission

enum class PermissionType {
    Camera,
    PhotoAlbum,
    Location,
    CoarseLocation,
    Notification,
    Bluetooth,
    ReadPhoneState,
    WriteExternalStorage,
    ReadExternalStorage,
    RecordAudio
}
