package adblock;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import kotlin.enums.EnumEntries;

/** Saves the search engine picked in the chooser dialog and closes it. */
public final class SearchEngineChoiceListener implements RadioGroup.OnCheckedChangeListener
{

	private final SharedPreferences prefs;

	private final EnumEntries choices;

	private final AlertDialog dialog;

	public SearchEngineChoiceListener(final SharedPreferences theSharedPreferences,
		final EnumEntries theList, final AlertDialog theAlertDialog)
	{
		prefs = theSharedPreferences;
		choices = theList;
		dialog = theAlertDialog;
	}

	@Override
	public void onCheckedChanged(final RadioGroup group, final int checkedId)
	{
		final RadioButton selected = group.findViewById(checkedId);
		// A missing button or a tag that is not an Integer leaves the preference unchanged and the
		// dialog open.
		final Object tag = selected != null ? selected.getTag() : null;
		final Integer index = (tag instanceof Integer) ? (Integer) tag : null;
		if (index != null) {
			// The button's tag is the engine's position in the list.
			prefs.edit().putString("search", ((SearchEngine) choices.get(index)).key).apply();
			dialog.dismiss();
		}
	}
}
