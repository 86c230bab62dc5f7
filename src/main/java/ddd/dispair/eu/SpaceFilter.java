/*
 * Rejects typing of a single space at the start of the body field or beside an existing space,
 * judging neighbours from a snapshot of the field text taken when the filter was installed.
 */
package ddd.dispair.eu;

import android.text.InputFilter;
import android.text.Spanned;

// rejects leading spaces and spaces next to another space
public final class SpaceFilter implements InputFilter {
	public final String text;

	public SpaceFilter(String original) {
		this.text = original;
	}

	@Override
	public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
		String source = src.toString();
		String destText = dest.toString();
		// Only a single-space insertion is examined; pasted or multi-character input is accepted
		// unchanged.
		if (source.equals(" ")) {
			if (destText.length() == 0)
				return "";
			else if (destText.length() >= 1 && (dstart > 0 && this.text.charAt(dstart - 1) == ' '
					|| this.text.length() > dstart && this.text.charAt(dstart) == ' ' || dstart == 0))
				return "";
		}
		return null;
	}
}
