/*
 * Click handler that flips the sign shown two grid cells after index between plus and minus.
 */
package ddd.dispair.eu;

import android.view.View;
import android.widget.TextView;

public final class SignToggleListener implements View.OnClickListener {

    public final int index;

    public SignToggleListener(int index) {
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        String sign = ((TextView) ObjectDialog.objectGrid.getChildAt(index + 2)).getText().toString();
        // Empty text counts as plus and becomes minus; any other text matches no case and stays
        // unchanged.
        switch (sign) {
            case "":
            case "+":
                ((TextView) ObjectDialog.objectGrid.getChildAt(index + 2)).setText("-");
                break;
            case "-":
                ((TextView) ObjectDialog.objectGrid.getChildAt(index + 2)).setText("+");
                break;
        }
    }
}
