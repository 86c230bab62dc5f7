/*
 * Input filter that drops an unwanted typed space; returning an empty string rejects the input,
 * while null keeps it as typed.
 */
package ddd.dispair.eu;

import android.text.InputFilter;
import android.text.Spanned;

public final class SpaceRejectFilter implements InputFilter {

    public final String text;

    public SpaceRejectFilter(String text) {
        this.text = text;
    }

    // Rejects a space typed into empty text, at the start, or next to another space.
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String filterText = source.toString(), destText = dest.toString();
        if (filterText.equals(" ")) {
            if (destText.length() == 0) return "";
            else if (destText.length() >= 1) {
                // Neighbours are looked up in the text passed to the constructor, at dstart - 1
                // and dstart, and only a lone space source is examined.
                if ((dstart > 0 && text.charAt(dstart - 1) == ' ')
                        || (text.length() > dstart && text.charAt(dstart) == ' ')
                        || dstart == 0) {
                    return "";
                }
            }
        }
        return null;
    }
}
