/*
 * Connects the device to a named Wi‑Fi network and reports the outcome to a JavaScript callback as
 * a JSON object with a code and a result text. execute first checks whether the current connection
 * already matches the SSID. If it does not, connectWifi turns Wi‑Fi on, replaces any saved entry
 * for that SSID with one built by createWifiConfig and asks the system to connect, and execute
 * then polls checkWifi. The isRunning flag is shared by execute, cancel and callBack, and callBack
 * clears it before invoking the callback.
 */
package tech.talvatec.airkiss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;

public class WiFiService {
    /**
     * Volatile so that a write by cancel on another thread is seen by the polling loop in execute.
     */
    public volatile boolean isRunning = false;

    private Context context;
    private WifiManager wifiManager;
    private UniJSCallback jsCallback;

    public WiFiService(Context context, UniJSCallback jsCallback) {
        this.context = context;
        this.jsCallback = jsCallback;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Saved entries store the SSID wrapped in double quotes, so the plain name is quoted before
     * comparing. Returns the first match, or null when none matches.
     */
    private WifiConfiguration getExistingConfig(String SSID) {
        List<WifiConfiguration> existingConfigs = this.wifiManager.getConfiguredNetworks();
        for (WifiConfiguration wifiConfiguration : existingConfigs) {
            if (wifiConfiguration.SSID.equals("\"" + SSID + "\"")) {
                return wifiConfiguration;
            }
        }
        return null;
    }

    private void openWifi() {
        if (!this.wifiManager.isWifiEnabled()) {
            this.wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Blocks the calling thread for up to about 14 seconds (7 polls of 2000 ms) after the connect
     * request, less when cancel ends the polling. It reports code 1 on a match and code 3 otherwise.
     */
    public void execute(String ssid, String pswd) {

        this.isRunning = true;
        // checkWifi returns only 1 (match) or 0, so the connect step is skipped when the device is
        // already on the requested network.
        int wifiStatus = checkWifi(ssid);
        if (wifiStatus != 1) {
            this.connectWifi(ssid, pswd);

            // The count drops only after a miss. For example, a match on the third poll breaks out
            // with wifiStatus still 1.
            int executeTimes = 7;
            while (executeTimes > 0 && this.isRunning) {
                this.sleep(2000);
                wifiStatus = this.checkWifi(ssid);
                if (wifiStatus == 1) {
                    break;
                }
                executeTimes--;
            }
        }

        if (wifiStatus == 1) {
            this.callBack(1, "连接成功");
        } else {
            this.callBack(3, "连接失败");
        }

    }

    public void connectWifi(String ssid, String pswd) {
        this.openWifi();
        this.sleep(200);
        // wait while wifi is still enabling
        while (this.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
            sleep(100);
        }

        WifiConfiguration wifiConfig = this.createWifiConfig(ssid, pswd);
        // Any saved entry for this SSID is dropped first, so addNetwork registers the freshly
        // built settings rather than keeping the old ones alongside them.
        WifiConfiguration existing = this.getExistingConfig(ssid);
        if (existing != null) {
            this.wifiManager.disableNetwork(existing.networkId);
            this.wifiManager.removeNetwork(existing.networkId);
        }

        int netID = this.wifiManager.addNetwork(wifiConfig);
        // addNetwork reports failure with -1. In that case the id read from the earlier entry is
        // passed to enableNetwork instead.
        if (netID == -1 && existing != null) {
            netID = existing.networkId;
        }

        // A true second argument asks the system to disable other networks, so it connects to this
        // one; reconnect then starts the attempt.
        this.wifiManager.enableNetwork(netID, true);
        this.wifiManager.reconnect();
    }

    /**
     * Takes the SSID from WifiInfo when Wi‑Fi reports connected, otherwise from the active
     * NetworkInfo with its quotes stripped. The comparison with the requested name is exact and
     * case‑sensitive, and no connection yields 0.
     */
    private int checkWifi(String ssid) {
        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
        String ssidStr = null;
        if (NetUtils.isWifiConnected(this.wifiManager)) {
            ssidStr = NetUtils.getSsidString(wifiInfo);
        } else {
            NetworkInfo netWorkInfo = NetUtils.getNetworkInfo(this.context);
            if (netWorkInfo != null && netWorkInfo.isConnected() && netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (netWorkInfo.getExtraInfo() != null) {
                    ssidStr = netWorkInfo.getExtraInfo().replace("\"", "");
                }

                if (ssidStr == null || ssidStr.length() == 0) {
                    // Fallback used when the network info carries no extra text or only an empty
                    // one.
                    ssidStr = NetUtils.getSSIDByNetworkId(this.context).get("ssid");
                }
            }
        }

        return ssidStr != null && ssid.equals(ssidStr) ? 1 : 0;
    }

    /**
     * Builds a new configuration with the SSID, and any password, in double quotes, the form the
     * API expects for text values. A null or empty password gives an open network (KeyMgmt.NONE).
     * Any other password gives WPA‑PSK with TKIP and CCMP, and hiddenSSID makes the system also
     * probe for a network that does not broadcast its name.
     */
    private WifiConfiguration createWifiConfig(String SSID, String Password) {
        WifiConfiguration config = new WifiConfiguration();
        // All bit sets start empty, so only the bits set below apply.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"" + SSID + "\"";
        if ((Password == null) || ("".equals(Password))) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedAuthAlgorithms.clear();
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        } else {
            config.preSharedKey = "\"" + Password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }

        return config;
    }

    public void cancel() {
        this.isRunning = false;
    }

    /**
     * An interrupt is printed and swallowed: it cuts one sleep short but does not end the polling
     * or the enabling wait.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears isRunning first, so the run counts as finished before JavaScript sees the result;
     * execute sends code 1 on success and 3 on failure.
     */
    public void callBack(int code, String result) {
        this.isRunning = false;
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("result", result);
        this.jsCallback.invoke(object);
    }
}
