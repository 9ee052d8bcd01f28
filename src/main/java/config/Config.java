/*
 * Runs one-time native setup for the config package when the class is first initialized.
 */
package config;

import go.Seq;

public abstract class Config {
    static {
        // Seq's static setup runs before _init, so _init runs only after it.
        Seq.touch();
        _init();
    }
    
    private Config() {} // Prevent construction
    
    public static void touch() {}
    
    private static native void  _init();
}
