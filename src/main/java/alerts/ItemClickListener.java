/*
 * Handles a tap on a listed project's TextView by resetting the dialog's three confirm counters,
 * copying the text into the name field and the "name" preference, showing the project's formatted
 * size and then clearing the list. index selects the entry in dialog.projects, whose second
 * element must be an integer string, or parseInt throws NumberFormatException.
 */
package alerts;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ddd.dispair.eu.LocalDialog;
import ddd.dispair.eu.R;

import java.text.DecimalFormat;

public final class ItemClickListener implements View.OnClickListener {
	public final LocalDialog dialog;
	public final TextView textView;
	public final DecimalFormat format;
	public final int index;

	public ItemClickListener(final LocalDialog dialog, final TextView textView, final DecimalFormat format, final int index) {
		this.dialog = dialog;
		this.textView = textView;
		this.format = format;
		this.index = index;
	}

	@Override
	public void onClick(final View view) {
		dialog.readConfirms = 0;
		dialog.deleteConfirms = 0;
		dialog.saveConfirms = 0;
		((EditText) dialog.dialog.findViewById(R.id.name)).setText(textView.getText().toString());
		dialog.setPreference("name", textView.getText().toString());
		((TextView) dialog.dialog.findViewById(R.id.size)).setText(dialog.activity.getString(R.string.bytes, format.format(Integer.parseInt(dialog.projects.get(index).get(1)))));
		dialog.clearProjects();
	}
}
