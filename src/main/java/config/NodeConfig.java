/*
 * Wraps a native node settings object, addressed by refnum, that holds an admin listen address,
 * public and private key strings, an interface name and a node info privacy flag. Property
 * accessors and the lock, rLock, rUnlock, unlock and newKeys calls are all native methods on that
 * object. equals, hashCode and toString read every property through the getters on each call, so
 * their results follow the native state at that moment.
 */
package config;

import go.Seq;

import java.util.Arrays;

public final class NodeConfig implements Seq.Proxy {
    static {
        // Forces Config's static initialization before any native call in this class.
        Config.touch();
    }
    
    /**
     * Number of the native object this wrapper stands for; fixed for the wrapper's life.
     */
    private final int refnum;
    
    /**
     * Adds a reference for refnum through Seq before returning it for use by native code.
     */
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
    
    /**
     * Wraps an already existing native object; only reachable from within the package.
     */
    NodeConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Allocates a new native object through __New and tracks this wrapper against its number.
     */
    public NodeConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native String getAdminListen();
    
    public final native void setAdminListen(String v);
    
    public final native String getPublicKey();
    
    public final native void setPublicKey(String v);
    
    public final native String getPrivateKey();
    
    public final native void setPrivateKey(String v);
    
    public final native String getIfName();
    
    public final native void setIfName(String v);
    
    public final native boolean getNodeInfoPrivacy();
    
    public final native void setNodeInfoPrivacy(boolean v);
    
    public native void lock();
    
    public native void newKeys();
    
    public native void rLock();
    
    public native void rUnlock();
    
    public native void unlock();
    
    /**
     * Compares the four string properties in order, then the privacy flag; the first mismatch
     * returns false, so later getters are not called.
     */
    @Override public boolean equals(Object obj) {
        if (obj != null && obj instanceof NodeConfig) {
            NodeConfig other = (NodeConfig) obj;
            String adminListen = getAdminListen();
            String otherAdminListen = other.getAdminListen();
            // Null matches only null; a non-null value is compared with String.equals.
            if (adminListen == null) {
                if (otherAdminListen != null) {
                    return false;
                }
            } else if (!adminListen.equals(otherAdminListen)) {
                return false;
            }
            String publicKey = getPublicKey();
            String otherPublicKey = other.getPublicKey();
            if (publicKey == null) {
                if (otherPublicKey != null) {
                    return false;
                }
            } else if (!publicKey.equals(otherPublicKey)) {
                return false;
            }
            String privateKey = getPrivateKey();
            String otherPrivateKey = other.getPrivateKey();
            if (privateKey == null) {
                if (otherPrivateKey != null) {
                    return false;
                }
            } else if (!privateKey.equals(otherPrivateKey)) {
                return false;
            }
            String ifName = getIfName();
            String otherIfName = other.getIfName();
            if (ifName == null) {
                if (otherIfName != null) {
                    return false;
                }
            } else if (!ifName.equals(otherIfName)) {
                return false;
            }
            if (getNodeInfoPrivacy() != other.getNodeInfoPrivacy()) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    @Override public int hashCode() {
        // Hashes the same five values that equals compares, so equal objects get equal hashes; the
        // boolean is boxed into the array.
        return Arrays.hashCode(new Object[]{getAdminListen(), getPublicKey(), getPrivateKey(), getIfName(),
                getNodeInfoPrivacy()});
    }
    
    /**
     * Each of the five properties is appended as Name:value followed by a comma, so the text ends
     * with ",}", and a null string prints as null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("NodeConfig").append("{");
        b.append("AdminListen:").append(getAdminListen()).append(",");
        b.append("PublicKey:").append(getPublicKey()).append(",");
        b.append("PrivateKey:").append(getPrivateKey()).append(",");
        b.append("IfName:").append(getIfName()).append(",");
        b.append("NodeInfoPrivacy:").append(getNodeInfoPrivacy()).append(",");
        return b.append("}").toString();
    }
}
