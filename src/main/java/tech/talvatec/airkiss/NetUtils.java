/*
 * Static helpers shared by the Wi-Fi module: detecting a Wi-Fi connection, stripping quotes from
 * SSIDs, formatting reply bytes as a BSSID, looking up the current network, and classifying
 * frequencies into bands.
 */
package tech.talvatec.airkiss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetUtils {

    /**
     * 判断WiFi是否连接
     * @param mWifiManager
     * @return
     */
    public static boolean isWifiConnected(WifiManager mWifiManager) {
        boolean isWifi = false;
        WifiInfo info = mWifiManager.getConnectionInfo();
        // Android returns network id -1 when not connected and the "<unknown ssid>" placeholder
        // when the SSID is withheld, so either one counts as not connected.
        if (info != null && info.getNetworkId() != -1 && !"<unknown ssid>".equals(info.getSSID())) {
            isWifi = true;
        }
        return isWifi;
    }

    /**
     * 获取当前连接WiFiSSID
     * @param info
     * @return
     */
    public static String getSsidString(WifiInfo info) {
        String ssidStr = info.getSSID();
        // Android reports UTF-8 SSIDs wrapped in double quotes, e.g. "\"Home\"" becomes "Home";
        // other forms are returned unchanged.
        if (ssidStr.startsWith("\"") && ssidStr.endsWith("\"")) { // 去掉头尾字符
            return ssidStr.substring(1, ssidStr.length() - 1);
        } else {
            return ssidStr;
        }
    }

    public static String getSsidString(String ssidStr) {
        if (ssidStr.startsWith("\"") && ssidStr.endsWith("\"")) {
            return ssidStr.substring(1, ssidStr.length() - 1);
        } else {
            return ssidStr;
        }
    }

    /**
     * 将获取到的byte数组转换为MAC地址
     * @param bytes
     * @return
     */
    public static String parseBssid(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff keeps negative bytes positive, and values below 0x10 get a leading
        // zero, so {0x0A, 0xFF} gives "0aff" with no separators.
        for (byte b : bytes) {
            int value = b & 0xff;
            String tempHex = Integer.toHexString(value);
            sb.append(value < 0x10 ? "0" + tempHex : tempHex);
        }
        return sb.toString();
    }

    /**
     * 将byte数组的某一段转换为MAC地址
     * @param bytes 数据数组
     * @param start 起始点
     * @param length 数据长度
     * @return
     */
    public static String parseBssid(byte[] bytes, int start, int length) {
        byte[] rawBSSIDData = new byte[length];
        // start plus length must lie within bytes, otherwise arraycopy throws.
        System.arraycopy(bytes, start, rawBSSIDData, 0, length);
        return parseBssid(rawBSSIDData);
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo info = null;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                info = connectivity.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * The bssid key is always present, possibly null; the ssid key is added only when a saved
     * configuration has the current network id.
     */
    public static Map<String,String> getSSIDByNetworkId(Context context) {
        Map<String,String> map = new HashMap<>();
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) {
            WifiInfo info = wifiMgr.getConnectionInfo();
            String bssid = info.getBSSID();
            int netId = info.getNetworkId();
            map.put("bssid", bssid);
            List<WifiConfiguration> lstConf = wifiMgr.getConfiguredNetworks();
            for (WifiConfiguration conf : lstConf) {
                if (conf.networkId == netId) {
                    map.put("ssid", getSsidString(conf.SSID));
                    break;
                }
            }
        }
        return map;
    }

    public static boolean is5G(int frequency) {
        // Both bounds are exclusive: 5180 MHz gives true, while 2437 and exactly 4900 give false.
        if (frequency > 4900 && frequency < 5900) {
            return true;
        } else {
            return false;
        }
    }
}
