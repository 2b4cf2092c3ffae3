/*
 * Drives the module's Wi-Fi methods through HostExample against Robolectric's Wi-Fi, location and
 * activity shadows. It answers permission requests and settings pages by hand. It checks the codes
 * and fields the callbacks get for the current network, connecting, the scan list, the two
 * settings pages and disconnect.
 */
package tech.talvatec.airkiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WiFiJobsTest {

    private HostExample.HostActivity host;
    /**
     * Shared by every call of a test; call reads its newest entry.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = HostExample.start();
    }

    private JSONObject call(String name, String args) throws Exception {
        // One new callback is expected. If none comes within 20 s, the entry returned is an older
        // one, or get throws on an empty list.
        int count = results.size() + 1;
        HostExample.call(host, name, args, results);
        HostExample.await(results, count, 20);
        return (JSONObject) results.get(results.size() - 1);
    }

    private void answerPermission(int result) {
        // Request code 1000 is the one getWifiInfo's permission request uses here. The single
        // grant value is given for the whole request.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void getWifiInfoAsksForLocationThenAnswersTheNetwork() throws Exception {
        HostExample.phone(host, JSON.parseObject("{ssid: 'Home', frequency: 5180}"));
        HostExample.call(host, "getWifiInfo", "{}", results);
        // No answer is given while the permission request is open.
        assertTrue(results.isEmpty());

        // The grant is made in the shadow application too, not only reported in the answer.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermission(PackageManager.PERMISSION_GRANTED);

        JSONObject res = (JSONObject) results.get(0);
        assertEquals(1, res.getIntValue("code"));
        assertEquals("Home", res.getString("ssid"));
        // 5180 MHz counts as 5 GHz, so is5G is true.
        assertEquals(true, res.getBoolean("is5G"));
    }

    @Test
    public void errorPaths() throws Exception {
        HostExample.call(host, "getWifiInfo", "{}", results);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(8, ((JSONObject) results.get(0)).getIntValue("code"));

        HostExample.phone(host, JSON.parseObject("{grant: ['android.permission.ACCESS_FINE_LOCATION']}"));
        // Granted, but phone set no network, so the answer is 7.
        assertEquals(7, call("getWifiInfo", "{}").getIntValue("code"));

        // Without ssid, connectWifi answers 2.
        assertEquals(2, call("connectWifi", "{pwd: 'secret'}").getIntValue("code"));
    }

    private JSONObject returnFromSettings(String action, int requestCode) {
        // Answers the next screen started for result with back: RESULT_CANCELED and no data. The
        // module's answer still varies (1 or 2), so it follows the phone's state, not that result.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        return (JSONObject) results.get(results.size() - 1);
    }

    @Test
    public void goLocationSettingPageAnswersWhetherBothProvidersAreOn() throws Exception {
        HostExample.phone(host, JSON.parseObject("{location: true}"));
        HostExample.call(host, "goLocationSettingPage", "{}", results);
        // Both providers on gives 1; request code 3000 marks the location settings page.
        assertEquals(1, returnFromSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS, 3000).getIntValue("code"));

        shadowOf(host.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HostExample.call(host, "goLocationSettingPage", "{}", results);
        assertEquals(2, returnFromSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS, 3000).getIntValue("code"));
    }

    @Test
    public void goAppSettingPageAnswersWhetherLocationIsGranted() throws Exception {
        HostExample.call(host, "goAppSettingPage", "{}", results);
        // Code 2 until fine location is granted, 1 after; the app details page uses request code
        // 2000.
        assertEquals(2, returnFromSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 2000).getIntValue("code"));

        HostExample.phone(host, JSON.parseObject("{grant: ['android.permission.ACCESS_FINE_LOCATION']}"));
        HostExample.call(host, "goAppSettingPage", "{}", results);
        assertEquals(1, returnFromSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 2000).getIntValue("code"));
    }

    @Test
    public void connectWifiJoinsTheNetwork() throws Exception {
        assertEquals(1, call("connectWifi", "{ssid: 'Home', pwd: 'secret'}").getIntValue("code"));
        WifiManager wifi = host.getSystemService(WifiManager.class);
        // WifiConfiguration keeps the SSID and key in double quotes.
        assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"secret\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
    }

    @Test
    public void getWiFiListKeepsTheStrongestEntryOfEachSsid() throws Exception {
        // Two entries share the SSID Home, at -70 and at -45 dBm.
        HostExample.phone(host, JSON.parseObject("{scanResults: ["
                + "{ssid: 'Home', bssid: 'b1', level: -70, frequency: 2412},"
                + "{ssid: 'Cafe', bssid: 'b2', level: -60, frequency: 2437},"
                + "{ssid: 'Home', bssid: 'b3', level: -45, frequency: 5180}]}"));
        List<?> list = call("getWiFiList", "{}").getJSONArray("list");
        assertEquals(2, list.size());
        JSONObject home = (JSONObject) JSON.toJSON(list.get(0));
        assertEquals("Home", home.getString("ssid"));
        // The -45 entry wins over -70 and brings its bssid b3 and its 5180 MHz band with it.
        assertEquals(-45, home.getIntValue("level"));
        assertEquals("b3", home.getString("bssid"));
        assertEquals(true, home.getBoolean("is5G"));
        assertEquals("Cafe", ((JSONObject) JSON.toJSON(list.get(1))).getString("ssid"));
    }

    @Test
    public void disconnectReturnsWhatTheWifiManagerAnswers() throws Exception {
        boolean expected = host.getSystemService(WifiManager.class).disconnect();
        // disconnect returns its value straight from call, with no callback; the test compares it
        // with the shadow manager's own answer.
        assertEquals(expected, HostExample.call(host, "disconnect", "{}", results));
    }
}
