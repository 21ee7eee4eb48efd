/*
 * Maps one value per apply call, the mapping chosen by kind: 0 turns an InetAddress into its
 * textual host address, and any other kind returns an InetEndpoint's getResolved result.
 */
package syratia;

import com.wireguard.config.InetEndpoint;

import java.net.InetAddress;
import java.util.function.Function;

public final class AddressResolver implements Function {
    public final int kind;

    public AddressResolver(int i) {
        this.kind = i;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // An argument of the wrong type for the kind throws ClassCastException.
        switch (this.kind) {
            case 0:
                return ((InetAddress) obj).getHostAddress();
            default:
                return ((InetEndpoint) obj).getResolved();
        }
    }
}
