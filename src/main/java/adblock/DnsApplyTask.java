/*
 * Saves or clears a user-chosen DNS address (kind 0) and then reports the result (kind 1). Kind 0
 * trims the text, then clears, rejects or stores it under "own-dns". It may call reapply on the
 * engine, and it always posts a kind 1 copy of itself to the UI thread. Kind 1 only picks a toast
 * from the saved flag and the text as it was typed, so the two kinds share three fields but read
 * applyNow differently.
 */
package adblock;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

public final class DnsApplyTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String dns;
    /** Kind 0: whether the tunnel takes the address at once. Kind 1: whether it was saved. */
    public final boolean applyNow;

    /**
     * Kind 0 constructor; the boolean comes last, which is what tells it apart from the kind 1
     * constructor.
     */
    public DnsApplyTask(MainActivity mainActivity, String str, boolean z) {
        this.kind = 0;
        this.activity = mainActivity;
        this.dns = str;
        this.applyNow = z;
    }

    /**
     * Kind 1 constructor, built by kind 0's run with its outcome and the untrimmed text.
     */
    public DnsApplyTask(MainActivity mainActivity, boolean saved, String str) {
        this.kind = 1;
        this.activity = mainActivity;
        this.applyNow = saved;
        this.dns = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // saves the own DNS address (an empty one clears it), then reports on the UI thread
                MainActivity mainActivity = this.activity;
                String str = this.dns;
                boolean z = this.applyNow;
                boolean saved = true;
                TunnelManager tunnelManager = mainActivity.engine;
                if (tunnelManager == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                // A null input is treated as blank, so it clears the setting rather than being
                // rejected.
                String str2 = str != null ? kotlin.text.StringsKt.trim(str).toString() : null;
                if (str2 == null) {
                    str2 = "";
                }
                ui.PrefStore settings = tunnelManager.settings;
                if (str2.length() == 0) {
                    settings.remove("own-dns");
                } else if (!WireGuardConfig.isPublicAddress(str2)) {
                    saved = false;
                } else {
                    settings.put("own-dns", str2);
                }
                // Reapply only after a successful save that asked for it; any failure there is
                // swallowed so the report below still goes out.
                if (saved && z) {
                    try {
                        TunnelManager engine = mainActivity.engine;
                        if (engine == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("engine");
                            throw null;
                        }
                        engine.reapply();
                    } catch (Throwable unused) {
                    }
                }
                mainActivity.runOnUiThread(new DnsApplyTask(mainActivity, saved, str));
                return;
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                boolean saved = this.applyNow;
                String str3 = this.dns;
                int noValue = MainActivity.NO_VALUE;
                // Example: "  " trims to empty, clears "own-dns" with saved true, and isBlank then
                // picks dns_ours; an accepted address picks dns_kept, a refused one dns_bad.
                int i = !saved ? R.string.dns_bad : str3 != null && !kotlin.text.StringsKt.isBlank(str3) ? R.string.dns_kept : R.string.dns_ours;
                AppUtils.showToastResource(mainActivity2, i, true);
                return;
            }
        }
    }
}
