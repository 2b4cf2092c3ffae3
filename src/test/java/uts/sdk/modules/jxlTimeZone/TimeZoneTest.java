/*
 * Checks that getTimeZoneByJs reports the default zone. It also checks that
 * calculateTimezoneOffset writes seconds as GMT, sign, hours, colon, minutes.
 */
package uts.sdk.modules.jxlTimeZone;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.talvatec.airkiss.HostExample;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneTest {

    @Test
    public void getTimeZoneByJsGivesTheDefaultZone() throws Exception {
        TimeZone before = TimeZone.getDefault();
        // Kolkata is 5.5 h ahead, which is 19800 s; finally restores the default for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            TimeZoneType zone = (TimeZoneType) HostExample.call(HostExample.start(), "getTimeZoneByJs", "{}", new ArrayList<>());
            assertEquals(new TimeZoneType("GMT+5:30", 19800, "Asia/Kolkata"), zone);
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void offsetsOfWholeAndNegativeHalfHours() {
        assertEquals("GMT-3:30", IndexKt.calculateTimezoneOffset(-12600));
        // 28800 s is 8 h, and minutes are not zero-padded, giving "GMT+8:0"; -12600 s gives
        // "GMT-3:30".
        assertEquals("GMT+8:0", IndexKt.calculateTimezoneOffset(28800));
    }
}
