/*
 * Holds string codes for initialization results; by their names, 1120 to 1123 are errors and 1101
 * to 1105 are warnings.
 */
package com.obravex.meeting.impl

object InitErrorCode {
    const val CODE_ERROR_PARAMS = "1120"
    const val CODE_ERROR_STATUS = "1121"
    const val CODE_PERMISSION_NOT_GRANTED = "1122"
    const val CODE_ERROR_UNKNOWN = "1123"
    const val CODE_WARN_ICE_LIST_FAILED = "1101"
    const val CODE_WARN_MEDIA_CONFIG = "1102"
    const val CODE_WARN_ICE_DETECTED_FAILED = "1103"
    const val CODE_WARN_GET_SLS_INFO_FAILED = "1104"
    const val CODE_WARN_INTERNAL_STATUS_NOT_CORRECT = "1105"
}
