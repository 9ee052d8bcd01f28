import mobile.Mesh;
import mobile.Mobile;
import mobile.MobileLogger;

/** Starts two mesh nodes, shows them to each other and sends a packet from the first to the second. */
public class Example {
    public static void main(String[] args) throws Exception {
        Mesh first = new Mesh(), second = new Mesh();
        // The first node starts from a freshly generated JSON config and the second from
        // autoconfiguration.
        first.startJSON(Mobile.generateConfigJSON());
        second.startAutoconfigure();
        for (Mesh m : new Mesh[]{first, second}) {
            System.out.println("address " + m.getAddressString() + ", subnet " + m.getSubnetString()
                    + ", coords " + m.getCoordsString() + ", MTU " + m.getMTU());
            System.out.println("  public key " + m.getPublicKeyString());
            System.out.println("  peers " + m.getPeersJSON());
            System.out.println("  DHT " + m.getDHTJSON());
        }
        // An IPv6 header with no payload, version 6, to the second node's address.
        byte[] packet = new byte[40];
        packet[0] = 0x60;
        // In an IPv6 header the destination address fills bytes 24 to 39, so this packet is
        // addressed to the second node.
        System.arraycopy(java.net.InetAddress.getByName(second.getAddressString()).getAddress(), 0, packet, 24, 16);
        first.send(packet);
        // recv waits for a packet meant for this node and returns its bytes unchanged.
        System.out.println("second received " + java.util.Arrays.toString(second.recv()));
        new MobileLogger().write("one line through the log writer\n".getBytes());
        System.out.println("version " + Mobile.getVersion());
        first.stop();
        second.stop();
    }
}
