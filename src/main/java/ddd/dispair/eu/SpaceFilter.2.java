package ddd.dispair.eu;

import android.text.InputFilter;
import android.text.Spanned;

// rejects a leading space and spaces next to an existing one
public final class SpaceFilter implements InputFilter {

  public final String  original;

  public SpaceFilter(String original) {
    this.original=original;
  }

  @Override
  public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {

    String  sequence=src.toString(),  enterin=dest.toString();

    // Only a single typed space is judged, against the text captured at construction rather than
    // dest. Returning null keeps the input; an empty string drops it.
    if (sequence.equals(" ")) {
      if (enterin.length()==0) {
        return "";
      } else if (enterin.length()>=1) {
        if ((dstart>0  &&  original.charAt(dstart-1)==' ') ||
            (original.length()>dstart  &&  original.charAt(dstart)==' ') ||
            (dstart==0)) {
          return "";
        }
      }
    }

    return null;
  }
}
