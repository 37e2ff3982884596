package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.uinfo.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the NetEase NIM SDK stand-in (see NimServer): one client of the in-memory server, with its account, online
 * status, observers and services. NIMClient holds the app's; NIMClient.connect() opens more.
 */
public class NimConnection {
    public final NimServer server;
    /** The logged-in account (null before login and after logout); its messages are this client's local store. */
    public String account;
    public StatusCode status = StatusCode.UNLOGIN;
    public final List<Observer<StatusCode>> statusObservers = new ArrayList<>();
    public final List<Observer<List<IMMessage>>> receiveObservers = new ArrayList<>();
    public final List<Observer<RevokeMsgNotification>> revokeObservers = new ArrayList<>();
    private final Map<Class<?>, Object> services = new HashMap<>();

    public NimConnection(NimServer server) {
        this.server = server;
        services.put(AuthService.class, new AuthService(this));
        services.put(AuthServiceObserver.class, new AuthServiceObserver(this));
        services.put(MsgService.class, new MsgService(this));
        services.put(MsgServiceObserve.class, new MsgServiceObserve(this));
        services.put(TeamService.class, new TeamService(this));
        services.put(UserService.class, new UserService(this));
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public boolean online() {
        return status == StatusCode.LOGINED;
    }

    /** Sets the online status and tells the status observers. */
    public void changeStatus(StatusCode status) {
        this.status = status;
        tell(statusObservers, status);
    }

    public static <T> void tell(List<Observer<T>> observers, T event) {
        for (Observer<T> observer : new ArrayList<>(observers)) observer.onEvent(event);
    }

    /** Adds or removes an observer, as the SDK's observe*(observer, register) calls do. */
    public static <T> void observe(List<Observer<T>> observers, Observer<T> observer, boolean register) {
        if (register) observers.add(observer);
        else observers.remove(observer);
    }
}
