package adblock;

import kotlin.jvm.functions.Function0;

/**
 * Runs a callback as a Runnable, as ShieldActivity hands a callback to the filter-list loader's
 * executor once the lists are loaded. The kind is kept from the callers' form; 1 is the only one
 * used and runs the callback.
 */
public final class CallbackTask implements Runnable {
    public final int kind;
    public final Function0 callback;

    public CallbackTask(int kind, Function0 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.invoke();
    }
}
