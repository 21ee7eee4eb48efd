package adblock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.ShieldActivity;


public final class ShieldClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final Object first;
    public final Object second;

    public ShieldClickListener(Activity activity, Object first, Object second, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    /**
     * The pressed button is ignored; any button opens the same page.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object second = this.second;
        Object first = this.first;
        Activity activity = this.activity;
        switch (this.mode) {
            // Mode 0 expects a MainActivity, a SiteReport and a Language. Other types fail the
            // casts.
            case 0: {
                int noValue = MainActivity.NO_VALUE;
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.startActivity(new Intent(mainActivity, ShieldActivity.class).putExtra("start", AppUtils.startUrl(((SiteReport) first).host, ((Place) second).code, "html")).putExtra("inside", true));
                return;
            }
            default: {
                ShieldActivity shieldActivity = (ShieldActivity) activity;
                shieldActivity.startActivity(new Intent(shieldActivity, ShieldActivity.class).putExtra("start", AppUtils.startUrl(kotlin.text.StringsKt.removePrefix((String) first, "www."), (String) second, "html")).putExtra("inside", true));
                return;
            }
        }
    }
}
