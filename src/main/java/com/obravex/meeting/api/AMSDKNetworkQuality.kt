/*
 * Six grades whose ordinals run from 0 for GRADE_ZERO to 5.
 */
package com.obravex.meeting.api

/**
 * 网络质量格数，按声明顺序从差到好比较（GRADE_ZERO < GRADE_FIVE）
 */
enum class AMSDKNetworkQuality {
    GRADE_ZERO,
    GRADE_ONE,
    GRADE_TWO,
    GRADE_THREE,
    GRADE_FOUR,
    GRADE_FIVE
}
