/*
 * Turns an SSID and password into the ordered datagram lengths of AirKiss, all built by the
 * constructor and read back with getEncodedData. The order is 50 lead-in rounds of 1 to 4, then 20
 * magic rounds (the data length and the SSID CRC as nibbles tagged 0x00 to 0x30). Then come 20
 * prefix rounds (the password length and its CRC tagged 0x40 to 0x70), then 15 passes over the
 * data field. crc8 serves both the fields and the tests that check them.
 */
package tech.talvatec.airkiss;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * AirKiss编码器: the SSID and password as the AirKiss sequence of UDP datagram lengths.
 */
public class AirKissEncoder {

    private final List<Integer> encodedData = new ArrayList<>();
    /** 1..127, so that the reply check never matches the zero padding or a negative byte. */
    private final char randomChar = (char) (new Random().nextInt(127) + 1);

    public AirKissEncoder(String ssid, String pwd) {
        // Lengths count UTF-8 bytes, so the four-character SSID '我的网络' takes 12 bytes.
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytes = pwd.getBytes(StandardCharsets.UTF_8);
        // 数据: password, random byte, SSID
        byte[] data = new byte[pwdBytes.length + 1 + ssidBytes.length];
        System.arraycopy(pwdBytes, 0, data, 0, pwdBytes.length);
        // The password length sent in the prefix field is also this byte's index in data.
        data[pwdBytes.length] = (byte) randomChar;
        System.arraycopy(ssidBytes, 0, data, pwdBytes.length + 1, ssidBytes.length);

        for (int i = 0; i < 50; i++) { // 引导域
            add(1, 2, 3, 4);
        }
        int ssidCrc = crc8(ssidBytes);
        for (int i = 0; i < 20; i++) { // magic域
            // Shifts and masks bind tighter than |, so 11 data bytes give 0x00 and 0x10 | 0xB =
            // 0x1B.
            add(data.length >> 4, 0x10 | data.length & 0xF, 0x20 | ssidCrc >> 4, 0x30 | ssidCrc & 0xF);
        }
        int pwdLenCrc = crc8(new byte[]{(byte) pwdBytes.length});
        for (int i = 0; i < 20; i++) { // prefix域
            add(0x40 | pwdBytes.length >> 4, 0x50 | pwdBytes.length & 0xF, 0x60 | pwdLenCrc >> 4, 0x70 | pwdLenCrc & 0xF);
        }
        for (int r = 0; r < 15; r++) { // 数据域
            for (int index = 0; index * 4 < data.length; index++) {
                int size = Math.min(4, data.length - index * 4);
                byte[] group = new byte[size + 1];
                group[0] = (byte) index;
                System.arraycopy(data, index * 4, group, 1, size);
                // Control values stay in 0x80..0xFF, below the 0x100 tag that every data byte
                // carries. The CRC covers the index as well as the bytes.
                add(0x80 | crc8(group) & 0x7F, 0x80 | index);
                for (int j = 1; j <= size; j++) {
                    // & 0xFF undoes sign extension, so byte -26 becomes 0x1E6 rather than a
                    // negative length.
                    add(0x100 | group[j] & 0xFF);
                }
            }
        }
    }

    private void add(int... lengths) {
        for (int length : lengths) {
            encodedData.add(length);
        }
    }

    /** CRC-8 Dallas/Maxim: polynomial 0x31 reflected (0x8C), initial value 0. */
    public static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    public int[] getEncodedData() {
        int[] result = new int[encodedData.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = encodedData.get(i);
        }
        return result;
    }

    public char getRandomChar() {
        return randomChar;
    }
}
