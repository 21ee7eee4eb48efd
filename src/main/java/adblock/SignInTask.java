package adblock;

import app.evvatro.vpn.MainActivity;

/**
 * Handles the sign-in link evvatro://signin?k=KEY (MainActivity.handleIntent) on the executor. The
 * key is the bearer token sent with grant requests: it is stored in the tunnel settings as
 * "file-key", where TunnelSetupTask and TunnelManager read it. A missing key, or one that cannot go
 * into an Authorization header as a bearer token (RFC 6750 b64token, at most 512 characters), is
 * refused and any stored key is kept. The outcome is told on the UI thread by ActivityAction kind 3.
 */
public final class SignInTask implements Runnable {
    public static final kotlin.text.Regex keyPattern = new kotlin.text.Regex("[A-Za-z0-9._~+/-]+=*");

    public final MainActivity activity;
    public final String key;
    /** Only one job exists; the number is kept as given. */
    public final int kind;

    public SignInTask(MainActivity activity, String key, int kind) {
        this.activity = activity;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public final void run() {
        boolean ok = false;
        String k = key == null ? null : key.trim();
        if (k != null && k.length() <= 512 && keyPattern.matches(k)) {
            try {
                activity.engine.settings.put("file-key", k);
                ok = true;
            } catch (Throwable failed) {
                ok = false;
            }
        }
        activity.runOnUiThread(new ActivityAction(activity, ok, 3));
    }
}
