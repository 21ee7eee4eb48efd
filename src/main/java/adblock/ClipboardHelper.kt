package adblock

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import app.evvatro.vpn.Vault
import ui.PrefStore
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

internal class ClipboardHelper(context: Context) {
    private val context: Context
    @JvmField val store = PrefStore(context, "clips", "oc_clips")

    /** The same encrypted store under the name ClipsActivity reads it by. */
    @JvmField val prefs: PrefStore = store

    init {
        this.context = context
    }

    /**
     * Recording is on only when the stored value is exactly "1". A missing value counts as off.
     */
    val isEnabled: Boolean
        get() = store.get("on") == "1"

    /**
     * Get the system clipboard manager.
     * @return a ClipboardManager
     */
    fun getClipboardManager(): ClipboardManager {
        return context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * Copy text to the clipboard.
     * @param text  the text to copy to the clipboard
     * @param isSensitive  true if the text is sensitive information; false if it is not
     */
    fun copy(text: String, isSensitive: Boolean) {
        val clip = ClipData.newPlainText("", text)
        if (isSensitive) {
            val description = clip.getDescription()
            val extras = PersistableBundle()
            // This is the extras key the platform reads to treat the clip as sensitive.
            extras.putBoolean("android.content.extra.IS_SENSITIVE", true)
            description.setExtras(extras)
        }
        runCatching { getClipboardManager().setPrimaryClip(clip) }
    }

    /**
     * Clear the clipboard's contents.
     */
    fun clear() {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getClipboardManager().clearPrimaryClip()
            } else {
                // clearPrimaryClip only exists from API 28, so older versions overwrite the clip
                // with empty text instead.
                getClipboardManager().setPrimaryClip(ClipData.newPlainText("", ""))
            }
        }
    }

    /**
     * Record a new clipboard entry.
     * @param text   the text of the entry
     * @param isSensitive  true if the text is sensitive; false if it is not
     * @param now the current Unix time in milliseconds
     */
    fun recordEntry(text: String, isSensitive: Boolean, now: Long) {
        // Nothing is recorded unless recording is on and the vault library loads.
        if (!isEnabled) return
        if (!Vault.isAvailable()) return
        val kind = Vault.secretKind(text.toByteArray())
        // A clip flagged sensitive that secretKind rates as 0 is stored as kind 2.
        val safeKind = if (kind == 0 && isSensitive) {
            2
        } else {
            kind
        }
        val current = AppUtils.prune(AppUtils.parse(store.get("list")), now)

        // Blank text or text over 10000 characters adds no entry, but the pruned list is still
        // saved.
        val (updated, clearAfter) = if (text.isBlank() || text.length > 10000) Pair(
            current, false
        )
        else {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(
                    text.toByteArray(
                        StandardCharsets.UTF_8
                    )
                )
            // The hash is the SHA-256 digest as 64 lowercase hex characters.
            val hash = digest.joinToString(separator = "") {
                String.format("%02x", it.toInt() and 0xFF)
            }
            val existing = current.find { it -> it.hash == hash }
            // If an entry with this hash already exists with empty text, the list is left as is
            // and the clipboard is cleared.
            if (existing != null && existing.text.isEmpty()) {
                Pair(current, true)
            } else {
                // An existing entry is reused, so it keeps its first time and kind while moving to
                // the front.
                val entry = existing ?: Clip(text, now, safeKind, hash)
                val filtered = current.filter { it -> it.hash != hash }
                // At most 50 entries with text are kept, newest first. Entries with empty text
                // follow them and do not count toward the 50.
                val fresh = (listOf(entry) + filtered.filter { it -> it.text.isNotEmpty() })
                    .take(50)
                val cleaned = filtered.filter { it ->
                    it.text.isEmpty()
                }
                Pair(fresh + cleaned, false)
            }
        }
        store.put("list", AppUtils.encode(updated))
        if (clearAfter) clear()
    }

    /** Keeps text picked from another app (PROCESS_TEXT "Keep"): the same as [recordEntry]. */
    fun add(text: String, isSensitive: Boolean, now: Long) = recordEntry(text, isSensitive, now)

    companion object {
        /**
         * Record the current primary clip if recording is enabled.
         * @param clip the clipboard helper to use
         */
        @JvmStatic
        fun recordClipboard(clip: ClipboardHelper) {
            val now = System.currentTimeMillis()
            if (!clip.isEnabled) return
            // getPrimaryClip can throw. That case is treated as an empty clipboard.
            val data = runCatching { clip.getClipboardManager().getPrimaryClip() }.getOrNull()
            if (data == null || data.getItemCount() == 0) return
            // Only the first item is read. Items with no text are skipped.
            val text = data.getItemAt(0).getText()
            if (text == null) return
            val isSensitive = data.getDescription()?.getExtras()
                ?.getBoolean("android.content.extra.IS_SENSITIVE") == true
            clip.recordEntry(
                text.toString(), isSensitive,
                now
            )
        }
    }
}
