/*
 * Carries the meeting SDK's API calls over OkHttp: each call's string params become a JSON body,
 * POSTed asynchronously to base plus apiName. The result comes back through the SDK callback on
 * OkHttp's callback thread. A transport failure reports code "-1". A non-2xx reply reports the
 * body's code and msg when it parses as a JSON object, and the HTTP status otherwise. A success
 * hands over the raw text or a fastjson-parsed object.
 */
package com.quatatix.ydyx.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obravex.meeting.api.network.AMSDKNetworkCallClient;
import com.obravex.meeting.api.network.AMSDKResultCallBack;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's AMSDKNetworkCallClient for the meeting SDK's FREE_API joins (config key "networkClient"): it POSTs each
 * call's params as a JSON object to the meeting server's HTTP port (base "http://127.0.0.1:PORT") and parses the reply
 * into the callback's type (see the README, "Meeting server").
 */
public class MeetingHttpClient implements AMSDKNetworkCallClient {
    /**
     * Joined to apiName with no separator, so any slash between them must come from one of the
     * two.
     */
    private final String base;
    private final OkHttpClient client = new OkHttpClient();

    public MeetingHttpClient(String base) {
        this.base = base;
    }

    @Override
    public <T> void networkCall(String apiName, Map<String, String> params, AMSDKResultCallBack<T> callBack) {
        RequestBody body = RequestBody.create(JSON.toJSONString(params), MediaType.get("application/json"));
        client.newCall(new Request.Builder().url(base + apiName).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callBack != null) {
                    callBack.onError("-1", e.getMessage());
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and closes the body, so the response is released even when there
                // is no callback.
                String text = response.body().string();
                if (callBack == null) {
                    return;
                }
                if (!response.isSuccessful()) {
                    JSONObject error = null;
                    try {
                        error = JSON.parseObject(text);
                    } catch (RuntimeException ignored) {
                    }
                    if (error == null) {
                        callBack.onError(String.valueOf(response.code()), response.message());
                        return;
                    }
                    callBack.onError(error.getString("code"), error.getString("msg"));
                    return;
                }
                Type type = callBack.getType();
                // The unchecked cast holds only when the requested type is String, in which case
                // the text is passed unparsed.
                callBack.onResult(type == String.class ? (T) text : JSON.parseObject(text, type));
            }
        });
    }
}
