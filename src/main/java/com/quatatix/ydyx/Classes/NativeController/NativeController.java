/*
 * Bridges device features to React Native JavaScript under the name "NativeController": phone
 * calls, contacts, clipboard, Fresco cache clearing, opening and picking files, store and settings
 * pages, notification and overlay permission checks, joining meetings, and reading a barcode from
 * an image file. Most results go back asynchronously as device events emitted through the static
 * reactContext. The constructor stores that context, so the static senders can be called from
 * outside the module only after a module instance exists. presentDocumentPicker stores an upload
 * time statically, and sendFileMsg stamps it on every file event. Barcode reading downsamples the
 * image, converts it to I420 and hands it to a scan task that shares one MultiFormatReader; the
 * delegate emits the text and resets the reader.
 */
package com.quatatix.ydyx.Classes.NativeController;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.alimeeting.uisdk.api.AMUIErrorCode;
import com.alibaba.alimeeting.uisdk.api.AMUIFinishCode;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingCallBack;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingDetail;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingDetailConfig;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingJoinConfig;
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager;
import com.alibaba.fastjson.JSON;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.quatatix.ydyx.Classes.filesearch.FileSearcher;
import com.quatatix.ydyx.MainApplication;
import com.quatatix.ydyx.R;
import com.netease.nimlib.sdk.NIMClient;
import com.networkbench.com.google.gson.Gson;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.reactnative.camera.tasks.BarCodeScannerAsyncTask;
import org.reactnative.camera.tasks.BarCodeScannerAsyncTaskDelegate;

public class NativeController extends ReactContextBaseJavaModule {

    /**
     * Static so that sendFileMsg, sendPushMsg, leaveMeeting and the others can emit without an
     * instance; each new module instance overwrites it, and it is null until the first one is
     * built.
     */
    private static ReactContext reactContext;
    /**
     * One reader is shared by every scan task: its hints are set once in initBarcodeReader and it
     * is reset after each task completes.
     */
    private final MultiFormatReader mMultiFormatReader = new MultiFormatReader();
    private BarCodeScannerAsyncTaskDelegate barCodeScannerAsyncTaskDelegate;
    // fileSearch 上传时间
    private static String fileUploadTime;


    public NativeController(ReactApplicationContext reactContext) {
        super(reactContext);
        NativeController.reactContext = reactContext;
        // Decoded text reaches JS as the "qrImgData" event. Resetting the reader when a task
        // completes clears its state before the next image is scanned.
        barCodeScannerAsyncTaskDelegate =  new BarCodeScannerAsyncTaskDelegate() {
            @Override
            public void onBarCodeRead(Result result) {
                Log.e("TAG", "扫描结果哦"+result.getText());
                NativeController.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("qrImgData", result.getText());
            }

            @Override
            public void onBarCodeScanningTaskCompleted() {
                mMultiFormatReader.reset();
            }
        };
        initBarcodeReader();
    }

    @Override
    public String getName() {
        return "NativeController";
    }

    /**
     * 拨打电话
     */
    @ReactMethod
    public void callPhone(String tel){
        //先创建一个action
        Intent intent = new Intent(Intent.ACTION_CALL);
        //创建一个Uri，格式是tel：xxxxxx
        Uri data = Uri.parse("tel:" + tel);
        //给intent设置数据
        intent.setData(data);
        //判断是否获得了权限
        if (ActivityCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Without CALL_PHONE granted, the call is dropped: no permission is requested and JS
            // gets no signal, since this method has no callback.
            Log.e("TAG", "没有拨打电话权限");
            return;
        }
        getCurrentActivity().startActivity(intent);
    }

    // 获取联系人列表
    @ReactMethod
    public void requestContactListData(){
        // Queries one row per phone number, so a contact with two numbers can be listed twice,
        // once for each number that passes the filter.
        Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor phoneCursor = getCurrentActivity().getContentResolver().query(phoneUri,
                projection, null, null, null);
        List<PhoneModel> list = new ArrayList<>();

        try {
            Log.i("Contact-C", "count : " + phoneCursor.getCount());
            String name, mobile;

            phoneCursor.moveToFirst();
            while (!phoneCursor.isAfterLast()) {
                name = phoneCursor.getString(0);
                // Normalises the number: spaces are stripped and every "+86" is removed, so "+86
                // 139 0000 0000" becomes "13900000000".
                mobile = phoneCursor.getString(1).replaceAll(" ", "");
                mobile = mobile.replace("+86", "");
                Log.e("TAG", name+" : "+mobile);
                // Only 11-character results starting with "1" are kept. Other separators are not
                // stripped, so "139-0000-0000" (13 characters) is skipped.
                if (mobile.length() != 11){
                    // Each skip path must advance the cursor before continue; otherwise the loop
                    // would re-read the same row forever.
                    phoneCursor.moveToNext();
                    continue;
                }
                String startStr =  mobile.substring(0, 1);
                if (!startStr.equals("1")) {
                    phoneCursor.moveToNext();
                    continue;
                }
                PhoneModel phoneModel = new PhoneModel();
                phoneModel.name = name;
                phoneModel.mobile = mobile;
                list.add(phoneModel);
                Log.e("TAG", name+" : "+mobile);
                phoneCursor.moveToNext();
            }
        } finally {
            // The finally block closes the cursor even if reading a row throws.
            phoneCursor.close();
        }
        // Emits the whole filtered list once as a JSON array string; with no matching contacts JS
        // receives "[]".
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("contactListData", JSON.toJSONString(list));
    }

    // 清除图片缓存
    @ReactMethod
    public void cleanImageCache(){
        // 清除内存缓存
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.clearMemoryCaches();
        // 清除磁盘缓存,需要实现方法
        imagePipeline.clearDiskCaches();
        // 清除内存缓存和磁盘缓存
        imagePipeline.clearCaches();
    }

    // 剪切板
    @ReactMethod
    public void clipboardCopy(String copy){
        // Needs a foreground activity, because getCurrentActivity() returns null when none is
        // attached.
        ClipboardManager clipboard = (ClipboardManager) reactContext.getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Label", copy);
        clipboard.setPrimaryClip(clipData);
    }

    // 打开文件
    public void openFile(String path){
        Log.e("TAG", path);
        // Takes the text after the last '.' as the extension: "/sdcard/Report.DOCX" gives "docx".
        // A path with no dot makes lastIndexOf return -1, so the whole lowercased path becomes
        // extName and falls to default.
        int position= path.lastIndexOf(".");
        String extName = path.substring(position+1, path.length()).toLowerCase();
        Log.e("TAG", extName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 设置intent的category为DEFAULT
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A new task is needed to launch from this context, and the read grant lets the viewer app
        // open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File file = new File(path);
        // Existence is only logged; the method goes on building the URI either way.
        if (!file.exists()) {  // 不存在
            Log.e("TAG", "文件不存在");
        } else {
            Log.e("TAG", "文件存在");
        }
        // The authority is the package name plus ".provider"; it must match a FileProvider
        // declared for a path that covers this file, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri  = FileProvider.getUriForFile(getCurrentActivity(),
                getCurrentActivity().getApplicationContext().getPackageName() + ".provider", file);
        boolean unsupportedType = false;
        // Newer formats share the legacy MIME types, so "xlsx" is sent as ms-excel and "docx" as
        // msword.
        switch (extName){
            case "ppt":
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                unsupportedType = false;
                break;
            case "xls":
            case "xlsx":
            case "xlsm":
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                unsupportedType = false;
                break;
            case "doc":
            case "docx":
                intent.setDataAndType(uri, "application/msword");
                unsupportedType = false;
                break;
            case "chm":
                intent.setDataAndType(uri, "application/x-chm");
                unsupportedType = false;
                break;
            case "txt":
                intent.setDataAndType(uri, "text/plain");
                unsupportedType = false;
                break;
            case "pdf":
                intent.setDataAndType(uri, "application/pdf");
                unsupportedType = false;
                break;
            case "jpg":
            case "png":
            case "jpeg" :
                intent.setDataAndType(uri, "image/*");
                unsupportedType = false;
                break;
            // Unlisted extensions such as "pptx" end here. The type is set, but unsupportedType makes the
            // method show a toast and start nothing.
            default:
                unsupportedType = true;
                intent.setDataAndType(uri, "application/msword");
        }

        if (unsupportedType){
            Toast.makeText(getCurrentActivity(), "无法打开该类文件", Toast.LENGTH_SHORT).show();
        }else {
            // A null resolveActivity means no installed app handles the MIME type, so a toast asks
            // the user to install an office suite instead of starting anything.
            if (intent.resolveActivity(getCurrentActivity().getPackageManager()) != null) {
                getCurrentActivity().startActivity(intent);
            }else {
                Toast.makeText(getCurrentActivity(), "请先安装office相关套件", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 打开文件 (X5使用)
    @ReactMethod
    public void openFileByX5(final String path) {
        Log.e("TAG","打开文件"+path);
        if (MainApplication.x5HasInit){
            // Uses the X5 file reader on the UI queue thread only when MainApplication.x5HasInit
            // is set, and otherwise falls back to the system intent in openFile. The X5 result
            // callback only logs.
            reactContext.runOnUiQueueThread(new Runnable() {
                @Override
                public void run() {
                    QbSdk.openFileReader(reactContext.getCurrentActivity(), path, null, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TAG","打开文件"+value+path);
                        }
                    });
                }
            });
        }else {
            openFile(path);
        }
    }

    // 发送文件信息
    public static void sendFileMsg(FileModel fileModel) {
        // Stamps the time last stored by presentDocumentPicker, which is null if that was never
        // called. The passed model is modified in place.
        fileModel.fileUploadTime = fileUploadTime;
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("sendFileMsg", new Gson().toJson(fileModel));
    }

    // 发送消息
    public static void sendPushMsg(String content) {
        // Like the other static senders, this dereferences reactContext directly, so a module must
        // have been constructed first.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("pushMessage", content);
    }

    // 发送华为推送token
    public static void sendPushToken(String token) {
        Log.e("TAG", "发送华为token"+token);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("pushToken", token);
    }

    // 发送魅族推送Id
    public static void sendPushId(String pushId) {
        Log.e("TAG", "发送魅族pushId"+pushId);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("pushId", pushId);
    }


    /*
    *   选择文件
     */
    @ReactMethod
    public void presentDocumentPicker(String fileUploadTime){
        // The time is kept in a static field so that every file event from this pick carries it
        // through sendFileMsg.
        NativeController.fileUploadTime = fileUploadTime;
        // The accepted extensions are passed to FileSearcher as one '|'-separated string.
        new FileSearcher(reactContext).withKeyword(".doc|.docx|.xls|.xlsx|.pdf|.ppt|.pptx|.zip|.rar")
                .search(new FileSearcher.FileSearcherCallback() {
                    @Override
                    public void onSelect(List<File> files) {
                        // Sends one "sendFileMsg" event per selected file, with the size in bytes
                        // as a string and the full path. An empty selection sends nothing.
                        for (int i = 0; i < files.size(); i++) {
                            Log.e("TAG", "搜索doc文件"+files.get(i).getName()+"路径:"+files.get(i).getPath());
                            FileModel fileModel = new FileModel();
                            fileModel.fileSize = String.valueOf(files.get(i).length());
                            fileModel.filePath = files.get(i).getPath();
                            sendFileMsg(fileModel);
                        }

                    }
                });
    }

    // 退出APP
    @ReactMethod
    public  void exitApp(){
        // Ends the process at once, without finishing activities or running lifecycle callbacks.
        System.exit(0);
    }

    // 跳转商店
    @ReactMethod
    public  void gotoMarket(){
        Uri uri = Uri.parse("market://details?id=com.quatatix.ydyx");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // A new-task flag is required because reactContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no app handling the market: scheme, startActivity throws ActivityNotFoundException;
        // it is caught and printed, so nothing visible happens.
        try {
            reactContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 消息权限
    @ReactMethod
    public void checkNotificationPermission(Callback callback) {
        // Answers JS synchronously through the callback with a single boolean.
        boolean isOpen = isNotificationEnabled(reactContext);
        callback.invoke(isOpen);
    }

    @ReactMethod
    public void openNotificationSetting(){
        Intent intent = new Intent();
        // Opens the app's general details page in system settings, where notifications can be
        // changed.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", reactContext.getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            reactContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // On API 26+ the app-wide importance is checked first; IMPORTANCE_NONE means the user
            // turned all notifications off, so the method returns false without checking the app
            // op.
            if (mNotificationManager.getImportance() == NotificationManager.IMPORTANCE_NONE)
                return false;
        }
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        // 通过反射调用 AppOpsManager.checkOpNoThrow 检查通知权限
        try {
            Class<?> appOpsClass = AppOpsManager.class;
            // The check is reached via reflection. If the method or field cannot be found or
            // invoked, the catch reports notifications as disabled.
            Method method = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field field = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // OP_POST_NOTIFICATION is static, so the object passed to get is ignored.
            int value = (int) field.get(Integer.class);
            return ((int) method.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 加入会议
    @ReactMethod
    public void joinMeeting(String meetingCode, String meetingToken, String meetingUuid, String memberUuid, String meetingDomain, String clientAppId, String userId, boolean openCamera, boolean openAudio){
        // The meeting UI is configured and launched on the UI queue thread.
        reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                // Camera and speaker defaults come from the arguments, while audio is inverted
                // into the mute flag: openAudio=true gives mute false.
                final AMUIMeetingJoinConfig amuiMeetingJoinConfig = new AMUIMeetingJoinConfig.Builder()
                        .setUserId(userId)
                        .setSecurityTransport(true)
                        .setOpenCameraDefault(openCamera)  //设置打开摄像头
                        .setMuteAudioDefault(!openAudio)  //设置关闭麦克风
                        .setOpenSpeakerDefault(true) //设置打开扬声器
                        .setMeetingCode(meetingCode)  //设置入会码
                        .setMeetingDetailConfig(new AMUIMeetingDetailConfig(clientAppId, meetingToken, meetingDomain, meetingCode, meetingUuid, memberUuid, "test"))
                        .setAppResName(R.string.app_name)
                        .setAppNotifyIconRes(R.drawable.ic_logo)
                        .setMeetingCallBack(new AMUIMeetingCallBack() {
                            @Override
                            public void onMeetingJoined() {  //成功加入会议
                                Log.e("TAG","加入会议");
                            }

                            // A normal finish and a host-ended meeting both emit "leaveMeeting" to
                            // JS; a join error is only logged, so JS gets no event for it.
                            @Override
                            public void onMeetingFinished(AMUIFinishCode finishCode, String reason) {  //会议完成
                                Log.e("TAG","会议结束");
                                leaveMeeting();
                            }

                            @Override
                            public void onUserFinishMeeting() {  // 主持人结束会议：本端SDK不再回调会议结束
                                leaveMeeting();
                            }

                            @Override
                            public void onJoinMeetingError(AMUIErrorCode errorCode, String errMsg) {  // 加入会议错误
                                Log.e("TAG","加入会议失败");
                            }
                        }).builder();
                // 控制邀请点击事件
                AliMeetingUIManager.setUiController(new AliMeetingUIManager.IAMUIMeetingUIController() {
                    // Each join installs a new global UI controller; the invite button opens
                    // WeChat and then still runs the default invite handling.
                    @Override
                    public boolean onInviteAction(View v, FragmentActivity fragmentActivity, AMUIMeetingDetail meetingDetail) {
                        openWechat();
                        return super.onInviteAction(v, fragmentActivity, meetingDetail);
                    }
                });
                // Joins using the application context rather than the current activity.
                AliMeetingUIManager.joinMeeting(reactContext.getApplicationContext(),amuiMeetingJoinConfig);
            }
        });
    }

    // 离开会议
    public static void leaveMeeting(){
        // The null check lets meeting callbacks call this before any module exists; the event
        // carries a null payload.
        if (reactContext != null){
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("leaveMeeting", null);
        }
    }

    // 关闭通知
    @ReactMethod
    public void muteNotification(){
        // Turns off notifications from the NIM SDK client.
        NIMClient.toggleNotification(false);
    }

    // 打开微信
    @ReactMethod
    public void openWechat(){
        openWX();
    }

    private void openWX() {
        Intent intent = new Intent();
        // Targets WeChat's launcher activity explicitly, so WeChat must be installed and a current
        // activity must exist for startActivity to succeed.
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        reactContext.getCurrentActivity().startActivity(intent);

    }

    // 悬浮窗口权限
    @ReactMethod
    public void judgeNotification(){
        // Checks the draw-over-other-apps permission and, if it is missing, opens its settings
        // page; JS receives no result either way.
        boolean hasOverlayPermission = checkFloatPermission(reactContext);
        if (!hasOverlayPermission) {
            Log.e("TAG", "没有悬浮权限");
            requestFloatPermission(reactContext.getCurrentActivity());
        } else {
            Log.e("TAG", "有悬浮权限");
        }
    }

    public boolean checkFloatPermission(Context context) {
        // Below API 19 there is no per-app check, so the permission is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        // API 19-22 通过反射检查悬浮窗权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // On API 19–22, AppOpsManager.checkOp is called by reflection with raw op code 24 and
            // compared against MODE_ALLOWED. Any reflection failure returns false.
            try {
                Class clazz = Class.forName("android.content.Context");
                Field field = clazz.getDeclaredField("APP_OPS_SERVICE");
                field.setAccessible(true);
                Object object = field.get(clazz);
                if (!(object instanceof String)) {
                    return false;
                }
                String str = (String) object;
                object = clazz.getMethod("getSystemService", String.class).invoke(context, str);
                clazz = Class.forName("android.app.AppOpsManager");
                field = clazz.getDeclaredField("MODE_ALLOWED");
                field.setAccessible(true);
                Method method = clazz.getMethod("checkOp", int.class, int.class, String.class);
                int modeType = (Integer) method.invoke(object, 24, Binder.getCallingUid(), context.getPackageName());
                return modeType == field.getInt(clazz);
            } catch (Exception e) {
                return false;
            }
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (manager != null) {
                final int mode = manager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), context.getPackageName());
                return Settings.canDrawOverlays(context) || mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_IGNORED;
            }
            return false;
        }else {
            // API 23–25 rely on canDrawOverlays alone.
            return Settings.canDrawOverlays(context);
        }
    }
    public void requestFloatPermission(Activity context) {
        //跳转到悬浮窗权限设置界面
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only API 23+ has an overlay settings screen, so on older versions this method does
            // nothing.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    @ReactMethod
    //读取图片二维码
    private void readBarCodeFromImage(final String path) {
        Log.d("TAG", "readBarCodeFromImage: "+path);
        // A fresh single-thread executor is made per call; shutdown lets the submitted task finish
        // and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    BitmapFactory.Options mOptions = new BitmapFactory.Options();
                    // Decodes at 1/4 width and height, so a 4000x3000 photo becomes 1000x750 and
                    // uses 1/16 of the pixels.
                    mOptions.inSampleSize = 4;
                    // decodeFile returns null for a missing or unreadable image; the next line
                    // then throws, the catch prints it, and JS gets no event.
                    Bitmap mBitmap = BitmapFactory.decodeFile(path, mOptions);
                    int bWidth = mBitmap.getWidth();
                    int bHeight = mBitmap.getHeight();
                    int[] data = new int[bWidth * bHeight];
                    mBitmap.getPixels(data, 0, bWidth, 0, 0, bWidth, bHeight);
                    // I420 needs width*height luma bytes plus two quarter-size chroma planes:
                    // 1000x750 gives 750000 + 2*187500 = 1125000 bytes.
                    byte[] i420 = new byte[bWidth * bHeight * 3/2];
                    conver_argb_to_i420(i420,data,bWidth,bHeight);

                    // The scan result arrives later through barCodeScannerAsyncTaskDelegate, which
                    // emits "qrImgData".
                    new BarCodeScannerAsyncTask(
                            barCodeScannerAsyncTaskDelegate,
                            mMultiFormatReader,
                            i420,
                            bWidth,
                            bHeight).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        executor.shutdown();
    }

    public static void conver_argb_to_i420(byte[] i420, int[] argb, int width,
                                    int height) {
        // The planar layout is Y at [0, frameSize), U starting at frameSize, and V starting at
        // frameSize*5/4.
        final int frameSize = width * height;

        int yIndex = 0;
        int uIndex = frameSize;
        int vIndex = frameSize * 5 / 4;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                // obtain arg值
                R = (argb[index] & 0xff0000) >> 16; // R
                G = (argb[index] & 0xff00) >> 8;    // G
                B = (argb[index] & 0xff) >> 0;      // B

                // get YUV
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // YUV byte
                if (yIndex < i420.length) {
                    i420[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                }

                // Chroma is taken only from pixels on even rows and even columns, giving one U and
                // one V sample per 2x2 block without averaging.
                if (j % 2 == 0 && i % 2 == 0) {
                    if (uIndex < i420.length && vIndex < i420.length) {
                        i420[uIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                        i420[vIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    }
                }

                index++;
            }
        }
    }


    //===========================================================================================================================================================================================
    //============================================ 以下为二维码支持 ===================================================
    //===========================================================================================================================================================================================
    /*
    * Init MultiFormatReader
    */
    private void initBarcodeReader() {
        // POSSIBLE_FORMATS is set to an empty set, and these hints are applied once to the shared
        // reader for all later scans.
        EnumMap<DecodeHintType, Object> hints = new EnumMap(DecodeHintType.class);
        //They will recognize all possible formats.
        //All supported formats are listed below:
        //AZTEC, CODABAR, CODE_39, CODE_93, CODE_128, DATA_MATRIX, EAN_8, EAN_13, ITF, MAXICODE, PDF_417, QR_CODE, RSS_14, RSS_EXPANDED, UPC_A, UPC_E, UPC_EAN_EXTENSION
        EnumSet<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        mMultiFormatReader.setHints(hints);
    }

}
