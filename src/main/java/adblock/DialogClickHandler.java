/*
 * Click listener for a text-input dialog that reads the EditText only when the click arrives. The
 * which argument is never consulted, so any dialog button wired to this listener triggers the same
 * action.
 */
package adblock;

import android.content.DialogInterface;
import android.widget.EditText;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

/**
 * Mode 0 validates the typed text as a host and looks it up. Every other mode hands the raw text
 * to MainActivity.applyOwnDns.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int mode;
    public final EditText input;
    public final MainActivity activity;

    public DialogClickHandler(EditText editText, MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.input = editText;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        EditText editText = this.input;
        switch (this.mode) {
            case 0:
                int lookupMarker = MainActivity.NO_VALUE;
                String text = editText.getText().toString();
                // A null text is turned into an empty string before host extraction.
                String extractHost = AppUtils.extractHost(text == null ? "" : text);
                // A host that fails isValidHostname is dropped to null, so a bad host and a null
                // extraction both end in the presence_no_site toast.
                if (!AppUtils.isValidHostname(extractHost)) {
                    extractHost = null;
                }
                if (extractHost == null) {
                    AppUtils.showToastResource(mainActivity, R.string.presence_no_site, true);
                } else {
                    // The lookup is queued on the activity's executor, so this click callback
                    // returns without waiting for it.
                    mainActivity.executor.execute(new HostLookupTask(extractHost, mainActivity, 0));
                }
                return;
            default:
                int checkMarker = MainActivity.NO_VALUE;
                MainActivity.applyOwnDns(mainActivity, editText.getText().toString());
                return;
        }
    }
}
