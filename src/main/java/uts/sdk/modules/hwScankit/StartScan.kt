/*
 * Opens the scan screen through ScanUtil.startScan under request code 0x1001 and parks the
 * callback in pendingScan. One activity-result listener, registered on the first call, passes that
 * screen's result to the parked callback and clears it. When the start fails, the callback gets
 * ScanUtil's code at once.
 */
package uts.sdk.modules.hwScankit

import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA

private const val REQUEST_CODE_SCAN = 0x1001

/** The callback of the scan screen now open; the result listener is registered once. */
private var pendingScan: ((res: UTSArray<String>) -> Unit)? = null
private var listening = false

/**
 * Opens Scan Kit's scan screen (Default View mode). callback gets [errorCode, errorMsg, scanResult, scanType].
 */
fun startScan(titleType: Number, callback: (res: UTSArray<String>) -> Unit) {
    if (!listening) {
        listening = true
        UTSAndroid.onAppActivityResult { requestCode, _, data ->
            val complete = pendingScan
            // Results for other request codes, or arriving with nothing pending, are ignored.
            if (requestCode == REQUEST_CODE_SCAN && complete != null) {
                // Cleared before answering, so a second result cannot reach the same callback.
                pendingScan = null
                val hmsScan = data?.getParcelableExtra<HmsScan>(ScanUtil.RESULT)
                if (hmsScan != null) {
                    complete(_uA("0", "success", hmsScan.originalValue, hmsScan.scanType.toString()))
                } else {
                    complete(_uA("-1", "scan cancelled", "", ""))
                }
            }
        }
    }
    val options = HmsScanAnalyzerOptions.Creator()
        .setHmsScanTypes(HmsScan.ALL_SCAN_TYPE)
        .setViewType(titleType.toInt())
        .create()
    pendingScan = callback
    val code = ScanUtil.startScan(UTSAndroid.getUniActivity(), REQUEST_CODE_SCAN, options)
    if (code != ScanUtil.SUCCESS) {
        // Nothing stays pending after a failed start.
        pendingScan = null
        callback(_uA(code.toString(), "scan not started", "", ""))
    }
}
