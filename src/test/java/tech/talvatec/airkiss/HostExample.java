package tech.talvatec.airkiss;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The example: plays the uni-app host, with Robolectric standing in for the phone, and makes one JS call:
 * mvn -q test -Dtest=HostExample -Dcall=getWiFiList -Dargs='{}'
 * Settings: -Dphone (the phone's state as JSON, see phone), -Dscan (the text the scan screen reads;
 * without it the user backs out), -Dwait (seconds to wait for a callback, 90).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The classes of the UTS plugins, whose functions JS calls by name. */
    private static final String[] UTS_MODULES = {"uts.sdk.modules.hwScankit.IndexKt", "uts.sdk.modules.jxlTimeZone.IndexKt"};

    /** The host's activity: it hands its permission and activity results on, as the uni-app runtime does. */
    public static class HostActivity extends Activity {
        public final AirKissModule module = new AirKissModule();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            module.mWXSDKInstance = new WXSDKInstance(this);
            module.mUniSDKInstance = module.mWXSDKInstance;
            UTSAndroid.setActivity(this);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            module.onActivityResult(requestCode, resultCode, data);
            for (kotlin.jvm.functions.Function3<Integer, Integer, Intent, ?> listener : UTSAndroid.getActivityResultListeners()) {
                listener.invoke(requestCode, resultCode, data);
            }
        }

        @Override
        protected void onDestroy() {
            module.destroy();
            super.onDestroy();
        }
    }

    public static HostActivity start() {
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * Calls the JS method of that name with the JSON argument; what its callback gets is added to results
     * and printed as JSON. Returns what the method returns.
     */
    public static Object call(HostActivity host, String name, String args, List<Object> results) throws Exception {
        List<Method> methods = new ArrayList<>();
        for (Method method : AirKissModule.class.getMethods()) {
            if (method.isAnnotationPresent(UniJSMethod.class)) {
                methods.add(method);
            }
        }
        for (String module : UTS_MODULES) {
            methods.addAll(Arrays.asList(Class.forName(module).getMethods()));
        }
        for (Method method : methods) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    values[i] = (UniJSCallback) data -> print(results, data);
                } else if (types[i] == UTSCallback.class) {
                    values[i] = new UTSCallback() {
                        @Override
                        public void invoke(Object... data) {
                            print(results, data.length == 1 ? data[0] : data);
                        }
                    };
                } else {
                    values[i] = JSON.parseObject(args, types[i]);
                }
            }
            return method.invoke(method.getDeclaringClass() == AirKissModule.class ? host.module : null, values);
        }
        throw new IllegalArgumentException("no JS method " + name);
    }

    private static void print(List<Object> results, Object data) {
        System.out.println(JSON.toJSONString(data));
        synchronized (results) {
            results.add(data);
        }
    }

    /** Runs the main looper until results holds count callbacks or the seconds have passed. */
    public static void await(List<Object> results, int count, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sets the phone's state: grant (permissions), ssid and frequency (the Wi-Fi network it is on),
     * location (both location providers on or off) and scanResults ([{ssid, bssid, level, frequency}]).
     */
    public static void phone(HostActivity host, JSONObject state) {
        for (Object permission : state.getJSONArray("grant") == null ? new JSONArray() : state.getJSONArray("grant")) {
            shadowOf(host.getApplication()).grantPermissions((String) permission);
        }
        WifiManager wifi = host.getApplicationContext().getSystemService(WifiManager.class);
        if (state.containsKey("ssid")) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(state.getString("ssid"));
            shadowOf(info).setNetworkId(1);
            shadowOf(info).setFrequency(state.getIntValue("frequency"));
            shadowOf(wifi).setConnectionInfo(info);
        }
        if (state.containsKey("location")) {
            LocationManager location = host.getApplicationContext().getSystemService(LocationManager.class);
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, state.getBooleanValue("location"));
            shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, state.getBooleanValue("location"));
        }
        List<ScanResult> scanResults = new ArrayList<>();
        for (Object item : state.getJSONArray("scanResults") == null ? new JSONArray() : state.getJSONArray("scanResults")) {
            JSONObject entry = (JSONObject) item;
            ScanResult scanResult = new ScanResult();
            scanResult.SSID = entry.getString("ssid");
            scanResult.BSSID = entry.getString("bssid");
            scanResult.level = entry.getIntValue("level");
            scanResult.frequency = entry.getIntValue("frequency");
            scanResults.add(scanResult);
        }
        shadowOf(wifi).setScanResults(scanResults);
    }

    @Test
    public void run() throws Exception {
        HostActivity host = start();
        phone(host, JSON.parseObject(System.getProperty("phone", "{}")));
        List<Object> results = new ArrayList<>();
        Object returned = call(host, System.getProperty("call"), System.getProperty("args", "{}"), results);
        if (returned != null) {
            System.out.println(JSON.toJSONString(returned));
            return;
        }
        ShadowActivity shadow = shadowOf(host);
        long end = System.currentTimeMillis() + Long.getLong("wait", 90) * 1000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            // No one is here to tap: a permission request is answered with no grant, a settings page is
            // left with back, and the scan screen reads -Dscan when it is given, else it is left with back.
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null) {
                Intent scanned = null;
                if (started.intent.getComponent() != null && System.getProperty("scan") != null
                        && started.intent.getComponent().getClassName().equals(ScanKitActivity.class.getName())) {
                    scanned = new Intent().putExtra(ScanUtil.RESULT, new HmsScan(System.getProperty("scan"), HmsScan.QRCODE_SCAN_TYPE));
                }
                shadow.receiveResult(started.intent, scanned == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, scanned);
            }
            await(results, 1, 0);
        }
    }
}
