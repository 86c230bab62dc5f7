package ddd.dispair.eu;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects a typed single space when the field is empty, at its start, or next to an existing
 * space.
 */
public final class SpaceInputFilter implements InputFilter {

	public final String txt;

	public SpaceInputFilter(String t) {
		txt = t;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
							   Spanned dest, int dstart, int dend) {

		String will = source.toString();
		String has = dest.toString();

		// admit spaces only in between
		if (will.equals(" ")) {
			if ((has.length() == 0))
				return "";
			// Neighbours are read from txt, the text snapshot taken at the last change.
			if (has.length() >= 1)
				if (((dstart > 0) && (txt.charAt(dstart - 1) == ' '))
						|| ((txt.length() > dstart) && (txt.charAt(dstart) == ' '))
						|| (dstart == 0))
					return "";
		}

		// null accepts the input unchanged, and any source other than one space passes.
		return null;
	}

}
