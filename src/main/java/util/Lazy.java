package util;

import java.io.Serializable;

public final class Lazy implements Serializable {
    /**
     * volatile, so the unlocked first read in getValue sees a fully written value.
     */
    public volatile Object value;
    public u.a_2 initializer;
    public final Object lock;

    public Lazy(u.a_2 action) {
        this.initializer = action;
        this.value = l.g_2.a;
        // Locks on itself, so outside code holding this object's monitor blocks getValue.
        this.lock = this;
    }

    // Runs the initializer once, with double-checked locking.
    public final Object getValue() {
        Object obj;
        Object obj2 = this.value;
        l.g_2 uninitialized = l.g_2.a;
        if (obj2 != uninitialized) {
            return obj2;
        }
        synchronized (this.lock) {
            obj = this.value;
            if (obj == uninitialized) {
                u.a_2 action = this.initializer;
                v.c_2.b(action);
                // If the initializer throws, value keeps the marker and the next call runs it
                // again.
                obj = action.a();
                this.value = obj;
                // Dropped after one use so its captures can be collected. It is never read again
                // once value no longer holds the marker.
                this.initializer = null;
            }
        }
        return obj;
    }

    @Override
    public final String toString() {
        // Never runs the initializer; an uninitialized value prints a fixed message instead.
        if (this.value != l.g_2.a) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
