/*
 * Dialog click listener whose kind picks one of five actions, each reading the untyped first and
 * second fields differently. Kind 0 takes the tapped Exit from a list, and kind 1 takes a Set;
 * both hand a task to the activity's executor together with whether the connect button is ON at
 * click time. Kinds 2 and 3 open ShieldActivity, on a receipt page built from a Card or on a
 * site's host. Any other kind shares text through the system chooser.
 */
package adblock;

import android.content.DialogInterface;
import android.content.Intent;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;

import java.util.List;
import java.util.Set;

/** Dialog button handler; the kind picks which action the click performs. */
public final class ClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public ClickHandler(int kind, MainActivity first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * The default kind casts first to String, which only this constructor can store, since the
     * other one types first as MainActivity.
     */
    public ClickHandler(Object second, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                int i = MainActivity.NO_VALUE;
                dialog.dismiss();
                List choices = (List) second;
                // which is the tapped row's position, so choices must be in the same order as the
                // rows shown; an index past the list's end throws.
                Exit chosen = (Exit) choices.get(which);
                MainActivity self = (MainActivity) first;
                ConnectButton beadView = self.beadView;
                // The ON check is taken here, before the task runs, so the task gets the button
                // state as it was at the click.
                boolean wasOn = beadView.getState() == VpnState.ON;
                self.executor.execute(new CountryTask(self, wasOn, chosen));
                return;
            }
            case 1: {
                MainActivity self = (MainActivity) first;
                ConnectButton beadView = self.beadView;
                boolean was = beadView.getState() == VpnState.ON;
                self.executor.execute(new ResultTask(self, (Set) second, was, 0));
                return;
            }
            case 2: {
                int i = MainActivity.NO_VALUE;
                MainActivity m = (MainActivity) first;
                Intent why = new Intent(m, ShieldActivity.class);
                Card c = (Card) second;
                // A null deleted leaves the parameter out instead of sending it empty. For
                // example, month 3, refused 12 and sites 4 with no deleted give
                // month=3&refused=12&sites=4. Values are concatenated without any encoding.
                String deleted = c.deleted == null ? "" : "&deleted=" + c.deleted;
                m.startActivity(why
                    .putExtra(
                        "start",
                        "https://portal.example/receipt#month="
                            + c.month
                            + "&refused="
                            + c.refused
                            + "&sites="
                            + c.sites
                            + deleted)
                    .putExtra("inside", true));
                return;
            }
            case 3: {
                int i = MainActivity.NO_VALUE;
                MainActivity m = (MainActivity) first;
                // Only the report's host is used, and it is always opened over https.
                m.startActivity(new Intent(m, ShieldActivity.class).putExtra("start",
                    "https://" + ((SiteReport) second).host));
                return;
            }
            // Sends the witness header, a blank line and then the text, under the witness subject,
            // through a chooser titled by witness_share.
            default: {
                String text = (String) first;
                ShieldActivity main = (ShieldActivity) second;
                main.startActivity(
                    Intent.createChooser(
                        new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, main.getString(R.string.witness))
                            .putExtra(
                                Intent.EXTRA_TEXT,
                                main.getString(R.string.witness_header) + "\n\n" + text),
                        main.getString(R.string.witness_share)));
                return;
            }
        }
    }
}
