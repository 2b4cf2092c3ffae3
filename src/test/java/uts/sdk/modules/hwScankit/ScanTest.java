/*
 * Calls the scan plugin's scanByJs through HostExample, answers the screen that ScanUtil opens,
 * and checks the HWScanResult the callback gets. The cases are a code read, a storage permission
 * before Android 13, a denial and a back-out.
 */
package uts.sdk.modules.hwScankit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import tech.talvatec.airkiss.HostExample;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private HostExample.HostActivity host;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = HostExample.start();
    }

    /**
     * granted gives camera and media-read permissions; a null answer means no scan screen may
     * open. It returns the first callback, so a test making a second scan clears results first.
     */
    private HWScanResult scan(boolean granted, Intent answer) throws Exception {
        if (granted) {
            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.READ_MEDIA_IMAGES);
        }
        HostExample.call(host, "scanByJs", "{titleType: 1}", results);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (answer != null) {
            assertEquals(ScanKitActivity.class.getName(), started.intent.getComponent().getClassName());
            // titleType 1 reaches the screen as its viewType extra.
            assertEquals(1, started.intent.getIntExtra("viewType", 0));
            // RESULT_OK with an HmsScan under ScanUtil.RESULT is a successful read.
            shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, answer);
        } else {
            assertNull(started);
        }
        return (HWScanResult) results.get(0);
    }

    @Test
    public void scanAnswersTheCodeRead() throws Exception {
        HmsScan read = new HmsScan("https://example.org/x", HmsScan.QRCODE_SCAN_TYPE);
        HWScanResult res = scan(true, new Intent().putExtra(ScanUtil.RESULT, read));
        assertEquals(0, res.getErrorCode());
        // The scan type arrives as text.
        assertEquals(new HWScanResultVal("https://example.org/x", "1"), res.getResult());
    }

    @Test
    public void beforeAndroid13TheScanAsksToReadStorage() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to be Android 11 (R); finally puts back the real value so other tests are
        // unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            HmsScan read = new HmsScan("https://example.org/x", HmsScan.QRCODE_SCAN_TYPE);
            // With granted false, only the storage and camera grants above apply.
            assertEquals(0, scan(false, new Intent().putExtra(ScanUtil.RESULT, read)).getErrorCode());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void deniedAndBackedOutScans() throws Exception {
        // With no permissions, the answer is 401 and no screen is started.
        assertEquals(401, scan(false, null).getErrorCode());

        // scan reads results.get(0), so this scan's answer must be the first.
        results.clear();
        // An empty intent carries no HmsScan, the same as backing out.
        HWScanResult backedOut = scan(true, new Intent());
        assertNotEquals(0, backedOut.getErrorCode());
        assertNull(backedOut.getResult());
        assertEquals("scan cancelled", backedOut.getErrorMsg());
    }
}
