/*
 * Wraps a native handle that is started from JSON bytes or by startAutoconfigure, passes packets
 * through send and recv, reports address, subnet, coordinates, peers and DHT as strings, and is
 * stopped with stop. Every operation is a native call on the object numbered by refnum, and
 * failures surface as Exceptions.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class Mesh implements Seq.Proxy {
    static {
        // Runs Mobile's static setup, which itself initializes Seq and Config, before any native
        // call here.
        Mobile.touch();
    }
    
    private final int refnum;
    
    /**
     * Adds a Seq reference for refnum and returns the number for native use.
     */
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
    
    /**
     * Wraps an existing native object by number, from inside the package only.
     */
    Mesh(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public Mesh() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public native long getMTU();
    
    public native String getAddressString();
    
    public native String getCoordsString();
    
    public native String getDHTJSON();
    
    public native String getPeersJSON();
    
    public native String getPublicKeyString();
    
    public native String getSubnetString();
    
    public native byte[] recv() throws Exception;
    
    public native void send(byte[] packet) throws Exception;
    
    public native void startAutoconfigure() throws Exception;
    
    public native void startJSON(byte[] json) throws Exception;
    
    public native void stop() throws Exception;
    
    /**
     * No state is compared, so any two Mesh wrappers are equal, and hashCode returns the same
     * value for all of them.
     */
    @Override public boolean equals(Object obj) {
        if (obj != null && obj instanceof Mesh) {
            return true;
        }
        return false;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Mesh").append("{");
        return b.append("}").toString();
    }
}
