/*
 * A one-method callback that is handed a Typeface.
 */
package font;

import android.graphics.Typeface;

public interface CallbackHolder {
    void setTypeface(Typeface typeface);
}
