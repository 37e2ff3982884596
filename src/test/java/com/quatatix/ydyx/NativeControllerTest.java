/*
 * Runs each NativeController method through a JsHost, invoked by module and method name as the
 * JavaScript side invokes it, then checks the effects on Robolectric's emulated device: started
 * intents, emitted events, toasts, the clipboard, caches and flags. Each test gets a fresh host
 * bound to the application and a set-up activity handed to the host through resume, so methods
 * that need a current activity start their intents from it. Results come back two ways: callback
 * values, read from the list that call returns, and events, read by name from host.events.
 * Asynchronous work is drained by sleeping and idling the main looper until a condition holds.
 */
package com.quatatix.ydyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCache;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.netease.nimlib.sdk.NIMClient;
import com.quatatix.ydyx.Classes.NativeController.NativeController;
import com.quatatix.ydyx.Classes.filesearch.FileSearcherActivity;
import com.quatatix.ydyx.example.JsHost;
import com.tencent.smtt.sdk.FileReaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The NativeController module, called as JS calls it. */
@RunWith(RobolectricTestRunner.class)
public class NativeControllerTest {

    private JsHost host;
    private AppCompatActivity activity;
    private Application app;

    /**
     * The activity is resumed into the host before any call because several assertions read
     * started intents from that activity, while others read them from the application.
     */
    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        host = new JsHost(app);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.resume(activity);
    }

    @Test
    public void callPhoneNeedsThePermission() throws Exception {
        // Without CALL_PHONE the call starts nothing; once the permission is granted on the
        // application shadow, the same call starts ACTION_CALL with the number as a tel: URI.
        host.call("NativeController", "callPhone", "13800138000");
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        host.call("NativeController", "callPhone", "13800138000");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800138000", call.getDataString());
    }

    /** The phone rows of the device's contacts. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes whatever projection the module asks for and fills only its first
            // two columns, so the assertions depend on the module listing name before number.
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{"张三", "+86 138 0013 8000"});
            rows.addRow(new Object[]{"李四", "010-12345678"});
            rows.addRow(new Object[]{"赵六", "02012345678"});
            rows.addRow(new Object[]{"王五", "139 1234 5678"});
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void requestContactListDataKeepsElevenDigitMobiles() throws Exception {
        // Registering under the contacts authority routes the module's contact query to the rows
        // above.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        host.call("NativeController", "requestContactListData");
        List<JSONObject> contacts = JSON.parseArray((String) host.events("contactListData").get(0), JSONObject.class);
        // Of four rows only two survive, in provider order, with prefix and spaces stripped: "+86
        // 138 0013 8000" becomes 13800138000. The third row also has eleven digits yet is expected
        // to be dropped, so the filter is more than a length check.
        assertEquals(2, contacts.size());
        assertEquals("13800138000", contacts.get(0).getString("mobile"));
        assertEquals("张三", contacts.get(0).getString("name"));
        assertEquals("13912345678", contacts.get(1).getString("mobile"));
        assertEquals("王五", contacts.get(1).getString("name"));
    }

    @Test
    public void cleanImageCacheEmptiesFrescosMemoryCache() throws Exception {
        MemoryCache<CacheKey, CloseableImage> cache = Fresco.getImagePipeline().getBitmapMemoryCache();
        SimpleCacheKey key = new SimpleCacheKey("avatar");
        Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The image is wrapped in a CloseableReference with a releaser that does nothing, so
        // contains stays true until the module clears the pipeline's bitmap memory cache.
        cache.cache(key, CloseableReference.of(CloseableStaticBitmap.of(avatar, b -> { }, ImmutableQualityInfo.FULL_QUALITY, 0)));
        assertTrue(cache.contains(key));
        host.call("NativeController", "cleanImageCache");
        assertFalse(cache.contains(key));
    }

    @Test
    public void clipboardCopyHoldsTheText() throws Exception {
        host.call("NativeController", "clipboardCopy", "会议码 123 456");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("会议码 123 456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openFileByX5UsesTheReaderOrTheSystemViewer() throws Exception {
        File pdf = document("docs/plan.pdf");
        // Idling runs pending main-looper work, after which the flag must already be set before
        // the reader path is tested.
        ShadowLooper.idleMainLooper();
        assertTrue(MainApplication.x5HasInit);
        // With the flag set, the file goes to FileReaderActivity with the file path as the intent
        // data.
        host.call("NativeController", "openFileByX5", pdf.getPath());
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(pdf.getPath(), reader.getData().getPath());

        // Clearing the flag forces the fallback, a plain ACTION_VIEW. A viewer that accepts any
        // data type is registered so that this intent resolves.
        MainApplication.x5HasInit = false;
        ComponentName viewer = new ComponentName("office.viewer", "office.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // The MIME type is picked from the extension, and .docx is expected to map to
        // application/msword. The data URI is the app's provider authority, then external/, then
        // the path relative to external storage.
        String[][] cases = {{"docs/plan.pdf", "application/pdf"}, {"docs/notes.docx", "application/msword"},
                {"docs/sheet.xls", "application/vnd.ms-excel"}};
        for (String[] c : cases) {
            host.call("NativeController", "openFileByX5", document(c[0]).getPath());
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("content://com.quatatix.ydyx.provider/external/" + c[0], view.getDataString());
            assertEquals(c[1], view.getType());
        }
        // An extension with no mapped type starts nothing, even though the catch-all viewer
        // exists, and shows the cannot-open toast instead.
        host.call("NativeController", "openFileByX5", document("docs/movie.mkv").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("无法打开该类文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void presentDocumentPickerSendsTheChosenFile() throws Exception {
        // Three files are written, but the picker is expected to list only plan.docx; the image
        // and the file in the hidden folder stay out.
        File plan = document("Documents/plan.docx");
        document("Download/photo.jpg");
        document(".hidden/old.pdf");
        host.call("NativeController", "presentDocumentPicker", "2026-12-17 10:00");
        // The picker intent is started from the application; building a real FileSearcherActivity
        // from it lets the test drive its list.
        Intent intent = shadowOf(app).getNextStartedActivity();
        FileSearcherActivity picker = Robolectric.buildActivity(FileSearcherActivity.class, intent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The search fills the adapter asynchronously, so the test polls until one item appears
        // and then checks that it is the only one.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("plan.docx", list.getAdapter().getItem(0));
        // Clicking the first row emits sendFileMsg carrying the file's size as a string, its path
        // and the time string passed to the call, and finishes the picker.
        list.performItemClick(null, 0, 0);
        JSONObject sent = JSON.parseObject((String) host.events("sendFileMsg").get(0));
        assertEquals(String.valueOf(plan.length()), sent.getString("fileSize"));
        assertEquals(plan.getPath(), sent.getString("filePath"));
        assertEquals("2026-12-17 10:00", sent.getString("fileUploadTime"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void readBarCodeFromImageEmitsTheQrText() throws Exception {
        // A blank 800x600 image must yield no qrImgData event; the loop gives background decoding
        // about two seconds (100 x 20 ms) and idles the main looper each round.
        File blank = new File(app.getCacheDir(), "blank.png");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", blank);
        host.call("NativeController", "readBarCodeFromImage", blank.getPath());
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(host.events("qrImgData").isEmpty());

        // The code fills the image's top-left quarter: the module decodes at inSampleSize 4, which Robolectric's
        // legacy decoder does by cropping that quarter, a device by scaling the whole image down.
        BitMatrix matrix = new QRCodeWriter().encode("https://127.0.0.1/meeting/42", BarcodeFormat.QR_CODE, 600, 600);
        // 2400 is 4 x 600, so the quarter kept at sample size 4 holds exactly the 600x600 code and
        // every other pixel stays white.
        BufferedImage image = new BufferedImage(2400, 2400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 2400; y++) {
            for (int x = 0; x < 2400; x++) {
                image.setRGB(x, y, x < 600 && y < 600 && matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File qr = new File(app.getCacheDir(), "qr.png");
        ImageIO.write(image, "png", qr);
        host.call("NativeController", "readBarCodeFromImage", qr.getPath());
        // Decoding finishes off the calling thread, so the event is polled for rather than read
        // straight away.
        waitFor(() -> !host.events("qrImgData").isEmpty());
        assertEquals("https://127.0.0.1/meeting/42", host.events("qrImgData").get(0));
    }

    @Test
    public void checkNotificationPermissionFollowsTheAppOp() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications count as allowed at default importance; setting the POST_NOTIFICATION op
        // to IGNORED for this app's uid flips the callback value to false while the importance
        // stays the same.
        shadowOf(notifications).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        assertEquals(true, host.call("NativeController", "checkNotificationPermission").get(0).values[0]);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_POST_NOTIFICATION, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertEquals(false, host.call("NativeController", "checkNotificationPermission").get(0).values[0]);
    }

    @Test
    public void openNotificationSettingShowsTheAppsDetails() throws Exception {
        // The details page is started from the application context, with this package as a
        // package: URI.
        host.call("NativeController", "openNotificationSetting");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.quatatix.ydyx", settings.getDataString());
    }

    @Test
    public void judgeNotificationAsksForTheOverlayWhenMissing() throws Exception {
        // Both the overlay app-op and canDrawOverlays are denied first, so the call must open the
        // overlay permission page for this package; once canDrawOverlays is true, no activity
        // starts.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ShadowSettings.setCanDrawOverlays(false);
        host.call("NativeController", "judgeNotification");
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.quatatix.ydyx", overlay.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        host.call("NativeController", "judgeNotification");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void muteNotificationTurnsImNotificationsOff() throws Exception {
        // The IM client flag starts true, and muteNotification must clear it.
        assertTrue(NIMClient.notificationOn);
        host.call("NativeController", "muteNotification");
        assertFalse(NIMClient.notificationOn);
    }

    @Test
    public void openWechatAndGotoMarketStartTheirIntents() throws Exception {
        // openWechat starts an explicit component from the activity, while gotoMarket starts a
        // market details view from the application.
        host.call("NativeController", "openWechat");
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        host.call("NativeController", "gotoMarket");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.quatatix.ydyx", market.getDataString());
    }

    @Test
    public void staticSendersEmitTheirEvents() {
        // The static senders need no host call: they emit straight into the events the host
        // records, and leaveMeeting emits a single event whose payload is null.
        NativeController.sendPushMsg("新消息");
        NativeController.sendPushToken("token-1");
        NativeController.sendPushId("id-1");
        NativeController.leaveMeeting();
        assertEquals("新消息", host.events("pushMessage").get(0));
        assertEquals("token-1", host.events("pushToken").get(0));
        assertEquals("id-1", host.events("pushId").get(0));
        assertEquals(1, host.events("leaveMeeting").size());
        assertNull(host.events("leaveMeeting").get(0));
    }

    private File document(String path) throws Exception {
        // Each document lives at the given path under external storage, with parent folders
        // created, and holds its own path as UTF-8 text, so every file is non-empty and its length
        // differs with the path.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, and idles the main looper each time
        // so posted callbacks run; the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
