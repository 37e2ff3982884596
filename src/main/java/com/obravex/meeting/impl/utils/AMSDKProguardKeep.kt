package com.obravex.meeting.impl.utils

/**
 * Marker for classes whose names and members must survive obfuscation (JSON beans, reflection).
 */
interface AMSDKProguardKeep
