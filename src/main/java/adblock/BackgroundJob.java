/*
 * Runs one of three background tasks, chosen by kind, as a Kotlin no-argument function: fire due
 * reminders once, check tunnel key rotation every half hour forever, or retry the tunnel handshake
 * for a saved site record. Failures of the reminder, rotation and handshake calls are caught and
 * dropped.
 */
package adblock;

import app.evvatro.vpn.EvvaTroApp;

public final class BackgroundJob implements kotlin.jvm.functions.Function0 {
    public final EvvaTroApp app;
    public final int kind;

    public BackgroundJob(EvvaTroApp app, int i) {
        this.kind = i;
        this.app = app;
    }

    @Override
    public final Object invoke() {
        // Kind 1 never returns. It sleeps 1,800,000 ms (30 minutes) before each rotation check, so
        // it needs a thread of its own.
        switch (this.kind) {
            case 0:
                try {
                    AppUtils.fireDueReminders(this.app);
                } catch (Throwable unused) {
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                TunnelManager tunnelManager = new TunnelManager(this.app, null);
                while (true) {
                    try {
                        Thread.sleep(1800000L);
                    } catch (Throwable unused2) {
                    }
                    try {
                        tunnelManager.ensureKeyRotated();
                    } catch (Throwable unused3) {
                    }
                }
            default:
                EvvaTroApp evvaTroApp = this.app;
                TunnelManager tunnelManager2 = new TunnelManager(evvaTroApp, null);
                // Any other kind first sets the shared static ownEngineDisabled flag, then reads
                // the saved "place" record. With no record it does nothing more.
                TunnelManager.ownEngineDisabled = true;
                Object siteRecord = AppUtils.parseSiteRecord(tunnelManager2.settings.getString("place"));
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                if (siteRecord != null) {
                    Object result;
                    try {
                        tunnelManager2.retryHandshake();
                        result = unit;
                    } catch (Throwable th) {
                        result = new util.Failure(th);
                    }
                    // Protection is switched ON only when retryHandshake returned without
                    // throwing.
                    if (!(result instanceof util.Failure)) {
                        AppUtils.setProtectionState(evvaTroApp, VpnState.ON, false);
                    }
                }
                return unit;
        }
    }
}
