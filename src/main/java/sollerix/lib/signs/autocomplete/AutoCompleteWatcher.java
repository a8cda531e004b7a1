package sollerix.lib.signs.autocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

/**
 * Fills an AutoCompleteView with the names remembered for its language and reports edits. Picking
 * a suggestion also reports the name stored with it in the other language.
 */
public class AutoCompleteWatcher implements TextWatcher {

    /**
     * onModified follows every change of the text. The other two are optional.
     */
    public static abstract class AutoCompleteListener {
        public abstract void onModified();

        public void onSuggestionSelected(String text) {
        }

        public void onTranslation(String text) {
        }
    }

    private AutoCompleteListener listener;

    public AutoCompleteWatcher(final SearchData.SearchType type, Context context, AutoCompleteView view,
                               final AutoCompleteListener listener) {
        this.listener = listener;
        view.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line,
                SearchData.getNames(type)));
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String text = (String) parent.getItemAtPosition(position);
                listener.onSuggestionSelected(text);
                String other = SearchData.translate(type, text);
                if (other != null) {
                    listener.onTranslation(other);
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        listener.onModified();
    }

}
