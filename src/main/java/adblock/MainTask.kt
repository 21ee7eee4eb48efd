/*
 * Builds one of three dialogs on the main activity from the given list, chosen by kind: large
 * files with a count and total-size summary, a place picker with a site field and a spinner, or a
 * list of proofs. Each branch checks that the activity is not finishing before it builds a dialog.
 * The secondary constructor fixes kind to 1 and takes its arguments in swapped order. The list is
 * cast without a check to the element type each branch expects.
 */
package adblock

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.text.format.Formatter
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.evvatro.vpn.MainActivity
import app.evvatro.vpn.R
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import adblock.ClickAction as MenuClickListener
import adblock.Place as PlaceOption

/**
 * Shows a dialog on the main activity: the large files (kind 0), the place picker (kind 1)
 * or the proof list (any other kind).
 */
class MainTask(
	val activity: MainActivity,
	val items: List<Any>,
	val kind: Int
) : Runnable {

	constructor(items: List<Any>, activity: MainActivity) : this(activity, items, 1)


	override fun run() {
		val activity = this.activity
		when (this.kind) {
			0 -> {
				if (!activity.isFinishing) {
					val items = this.items as List<FileItem>
					if (items.isEmpty()) {
						AppUtils.showToastResource(activity, R.string.large_none, true)
					} else {
						val title = activity.getString(R.string.scan_large)
						val count = items.size
						// Sums the raw byte counts for the summary; files of 3 MB and 2 MB give 5
						// MB in short form.
						val total = items.sumOf { it.bytes }
						val about = activity.getString(R.string.large_about, count, Formatter.formatShortFileSize(activity, total))
						val list = ArrayList<Pair<String, ActionTask>>(items.size)
						for (item in items) {
							val row = activity.getString(
								R.string.large_row, item.name, Formatter.formatShortFileSize(activity, item.bytes),
								activity.getString(if (item.video) R.string.large_video else R.string.large_photo))
							// Each row pairs its label with an ActionTask of kind 4 bound to that
							// file.
							val action = ActionTask(activity, item, 4)
							list.add(Pair(row, action))
						}
						activity.showListDialog(title, about, list)
					}
				}
			}
			1 -> {
				val items = this.items as List<PlaceOption>
				// With no places, only a toast is shown, and this happens even if the activity is
				// finishing.
				if (items.isEmpty()) {
					AppUtils.showToastResource(activity, R.string.record_unasked, true)
				} else if (!activity.isFinishing) {
					// Converts 24 dp to pixels; at density 2.0 this gives 48 px, and half of that
					// pads the top and the row gaps.
					val padding = (24 * activity.resources.displayMetrics.density).toInt()
					val prefs = activity.getSharedPreferences("malum", Context.MODE_PRIVATE)
					val text = EditText(activity).apply {
						setHint(R.string.presence_site)
						inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
						setSingleLine(true)
					}
					val spinner = Spinner(activity)
					val context = spinner.context
					val list = ArrayList<Any>(items.size)
					for (item in items) {
						val name = item.name
						list.add(name)
					}
					spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, list)
					// Preselects the place whose code matches the saved "place" preference; a
					// missing or unmatched value gives -1, which falls back to the first entry.
					// Spinner positions line up with items because the names were added in the
					// same order.
					var i = items.indexOfFirst { it.code == prefs.getString("place", "") }
					if (i < 0) i = 0
					spinner.setSelection(i)
					val layout = LinearLayout(activity).apply {
						orientation = LinearLayout.VERTICAL
						setPadding(padding, padding / 2, padding, 0)
					}
					layout.addView(TextView(layout.context).apply {
						setText(R.string.malum_about)
						textSize = 14f
					})
					layout.addView(text)
					layout.addView(TextView(layout.context).apply {
						setText(R.string.malum_place)
						textSize = 13f
						setPadding(0, padding / 2, 0, 0)
					})
					layout.addView(spinner)
					AlertDialog.Builder(activity)
						.setTitle(R.string.malum_title)
						.setView(layout)
						.setPositiveButton(R.string.malum_go, PlaceSelectDialogListener(text, items, spinner, activity, prefs))
						.setNegativeButton(R.string.close, null)
						.show()
				}
			}
			else -> {
				if (!activity.isFinishing) {
					val locale = activity.resources.configuration.locales[0]
					val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale)
					val formatEntry = TextActionHandler(activity, formatter, 0)
					val items = this.items
					// Formats each item with a TextActionHandler of kind 0 using the long
					// localized date format, and separates entries with blank lines; an empty list
					// yields an empty string.
					val proofs = items.joinToString("\n\n") { formatEntry.invoke(it) as CharSequence }
					val builder = AlertDialog.Builder(activity)
						.setTitle(R.string.proof_title)
						.setMessage(if (items.isEmpty()) activity.getString(R.string.proof_none) else proofs + "\n\n" + activity.getString(R.string.proof_foot))
						.setNegativeButton(R.string.close, null)
						.setNeutralButton(R.string.proof_month, MenuClickListener(activity, 5))
					// The keep button is added only when there are proofs, so it never receives
					// the empty text.
					if (!items.isEmpty()) builder.setPositiveButton(R.string.proof_keep, ActionListener(activity, proofs, 1))
					builder.show()
				}
			}
		}
	}
}
