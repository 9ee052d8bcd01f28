/*
 * Checks that MulticastInterfaceConfig equality and hashing follow its Regex, Beacon and Listen
 * fields, and pins its toString format.
 */
package config;

import static org.junit.Assert.*;

import org.junit.Test;

public class MulticastInterfaceConfigTest {
    private static MulticastInterfaceConfig multicast(String regex) {
        MulticastInterfaceConfig c = new MulticastInterfaceConfig();
        c.setRegex(regex);
        c.setBeacon(true);
        return c;
    }

    @Test public void equalsHashCodeAndToString() {
        MulticastInterfaceConfig a = multicast(".*"), b = multicast(".*");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.setListen(true);
        assertNotEquals(a, b);
        assertNotEquals(a, multicast("eth.*"));
        // Each Name:value pair ends with a comma, the last one too.
        assertEquals("MulticastInterfaceConfig{Regex:.*,Beacon:true,Listen:false,}", a.toString());
    }
}
