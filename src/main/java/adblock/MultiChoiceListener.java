/*
 * Keeps a selection set in step with a multi-choice dialog. Each option is a Pair, and ticking or
 * unticking row which adds or removes that Pair's first value.
 */
package adblock;

import android.content.DialogInterface;

import app.evvatro.vpn.MainActivity;

import java.util.List;
import java.util.Set;

import kotlin.Pair;

/** Adds or removes the first value of the clicked option in the selected set. */
public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final Set selected;
    public final List options;
    public MultiChoiceListener(Set selected, List options) {
        this.selected = selected;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean checked) {
        int i = MainActivity.NO_VALUE;
        // If two options share a first value, unticking either one removes it from the set even
        // while the other stays ticked.
        Pair option = (Pair) options.get(which);
        if (checked) selected.add(option.getFirst());
        else selected.remove(option.getFirst());
    }
}
