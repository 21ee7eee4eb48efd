/*
 * Defers parsing of the stored text until get is called: kind 0 passes it to Interface.c and any
 * other kind to Peer.c.
 */
package syratia;

import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import java.util.function.Supplier;

public final class ConfigSupplier implements Supplier {
    public final int kind;
    public final CharSequence text;

    public ConfigSupplier(CharSequence charSequence, int i) {
        this.kind = i;
        // The text is kept as given, and each get call makes a new call on that same text.
        this.text = charSequence;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (this.kind) {
            case 0:
                return Interface.c(this.text);
            default:
                return Peer.c(this.text);
        }
    }
}
