package sollerix.lib.signs.autocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Text field of the sign and work item editors that suggests names already used. Its suggestions
 * come from the AutoCompleteWatcher attached to it.
 */
public class AutoCompleteView extends AutoCompleteTextView {

    public AutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(1);
    }

}
