package com.obravex.meeting.impl

/**
 * Media connection mode, given under the config key "connectionMode"; CLIENT when absent.
 */
enum class AMSDKMediaConnectMode {
    CLIENT,
    SERVER
}
