package go;

import java.lang.ref.Cleaner;

/**
 * Stand-in for the runtime that these bindings are generated against: it loads the native library
 * and ties the life of each native object to its Java proxy.
 */
public final class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private static final Cleaner CLEANER = Cleaner.create();

    private Seq() {}

    // Runs the static block, so the native library is loaded.
    public static void touch() {}

    // A Java object that stands for a native object by refnum.
    public interface Proxy {
        int incRefnum();
    }

    // Drops the native object's reference once obj is unreachable.
    public static void trackGoRef(int refnum, Proxy obj) {
        CLEANER.register(obj, () -> destroyRef(refnum));
    }

    // Adds one reference to the native object.
    public static void incGoRef(int refnum, Proxy obj) {
        incRef(refnum);
    }

    private static native void incRef(int refnum);

    private static native void destroyRef(int refnum);
}
