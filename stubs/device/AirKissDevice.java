// Stand-in for the Wi-Fi device that AirKiss provisions (hardware, not here). It binds a loopback
// address (127.0.0.2 unless given another) on ports 10000 and 10001, decodes the AirKiss datagram
// lengths it receives, prints the SSID and password, and answers [random byte, MAC] to the sender.
package device;

import tech.talvatec.airkiss.AirKissEncoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AirKissDevice {

    static final byte[] MAC = {0x02, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E};

    private final List<Integer> lengths = new ArrayList<>();
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private long lastArrival;

    public static void main(String[] args) throws Exception {
        new AirKissDevice().start(args.length > 0 ? args[0] : "127.0.0.2");
    }

    /** Binds both ports and receives on them in the background. */
    public void start(String address) throws Exception {
        for (int port : new int[]{10000, 10001}) {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
            sockets.add(socket);
            new Thread(() -> receive(socket)).start();
        }
        System.out.println("AirKiss device on " + address + ", ports 10000 and 10001");
    }

    public void stop() {
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[1500];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                packet.setLength(buffer.length);
                socket.receive(packet);
                String[] decoded;
                synchronized (lengths) {
                    long now = System.currentTimeMillis();
                    if (now - lastArrival > 1000) { // a pause starts a new provisioning
                        lengths.clear();
                    }
                    lastArrival = now;
                    lengths.add(packet.getLength());
                    decoded = decode(lengths);
                    if (decoded != null) {
                        lengths.clear();
                    }
                }
                if (decoded != null) {
                    System.out.println("ssid=" + decoded[0] + " pwd=" + decoded[1]);
                    byte[] reply = new byte[7];
                    reply[0] = (byte) decoded[2].charAt(0);
                    System.arraycopy(MAC, 0, reply, 1, 6);
                    for (int i = 0; i < 10; i++) {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 10000));
                    }
                }
            }
        } catch (Exception closed) {
        }
    }

    /** {ssid, password, random byte} once every field has arrived with a matching CRC-8, else null. */
    static String[] decode(List<Integer> l) {
        int dataLength = -1, ssidCrc = -1, pwdLength = -1;
        byte[] data = null;
        boolean[] seen = null;
        int groupsSeen = 0;
        for (int i = 0; i + 1 < l.size(); i++) {
            int a = l.get(i), b = l.get(i + 1);
            if (i + 3 < l.size()) {
                int c = l.get(i + 2), d = l.get(i + 3);
                if (a >> 4 == 0 && b >> 4 == 1 && c >> 4 == 2 && d >> 4 == 3) { // magic
                    dataLength = (a & 0xF) << 4 | b & 0xF;
                    ssidCrc = (c & 0xF) << 4 | d & 0xF;
                    data = new byte[dataLength];
                    seen = new boolean[(dataLength + 3) / 4];
                    groupsSeen = 0;
                    i += 3;
                    continue;
                }
                if (a >> 4 == 4 && b >> 4 == 5 && c >> 4 == 6 && d >> 4 == 7) { // prefix
                    int length = (a & 0xF) << 4 | b & 0xF;
                    if (AirKissEncoder.crc8(new byte[]{(byte) length}) == ((c & 0xF) << 4 | d & 0xF)) {
                        pwdLength = length;
                    }
                    i += 3;
                    continue;
                }
            }
            // data: 0x80|crc, 0x80|index, then up to four 0x100|byte
            if (data == null || (a & 0x180) != 0x80 || (b & 0x180) != 0x80) {
                continue;
            }
            int index = b & 0x7F;
            int size = Math.min(4, dataLength - index * 4);
            if (size <= 0 || i + 1 + size >= l.size()) {
                continue;
            }
            byte[] group = new byte[size + 1];
            group[0] = (byte) index;
            boolean complete = true;
            for (int j = 1; j <= size; j++) {
                int v = l.get(i + 1 + j);
                complete &= (v & 0x100) != 0;
                group[j] = (byte) v;
            }
            if (complete && (AirKissEncoder.crc8(group) & 0x7F) == (a & 0x7F) && !seen[index]) {
                System.arraycopy(group, 1, data, index * 4, size);
                seen[index] = true;
                groupsSeen++;
            }
        }
        if (data == null || pwdLength < 0 || pwdLength >= dataLength || groupsSeen < seen.length) {
            return null;
        }
        byte[] ssid = new byte[dataLength - pwdLength - 1];
        System.arraycopy(data, pwdLength + 1, ssid, 0, ssid.length);
        if (AirKissEncoder.crc8(ssid) != ssidCrc) {
            return null;
        }
        return new String[]{new String(ssid, StandardCharsets.UTF_8),
                new String(data, 0, pwdLength, StandardCharsets.UTF_8), String.valueOf((char) data[pwdLength])};
    }
}
