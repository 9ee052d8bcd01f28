/*
 * Runs Mesh nodes in-process to check reported address, subnet, key and MTU, mutual peer and DHT
 * listings, delivery by destination address, stop unblocking recv, and the calls that throw.
 */
package mobile;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class MeshTest {
    /**
     * A fixed 64-hex-digit key, so the address and subnet expected below are predictable.
     */
    private static final String KEY = "0123456789abcdef".repeat(4);

    private static Mesh started() throws Exception {
        Mesh m = new Mesh();
        m.startAutoconfigure();
        return m;
    }

    // An IPv6 header addressed to the given node.
    private static byte[] packet(String address, int mark) throws Exception {
        // A bare 40-byte IPv6 header: 0x60 sets version 6, byte 1 carries mark to tell packets
        // apart, and bytes 24 to 39 hold the destination.
        byte[] p = new byte[40];
        p[0] = 0x60;
        p[1] = (byte) mark;
        System.arraycopy(InetAddress.getByName(address).getAddress(), 0, p, 24, 16);
        return p;
    }

    @Test public void startJSONDerivesAddressFromKey() throws Exception {
        String json = new String(Mobile.generateConfigJSON(), StandardCharsets.UTF_8);
        assertNotEquals(json, new String(Mobile.generateConfigJSON(), StandardCharsets.UTF_8));
        Mesh m = new Mesh();
        m.startJSON(json.replaceFirst("\"PublicKey\":\"[0-9a-f]+\"", "\"PublicKey\":\"" + KEY + "\"")
                .replace("65535", "1280").getBytes(StandardCharsets.UTF_8));
        assertEquals("201:2345:6789:abcd:ef01:2345:6789:abcd", m.getAddressString());
        assertEquals("301:2345:6789:abcd::/64", m.getSubnetString());
        assertEquals(KEY, m.getPublicKeyString());
        assertEquals(1280, m.getMTU());
        m.stop();
    }

    @Test public void runningNodesSeeEachOther() throws Exception {
        Mesh a = started(), b = started();
        assertTrue(a.getPeersJSON().contains(b.getAddressString()));
        assertFalse(a.getPeersJSON().contains(a.getAddressString()));
        assertTrue(b.getDHTJSON().contains(a.getPublicKeyString()));
        assertTrue(b.getDHTJSON().contains(b.getPublicKeyString()));
        b.stop();
        // Stopping b must drop it from a's peers at once, with no wait.
        assertFalse(a.getPeersJSON().contains(b.getAddressString()));
        a.stop();
    }

    @Test public void packetsReachTheirAddressOnly() throws Exception {
        Mesh a = started(), b = started();
        a.send(packet("200::1", 1));
        a.send(packet(b.getAddressString(), 2));
        // The first packet b receives must be the mark 2 one, so the earlier packet to 200::1 did
        // not reach it.
        assertArrayEquals(packet(b.getAddressString(), 2), b.recv());
        a.stop();
        b.stop();
    }

    @Test(timeout = 5000) public void stopWakesRecv() throws Exception {
        Mesh m = started();
        new Thread(() -> {
            try {
                Thread.sleep(200);
                m.stop();
            } catch (Exception ignored) {
            }
        }).start();
        // recv blocks with nothing queued; the stop 200 ms later must make it throw before the 5 s
        // timeout.
        assertThrows(Exception.class, m::recv);
    }

    @Test public void errorsThrow() throws Exception {
        Mesh m = new Mesh();
        assertThrows(Exception.class, () -> m.startJSON("{\"IfMTU\":1280}".getBytes()));
        assertThrows(Exception.class, () -> m.send(new byte[40]));
        m.startAutoconfigure();
        assertThrows(Exception.class, m::startAutoconfigure);
        // A 39-byte buffer, one short of a header, must be refused.
        assertThrows(Exception.class, () -> m.send(new byte[39]));
        m.stop();
    }

    @Test public void versionAndLogger() throws Exception {
        assertEquals(System.getProperty("version"), Mobile.getVersion());
        assertEquals(5, new MobileLogger().write("log\n\n".getBytes()));
    }
}
