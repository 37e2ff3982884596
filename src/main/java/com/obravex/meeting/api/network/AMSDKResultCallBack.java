package com.obravex.meeting.api.network;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Result of a network call or a query. getType() tells the network client what to parse the
 * response into: by default the type argument the subclass gives (String for
 * {@code new AMSDKResultCallBack<String>() {...}}).
 */
public abstract class AMSDKResultCallBack<T> {

    public abstract void onResult(T result);

    public abstract void onError(String errCode, String errMsg);

    public Type getType() {
        Type superType = getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            Type type = ((ParameterizedType) superType).getActualTypeArguments()[0];
            if (!(type instanceof java.lang.reflect.TypeVariable)) {
                return type;
            }
        }
        return String.class;
    }
}
