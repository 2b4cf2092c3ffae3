/*
 * Exposes Wi-Fi helpers and AirKiss provisioning to a uni-app/Weex page: reading the current SSID,
 * listing scanned networks, joining or dropping a network, and broadcasting SSID and password so a
 * device can join. getWifiInfo first checks location permission and location providers; when
 * permission is missing, the reply arrives later through onRequestPermissionsResult. startConfig
 * runs a sender thread and a receiver thread that share the volatile isDone, isCancel and isStart
 * flags; the receiver ends the run and the sender stops when it sees isDone. Every JS method
 * reports through the callback it is given, and several of them store it in the shared callback
 * field.
 */
package tech.talvatec.airkiss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * weex扩展AirKiss模块
 */
public class AirKissModule extends WXSDKEngine.DestroyableModule {

    /**SSID参数key*/
    public static final String SSID_KEY = "ssid";
    /**密码参数key*/
    public static final String PWD_KEY = "pwd";

    
    /**
     * Set by _getWifiInfo and disconnect, and read by getSSIDByNetworkId, so that lookup works
     * only after one of those has run.
     */
    private WifiManager mWifiManager;
    /**回复包中配置码需要出现的次数*/
    private static final int REPLY_BYTE_CONFIRM_TIMES = 5;

    /**
     * Kept as fields rather than locals so that cancelConfig, running on another thread, can close
     * them and unblock a pending send or receive.
     */
    private DatagramSocket sendSocket;	// 发包Socket
    private DatagramSocket udpServerSocket;	// 接收Socket
    /**
     * Held in milliseconds; startConfig fills it from the page's timeOut option, which is in
     * seconds.
     */
    private Integer timeOut = 60 * 1000;
    /**
     * Read and written by the JS thread and both worker threads, hence volatile; isCancel is set
     * only by cancelConfig and cleared at each startConfig.
     */
    private volatile boolean isCancel;
    private volatile boolean isDone;
    /**
     * Shared by startConfig and connectWifi, so only one of the two runs at a time; calls made
     * while it is true return without invoking their callback.
     */
    private volatile boolean isStart;

    /**
     * Only the most recent caller's callback is kept, so a late permission or settings result is
     * delivered to whichever method set this field last.
     */
    private UniJSCallback callback;
    private WiFiService wiFiService;
    private ExecutorService executorService;

    /**
     * 获取WIFI信息
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void getWifiInfo(UniJSCallback callback) {

        Object context = mUniSDKInstance.getContext();
        if (!(context instanceof Activity)){
            return;
        }

        this.callback = callback;

        // If permission is missing, checkPermission starts the system request and this call
        // returns; onRequestPermissionsResult with code 1000 continues the flow.
        if (checkPermission(true)) {
            boolean isOpenLocation = checkLocation();
            _getWifiInfo(isOpenLocation);
        }

    }

    /**
     * 跳转至位置信息设置页面
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void goLocationSettingPage(UniJSCallback callback) {

        Object context = mUniSDKInstance.getContext();
        if (!(context instanceof Activity)){
            return;
        }

        this.callback = callback;

        // Request code 3000 is matched in onActivityResult, which re-checks location on return and
        // replies code 1 or 2.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 3000);

    }

    /**
     * 跳转至当前应用信息设置页面
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void goAppSettingPage(UniJSCallback callback) {

        Object context = mUniSDKInstance.getContext();
        if (!(context instanceof Activity)){
            return;
        }

        this.callback = callback;

        Activity activity = (Activity) mUniSDKInstance.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // Request code 2000 makes onActivityResult re-check the permission, without asking again,
        // when the user comes back.
        activity.startActivityForResult(intent, 2000);

    }

    /**
     * 申请权限,其实只需要定位权限
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * With shouldRequest false this only reports the grant state; onActivityResult uses that form
     * so returning from settings does not pop a new request.
     */
    private boolean checkPermission(boolean shouldRequest) {
        boolean hasPermission = mUniSDKInstance.getContext()
                .checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission && shouldRequest) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), REQUESTED_PERMISSIONS, 1000);
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made by checkPermission is handled; a denial replies code 8 instead of
        // reading Wi-Fi data.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                boolean isOpenLocation = checkLocation();
                _getWifiInfo(isOpenLocation);
            } else {
                JSONObject res = new JSONObject();
                res.put("code", 8);
                res.put("result", "需要获取定位权限才能获取WiFi信息");
                callback.invoke(res);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JSONObject res = new JSONObject();
        // Codes 1 and 2 here mean enabled or still disabled for whichever setting page the user
        // returns from.
        if (requestCode == 3000) {
            boolean isOpenLocation = checkLocation();
            if (isOpenLocation) {
                res.put("code", 1);
                res.put("result", "“位置信息”已打开");
            } else {
                res.put("code", 2);
                res.put("result", "“位置信息”暂未打开");
            }
            callback.invoke(res);
        }else if (requestCode == 2000) {
            boolean hasPermission = checkPermission(false);
            if (hasPermission) {
                res.put("code", 1);
                res.put("result", "定位权限已获取");
            } else {
                res.put("code", 2);
                res.put("result", "定位权限暂未获取");
            }
            callback.invoke(res);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when both the GPS and the network providers are enabled; one of them alone
     * counts as location off.
     */
    private boolean checkLocation() {
        LocationManager locationManager = (LocationManager) mUniSDKInstance.getContext().getApplicationContext().
                getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return(gpsProvider && networkProvider);
    }

    /**
     * Reply codes: 7 when the active network is not Wi-Fi, 1 with SSID and band on success, 2 when
     * the SSID is empty while location is on, and 9 when it is empty with location off.
     */
    private void _getWifiInfo(boolean isOpenLocation) {
        String wifiSsidStr = null;
        mWifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        boolean isWifi = NetUtils.isWifiConnected(mWifiManager);
        // When WifiManager reports no usable connection, the active network from
        // ConnectivityManager decides, and its extra info, with quotes removed, supplies the SSID.
        if (!isWifi) { // 兼容某些手机WIFI连接，但是前面这个方法返回false
            NetworkInfo networkInfo = getNetworkInfo(mWXSDKInstance.getContext());
            if (networkInfo == null || !networkInfo.isConnected()) {
                callback(7, wifiSsidStr, "当前网络不是WiFi，请连接后重试", false);
                return;
            }
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                callback(7, wifiSsidStr, "当前网络不是WiFi，请连接后重试", false);
                return;
            }
            // 获取当前WIFI名称
            if (networkInfo.getExtraInfo() != null) {
                wifiSsidStr = networkInfo.getExtraInfo().replace("\"", "");
            }
            if (wifiSsidStr == null || wifiSsidStr.length() == 0) { // 从已保存的网络配置中查找名称
                wifiSsidStr = getSSIDByNetworkId(mWXSDKInstance.getContext());
            }
        } else {
            wifiSsidStr = NetUtils.getSsidString(wifiInfo);
        }
        String errMsg = null;
        if (wifiSsidStr == null || wifiSsidStr.length() == 0) {
            errMsg = "获取wifi名称失败";
        }
        if (errMsg == null) {
            // The frequency comes from the same WifiInfo read at the start, so the band matches
            // the connection at that moment.
            callback(1, wifiSsidStr, "success", NetUtils.is5G(wifiInfo.getFrequency()));
        } else {
            callback(isOpenLocation ? 2 : 9, wifiSsidStr,
                    isOpenLocation ? errMsg : "请打开“位置信息”以获取Wi-Fi信息", false);
        }
    }

    /**
     * Only a code-1 reply carries ssid and is5G; other codes send just code and result.
     */
    private void callback(int code, String wifiSsidStr, String result, boolean isWifi5G) {
        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("result", result);
        if (code == 1) {
            res.put("ssid", wifiSsidStr);
            res.put("is5G", isWifi5G);
        }
        callback.invoke(res);
    }

    /**
     * Any exception is printed and yields null, which _getWifiInfo treats the same as not being
     * connected.
     */
    public NetworkInfo getNetworkInfo(Context context) {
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
     * Finds the saved configuration whose networkId equals the current connection's and returns
     * its SSID without quotes, or null when none matches.
     */
    private String getSSIDByNetworkId(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            WifiInfo info = wifiMgr.getConnectionInfo();
            int netId = info.getNetworkId();
            List<WifiConfiguration> lstConf = mWifiManager.getConfiguredNetworks();
            for (WifiConfiguration conf : lstConf) {
                if (conf.networkId == netId) {
                    return NetUtils.getSsidString(conf.SSID);
                }
            }
        }
        return null;
    }


    /**
     * 开始配网
     * @param option
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void startConfig(JSONObject option, UniJSCallback callback) {

        Object context = mWXSDKInstance.getContext();
        if (!(context instanceof Activity)){
            return;
        }

        // Both keys are required here; an empty password string passes, only a missing one is
        // refused with code 2.
        final String ssid = option.getString(SSID_KEY);
        final String pwd = option.getString(PWD_KEY);
        // Local value in seconds that shadows the field, e.g. 30 becomes 30000 ms below; when
        // absent the 60-second default is restored.
        Integer timeOut = option.getInteger("timeOut");
        if (ssid == null || pwd == null) {
            JSONObject res = new JSONObject();
            res.put("code", 2);
            res.put("result", "缺少参数，请核查");
            callback.invoke(res);
            return;
        }
        if (isStart) {
            return;
        }
        // The last run's threads must stop before its flags, sockets and callback are reused.
        if (executorService != null) {
            try {
                // Uses the previous run's timeout because the field is overwritten only after this
                // wait.
                executorService.awaitTermination(this.timeOut, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
        if (timeOut != null) {
            this.timeOut = timeOut * 1000;
        } else {
            this.timeOut = 60 * 1000;
        }
        isStart = true;
        isCancel = false;
        isDone = false;
        this.callback = callback;
        // Both threads share this one encoder, so the sender's data and the receiver's check
        // character come from the same SSID and password.
        final AirKissEncoder airKissEncoder = new AirKissEncoder(ssid, pwd);// 初始Airkiss编码器
        // Two threads so sending and receiving run at once; shutdown below lets the pool end after
        // both tasks, which the awaitTermination above relies on.
        executorService = Executors.newFixedThreadPool(2);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                JSONObject result = receivePackage(airKissEncoder);
                // The JS callback is invoked from this worker thread, and isStart is cleared only
                // afterwards.
                AirKissModule.this.callback.invoke(result);
                isStart = false;
            }
        });
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                sendPackage(airKissEncoder);
            }
        });
        executorService.shutdown();
    }

    /**
     * 发送UDP包
     * @param airKissEncoder
     */
    private void sendPackage(AirKissEncoder airKissEncoder) {
        // The buffer contents are never filled in; each encoded value is sent as the length of a
        // packet, so every value must fit within these 1500 bytes.
        byte[] data = new byte[1500];
        InetAddress targetAddr;
        try {
            sendSocket = new DatagramSocket();
            sendSocket.setBroadcast(true);
            // An exception from socket creation, address lookup, send or a closed socket lands in
            // the outer catch and ends sending for this run.
            sendSocket.setSoTimeout(1000);
            int sourceArr[] = airKissEncoder.getEncodedData();
            do {
                for (int i = 0; i < sourceArr.length; i++) {
                    if (isDone || isCancel) { break; }
                    // The target address defaults to the broadcast address and can be replaced
                    // through the airkiss.target system property.
                    targetAddr = InetAddress.getByName(System.getProperty("airkiss.target", "255.255.255.255"));
                    DatagramPacket dataPacket;

                    // 200 以上使用 10001 端口
                    if (i > 200) {
                        dataPacket = new DatagramPacket(data, sourceArr[i], targetAddr, 10001);
                    } else {
                        dataPacket = new DatagramPacket(data, sourceArr[i], targetAddr, 10000);
                    }

                    sendSocket.send(dataPacket);
                    // A 4 ms pause between packets; the outer loop repeats the whole sequence
                    // until the receiver sets isDone or the run is cancelled.
                    Thread.sleep(4);
                }
            } while (!isDone && !isCancel);
        } catch (Exception e) {
        } finally {
            if (null != sendSocket) {
                sendSocket.close();
                sendSocket.disconnect();
            }
        }
    }

    /**
     * 接收回复包
     * @param airKissEncoder
     * @return
     */
    private JSONObject receivePackage(AirKissEncoder airKissEncoder) {
        /** 配置码 */
        char checkCode = airKissEncoder.getRandomChar();
        // Result codes: 2 failure, including a bind error, 3 timeout, 1 success, and cancellation
        // is reported as 4 below.
        int resultCode = 2;
        long receiveStartTime=System.currentTimeMillis();
        byte[] data = new byte[1024];
        DatagramPacket dataPacket = null;
        String ip = null;
        String bssid = null;
        try {
            // The first run binds with address reuse; a later run on the same module creates a
            // fresh socket bound to port 10000.
            if (udpServerSocket == null) {
                udpServerSocket = new DatagramSocket(null);
                udpServerSocket.setReuseAddress(true);
                udpServerSocket.bind(new InetSocketAddress(10000));
            } else {
                udpServerSocket = new DatagramSocket(10000);
            }
            // The 1.5 s receive timeout wakes the loop to re-check isCancel and the elapsed time,
            // so a timeout can be reported up to about 1.5 s late.
            udpServerSocket.setSoTimeout(1500);
            int confirmTimes = 0;
            dataPacket = new DatagramPacket(data, data.length);
            STOP: while (!isCancel) { // 接收配置包
                if (System.currentTimeMillis() - receiveStartTime > timeOut) {
                    resultCode = 3;
                    break;
                }
                try {
                    udpServerSocket.receive(dataPacket);
                    byte[] result = dataPacket.getData();
                    // 统计收到的配置码数量
                    for (int i = 0; i < dataPacket.getLength(); i++) {
                        if (result[i] == checkCode) {
                            confirmTimes++;
                        }
                    }
                    if (confirmTimes >= REPLY_BYTE_CONFIRM_TIMES) {
                        resultCode = 1;
                        // The BSSID is read as six bytes starting at offset 1 of the buffer
                        // holding the last packet, and the IP is that packet's sender.
                        bssid = NetUtils.parseBssid(result, 1, 6); // 获取MAC地址，起始位为1，长度为6
                        ip = dataPacket.getAddress().getHostAddress();
                        break STOP;
                    }
                } catch (Exception e) {}
            }
        }  catch (Exception e) {
        } finally {
            // Setting isDone is what stops the sender thread once receiving ends, also when the bind
            // fails.
            isDone = true;
            if (null != udpServerSocket) {
                udpServerSocket.close();
                udpServerSocket.disconnect();
            }
        }

        JSONObject res = new JSONObject();
        // A cancellation overrides resultCode, so a run that was cancelled always reports code 4.
        res.put("code", isCancel ? 4 : resultCode);
        res.put("result",
                resultCode == 1 ? "success" :
                        resultCode == 3 ? "配网超时" :
                                isCancel ? "用户取消" : "配网失败");
        if (resultCode == 1) {
            res.put("bssid", bssid);
            res.put("ip", ip);
        }
        return res;
    }
    
    /**
     * 取消配网
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void cancel(UniJSCallback callback) {

        Object context = mWXSDKInstance.getContext();
        if (!(context instanceof Activity)){
            return;
        }

        // Replies code 1 even when no configuration was running.
        if (isStart) { cancelConfig(); }
        JSONObject res = new JSONObject();
        res.put("code", 1);
        res.put("result", "success");
        callback.invoke(res);
    }

    /**
     * 连接WIFI热点
     * @param option
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void connectWifi(JSONObject option, UniJSCallback callback) {

        Object context = mWXSDKInstance.getContext();
        if (!(context instanceof Activity)){
            return;
        }

        final String ssid = option.getString(SSID_KEY);
        final String pwd = option.getString(PWD_KEY);
        // Only ssid is required here; pwd may be absent and is passed on as null.
        if (ssid == null) {
            JSONObject res = new JSONObject();
            res.put("code", 2);
            res.put("result", "缺少参数，请核查");
            callback.invoke(res);
            return;
        }
        if (isStart) {
            return;
        }
        isStart = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Kept in the field so that cancelConfig can call its cancel while execute is
                // still running on this thread.
                wiFiService = new WiFiService(mWXSDKInstance.getContext(), callback);
                wiFiService.execute(ssid, pwd);
                isStart = false;
            }
        }).start();
    }

    /**
     * 获取可用WiFi列表
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void getWiFiList(UniJSCallback callback) {
        // Reads the last cached scan results; no new scan is started and no permission check is
        // made here.
        WifiManager wifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> list = wifiManager.getScanResults();
        List<ScanResult> scanResultList = new ArrayList<>();
        // Keeps one entry per SSID, the one with the strongest level, at the position where that
        // SSID first appeared; e.g. A(-70), B(-50), A(-40) yields A(-40), B(-50).
        for (ScanResult scanResult : list) {
            int position = getItemPosition(scanResultList, scanResult);
            if(position != -1) {
                if (scanResultList.get(position).level < scanResult.level) {
                    scanResultList.remove(position);
                    scanResultList.add(position, scanResult);
                }
            } else {
                scanResultList.add(scanResult);
            }
        }
        List<Map<String, Object>> wiFiList = new ArrayList<>();
        for (int i=0; i<scanResultList.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("ssid", scanResultList.get(i).SSID);
            map.put("level", scanResultList.get(i).level);
            map.put("bssid", scanResultList.get(i).BSSID);
            map.put("is5G", NetUtils.is5G(scanResultList.get(i).frequency));
            wiFiList.add(map);
        }
        JSONObject res = new JSONObject();
        res.put("code", 1);
        res.put("result", "success");
        res.put("list", wiFiList);
        callback.invoke(res);
    }

    /**
     * Returns the index of the first entry with an equal SSID, or -1; hidden networks with empty
     * SSIDs therefore merge into a single entry.
     */
    private int getItemPosition(List<ScanResult> scanResultList, ScanResult scanResult) {
        int position = -1;
        for (int i=0; i<scanResultList.size(); i++) {
            if (scanResult.SSID.equals(scanResultList.get(i).SSID)) {
                position =  i;
                break;
            }
        }
        return position;
    }

    /**
     * 断开WiFi网络
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean disconnect() {
        mWifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Returns WifiManager's answer directly to the JS caller, since this method has no
        // callback.
        return mWifiManager.disconnect();
    }

    /**
     * 取消配网
     */
    private void cancelConfig() {
        // Sets isStart false at once so a new run can begin, and closes both sockets so blocked
        // send and receive calls fail immediately instead of waiting out their timeouts.
        isStart = false;
        isCancel = true;
        if (null != sendSocket) {
            sendSocket.close();
            sendSocket.disconnect();
        }
        if (null != udpServerSocket) {
            udpServerSocket.close();
            udpServerSocket.disconnect();
        }
        if (wiFiService != null) {
            wiFiService.cancel();
            wiFiService = null;
        }
    }

    @Override
    public void destroy() {

        // Stops any running configuration or connection when the module is destroyed, so worker
        // threads do not outlive the page.
        if (isStart) {
            cancelConfig();
        }

    }
}
