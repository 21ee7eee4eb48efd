/*
 * Acts as a Consumer that passes each accepted value, together with one StringBuilder shared by
 * every call, to a static helper picked by kind. Kinds 0 to 3 go to Interface helpers and take an
 * Integer. Kinds 4 to 10 go to Peer helpers and take an InetEndpoint, Integer or Key, as each
 * case's cast shows. One builder can therefore collect output from several writers that differ
 * only in kind.
 */
package syratia;

import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.util.function.Consumer;

public final class ConfigWriter implements Consumer {
    public final int kind;
    public final StringBuilder builder;

    public ConfigWriter(StringBuilder sb, int i) {
        this.kind = i;
        this.builder = sb;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The cast depends on kind; a value of the wrong type throws ClassCastException before any
        // helper receives the builder.
        switch (this.kind) {
            case 0:
                Interface.d(this.builder, (Integer) obj);
                return;
            case 1:
                Interface.a(this.builder, (Integer) obj);
                return;
            case 2:
                Interface.e(this.builder, (Integer) obj);
                return;
            case 3:
                Interface.b(this.builder, (Integer) obj);
                return;
            case 4:
                Peer.f(this.builder, (InetEndpoint) obj);
                return;
            case 5:
                Peer.g(this.builder, (InetEndpoint) obj);
                return;
            case 6:
                Peer.e(this.builder, (Integer) obj);
                return;
            case 7:
                Peer.a(this.builder, (Key) obj);
                return;
            case 8:
                Peer.b(this.builder, (InetEndpoint) obj);
                return;
            case 9:
                Peer.d(this.builder, (Integer) obj);
                return;
            // Covers kind 10 and any value outside 0 to 10.
            default:
                Peer.h(this.builder, (Key) obj);
                return;
        }
    }
}
