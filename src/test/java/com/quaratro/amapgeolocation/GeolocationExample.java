// The example: plays the uni-app runtime, which loads this plug-in and which no registry serves,
// under Robolectric (Android's host here), and runs every job of JOE_GeolocationModule on the
// input given on the command line; the README gives the command. Its helpers serve the tests too.
package com.quaratro.amapgeolocation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.APSService;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class GeolocationExample {

    /** The runtime's part: a module whose instance gives the Activity as its context. */
    static JOE_GeolocationModule module(Activity activity) {
        JOE_GeolocationModule module = new JOE_GeolocationModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        return module;
    }

    /**
     * The device's part: GPS fixes through the location manager, with satellites so that AMap takes
     * them, given again until a reply comes or millis pass. AMap replies on the main looper from its
     * own threads, so that is idled meanwhile, its clock moving on with real time.
     */
    static void feed(Context context, String fix, List<?> replies, long millis) throws InterruptedException {
        String[] latLng = fix.split(",");
        LocationManager manager = context.getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        int size = replies.size();
        long end = System.currentTimeMillis() + millis;
        while (replies.size() == size && System.currentTimeMillis() < end) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(latLng[0]));
            location.setLongitude(Double.parseDouble(latLng[1]));
            location.setAltitude(10);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            location.setExtras(extras);
            shadowOf(manager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Android's part in background location: hands each start that AMap asked for to its APSService.
     * Robolectric records the Intent object itself, which AMap reuses and changes, where Android
     * would have copied each; so one object recorded twice in a row is handed on once, with the
     * extras it holds now.
     */
    static void startService(Activity activity, ServiceController<APSService> service) {
        Intent intent;
        Intent last = null;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (intent != last) {
                service.withIntent(intent).startCommand(0, 1);
            }
            last = intent;
        }
    }

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JOE_GeolocationModule module = module(activity);
        String[] fixes = System.getProperty("fixes", "20.03,110.33").split(";");

        // As on Android, a file that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        for (String path : System.getProperty("images", "").split(",")) {
            module.imageToBase64(path, data -> System.out.println("imageToBase64(" + path + ") -> " + (data instanceof String
                    ? data.toString().length() + " chars: " + data.toString().substring(0, 40) + "..." : data)));
        }

        List<Object> once = new ArrayList<>();
        module.getOnceLocationLatest(data -> {
            once.add(data);
            System.out.println("getOnceLocationLatest -> " + data);
        });
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        boolean grant = !"deny".equals(System.getProperty("permission"));
        System.out.println("permissions asked with code " + request.requestCode + ": "
                + Arrays.toString(request.requestedPermissions) + (grant ? "; granted" : "; denied"));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        if (!grant) {
            return;
        }
        feed(activity, fixes[0], once, 10000);

        List<Object> updates = new ArrayList<>();
        module.startLocation(data -> {
            updates.add(data);
            System.out.println("startLocation update -> " + data);
        });
        for (String fix : fixes) {
            feed(activity, fix, updates, 10000);
        }
        ServiceController<APSService> service = Robolectric.buildService(APSService.class).create();
        startService(activity, service);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(2001);
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + ", on channel " + notification.getChannelId() + " ("
                + notifications.getNotificationChannel(notification.getChannelId()).getName() + ")");

        module.stopLocation();
        int size = updates.size();
        feed(activity, fixes[0], updates, 3000);
        startService(activity, service);
        System.out.println("stopLocation; updates after it: " + (updates.size() - size)
                + "; notifications shown: " + shadowOf(notifications).size());
    }
}
