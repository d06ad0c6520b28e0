package stubs.engine;

/**
 * Stand-in for a view into the game engine: reads back what the engine stand-in libClient.so
 * (stubs/c/client.c) received from com.core.GameLayout, as "key=value" strings (typed text as
 * "text=<text>"), oldest first.
 */
public final class Engine {

    static {
        // The same library MainActivity loads; a test may ask before MainActivity is loaded.
        System.loadLibrary("Client");
    }

    public static native String[] received();

    public static native void clear();
}
