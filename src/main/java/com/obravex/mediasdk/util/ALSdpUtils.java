/*
 * Rewrites SDP text as a list of lines: each public method splits it with lines(), edits the list
 * and rejoins it with join(). The opus payload type comes from the first rtpmap line naming opus,
 * and fmtp parameters are parsed into an insertion-ordered map so untouched ones keep their order.
 * Each rewrite returns its input unchanged when the line it anchors on is missing, and no state is
 * kept between calls.
 */
package com.obravex.mediasdk.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * SDP rewrites applied to local descriptions before they are set and signalled. Lines keep the SDP's own line ending.
 */
public class ALSdpUtils {

    private static final String SATURN_TAG = "a=saturn-stream:";

    /**
     * The "aafec" parameter of the opus fmtp line, or null.
     */
    public static String al_sdpByGetAAFecVersion(String sdp) {
        String payload = opusPayload(lines(sdp));
        if (payload == null) {
            return null;
        }
        for (String line : lines(sdp)) {
            // The trailing space keeps payload 11 from matching an fmtp line for payload 111.
            if (line.startsWith("a=fmtp:" + payload + " ")) {
                return fmtpParams(line).get("aafec");
            }
        }
        return null;
    }

    /**
     * Writes the opus parameters into the opus fmtp line (added if missing; other parameters kept), an aafec
     * parameter only when aaFec > 0, and adds or drops the opus "a=rtcp-fb:PT nack" line.
     */
    public static String al_sdpByModifyOpusParam(OpusParam param, String sdp) {
        List<String> lines = lines(sdp);
        String payload = opusPayload(lines);
        if (payload == null) {
            return sdp;
        }
        String fmtpPrefix = "a=fmtp:" + payload + " ";
        String nackLine = "a=rtcp-fb:" + payload + " nack";
        int rtpmapIndex = -1;
        int fmtpIndex = -1;
        // Walks backwards so removing a nack line never skips one still to be visited; fmtpIndex
        // ends on the first fmtp line for the payload.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line.equals(nackLine)) {
                lines.remove(i);
                // An fmtp line already recorded lies after the removed line in the text, so its
                // index drops by one: fmtp at 12 with a nack at 10 removed becomes 11.
                fmtpIndex -= fmtpIndex > i ? 1 : 0;
            } else if (line.startsWith(fmtpPrefix)) {
                fmtpIndex = i;
            } else if (line.startsWith("a=rtpmap:" + payload + " ")) {
                rtpmapIndex = i;
            }
        }
        // Existing parameters and their order are kept; the writes below overwrite keys in place
        // or append new ones.
        Map<String, String> params = fmtpIndex >= 0 ? fmtpParams(lines.get(fmtpIndex)) : new LinkedHashMap<String, String>();
        params.put("minptime", String.valueOf(param.minPtime));
        params.put("useinbandfec", param.useInbandFec ? "1" : "0");
        params.put("usedtx", param.useDtx ? "1" : "0");
        params.put("stereo", param.stereo ? "1" : "0");
        params.put("maxaveragebitrate", String.valueOf(param.maxAverageBitrate));
        params.put("maxplaybackrate", String.valueOf(param.maxPlaybackRate));
        // Removed first so an aaFec of 0 or less also drops an aafec the line already had.
        params.remove("aafec");
        if (param.aaFec > 0) {
            params.put("aafec", String.valueOf(param.aaFec));
        }
        StringBuilder fmtp = new StringBuilder(fmtpPrefix);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            fmtp.append(fmtp.length() == fmtpPrefix.length() ? "" : ";").append(entry.getKey()).append('=').append(entry.getValue());
        }
        if (fmtpIndex >= 0) {
            lines.set(fmtpIndex, fmtp.toString());
        } else {
            fmtpIndex = rtpmapIndex + 1;
            lines.add(fmtpIndex, fmtp.toString());
        }
        if (param.nack) {
            lines.add(fmtpIndex + 1, nackLine);
        }
        return join(lines, sdp);
    }

    /**
     * Tags the description with the stream it carries: a session line "a=saturn-stream:ID TYPE" after "t=",
     * replacing an earlier tag.
     */
    public static String al_sdpByInsertingSaturnTagWithStreamId(String streamId, String type, String sdp) {
        List<String> lines = lines(sdp);
        int tIndex = -1;
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith(SATURN_TAG)) {
                lines.remove(i);
            } else if (lines.get(i).startsWith("t=")) {
                tIndex = i;
            }
        }
        // Without a t= line the original text is returned, so old tags stay too.
        if (tIndex < 0) {
            return sdp;
        }
        lines.add(tIndex + 1, SATURN_TAG + streamId + " " + type);
        return join(lines, sdp);
    }

    /**
     * Simulcast: for the first video ssrc, two more ssrcs with the same cname and msid and an
     * "a=ssrc-group:SIM first second third" line. Without a video ssrc the SDP is returned unchanged.
     */
    public static String al_sdpByInsertingSSRCGroupSIM(String sdp) {
        List<String> lines = lines(sdp);
        boolean inVideo = false;
        String firstSsrc = null;
        List<String> ssrcAttributes = new ArrayList<>();
        int lastSsrcIndex = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("m=")) {
                inVideo = line.startsWith("m=video");
            } else if (inVideo && line.startsWith("a=ssrc:")) {
                // The ssrc is the text between "a=ssrc:" and the first space, e.g. 1234 from
                // "a=ssrc:1234 cname:x".
                String ssrc = line.substring("a=ssrc:".length(), line.indexOf(' '));
                // Only the first ssrc seen in any video section is copied; lines of other ssrcs
                // are left alone.
                if (firstSsrc == null) {
                    firstSsrc = ssrc;
                }
                if (ssrc.equals(firstSsrc)) {
                    ssrcAttributes.add(line.substring(line.indexOf(' ') + 1));
                    lastSsrcIndex = i;
                }
            }
        }
        if (firstSsrc == null) {
            return sdp;
        }
        Random random = new Random();
        // nextInt(2000000000) gives 0 to 1999999999, so each new ssrc lies between 1000000000 and
        // 2999999999, inside the unsigned 32-bit range.
        String[] simulcast = {firstSsrc, String.valueOf(1000000000L + random.nextInt(2000000000)),
                String.valueOf(1000000000L + random.nextInt(2000000000))};
        List<String> added = new ArrayList<>();
        for (int i = 1; i < simulcast.length; i++) {
            for (String attribute : ssrcAttributes) {
                added.add("a=ssrc:" + simulcast[i] + " " + attribute);
            }
        }
        added.add("a=ssrc-group:SIM " + String.join(" ", simulcast));
        // The copies and the group line go in as one block after the last line of the first ssrc.
        lines.addAll(lastSsrcIndex + 1, added);
        return join(lines, sdp);
    }

    private static String opusPayload(List<String> lines) {
        for (String line : lines) {
            if (line.startsWith("a=rtpmap:") && line.toLowerCase().contains(" opus/")) {
                return line.substring("a=rtpmap:".length(), line.indexOf(' '));
            }
        }
        return null;
    }

    private static Map<String, String> fmtpParams(String fmtpLine) {
        Map<String, String> params = new LinkedHashMap<>();
        // Parameters start after the first space and split on ';'; pairs lacking '=' or starting
        // with it are skipped, and keys and values are trimmed.
        for (String pair : fmtpLine.substring(fmtpLine.indexOf(' ') + 1).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return params;
    }

    private static List<String> lines(String sdp) {
        // Splitting on \r?\n accepts both endings, and split drops trailing empty strings, so
        // blank lines at the end are lost.
        return new ArrayList<>(Arrays.asList(sdp.split("\r?\n")));
    }

    private static String join(List<String> lines, String original) {
        String separator = original.contains("\r\n") ? "\r\n" : "\n";
        // A separator is always appended, so the result ends with a line ending even when the
        // input did not.
        return String.join(separator, lines) + separator;
    }
}
