/*
 * Handles confirming the place-check dialog. The typed text is reduced to a host and validated,
 * and the spinner's position picks a Place from the list. Only when both are present is the
 * place's code saved under "place" and a BackgroundTask started on the activity's executor.
 * Otherwise an error toast is shown.
 */
package adblock;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;

import java.util.List;

/**
 * The positive button of the place-check dialog. Validates the typed address,
 * remembers the chosen place and hands the check to the executor.
 */
public final class PlaceSelectDialogListener implements DialogInterface.OnClickListener
{

	private final EditText input;

	private final List<Place> places;

	private final Spinner spinner;

	private final MainActivity activity;

	private final SharedPreferences prefs;

	public PlaceSelectDialogListener(final EditText input, final List<Place> places,
		final Spinner spinner, final MainActivity activity, final SharedPreferences prefs)
	{
		this.input = input;
		this.places = places;
		this.spinner = spinner;
		this.activity = activity;
		this.prefs = prefs;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		final MainActivity activity = this.activity;

		final String text = this.input.getText().toString();
		// A null text is treated as empty, so extraction still runs and an invalid result is
		// dropped just below.
		String host = AppUtils.extractHost(text != null ? text : "");
		if (!AppUtils.isValidHostname(host)) {
			host = null;
		}
		final MainActivity it = activity;

		final List<Place> places = this.places;
		final int position = spinner.getSelectedItemPosition();
		final Place place;
		// Guards against a negative position when nothing is selected, and against a list shorter
		// than the spinner's items.
		if (position >= 0 && position < places.size()) {
			place = places.get(position);
		} else {
			place = null;
		}

		if (host != null && place != null) {
			prefs.edit().putString("place", place.code).apply();
			activity.executor.execute(new BackgroundTask(host, place, activity));
		} else {
			AppUtils.showToastResource(it, R.string.presence_no_site, true);
		}
	}
}
