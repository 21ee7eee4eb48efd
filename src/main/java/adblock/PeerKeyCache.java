package adblock;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

import util.Failure;

/**
 * On-disk cache of key databases, one file per peer endpoint. Nothing is
 * read or written while [cacheDir] is unset.
 */
public final class PeerKeyCache {
    /**
     * Volatile, so a directory set on one thread is seen by cache calls on other threads.
     */
    public static volatile File cacheDir;
    public static final PeerKeyCache INSTANCE = new PeerKeyCache();
    /**
     * Keys of loads under way. CacheFillTask removes its key when it ends.
     */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> pending =
            ConcurrentHashMap.newKeySet();

    public static File keyFile(String url) throws IOException, NoSuchAlgorithmException {
        File dir = cacheDir;
        // Without a directory, both store and load do nothing.
        if (dir == null) return null;
        // Only https URLs ending in /peer get a file.
        if (peerKeyUrl(url) == null) return null;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The digest is taken of the URL as passed in, not of its peerKeyUrl form.
        byte[] digest = md.digest(url.getBytes(kotlin.text.Charsets.UTF_8));
        // The file name is derived from the hash of the URL, never from the URL itself.
        String name = kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", new MappingFunction(12));
        return new File(dir, name + ".key");
    }

    /** Writes a database of the expected size through a temporary file and a rename. */
    public static void store(String url, byte[] db) throws IOException, NoSuchAlgorithmException {
        File file = keyFile(url);
        if (file == null) return;
        // Data of any other size is dropped without a write.
        if (db.length != 524160) return;
        Object result;
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            // Writing goes to a ".new" sibling first, so a partial write never shows up under the
            // final name.
            File tmp = new File(file.getPath() + ".new");
            kotlin.io.FilesKt.writeBytes(tmp, db);
            // When the rename fails, the temporary file is removed and the old file is kept.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                result = false;
            } else {
                result = true;
            }
        } catch (Throwable th) {
            result = new Failure(th);
        }
        Boolean ok = (Boolean) (result instanceof Failure ? false : result);
    }

    /**
     * A cached database of the expected size, or null; a file of any other
     * size is deleted.
     */
    public static byte[] load(String url) throws IOException, NoSuchAlgorithmException {
        File file = keyFile(url);
        if (file == null) return null;
        File existing = file.isFile() ? file : null;
        if (existing == null) return null;
        long size = existing.length();
        if (size != 524160L) {
            file.delete();
            return null;
        }
        Object result;
        try {
            result = kotlin.io.FilesKt.readBytes(file);
        } catch (Throwable th) {
            result = new Failure(th);
        }
        byte[] bytes = (byte[]) (result instanceof Failure ? null : result);
        byte[] array = bytes;
        // The length is checked again because the file can change between the size check and the
        // read.
        return (array != null && array.length == 524160) ? array : null;
    }

    /** load, as TunnelClient calls it: the cached key for these peers, or null. */
    public static byte[] keyFor(String url) throws IOException, NoSuchAlgorithmException {
        return load(url);
    }

    /** peerKeyUrl, as TunnelClient calls it. */
    public static String keyUrl(String url) {
        return peerKeyUrl(url);
    }

    public static String peerKeyUrl(String url) {
        boolean secure = kotlin.text.StringsKt.startsWith(url, "https://", false);
        if (!secure) return null;
        boolean peer = kotlin.text.StringsKt.endsWith(url, "/peer", false);
        if (!peer) return null;
        return kotlin.text.StringsKt.removeSuffix(url, "peer") + "second-lock";
    }
}
