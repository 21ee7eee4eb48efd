/*
 * Turns a dialog button click into one action on the given text, chosen by id. Ids 0, 1 and 2
 * share the text through the system share chooser, each with its own chooser title, and id 1 also
 * adds a subject and a header. Id 3 opens the shield screen at a web address, id 4 shows the
 * presence dialog, id 5 starts a background task, and id 6 shares a check link. Any other id
 * shares the text unchanged. The listener only reads the activity and the text it was given, and
 * it changes neither.
 */
package adblock;

import android.content.DialogInterface;
import android.content.Intent;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ActionListener implements DialogInterface.OnClickListener {
    // Selects what a click on the dialog button does with the text.
    public final int id;
    public final MainActivity activity;
    public final String text;

    /**
     * Both constructors set the same three fields and differ only in parameter order, so callers
     * can use either one.
     */
    public ActionListener(MainActivity mainActivity, String str, int i) {
        this.id = i;
        this.activity = mainActivity;
        this.text = str;
    }

    public ActionListener(String str, MainActivity mainActivity, int i) {
        this.id = i;
        this.text = str;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int noValue = MainActivity.NO_VALUE;
        MainActivity mainActivity = this.activity;
        String str = this.text;
        switch (this.id) {
            case 0:
                // Share the text as plain text, with the family_send string as the chooser title.
                mainActivity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", str), mainActivity.getString(R.string.family_send)));
                return;
            case 1:
                // The body is proof_header, a blank line, then the text. For example, a text "abc"
                // is sent as the header, "\n\n" and "abc", with proof_title as the subject.
                Intent intent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.SUBJECT", mainActivity.getString(R.string.proof_title)).putExtra("android.intent.extra.TEXT", mainActivity.getString(R.string.proof_header) + "\n\n" + str);
                Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getString(R.string.proof_keep)));
                return;
            case 2:
                mainActivity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", str), mainActivity.getString(R.string.receipt_share)));
                return;
            case 3:
                mainActivity.startActivity(new Intent(mainActivity, ShieldActivity.class).putExtra("start", "https://" + str));
                return;
            case 4:
                mainActivity.showPresenceDialog(str);
                return;
            case 5:
                // The work goes to the activity's executor as TaskRunnable variant 2 instead of
                // running inside the click callback.
                mainActivity.executor.execute(new TaskRunnable(str, mainActivity, 2));
                return;
            case 6:
                Intrinsics.checkNotNullParameter(str, "token");
                // The text is a token appended after "#check=" of a fixed link, and the whole link
                // is then shared.
                MainActivity.shareText(mainActivity, "https://vpn-maker.example/passport#check=".concat(str));
                return;
            default:
                // Every id without its own case shares the text exactly as given.
                MainActivity.shareText(mainActivity, str);
                return;
        }
    }
}
