package com.weltavo.psychictoolbox.models;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets a text field hold only whole numbers from min to max. A deletion always goes through, so
 * the field can be emptied.
 */
public class InputFilterMinMax implements InputFilter {
    private final int min;
    private final int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (start == end) {
            return null;
        }

        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // Not a whole number, so the change is refused below.
        }
        return "";
    }
}
