/*
 * Gives uni-app JavaScript three AMap-backed services: a one-shot location fix, a continuous
 * background location feed and a helper that turns an image file into Base64 JPEG text. A one-shot
 * request stores its callback and asks for location permissions when they are missing. Once they
 * are granted, either directly or through onRequestPermissionsResult with code 1008, it runs
 * getOnceResult, whose listener replies with a map of location fields or an "err" map.
 * startLocation builds a client that reports every 2000 ms through the stored JSCallback while a
 * foreground notification from buildNotification is shown. Both location paths share the
 * mlocationClient and mLocationOption fields, and each start destroys any previous client before
 * creating its own.
 */
package com.quaratro.amapgeolocation;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state that is shared across JS calls on one module instance; every method marked
 * uiThread = true is run on the UI thread by the uni-app bridge.
 */
public class JOE_GeolocationModule  extends UniModule {

    /**
     * Options for the current client; they are replaced together with mlocationClient on each
     * start.
     */
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Null before the first start and after a one-shot success; otherwise it is the most recent
     * client, which may already be stopped.
     */
    public AMapLocationClient mlocationClient = null;
    /**
     * Fetched lazily in buildNotification on API 26 and above, then reused for later builds.
     */
    private NotificationManager notificationManager = null;
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    /**
     * Set once the channel exists, so later startLocation calls reuse the channel instead of
     * creating it again.
     */
    boolean isCreateChannel = false;

    /**
     * Callback of the latest getOnceLocationLatest call; the permission result and the one-shot
     * listener both reply through this field, so a newer call redirects any pending reply to the
     * newer caller.
     */
    public UniJSCallback uniJSCallback;
    /**
     * Callback of the latest startLocation call, read by the continuous listener at every update.
     */
    public JSCallback jsCallback;

    /**
     * app权限申请回调
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the result of this module's own request (1008) leads to a location attempt or an
        // "err" reply.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1008) {
            return;
        }

        boolean ishasPower = true;
        // One denied entry is enough to fail; for example, grantResults {0, -1} (granted, denied)
        // stops at the second entry.
        for (int grantResult : grantResults) {
            Log.e("++++++++", grantResult + "");
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                /*请求权限失败*/
                ishasPower = false;
                break;
            }
        }
        if (ishasPower) {

            /*权限已授予，开始定位*/
            getOnceResult();

        } else {

            /*请求权限失败*/
            Map<String, Object> info = new HashMap<>();
            // Failures reply with a map holding an "err" key rather than through a separate error
            // callback, the same shape every failure in this module uses.
            info.put("err", "请允许获取位置权限");
            /*返回数据*/
            if (uniJSCallback != null) {
                uniJSCallback.invoke(info);
            }
        }
    }

    /*   path:图片
     *   uniJSCallback:返回base64
     */
    @UniJSMethod(uiThread = true)
    public void imageToBase64(String path, UniJSCallback uniJSCallback) {

        // The image at path is re-encoded as JPEG at quality 80, so the
        // Base64 text is of that JPEG, not of the original file bytes.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A missing or undecodable file gives no bitmap, and the caller an "err" reply.
        if (bitmap == null) {
            Map<String, Object> info = new HashMap<>();
            info.put("err", "图片读取失败");
            if (uniJSCallback != null) {
                uniJSCallback.invoke(info);
            }
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        byte[] bytes = bos.toByteArray();
        // NO_WRAP leaves out line breaks, so the result is one unbroken Base64 line.
        byte[] encode = Base64.encode(bytes, Base64.NO_WRAP);
        // Base64 output uses only ASCII characters, so building the String from these bytes yields
        // the same characters under the default charset.
        String result = new String(encode);

        // Success passes a bare string while failure passes a map, so the caller has to check
        // which one it received.
        if (uniJSCallback != null) {
            uniJSCallback.invoke(result);
        }
    }

    /**
     * 获取最新的当前位置信息；
     */
    public void getOnceResult() {

        // A running client, continuous ones included, is stopped with its notification and destroyed
        // first, so only one client from this module is running at a time.
        stopLocation();
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
        }
        //初始化client
        mlocationClient = new AMapLocationClient(mUniSDKInstance.getContext());
        //设置定位参数
        mLocationOption = new AMapLocationClientOption();
        // 设置定位场景，目前支持三种场景（签到、出行、运动，默认无场景）
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        // 设置返回地址信息，默认为true（连续定位时，该参数只在第一次定位时生效）。
        mLocationOption.setNeedAddress(true);
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //给定位客户端对象设置参数
        mlocationClient.setLocationOption(mLocationOption);
        //停止定位
        mlocationClient.stopLocation();
        //开始定位
        mlocationClient.startLocation();
        //设置只定位一次
        mLocationOption.setOnceLocation(true);
        //设置首次定位需要等待高精度定位结果（通俗理解，就是设置了true后，首次会在设备GPS状态差的时候，会等待三秒向高德请求位置数据，没有错误则返回高精度定位结果，设置false，则不会等待这三秒，但是误差会很大（有可能上千米）
        mLocationOption.setOnceLocationLatest(true);

        //设置定位回调监听
        mlocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {

                // The listener runs for each result the client delivers; a null location is
                // dropped without any reply.
                if (null == location) {
                    return;
                }

                //定位成功的处理
                if (location.getErrorCode() == 0) {

                    if (location.getLatitude() > 0.0d) {

                        //定位成功回调信息，设置相关消息
                        Map<String, Object> info = new HashMap<>();
                        // The success map uses the same keys as the continuous listener, so JS
                        // code can read both kinds of reply the same way.
                        info.put("AdCode", location.getAdCode());//获取区域编码
                        info.put("Accuracy", location.getAccuracy());//获取精度信息
                        info.put("Address", location.getAddress());//获取详细地址
                        info.put("City", location.getCity());//获取城市
                        info.put("LocationType", location.getLocationType());//获取定位类型
                        info.put("Country", location.getCountry());//获取国家
                        info.put("Latitude", location.getLatitude());//获取纬度
                        info.put("Longitude", location.getLongitude());//获取经度
                        info.put("AoiName", location.getAoiName());//获取当前定位点的AOI信息
                        info.put("Bearing", location.getBearing());//获取方向角
                        info.put("BuildingId", location.getBuildingId());//获取当前室内定位的建筑物Id
                        info.put("Speed", location.getSpeed());//获取速度
                        // DateTime is the device clock in milliseconds at callback time, not a
                        // timestamp taken from the fix itself.
                        info.put("DateTime", new Date().getTime());

                        // The client is stopped, destroyed and dropped after the first good fix, so
                        // the one-shot request delivers at most one success.
                        if (mlocationClient != null) {

                            mlocationClient.stopLocation();
                            mlocationClient.onDestroy();
                            mlocationClient = null;
                        }
                        //返回数据
                        if (uniJSCallback != null) {
                            uniJSCallback.invoke(info);
                        }
                        return;
                    }
                }


                // Reached for a non-zero error code and for a fix that fails the latitude check;
                // the client is left in place on this path.
                Map<String, Object> info = new HashMap<>();
                info.put("err", "位置信息获取失败");
                /*返回数据*/
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(info);
                }
            }
        });
    }

    /**
     * 获取最新的当前位置信息
     *
     * @param uniJSCallback
     */
    @UniJSMethod(uiThread = true)
    public void getOnceLocationLatest(final UniJSCallback uniJSCallback) {

        // Stored before the permission check because, when permission is missing, the reply comes
        // later from onRequestPermissionsResult, which has no other way to reach this callback.
        this.uniJSCallback = uniJSCallback;

        // Runtime permission checks apply from API 23; older versions go straight to the fix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both fine and coarse location must be granted; if either is missing, both are
            // requested.
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                // The context is cast to Activity, so this path needs the module to run in an
                // Activity context or it throws ClassCastException; the code 1008 ties the request
                // to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        (Activity) mUniSDKInstance.getContext(),
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                        }, 1008);
                // Returns without a reply; the answer comes from onRequestPermissionsResult.
                return;
            }
        }

        getOnceResult();
    }

    /**
     * 开始后台定位
     *
     * @param jsCallback
     */
    @UniJSMethod(uiThread = true)
    public void startLocation(final JSCallback jsCallback) {

        // Kept in a field because the listener reads it at each update, so a newer startLocation
        // call takes over the stream.
        this.jsCallback = jsCallback;

        // Any earlier client is stopped and destroyed first, so only one client from this module is
        // running at a time.
        if (null != mlocationClient) {

            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
        //初始化client
        mlocationClient = new AMapLocationClient(mUniSDKInstance.getContext());
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位回调监听
        mlocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {

                // A null location gives no reply, and a failed fix an "err" reply, as in the
                // one-shot listener.
                if (null == location) {
                    return;
                }
                // An error reply keeps the callback alive, so the stream carries on after a failed
                // fix.
                if (location.getErrorCode() != 0) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("err", "位置信息获取失败");
                    if (JOE_GeolocationModule.this.jsCallback != null) {
                        JOE_GeolocationModule.this.jsCallback.invokeAndKeepAlive(info);
                    }
                    return;
                }

                //定位回调信息
                Map<String, Object> info = new HashMap<>();
                info.put("AdCode", location.getAdCode());//获取区域编码
                info.put("Accuracy", location.getAccuracy());//获取精度信息
                info.put("Address", location.getAddress());//获取详细地址
                info.put("City", location.getCity());//获取城市
                info.put("LocationType", location.getLocationType());//获取定位类型
                info.put("Country", location.getCountry());//获取国家
                info.put("Latitude", location.getLatitude());//获取纬度
                info.put("Longitude", location.getLongitude());//获取经度
                info.put("AoiName", location.getAoiName());//获取当前定位点的AOI信息
                info.put("Bearing", location.getBearing());//获取方向角
                info.put("BuildingId", location.getBuildingId());//获取当前室内定位的建筑物Id
                info.put("Speed", location.getSpeed());//获取速度
                info.put("DateTime", new Date().getTime());

                // invokeAndKeepAlive keeps the same JS callback usable, so each periodic update
                // reaches it rather than only the first.
                if (JOE_GeolocationModule.this.jsCallback != null) {
                    JOE_GeolocationModule.this.jsCallback.invokeAndKeepAlive(info);
                }
            }
        });
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔，单位毫秒
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);

        //开启后台定位并显示前台通知
        mlocationClient.enableBackgroundLocation(2001, buildNotification());
        //启动定位
        mlocationClient.startLocation();
    }

    /**
     * 停止后台定位
     */
    @UniJSMethod(uiThread = true)
    public void stopLocation() {

        // The client is stopped but kept. A later startLocation or one-shot call destroys and
        // replaces it.
        if (null != mlocationClient && mlocationClient.isStarted()) {
            //true表示结束后台定位并且移除通知
            mlocationClient.disableBackgroundLocation(true);
            // Runs after background mode is disabled; because the client stays non-null, a second
            // stopLocation call finds isStarted false and does nothing.
            mlocationClient.stopLocation();
        }
    }

    /**
     * 创建通知栏
     */
    private Notification buildNotification() {

        Notification.Builder builder = null;
        Notification notification = null;
        // Notification channels are required from API 26; the else branch builds without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android 8.0或以上版本需要通知渠道
            if (null == notificationManager) {
                notificationManager =
                        (NotificationManager) mUniSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The package name serves as the channel id, so it stays the same across calls and
            // matches the channel created only once.
            String channelId = mUniSDKInstance.getContext().getPackageName();
            if (!isCreateChannel) {
                // The channel uses default importance, lights and a badge; the system fixes a
                // channel's settings once it has been created, so changing them here has no effect
                // where the channel already exists.
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(mUniSDKInstance.getContext(), channelId);
        } else {
            builder = new Notification.Builder(mUniSDKInstance.getContext());
        }

        // A small icon is required for a valid notification; the content text is empty, so only
        // the title shows.
        builder.setSmallIcon(R.drawable.ic_launcher_removebg)
                .setContentTitle("正在后台运行")
                .setContentText("")
                .setWhen(System.currentTimeMillis());
        // build() exists from API 16; older versions use getNotification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        return notification;
    }
}
