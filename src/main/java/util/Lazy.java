/*
 * Computes a value on the first getValue call by running the initializer, caches the result, then
 * drops the initializer. Until then, value holds Kotlin's UNINITIALIZED_VALUE marker.
 */
package util;

import java.io.Serializable;

public final class Lazy implements Serializable {
    /**
     * volatile, so the unlocked read in getValue sees a value another thread fully published.
     */
    public volatile Object value;
    public kotlin.jvm.functions.Function0 initializer;
    public final Object lock;

    public Lazy(kotlin.jvm.functions.Function0 action) {
        this.initializer = action;
        this.value = kotlin.UNINITIALIZED_VALUE.INSTANCE;
        this.lock = this;
    }

    // Runs the initializer once, with double-checked locking.
    public final Object getValue() {
        Object obj;
        Object obj2 = this.value;
        Object uninitialized = kotlin.UNINITIALIZED_VALUE.INSTANCE;
        // Fast path: once set, the value is returned without taking the lock.
        if (obj2 != uninitialized) {
            return obj2;
        }
        synchronized (this.lock) {
            obj = this.value;
            // Checked again under the lock, because another thread may have finished initializing
            // while this one waited.
            if (obj == uninitialized) {
                kotlin.jvm.functions.Function0 action = this.initializer;
                kotlin.jvm.internal.Intrinsics.checkNotNull(action);
                obj = action.invoke();
                this.value = obj;
                // Clearing the initializer frees whatever it captured; it is never invoked again.
                this.initializer = null;
            }
        }
        return obj;
    }

    @Override
    public final String toString() {
        // Reads the field directly, so toString never triggers initialization.
        if (this.value != kotlin.UNINITIALIZED_VALUE.INSTANCE) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
