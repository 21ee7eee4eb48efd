package app.evvatro.vpn;

import adblock.ActionTask;
import adblock.AppUtils;
import adblock.Clip;
import adblock.ClipboardHelper;
import adblock.ClipsTask;
import ui.PageBuilder;
import ui.PrefStore;
import util.Lazy;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class ClipsActivity extends Activity {

    /** The clipboard ring, built on first use. */
    public final Lazy storeLazy = new Lazy(new ClipsTask(this, 0));
    public final ClipboardHelper getStore() { return (ClipboardHelper) storeLazy.getValue(); }
    /** Whether this window was opened only to keep the current clipboard and close again. */
    public boolean grabbed;
    public final PageBuilder screen = new PageBuilder(this);

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // FLAG_SECURE keeps clip text out of screenshots, screen recordings and the recents
        // thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Without the vault library the window closes before any intent is read or any clip is shown.
        if (!Vault.isAvailable()) { finish(); return; }
        // Selected text → "Keep" goes straight into the ring.
        if (Intrinsics.areEqual(getIntent() == null ? null : getIntent().getAction(), Intent.ACTION_PROCESS_TEXT)) {
            CharSequence ct = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            String picked = ct == null ? null : ct.toString();
            // If the ring is off or no text came, this falls through and the normal page opens
            // instead.
            if (getStore().isEnabled() && picked != null) {
                getStore().add(picked, false, System.currentTimeMillis());
                Toast.makeText(this, R.string.k_kept, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // Grab = keep the clipboard now, then close.
        grabbed = getIntent() != null && getIntent().getBooleanExtra("grab", false) && getStore().isEnabled();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused || !Vault.isAvailable()) return;
        // Keep the current clipboard before anything else, while this window has focus.
        ClipboardHelper.recordClipboard(getStore());
        if (grabbed) { Toast.makeText(this, R.string.k_kept, Toast.LENGTH_SHORT).show(); finish(); return; }
        render();
    }

    public final void render() {
        PageBuilder p = screen;
        p.showScreen(R.string.k_title);
        if (!getStore().isEnabled()) {
            // Off → one card: what this is, and Turn on.
            PageBuilder.addCaption(p, getString(R.string.k_about), 0.0F, 0, 14);
            PageBuilder.addButton(p, R.string.k_turn_on, 0, 14, new ClipsTask(this, 1), 2);
            return;
        }
        // Drop expired clips and save the ring again if anything changed.
        ClipboardHelper store = getStore();
        long nowMs = System.currentTimeMillis();
        PrefStore prefs = store.prefs;
        List<Clip> all = AppUtils.parseClips(prefs.read("list"));
        ArrayList<Clip> alive = AppUtils.pruneClips(all, nowMs);
        // The list is written back only when pruning changed it, so most renders leave the store
        // untouched.
        if (!alive.equals(all)) prefs.write("list", AppUtils.encodeClips(alive));
        ArrayList<Clip> shown = new ArrayList<>();
        // Clips with empty text stay stored but are never listed.
        for (Clip e : alive) if (e.text.length() > 0) shown.add(e);
        if (shown.isEmpty()) PageBuilder.addCaption(p, getString(R.string.k_empty), 0.0F, 0, 14);
        for (Clip e : shown) {
            // Only code (1) and secrets (2) get a kind label; their text is shown as dots.
            String pill = e.kind == 1 ? getString(R.string.k_code) : e.kind == 2 ? getString(R.string.k_secret) : null;
            // Any nonzero kind shows exactly eight dots, so the length is hidden too; plain text
            // turns newlines and whitespace runs into single spaces before it is capped at 120.
            String raw = e.text, line = e.kind != 0 ? new String(new char[8]).replace('\0', '•')
                    : StringsKt.take(Pattern.compile("\\s+").matcher(StringsKt.trim(raw).toString()).replaceAll(" "), 120);
            TextView link = p.addLink(line, 0xFFF4F6F8, 4, new ActionTask(this, e, 0));
            // Clips are links for tapping but should not look underlined.
            link.setPaintFlags(link.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
            link.setMaxLines(3);
            link.setContentDescription(pill != null ? pill : StringsKt.take(raw, 200));   // TalkBack reads the label, never the dots
            if (pill != null) p.addText(pill, 14.0F, 0xFF8B929A, 0);
            p.addDivider();
        }
        PageBuilder.addButton(p, R.string.k_wipe, 0, 18, new ClipsTask(this, 2), 2);
        PageBuilder.addButton(p, R.string.k_turn_off, 0xFFB9BFC6, 0, new ClipsTask(this, 3), 4);
        p.addText(getString(R.string.k_limits), 15.0F, 0xFF8B929A, 22);
    }
}
