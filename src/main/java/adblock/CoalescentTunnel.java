package adblock;

import com.wireguard.android.backend.Tunnel;

/**
 * Only DOWN reaches the shared listener. Every other state is ignored here.
 */
public final class CoalescentTunnel implements Tunnel {
    @Override
    public String getName() {
        return "coalescent";
    }

    @Override
    public void onStateChange(Tunnel.State newState) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(newState, "newState");
        // A DOWN is passed on only once while the flag is set; the flag is cleared first.
        if (newState == Tunnel.State.DOWN && TunnelManager.handshakeDone) {
            TunnelManager.handshakeDone = false;
            TunnelManager.stateSink.invoke(newState);
        }
    }
}
