package app.mode

/**
 * Three network modes; declaration order fixes each constant's ordinal.
 */
enum class NetworkMode {
    // 离线模式
    OFFLINE,

    // 自动模式
    AUTO,

    // 联网模式
    ONLINE,
}
