package com.obravex.mediasdk.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One stats sample: ssrc reports by media type, and the bandwidth estimate.
 */
public class AMRTCStats {
    public final List<Map<String, Object>> audioStats = new ArrayList<>();
    public final List<Map<String, Object>> videoStats = new ArrayList<>();
    public final Map<String, Object> videoBwe = new HashMap<>();
}
