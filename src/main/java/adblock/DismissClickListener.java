/*
 * Dismisses the dialog held in a shared ObjectRef, if one has been stored, and then invokes the
 * callback. The dialog is read through the ref at click time, so a dialog stored after this
 * listener was built is still the one dismissed. The callback runs even when the ref is still
 * null.
 */
package adblock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import app.evvatro.vpn.MainActivity;

public final class DismissClickListener implements View.OnClickListener {
    public final kotlin.jvm.internal.Ref.ObjectRef dialogRef;
    public final kotlin.jvm.functions.Function0 callback;

    public DismissClickListener(kotlin.jvm.internal.Ref.ObjectRef dialogRef, kotlin.jvm.functions.Function0 callback) {
        this.dialogRef = dialogRef;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        int noValue = MainActivity.NO_VALUE;
        Dialog alertDialog = (AlertDialog) dialogRef.element;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        callback.invoke();
    }
}
