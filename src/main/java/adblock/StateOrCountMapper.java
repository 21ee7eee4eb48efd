/*
 * Function whose kind picks between two jobs. Kind 0 expects a Pair of a Number and a unit String
 * and returns the formatted text. Any other kind expects a WireGuard Tunnel.State, posts a
 * TaskRunnable in mode 6 with it to the activity's UI thread, and returns Unit.
 */
package adblock;

import app.evvatro.vpn.MainActivity;

import com.wireguard.android.backend.Tunnel;

import java.util.Arrays;
import java.util.Locale;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Kind 0 formats a count with its unit; any other kind passes a tunnel state to the activity's UI thread. */
public final class StateOrCountMapper implements Function1 {
    public final int kind;
    public final MainActivity activity;
    public StateOrCountMapper(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object state) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                Pair it = (Pair) state;
                int i = MainActivity.NO_VALUE;
                // longValue drops any fraction, so 2.9 shows as 2.
                long mb = ((Number) it.component1()).longValue();
                String text = (String) it.component2();
                // The first configured locale sets the digit grouping, so 1234567 with "MB" prints
                // as 1,234,567 MB in English and 1.234.567 MB in German.
                Locale locale =
                    activity.getResources().getConfiguration().getLocales().get(0);
                Object[] copyOf = Arrays.copyOf(new Object[] {Long.valueOf(mb), text}, 2);
                return String.format(locale, "%,d %s", copyOf);
            }
            default: {
                Tunnel.State s = (Tunnel.State) state;
                int i = MainActivity.NO_VALUE;
                activity.runOnUiThread(new TaskRunnable(activity, s, 6));
                return Unit.INSTANCE;
            }
        }
    }
}
