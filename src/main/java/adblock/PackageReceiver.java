/*
 * Takes the scheme-specific part of a broadcast's data URI and hands it to ActionTask on a new
 * thread, along with the context stored at construction.
 */
package adblock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PackageReceiver extends BroadcastReceiver {
    public final Context context;

    public PackageReceiver(Context context) {
        this.context = context;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context c, Intent intent) {
        String data;
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Uri data2 = intent.getData();
        // Intents with no data, or no scheme-specific part, are ignored.
        if (data2 == null || (data = data2.getSchemeSpecificPart()) == null) {
            return;
        }
        // Starts a non-daemon thread named newcomer. Priority -1 leaves the default priority.
        ThreadsKt.thread(true, false, null, "newcomer", -1, (kotlin.jvm.functions.Function0) new ActionTask(this, this.context, data));
    }
}
