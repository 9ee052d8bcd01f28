/*
 * Initializes the native mobile package after Seq and Config, and exposes two package-level native
 * calls.
 */
package mobile;

import config.Config;

import go.Seq;

public abstract class Mobile {
    static {
        // Seq and Config are initialized before _init runs.
        Seq.touch();
        Config.touch();
        _init();
    }
    
    private Mobile() {} // Prevent construction
    
    public static void touch() {}
    
    private static native void  _init();
    
    public static native byte[] generateConfigJSON();
    
    public static native String getVersion();
    
}
