// Stand-in for the game engine libClient.so (stubs/c/client.c), its test side: reads back what
// the engine received from com.core.GameLayout.
package stubs.engine;

/**
 * What the engine received, as "key=value" strings (typed text as "text=<text>"), oldest first.
 */
public final class Engine {

    static {
        // The same library MainActivity loads; a test may ask before MainActivity is loaded.
        System.loadLibrary("Client");
    }

    public static native String[] received();

    public static native void clear();
}
