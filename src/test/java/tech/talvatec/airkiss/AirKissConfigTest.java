/*
 * Runs the module's startConfig and cancel through HostExample and checks the codes the callbacks
 * get. Those are 1 when the local device is provisioned, 4 on cancel or destroy, 2 on a missing
 * parameter or busy port, and 3 on timeout. The last test reads the encoder's output field by
 * field for 'Home' and 'secret'.
 */
package tech.talvatec.airkiss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import device.AirKissDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** startConfig sends to the address that the airkiss.target setting gives: 127.0.0.2 here (pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class AirKissConfigTest {

    private HostExample.HostActivity host;
    /**
     * Every call in a test appends here, so the n-th callback sits at index n-1.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = HostExample.start();
    }

    private JSONObject awaitResult(int count, long seconds) throws InterruptedException {
        HostExample.await(results, count, seconds);
        // A callback that never comes makes get throw, failing the test rather than reading a
        // stale entry.
        return (JSONObject) results.get(count - 1);
    }

    @Test
    public void startConfigProvisionsTheDevice() throws Exception {
        AirKissDevice device = new AirKissDevice();
        device.start("127.0.0.2");
        try {
            // The 25 s wait outlasts the run's own 20 s timeOut.
            HostExample.call(host, "startConfig", "{ssid: '我的网络', pwd: 'secret pass', timeOut: 20}", results);
            JSONObject res = awaitResult(1, 25);
            assertEquals(1, res.getIntValue("code"));
            assertEquals("021a2b3c4d5e", res.getString("bssid"));
            assertEquals("127.0.0.2", res.getString("ip"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the device running for later
            // tests.
            device.stop();
        }
    }

    @Test
    public void cancelAndDestroyEndARunWithCode4() throws Exception {
        // Each run but the last is cancelled and followed at once by a new one; each run's own
        // callback gets one answer, code 4.
        List<List<Object>> runs = new ArrayList<>();
        // Runs 1 to 5 each cancel the run before; that cancel call itself answers 1. The cancel
        // after the loop ends run 5.
        for (int run = 0; run < 6; run++) {
            if (run > 0) {
                List<Object> cancelled = new ArrayList<>();
                HostExample.call(host, "cancel", "{}", cancelled);
                assertEquals(1, ((JSONObject) cancelled.get(0)).getIntValue("code"));
            }
            runs.add(new ArrayList<>());
            HostExample.call(host, "startConfig", "{ssid: 'Home', pwd: 'secret', timeOut: 20}", runs.get(run));
            Thread.sleep(100);
        }
        HostExample.call(host, "cancel", "{}", new ArrayList<>());
        Thread.sleep(500);
        for (List<Object> answers : runs) {
            // Exactly one answer each: a cancelled run must not answer again later, for instance
            // on timeout.
            assertEquals(1, answers.size());
            assertEquals(4, ((JSONObject) answers.get(0)).getIntValue("code"));
        }

        HostExample.HostActivity other = HostExample.start();
        HostExample.call(other, "startConfig", "{ssid: 'Home', pwd: 'secret', timeOut: 20}", results);
        Thread.sleep(300);
        // Destroying the second host's module ends its run with code 4, as cancel does.
        other.module.destroy();
        assertEquals(4, awaitResult(1, 5).getIntValue("code"));
    }

    @Test
    public void timeoutAndMissingParameters() throws Exception {
        HostExample.call(host, "startConfig", "{ssid: 'Home'}", results);
        // Read without running the looper: the missing pwd is answered during the call itself.
        assertEquals(2, ((JSONObject) results.get(0)).getIntValue("code"));

        long begin = System.currentTimeMillis();
        HostExample.call(host, "startConfig", "{ssid: 'Home', pwd: 'secret', timeOut: 1}", results);
        // timeOut is in seconds, so this answer, second in results, comes no sooner than 1000 ms
        // after begin.
        assertEquals(3, awaitResult(2, 5).getIntValue("code"));
        assertEquals(true, System.currentTimeMillis() - begin >= 1000);
    }

    @Test
    public void aBusyPortEndsTheRunAndItsSending() throws Exception {
        // Holding UDP port 10000 makes the run fail with 2, and this socket also gets whatever is
        // still sent to that port.
        try (DatagramSocket busy = new DatagramSocket(10000)) {
            HostExample.call(host, "startConfig", "{ssid: 'Home', pwd: 'secret', timeOut: 20}", results);
            assertEquals(2, awaitResult(1, 5).getIntValue("code"));
            Thread.sleep(200);
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            busy.setSoTimeout(50);
            try {
                while (true) {
                    // Drains what was queued; the first 50 ms gap ends the loop.
                    busy.receive(packet);
                }
            } catch (SocketTimeoutException drained) {
            }
            busy.setSoTimeout(3000);
            try {
                // Any datagram within 3 s means the run kept sending after its answer.
                busy.receive(packet);
                fail("still sending");
            } catch (SocketTimeoutException stopped) {
            }
        }
    }

    @Test
    public void encoderFollowsTheAirKissFormat() {
        // 0xA1 is the standard CRC-8/MAXIM check value for "123456789".
        assertEquals(0xA1, AirKissEncoder.crc8("123456789".getBytes(StandardCharsets.US_ASCII)));
        AirKissEncoder encoder = new AirKissEncoder("Home", "secret");
        int random = encoder.getRandomChar();
        assertEquals(true, random >= 1 && random <= 127);
        int[] data = encoder.getEncodedData();
        int ssidCrc = AirKissEncoder.crc8("Home".getBytes(StandardCharsets.US_ASCII));
        int at = 0;
        // Steps over the lead-in, checking that it cycles 1, 2, 3, 4, until the next value is the
        // magic field's 0x1B; this leaves at on its 0x00.
        while (data[at + 1] < 0x10) {
            assertEquals(at % 4 + 1, data[at++]);
        }
        assertEquals(true, at >= 4);
        // 11 bytes of data: "secret", the random byte, "Home"
        assertArrayEquals(new int[]{0x00, 0x1B, 0x20 | ssidCrc >> 4, 0x30 | ssidCrc & 0xF}, Arrays.copyOfRange(data, at, at + 4));
        // Skips the remaining magic rounds up to the first prefix value.
        while (data[at] < 0x40) {
            at++;
        }
        int pwdLenCrc = AirKissEncoder.crc8(new byte[]{6});
        // "secret" is 6 bytes, so the prefix starts 0x40, 0x56.
        assertArrayEquals(new int[]{0x40, 0x56, 0x60 | pwdLenCrc >> 4, 0x70 | pwdLenCrc & 0xF}, Arrays.copyOfRange(data, at, at + 4));
        while (data[at] < 0x80) {
            at++;
        }
        byte[] expected = ("secret" + (char) random + "Home").getBytes(StandardCharsets.US_ASCII);
        // The 11 bytes make groups of 4, 4 and 3.
        for (int index = 0; index < 3; index++) {
            int size = Math.min(4, expected.length - index * 4);
            byte[] group = new byte[size + 1];
            group[0] = (byte) index;
            System.arraycopy(expected, index * 4, group, 1, size);
            assertEquals(0x80 | AirKissEncoder.crc8(group) & 0x7F, data[at++]);
            assertEquals(0x80 | index, data[at++]);
            for (int j = 1; j <= size; j++) {
                assertEquals(0x100 | group[j], data[at++]);
            }
        }
        // The next value opens the second pass with group 0, "secr".
        assertEquals(0x80 | AirKissEncoder.crc8(new byte[]{0, 's', 'e', 'c', 'r'}) & 0x7F, data[at]);
    }
}
