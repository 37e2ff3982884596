package com.quatatix.ydyx;

import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager;
import com.alibaba.alimeeting.uisdk.utils.AMUIAppStateManager;
import com.obravex.permission.PermissionUtil;

import java.lang.reflect.Field;

/**
 * MainApplication as a new process starts it. Robolectric gives each test a new application but keeps the statics, so
 * the UI SDK's once-per-process set-up, done on an earlier test's application, is undone before
 * MainApplication.onCreate does it on this one.
 */
public class FreshProcessApplication extends MainApplication {

    @Override
    public void onCreate() {
        try {
            set(AliMeetingUIManager.class, null, "isInit", false);
            set(AMUIAppStateManager.class, AMUIAppStateManager.Companion.getInstance(), "hasRegistered", false);
            set(PermissionUtil.class, null, "sApplication", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
