/*
 * Tests NodeConfig field-based equality and toString, key generation, its read-write locking and
 * bulk creation of instances.
 */
package config;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;

public class NodeConfigTest {
    private static NodeConfig node(String privateKey) {
        NodeConfig c = new NodeConfig();
        c.setAdminListen("none");
        c.setPublicKey("ab");
        c.setPrivateKey(privateKey);
        c.setIfName("tun0");
        c.setNodeInfoPrivacy(true);
        return c;
    }

    @Test public void equalsHashCodeAndToString() {
        NodeConfig a = node("cd"), b = node("cd");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // A fresh config reports an empty interface name, not null.
        assertEquals("", new NodeConfig().getIfName());
        b.setPrivateKey("ef");
        assertNotEquals(a, b);
        // Restores the key so the next inequality comes from NodeInfoPrivacy alone.
        b.setPrivateKey("cd");
        b.setNodeInfoPrivacy(false);
        assertNotEquals(a, b);
        assertEquals("NodeConfig{AdminListen:none,PublicKey:ab,PrivateKey:cd,IfName:tun0,NodeInfoPrivacy:true,}",
                a.toString());
    }

    @Test public void newKeysGivesFreshPairs() {
        NodeConfig c = new NodeConfig();
        c.newKeys();
        String first = c.getPrivateKey();
        // The private key is 128 lowercase hex digits whose tail is the public key.
        assertTrue(first.matches("[0-9a-f]{128}"));
        assertTrue(first.endsWith(c.getPublicKey()));
        c.newKeys();
        assertNotEquals(first, c.getPrivateKey());
    }

    @Test public void lockWaitsForReadLock() throws Exception {
        NodeConfig c = new NodeConfig();
        AtomicBoolean locked = new AtomicBoolean();
        c.rLock();
        Thread writer = new Thread(() -> {
            c.lock();
            locked.set(true);
            c.unlock();
        });
        writer.start();
        // The 300 ms wait lets the writer reach lock, which must block while the read lock is
        // held.
        writer.join(300);
        assertFalse(locked.get());
        c.rUnlock();
        // Releasing the read lock must let the pending lock through within five seconds.
        writer.join(5000);
        assertTrue(locked.get());
    }

    @Test public void manyProxiesAreFreedAndReused() {
        // Passes unless creating and dropping 100000 configs, then requesting a collection,
        // throws.
        for (int i = 0; i < 100000; i++) {
            new NodeConfig().setIfName("x");
        }
        System.gc();
    }
}
