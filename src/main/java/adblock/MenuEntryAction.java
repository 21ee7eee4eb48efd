package adblock;

import app.evvatro.vpn.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class MenuEntryAction implements Function0 {
    public final ShieldRule rule;
    public final MainActivity activity;
    public final boolean enabled;

    public MenuEntryAction(MainActivity activity, ShieldRule rule, boolean enabled) {
        this.rule = rule;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke() {
        // Runs the menu action later with the rule and flag captured at construction; the Unit
        // result satisfies the Function0 contract.
        MainActivity.handleMenuAction(this.activity, this.rule, this.enabled);
        return Unit.INSTANCE;
    }
}
