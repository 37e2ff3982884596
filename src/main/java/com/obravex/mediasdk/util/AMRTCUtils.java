/*
 * Returns a random version-4 UUID in its 36-character hyphenated form.
 */
package com.obravex.mediasdk.util;

import java.util.UUID;

public class AMRTCUtils {

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
