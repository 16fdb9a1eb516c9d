package br.com.cyrorel.lib;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the resulting number lies between min and max, in either order.
 */
public class RangeNumberFilter implements InputFilter {
    private int min;
    private int max;

    public RangeNumberFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }
    public RangeNumberFilter(String minPar, String maxPar) {
        this.min = Integer.parseInt(minPar);
        this.max = Integer.parseInt(maxPar);
    }

    public CharSequence filter(CharSequence source, int start, int end,
                                Spanned dest, int dstart, int dend) {
        try {
            // The range is checked on the text as the edit leaves it: dest with dstart..dend
            // replaced by source's start..end. An edit that empties the field is let through.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            if (result.isEmpty())
                return null;
            int input = Integer.parseInt(result);
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        // Returning an empty string rejects the edit; text that does not parse, such as a lone
        // minus sign, is rejected too.
        return "";
    }

    /**
     * Bounds are inclusive and may be given in either order, so (10, 1) accepts 1 through 10.
     */
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
