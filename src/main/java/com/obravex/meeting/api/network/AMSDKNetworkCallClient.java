package com.obravex.meeting.api.network;

import java.util.Map;

/**
 * Supplied by the app for the FREE_API join types (config key "networkClient"): it calls the
 * meeting server's HTTP API named by apiName (a path such as /conference/api/meetingInfo) with
 * params, parses the response into callBack.getType() and reports it through callBack.
 */
public interface AMSDKNetworkCallClient {
    <T> void networkCall(String apiName, Map<String, String> params, AMSDKResultCallBack<T> callBack);
}
