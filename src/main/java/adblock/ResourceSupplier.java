/*
 * Lazy value source for a PageBuilder: kind 0 yields the host activity's display density as a
 * Float, and any other kind loads the bundled eb_garamond font.
 */
package adblock;

import android.app.Activity;
import android.graphics.Typeface;

import app.evvatro.vpn.R;

import ui.PageBuilder;

public final class ResourceSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final PageBuilder host;

    public ResourceSupplier(PageBuilder pageBuilder, int kind) {
        this.kind = kind;
        this.host = pageBuilder;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // host.activity is cast to Activity to reach its Resources; the density factor is
                // 2.0, for example, on a 320 dpi screen.
                return Float.valueOf(((Activity) this.host.activity).getResources().getDisplayMetrics().density);
            default:
                Typeface font = ((Activity) this.host.activity).getResources().getFont(R.font.eb_garamond);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(font, "getFont(...)");
                return font;
        }
    }
}
