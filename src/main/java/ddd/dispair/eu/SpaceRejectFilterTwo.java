/*
 * Input filter that answers a lone space with an empty string, rejecting it, when dest is empty,
 * dstart is 0, or a space neighbours dstart in the stored text.
 */
package ddd.dispair.eu;

import android.text.InputFilter;
import android.text.Spanned;

public final class SpaceRejectFilterTwo implements InputFilter {

    public final String text;

    public SpaceRejectFilterTwo(String text) {
        this.text = text;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String filterText = source.toString(), destText = dest.toString();
        if (filterText.equals(" ")) {
            // An empty dest rejects the space at once, before the stored text is indexed.
            if (destText.length() == 0) return "";
            else if (destText.length() >= 1) {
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
