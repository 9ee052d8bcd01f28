/*
 * Exposes a natively held record of regex, beacon and listen settings as a Java object, where each
 * accessor is a native call on the object identified by refnum. Equality, hashing and the text
 * form read all three properties through those accessors on every call, so they reflect native
 * state at that moment rather than any Java-side copy.
 */
package config;

import go.Seq;

import java.util.Arrays;

public final class MulticastInterfaceConfig implements Seq.Proxy {
    static {
        // Touching Config runs its static block first, so native setup is done before any native
        // method here is called.
        Config.touch();
    }
    
    /**
     * Identifies the native object and never changes, so all getters and setters on this instance
     * act on the same object.
     */
    private final int refnum;
    
    /**
     * Registers one more reference with Seq for this refnum and returns the number so it can be
     * handed to native code.
     */
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
    
    /**
     * Wraps an existing native object by its number; being package-private, only code in this
     * package can wrap one this way.
     */
    MulticastInterfaceConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Creates a fresh native object and registers this wrapper with Seq against its number.
     */
    public MulticastInterfaceConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native String getRegex();
    
    public final native void setRegex(String v);
    
    public final native boolean getBeacon();
    
    public final native void setBeacon(boolean v);
    
    public final native boolean getListen();
    
    public final native void setListen(boolean v);
    
    @Override public boolean equals(Object obj) {
        if (obj != null && obj instanceof MulticastInterfaceConfig) {
            MulticastInterfaceConfig other = (MulticastInterfaceConfig) obj;
            String regex = getRegex();
            String otherRegex = other.getRegex();
            // A null regex matches only another null regex; otherwise String.equals decides.
            if (regex == null) {
                if (otherRegex != null) {
                    return false;
                }
            } else if (!regex.equals(otherRegex)) {
                return false;
            }
            if (getBeacon() != other.getBeacon()) {
                return false;
            }
            if (getListen() != other.getListen()) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{getRegex(), getBeacon(), getListen()});
    }
    
    /**
     * Each property is followed by a comma, the last one too, e.g. regex eth0, beacon true, listen
     * false gives MulticastInterfaceConfig{Regex:eth0,Beacon:true,Listen:false,}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MulticastInterfaceConfig").append("{");
        b.append("Regex:").append(getRegex()).append(",");
        b.append("Beacon:").append(getBeacon()).append(",");
        b.append("Listen:").append(getListen()).append(",");
        return b.append("}").toString();
    }
}
