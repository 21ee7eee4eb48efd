/*
 * Static bridge between Java and the native engine: it declares the native calls and holds the
 * state shared with OwnEngineService. nativeStart returns a handle that the other native calls
 * take, and the service treats 0 as no engine running.
 */
package app.evvatro.vpn.own;

import adblock.MappingFunction;
import adblock.NativeLibraryLoadTask;

import java.util.concurrent.CountDownLatch;

import util.Lazy;

public final class OwnEngine {
    /** Whether libocengine loads. */
    public static final Lazy stateLazy = new Lazy(new NativeLibraryLoadTask(3));

    // Set while an OwnEngineService instance exists; serviceReady opens once it is created.
    public static volatile OwnEngineService service;
    public static volatile MappingFunction stateListener = new MappingFunction(20);
    /**
     * Counting down a latch of one is permanent, so later awaits return at once; the field is
     * volatile so a fresh latch can be swapped in.
     */
    public static volatile CountDownLatch serviceReady = new CountDownLatch(1);

    public static final native void nativeNetworkChanged(long handle);

    public static final native boolean nativeReplace(long handle, byte[] privateKey, byte[] peerPublicKey, byte[] presharedKey, String endpoint, int endpointPort, int persistentKeepalive, int mtu);

    public static final native long nativeStart(OwnEngineService engineService, int fd, byte[] privateKey, byte[] peerPublicKey, byte[] presharedKey, String endpoint, int endpointPort, int persistentKeepalive, int mtu);

    public static final native long[] nativeStats(long handle);

    public static final native void nativeStop(long handle);
}
