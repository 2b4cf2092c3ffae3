// Stand-in for Huawei Scan Kit (not served by any registry here): only the members the scan plugin uses.
package com.huawei.hms.hmsscankit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanUtil {
    public static final int SUCCESS = 0;
    public static final int ERROR_NO_CAMERA_PERMISSION = 1;
    /** The extra of the scan screen's result that holds the HmsScan. */
    public static final String RESULT = "SCAN_RESULT";

    /** Starts the scan screen (Default View mode) for result, when the camera may be used. */
    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return ERROR_NO_CAMERA_PERMISSION;
        }
        Intent intent = new Intent(activity, ScanKitActivity.class);
        intent.putExtra("scanTypes", options.scanTypes);
        intent.putExtra("viewType", options.viewType);
        activity.startActivityForResult(intent, requestCode);
        return SUCCESS;
    }
}
