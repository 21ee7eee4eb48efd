/*
 * Runs one key-database fetch. It sleeps first when delayMillis is positive, calls loader with
 * key, and passes a non-null byte array to PeerKeyCache.store under cacheKey. Whatever the
 * outcome, cacheKey is then taken out of PeerKeyCache.pending.
 */
package adblock;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function1;

/**
 * Loads one key database in the background, optionally after a delay, and
 * stores it in [PeerKeyCache].
 */
public final class CacheFillTask implements Runnable {
    public final long delayMillis;
    public final Function1 loader;
    public final String key;
    public final String cacheKey;

    public CacheFillTask(long delayMillis, Function1 loader,
                         String key, String cacheKey) {
        this.delayMillis = delayMillis;
        this.loader = loader;
        this.key = key;
        this.cacheKey = cacheKey;
    }

    @Override
    public final void run() {
        Function1 loader = this.loader;
        String key = this.key;
        long delayMillis = this.delayMillis;
        ConcurrentHashMap.KeySetView<String, Boolean> pending =
                PeerKeyCache.pending;
        String cacheKey = this.cacheKey;
        try {
            // An interrupt during the sleep throws InterruptedException, which the catch swallows,
            // so the load is skipped.
            if (delayMillis > 0) Thread.sleep(delayMillis);
            // The loader gets key but the store uses cacheKey. A result that is not a byte array
            // fails the cast and is swallowed like any other error.
            byte[] bytes = (byte[]) loader.invoke(key);
            if (bytes != null) PeerKeyCache.store(cacheKey, bytes);
        } catch (Exception ignored) {
            // Nothing is cached when the load fails.
        } finally {
            pending.remove(cacheKey);
        }
    }
}
