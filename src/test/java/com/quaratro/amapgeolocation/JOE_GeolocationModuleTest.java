/*
 * Tests JOE_GeolocationModule under Robolectric, each against a fresh Activity and a module built
 * by GeolocationExample.module. Every callback appends to replies, and the tests assert on its
 * size and contents. Location tests call grant() before the module call, and
 * GeolocationExample.feed then plays GPS fixes until a reply comes or its time runs out.
 * Background tests go through startLocation(), which leaves exactly one reply and a running
 * APSService, so later counts start from one.
 */
package com.quaratro.amapgeolocation;

import static com.quaratro.amapgeolocation.GeolocationExample.feed;
import static com.quaratro.amapgeolocation.GeolocationExample.startService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.amap.api.location.APSService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class JOE_GeolocationModuleTest {

    /**
     * The order matters: assertArrayEquals expects the module to ask for coarse first, then fine.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * This is the reply expected both when no fix arrives and when the latitude is not above zero.
     */
    private static final Map<String, Object> NO_FIX = Map.of("err", "位置信息获取失败");

    private Activity activity;
    private JOE_GeolocationModule module;
    /**
     * feed compares this list's size against its size at entry, so a test's next feed waits only
     * for replies added after that point.
     */
    private final List<Object> replies = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = GeolocationExample.module(activity);
    }

    /**
     * This grants at application level before any request, so tests that call it never need
     * onRequestPermissionsResult to reach a fix.
     */
    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Starts background location and its first fix, then hands AMap's service starts to its service. */
    private ServiceController<APSService> startLocation() throws InterruptedException {
        grant();
        module.startLocation(replies::add);
        // After this wait, replies holds the first fix, and the stop tests count on that one
        // entry.
        feed(activity, "20.03,110.33", replies, 10000);
        ServiceController<APSService> service = Robolectric.buildService(APSService.class).create();
        // The service is built after the first fix, so the starts AMap recorded by then, including
        // the one that posts notification 2001, reach it.
        startService(activity, service);
        return service;
    }

    @Test
    public void imageToBase64_givesTheImageAsJpeg() throws Exception {
        Bitmap image = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        module.imageToBase64(file.getPath(), replies::add);

        // The Base64 text must decode to bytes starting with 0xFF 0xD8, the JPEG start-of-image
        // marker, even though the source file is a PNG.
        byte[] jpeg = Base64.getDecoder().decode((String) replies.get(0));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A 6 by 4 result shows the image was re-encoded at its own size, not scaled.
        assertEquals(6, decoded.getWidth());
        assertEquals(4, decoded.getHeight());
    }

    @Test
    public void imageToBase64_noImage_repliesErr() {
        // As on Android, a file that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        module.imageToBase64("/no/such/image.png", replies::add);
        assertEquals(List.of(Map.of("err", "图片读取失败")), replies);
    }

    @Test
    public void getOnceLocationLatest_repliesOnceWithTheFix() throws Exception {
        grant();
        module.getOnceLocationLatest(replies::add);
        feed(activity, "20.03,110.33", replies, 10000);
        // This waits 2.5 s for a second reply that must not come; feed returns early only if one
        // does.
        feed(activity, "20.05,110.35", replies, 2500);

        assertEquals(1, replies.size());
        Map<?, ?> location = (Map<?, ?>) replies.get(0);
        assertEquals(20.03, (Double) location.get("Latitude"), 0.01);
        assertEquals(110.33, (Double) location.get("Longitude"), 0.01);
    }

    @Test
    public void startLocation_sendsEachFixUnderTheNotification() throws Exception {
        startLocation();
        feed(activity, "20.05,110.35", replies, 10000);

        // Two entries means the first fix from startLocation() plus this new one.
        assertEquals(2, replies.size());
        assertEquals(20.05, (Double) ((Map<?, ?>) replies.get(1)).get("Latitude"), 0.01);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(2001);
        assertEquals("正在后台运行", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.caldanor.hainansl", notification.getChannelId());
        assertEquals("BackgroundLocation", notifications.getNotificationChannel("com.caldanor.hainansl").getName());
    }

    @Test
    public void stopLocation_endsUpdatesAndTheNotification() throws Exception {
        ServiceController<APSService> service = startLocation();

        module.stopLocation();
        // Fixes keep coming for 3 s after the stop, and none may add to replies.
        feed(activity, "20.05,110.35", replies, 3000);
        // This hands the service whatever starts stopLocation made, so its removal of the
        // notification can take effect before the count below.
        startService(activity, service);

        assertEquals(1, replies.size());
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void getOnceLocationLatest_whileUpdating_endsUpdatesAndTheNotification() throws Exception {
        ServiceController<APSService> service = startLocation();
        List<Object> once = new ArrayList<>();

        module.getOnceLocationLatest(once::add);
        // The one-shot request takes its own fix into once, then updates are fed into replies for
        // 3 s and must leave it at one.
        feed(activity, "20.05,110.35", once, 10000);
        feed(activity, "20.06,110.36", replies, 3000);
        startService(activity, service);

        assertEquals(1, once.size());
        assertEquals(1, replies.size());
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void getOnceLocationLatest_withoutPermissions_asksForBothAndWaits() {
        module.getOnceLocationLatest(replies::add);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // This code is what onRequestPermissionsResult must be given back in the denial test.
        assertEquals(1008, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void onRequestPermissionsResult_anyDenied_repliesErrAndSeeksNoLocation() {
        module.getOnceLocationLatest(replies::add);
        // A single denial among the two results is enough to get the error reply.
        module.onRequestPermissionsResult(1008, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(List.of(Map.of("err", "请允许获取位置权限")), replies);
        // A null client shows that no location was sought after the denial.
        assertNull(module.mlocationClient);
    }

    @Test
    public void startLocation_failedFix_repliesErr() throws Exception {
        // No fix comes, and what AMap keeps of earlier tests is an hour old: it reports an error code.
        // AMap may report no second failure in one run of the tests, so this is the only test with one.
        grant();
        // Moving the main looper clock on by an hour makes what AMap keeps from earlier tests too
        // old to be given as a fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        module.startLocation(replies::add);
        // This allows up to 100 rounds of one looper second and 100 ms of real time, stopping at
        // the first reply.
        for (int i = 0; i < 100 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals(NO_FIX, replies.get(0));
    }

    @Test
    public void getOnceLocationLatest_latitudeNotAboveZero_repliesErr() throws Exception {
        grant();
        module.getOnceLocationLatest(replies::add);
        // A latitude of -20.03 is not above zero, so even a good GPS fix must give the error
        // reply.
        feed(activity, "-20.03,110.33", replies, 10000);
        assertEquals(NO_FIX, replies.get(0));
    }
}
