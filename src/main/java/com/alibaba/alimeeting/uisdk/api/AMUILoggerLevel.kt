/*
 * Lists the logging levels, in order from NONE to VERBOSE.
 */
package com.alibaba.alimeeting.uisdk.api

enum class AMUILoggerLevel {
    /**
     * Declaration order sets the ordinals, from NONE as 0 up to VERBOSE as 5.
     */
    NONE, ERROR, WARNING, INFO, DEBUG, VERBOSE
}
