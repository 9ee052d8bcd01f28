/*
 * Wraps a native writer object numbered by refnum; write passes a byte array to native code,
 * returns a long and throws an Exception on failure.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class MobileLogger implements Seq.Proxy {
    static {
        // Mobile.touch ensures the package's native setup has run before any call here.
        Mobile.touch();
    }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
    
    MobileLogger(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public MobileLogger() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public native long write(byte[] p) throws Exception;
    
    /**
     * No state is compared, so every MobileLogger equals every other and all share one hash code.
     */
    @Override public boolean equals(Object obj) {
        if (obj != null && obj instanceof MobileLogger) {
            return true;
        }
        return false;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MobileLogger").append("{");
        return b.append("}").toString();
    }
}
