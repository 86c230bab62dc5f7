/*
 * Input filter that refuses input which is exactly one space when the field is empty, when it goes
 * at position 0, or when the snapshot text holds a space right before or at the insertion point;
 * returning null lets all other input through unchanged.
 */
package ddd.dispair.eu;

import android.text.InputFilter;
import android.text.Spanned;

@SuppressWarnings( "HardCodedStringLiteral" )
public final class SpaceInputFilter implements InputFilter
{
    private final String original;

    public SpaceInputFilter( String original )
    {
        this.original = original;
    }

    @Override
    public final CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
    {
        String spanString = source.toString();
        String destText = dest.toString();
        if ( spanString.equals( " " ) ) {
            if ( destText.length() == 0 )
                return "";
            if ( destText.length() >= 1 && ( ( dstart > 0 && original.charAt( dstart - 1 ) == ' ' ) || ( original.length() > dstart && original.charAt( dstart ) == ' ' ) || ( dstart == 0 ) ) )
                return "";
        }
        return null;
    }
}
